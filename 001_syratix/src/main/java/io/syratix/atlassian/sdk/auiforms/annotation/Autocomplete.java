package io.syratix.atlassian.sdk.auiforms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Autocomplete annotation used for {@link java.lang.String} fields
 * <p>
 *     If the autocomplete should be used as a single item input the field should be type of {@link java.lang.String}
 *     If the autocomplete should be used as a multiple item input the field should be a {@code List<String>} or {@code Set<String>}
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Autocomplete {

    enum Type {
        SPACE,
        ATTACHMENT,
        PAGE,
        BLOGPOST,
        CONTENT,
        CUSTOM
    }


    /**
     * The Placeholder of the field. If nothing is given no placeholder will be added.
     *
     * @return placeholder i18n key
     */
    String placeholderI18n() default "";

    /**
     * The REST path where the Autocomplete will get it's data.
     * The complete REST URL must be declared relative to the context path.
     * <p>
     *     e.g.
     *  <pre>
     *         &#64;Autocomplete(restPath = "plugins/servlet/my-servlet")
     *  </pre>
     * </p>
     * <p>The {@link io.syratix.atlassian.sdk.auiforms.rest.entities.fields.select2.AutocompleteResults} object needs to hold a list of {@link io.syratix.atlassian.sdk.auiforms.rest.entities.fields.select2.AutocompleteOption} objects</p>
     * @return the REST path relative to the context path
     */
    String restPath() default "api/search";

    /**
     * The type of the Autocomplete result.
     * This is used to display a more detailed list. If the value is {@link Type#CUSTOM} the {@link io.syratix.atlassian.sdk.auiforms.rest.entities.fields.select2.AutocompleteOption} must be implemented as a custom REST object
     *
     * @return {@link Type}
     */
    Type type() default Type.CONTENT;

    /**
     * Should the selection be cleared or not
     *
     * @return true allows clearing and false does not allow clearing
     */
    boolean allowClear() default false;

    /**
     * Should the dropdown be closed or not after selecting a value.
     *
     * @return true closes after selection and false keeps the dropdown open
     */
    boolean closeOnSelect() default true;

    /**
     * The minimum count of characters for the search terms
     *
     * @return minimum count of characters
     */
    int minimumInputLength() default 1;

    /**
     * The maximum count of characters for the search terms
     * <p>-1 means to write unlimited characters.</p>
     *
     * @return maximum count of characters
     */
    int maximumInputLength() default -1;

    /**
     * Only show the search when more than limited count have been selected
     * <p>-1 means that the searchbox is always shown.</p>
     * <p><b>Note:</b> only use {@code minimumResultsForSearch} with an unlimited list (more than 10 values)</p>
     *
     * @return minimum count not to show the search
     */
    int minimumResultsForSearch() default -1;

    /**
     * How much selections are allowed
     * <p>-1 means that unlimited selections can be made</p>
     *
     * @return maximum selections
     */
    int maximumSelectionLength() default -1;

    /**
     * True then the Autocomplete renders a different html so multiple selections can be made.
     * False is the default state.
     *
     * @return true for multiple or false for a single selection
     */
    boolean multiple() default false;

    /**
     * True then the Autocomplete will behave like a Tags field
     * False is the default state. If {@code multiple} is set to {@code true} this property will be ignored.
     *
     * @return true for Tags or false
     */
    boolean tags() default false;
}
