package io.syratix.atlassian.sdk.auiforms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Manually retrieve the authenticated user by declaring {@link com.atlassian.sal.api.user.UserManager}
 * and {@link com.atlassian.sal.api.user.UserKey} in a webwork action
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AuthenticatedUser{
}
