// Stand-in for Confluence's API: the labels of spaces (injected, no method is called).
package com.atlassian.confluence.labels;

public interface SpaceLabelManager {
}
