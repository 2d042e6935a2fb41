// Stand-in for Confluence's API: static lookup of host components by type.
package com.atlassian.sal.api.component;

import java.util.function.Function;

/**
 * The host sets the lookup once at start, before any plugin code runs:
 * {@code ComponentLocator.setLookup(type -> hostContext.getBean(type))}.
 */
public final class ComponentLocator {

    private static volatile Function<Class<?>, Object> lookup;

    private ComponentLocator() {
    }

    public static void setLookup(Function<Class<?>, Object> componentLookup) {
        lookup = componentLookup;
    }

    public static <T> T getComponent(Class<T> type) {
        if (lookup == null) {
            throw new IllegalStateException("No component lookup set; the host sets it at start");
        }
        return type.cast(lookup.apply(type));
    }
}
