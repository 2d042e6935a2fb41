/*
 * Gives enum-typed fields an option list and picks an input variant for them. A single enum field
 * gets one option per constant and, if its variant is still text or type, becomes a radio group.
 * An enum array field gets the same options plus a multiple data attribute and, under the same
 * condition, becomes a checkbox group. Any other variant already set is kept.
 */
package io.syratix.atlassian.sdk.auiforms.rest.entities.filters;

import com.atlassian.sal.api.message.I18nResolver;

import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;
import io.syratix.atlassian.sdk.auiforms.rest.entities.FieldOptionScheme;
import io.syratix.atlassian.sdk.auiforms.rest.entities.FieldScheme;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter that evaluates whether a field is of an enum type and
 * obtains the corresponding i18n translations for the options labels.
 *
 */
public class EnumFieldSchemeFilter implements FieldSchemeFilter {

    @Override
    public void filter(FieldScheme fieldScheme, Field field, Object entity, I18nResolver i18nResolver, String i18nPrefix) {
        if (field.getType().isEnum()) {
            addEnumValues(fieldScheme, i18nResolver, i18nPrefix, (Enum[]) field.getType().getEnumConstants());

            // Variants are compared as lowercase enum names, so TEXT matches the scheme value
            // "text".
            if (SchemeConfig.Variant.TEXT.name().toLowerCase().equals(fieldScheme.getVariant())
                    || SchemeConfig.Variant.TYPE.name().toLowerCase().equals(fieldScheme.getVariant())) {
                fieldScheme.setVariant(SchemeConfig.Variant.RADIO.name().toLowerCase());
            }
        } else if (field.getType().isArray() && field.getType().getComponentType().isEnum()) {
            addEnumValues(fieldScheme, i18nResolver, i18nPrefix, (Enum[]) field.getType().getComponentType().getEnumConstants());

            fieldScheme.addFieldDataAttribute("multiple", "");

            if (SchemeConfig.Variant.TEXT.name().toLowerCase().equals(fieldScheme.getVariant())
                    || SchemeConfig.Variant.TYPE.name().toLowerCase().equals(fieldScheme.getVariant())) {
                fieldScheme.setVariant(SchemeConfig.Variant.CHECKBOX.name().toLowerCase());
            }
        }
    }

    private void addEnumValues(FieldScheme fieldScheme, I18nResolver i18nResolver, String i18nPrefix, Enum[] enumConstants) {
        // Add the enum values to the template as options
        List<FieldOptionScheme> options = new ArrayList<>();
        // getEnumConstants returns the constants in declaration order, so the options appear in
        // that order.
        for (Enum enumConstant : enumConstants) {
            // With prefix "my.form", field "color" and constant RED, the label key is
            // "my.form.fields.color.option.RED.label". The submitted option value is the constant
            // name "RED".
            FieldOptionScheme value = new FieldOptionScheme(
                    i18nResolver.getText(i18nPrefix + ".fields." + fieldScheme.getName() + ".option." + enumConstant.name() + ".label"),
                    enumConstant.name());
            options.add(value);
        }
        fieldScheme.addFieldParameters("options", options);
    }
}
