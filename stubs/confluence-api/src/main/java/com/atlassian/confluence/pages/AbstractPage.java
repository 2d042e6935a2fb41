// Stand-in for Confluence's API: base of pages and blog posts.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.links.OutgoingLink;
import com.atlassian.confluence.renderer.PageContext;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPage extends SpaceContentEntityObject {
    private List<OutgoingLink> outgoingLinks = new ArrayList<>();

    /** The links in the body; the host sets them when it stores the body. */
    public List<OutgoingLink> getOutgoingLinks() {
        return outgoingLinks;
    }

    public void setOutgoingLinks(List<OutgoingLink> outgoingLinks) {
        this.outgoingLinks = outgoingLinks;
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }
}
