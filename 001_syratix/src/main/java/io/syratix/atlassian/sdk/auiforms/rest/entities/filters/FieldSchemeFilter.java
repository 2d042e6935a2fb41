package io.syratix.atlassian.sdk.auiforms.rest.entities.filters;

import com.atlassian.sal.api.message.I18nResolver;

import io.syratix.atlassian.sdk.auiforms.rest.entities.FieldScheme;

import java.lang.reflect.Field;

/**
 * A filter evaluating whether a given field has any annotations that
 * should be or can be used at building a fieldScheme.
 *
 */
public interface FieldSchemeFilter {

    /**
     * Adjusts the given field scheme according to the given field.
     *
     * @param fieldScheme
     * @param field
     * @param entity
     * @param i18nResolver
     * @param i18nPrefix
     */
    public void filter(FieldScheme fieldScheme,
                       Field field,
                       Object entity,
                       I18nResolver i18nResolver,
                       String i18nPrefix) throws Exception;
}
