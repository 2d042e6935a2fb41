// Stand-in for Confluence's API: the content types search knows.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE("page"),
    BLOG("blogpost"),
    COMMENT("comment"),
    ATTACHMENT("attachment"),
    SPACE_DESCRIPTION("spacedesc"),
    PERSONAL_INFORMATION("userinfo");

    private final String representation;

    ContentTypeEnum(String representation) {
        this.representation = representation;
    }

    /** The value of ContentEntityObject.getType() for this type. */
    public String getRepresentation() {
        return representation;
    }
}
