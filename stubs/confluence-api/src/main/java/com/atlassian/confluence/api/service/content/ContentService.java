// Stand-in for Confluence's API: looks up content by id.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;

public interface ContentService {
    ContentFinder find(Expansion... expansions);

    interface ContentFinder {
        ContentFinder withId(ContentId contentId);

        Content fetchOrNull();
    }
}
