// Stand-in for Confluence's API: a message an upgrade task reports.
package com.atlassian.sal.api.message;

public interface Message {
}
