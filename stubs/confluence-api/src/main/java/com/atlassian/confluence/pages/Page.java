// Stand-in for Confluence's API: a page.
package com.atlassian.confluence.pages;

public class Page extends AbstractPage {
    public static final String CONTENT_TYPE = "page";

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }
}
