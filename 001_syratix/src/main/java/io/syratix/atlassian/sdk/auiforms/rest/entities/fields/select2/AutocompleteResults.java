/*
 * Carries the options found by one autocomplete search and exposes them through its single getter.
 */
package io.syratix.atlassian.sdk.auiforms.rest.entities.fields.select2;

import java.util.List;

/**
 * Autocomplete search result model
 *
 */
public class AutocompleteResults {

    private List<AutocompleteOption> results;

    public AutocompleteResults(List<AutocompleteOption> results) {
        this.results = results;
    }

    public List<AutocompleteOption> getResults() {
        return results;
    }

}
