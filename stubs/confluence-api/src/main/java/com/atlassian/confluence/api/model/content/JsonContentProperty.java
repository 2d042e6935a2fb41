// Stand-in for Confluence's API: a JSON property stored on a content item.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.JsonString;

public class JsonContentProperty {
    private final Content content;
    private final String key;
    private final JsonString value;

    public JsonContentProperty(Content content, String key, JsonString value) {
        this.content = content;
        this.key = key;
        this.value = value;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Content getContent() {
        return content;
    }

    public String getKey() {
        return key;
    }

    public JsonString getValue() {
        return value;
    }

    public static class Builder {
        private Content content;
        private String key;
        private JsonString value;

        public Builder content(Content content) {
            this.content = content;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder value(JsonString value) {
            this.value = value;
            return this;
        }

        public JsonContentProperty build() {
            return new JsonContentProperty(content, key, value);
        }
    }
}
