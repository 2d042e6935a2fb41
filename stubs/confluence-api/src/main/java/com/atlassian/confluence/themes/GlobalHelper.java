// Stand-in for Confluence's API: the helper that templates reach as $globalHelper (no member is called from code).
package com.atlassian.confluence.themes;

public class GlobalHelper {
    public GlobalHelper() {
    }
}
