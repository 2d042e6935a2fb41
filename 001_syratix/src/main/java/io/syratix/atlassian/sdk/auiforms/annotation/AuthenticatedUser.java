package io.syratix.atlassian.sdk.auiforms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lets every authenticated user, not only system administrators, pass the authorization check
 * of the {@link io.syratix.atlassian.sdk.auiforms.rest.entities.controller.FormController} for the annotated form
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AuthenticatedUser{
}
