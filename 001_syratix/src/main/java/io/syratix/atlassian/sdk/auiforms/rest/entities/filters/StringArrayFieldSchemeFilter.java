package io.syratix.atlassian.sdk.auiforms.rest.entities.filters;

import com.atlassian.sal.api.message.I18nResolver;

import io.syratix.atlassian.sdk.auiforms.rest.entities.FieldScheme;

import java.lang.reflect.Field;

/**
 * Filter that evaluates whether a field is of a string array type and
 * sets the descriptions value corresponding the the fields value.
 *
 */
public class StringArrayFieldSchemeFilter implements FieldSchemeFilter {

    @Override
    public void filter(FieldScheme fieldDescription, Field field, Object entity, I18nResolver i18nResolver, String i18nPrefix) throws IllegalAccessException {
        // Check if the field is a string array and prefill the value
        if (field.getType().getName().equals(String[].class.getName())) {
            String[] value = (String[]) field.get(entity);
            if (null != value) {
                fieldDescription.setValue(String.join(", ", value));
            }
            String name = fieldDescription.getName();
            if (name.endsWith("[]")) {
                fieldDescription.setName(name.substring(0, name.length() - 2));
            }
            fieldDescription.addFieldCSSClasses("select2-tags");
            fieldDescription.addFieldDataAttribute("value-type", "inputArray");

        }
    }

}
