/*
 * Turns an Autocomplete annotation on a field into scheme settings. It switches the field to the
 * autocomplete variant and copies each annotation value into a data attribute. Booleans and
 * numbers are converted to strings, and the placeholder key is translated through the resolver.
 * Fields without the annotation pass through unchanged.
 */
package io.syratix.atlassian.sdk.auiforms.rest.entities.filters;

import com.atlassian.sal.api.message.I18nResolver;

import io.syratix.atlassian.sdk.auiforms.annotation.Autocomplete;
import io.syratix.atlassian.sdk.auiforms.rest.entities.FieldScheme;

import java.lang.reflect.Field;

/**
 * Filter that sets the autocomplete variant and its data attributes
 * for fields annotated with {@see Autocomplete} when retrieving the scheme from a entity.
 *
 */
public class AutocompleteFieldSchemeFilter implements FieldSchemeFilter {

    @Override
    public void filter(FieldScheme fieldDescription, Field field, Object entity, I18nResolver i18nResolver, String i18nPrefix) {
        Autocomplete autocomplete = field.getAnnotation(Autocomplete.class);
        // Without the annotation the scheme keeps whatever variant and attributes earlier filters
        // gave it.
        if (autocomplete == null) {
            return;
        }

        fieldDescription.setVariant("autocomplete");
        fieldDescription.addFieldDataAttribute("rest-path", autocomplete.restPath());
        // The annotation holds an i18n key rather than text, so getText resolves it here and the
        // scheme carries the translated placeholder.
        fieldDescription.addFieldDataAttribute("placeholder", i18nResolver.getText(autocomplete.placeholderI18n()));
        // Every value is stored as a string; for example, allowClear set to true becomes "true".
        fieldDescription.addFieldDataAttribute("allow-clear", String.valueOf(autocomplete.allowClear()));
        fieldDescription.addFieldDataAttribute("close-on-select", String.valueOf(autocomplete.closeOnSelect()));
        fieldDescription.addFieldDataAttribute("maximum-input-length", String.valueOf(autocomplete.maximumInputLength()));
        fieldDescription.addFieldDataAttribute("minimum-input-length", String.valueOf(autocomplete.minimumInputLength()));
        fieldDescription.addFieldDataAttribute("maximum-selection-length", String.valueOf(autocomplete.maximumSelectionLength()));
        fieldDescription.addFieldDataAttribute("minimum-results-for-search", String.valueOf(autocomplete.minimumResultsForSearch()));
        fieldDescription.addFieldDataAttribute("multiple", String.valueOf(autocomplete.multiple()));
        fieldDescription.addFieldDataAttribute("tags", String.valueOf(autocomplete.tags()));
        // The type is an enum
        fieldDescription.addFieldDataAttribute("type", autocomplete.type().name());

    }
}
