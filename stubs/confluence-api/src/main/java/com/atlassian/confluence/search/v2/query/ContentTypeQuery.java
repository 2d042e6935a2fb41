// Stand-in for Confluence's API: matches content of any of the given types.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.Collection;

public class ContentTypeQuery implements SearchQuery {
    private final Collection<ContentTypeEnum> contentTypes;

    public ContentTypeQuery(ContentTypeEnum... contentTypes) {
        this.contentTypes = Arrays.asList(contentTypes);
    }

    public Collection<ContentTypeEnum> getContentTypes() {
        return contentTypes;
    }
}
