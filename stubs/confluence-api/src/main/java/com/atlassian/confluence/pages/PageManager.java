// Stand-in for Confluence's API: looks up pages and blog posts.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;

public interface PageManager extends ContentEntityManager {
}
