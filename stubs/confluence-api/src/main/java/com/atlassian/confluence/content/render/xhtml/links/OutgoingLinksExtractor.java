// Stand-in for Confluence's API: finds the links in a content item's body.
package com.atlassian.confluence.content.render.xhtml.links;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.links.OutgoingLink;

import java.util.Set;

public interface OutgoingLinksExtractor {
    Set<OutgoingLink> extract(ContentEntityObject content);
}
