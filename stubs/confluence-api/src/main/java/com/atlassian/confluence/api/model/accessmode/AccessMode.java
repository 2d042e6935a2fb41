// Stand-in for Confluence's API: whether the site accepts writes.
package com.atlassian.confluence.api.model.accessmode;

public enum AccessMode {
    READ_WRITE,
    READ_ONLY
}
