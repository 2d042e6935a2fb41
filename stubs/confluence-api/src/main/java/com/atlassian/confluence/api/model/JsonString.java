// Stand-in for Confluence's API: a JSON text value of a content property.
package com.atlassian.confluence.api.model;

public class JsonString {
    private final String value;

    public JsonString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
