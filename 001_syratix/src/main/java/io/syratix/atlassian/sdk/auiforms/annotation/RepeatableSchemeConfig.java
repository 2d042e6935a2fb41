package io.syratix.atlassian.sdk.auiforms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Add configurations to {@link java.util.List} or {@link java.util.Set} members
 * <p>
 *     Please add here all possible field object classes of the list or set.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RepeatableSchemeConfig {
    /**
     * Which members can be added to the list or set
     *
     * @return {@link Class}s of the items
     */
    Class[] classes();
}
