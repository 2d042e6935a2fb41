// Stand-in for Confluence's API: reads and stores JSON properties of content.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;

public interface ContentPropertyService {
    ContentPropertyFinder find(Expansion... expansions);

    JsonContentProperty create(JsonContentProperty property);

    interface ContentPropertyFinder {
        ContentPropertyFinder withContentId(ContentId contentId);

        ContentPropertyFinder withPropertyKey(String key);

        JsonContentProperty fetchOrNull();
    }
}
