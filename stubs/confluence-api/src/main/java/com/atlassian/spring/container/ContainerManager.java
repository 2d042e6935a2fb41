// Stand-in for Confluence's API: static lookup of host components by bean name.
package com.atlassian.spring.container;

import java.util.function.Function;

/**
 * The host sets the lookup once at start, before any plugin code runs:
 * {@code ContainerManager.setLookup(name -> hostContext.getBean(name))}.
 */
public final class ContainerManager {

    private static volatile Function<String, Object> lookup;

    private ContainerManager() {
    }

    public static void setLookup(Function<String, Object> componentLookup) {
        lookup = componentLookup;
    }

    public static Object getComponent(String key) {
        if (lookup == null) {
            throw new IllegalStateException("No component lookup set; the host sets it at start");
        }
        return lookup.apply(key);
    }
}
