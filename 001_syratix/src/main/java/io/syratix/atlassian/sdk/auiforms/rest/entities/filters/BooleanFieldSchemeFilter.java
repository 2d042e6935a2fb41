package io.syratix.atlassian.sdk.auiforms.rest.entities.filters;

import com.atlassian.sal.api.message.I18nResolver;

import io.syratix.atlassian.sdk.auiforms.rest.entities.FieldScheme;

import java.lang.reflect.Field;

/**
 * Filter that evaluates whether a field is of a primivite boolean type and
 * sets the descriptions value corresponding the the fields value.
 *
 */
public class BooleanFieldSchemeFilter implements FieldSchemeFilter {

    @Override
    public void filter(FieldScheme fieldDescription, Field field, Object entity, I18nResolver i18nResolver, String i18nPrefix) throws IllegalAccessException {
        // Check if the field is a boolean value and prefill the value
        if (field.getType().getName().equals("boolean")) {
            fieldDescription.setValue(field.getBoolean(entity));
        }
    }
}
