/*
 * Holds one search result for an autocomplete field: an id, the text shown, and whether it is
 * selected or disabled. There are no setters, so all four values are fixed once the constructor
 * has run.
 */
package io.syratix.atlassian.sdk.auiforms.rest.entities.fields.select2;

/**
 * Autocomplete search result option
 *
 */
public class AutocompleteOption {

    private String id;

    private String text;

    private boolean selected;

    private boolean disabled;

    public AutocompleteOption(String id, String text, boolean selected, boolean disabled) {
        this.id = id;
        this.text = text;
        this.selected = selected;
        this.disabled = disabled;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isDisabled() {
        return disabled;
    }

}
