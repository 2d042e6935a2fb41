// Stand-in for Confluence's API: base of all content (pages, blog posts, comments, attachments, ...).
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A plain content item. The host creates the concrete subclasses with their no-argument
 * constructor and fills them through the setters.
 */
public abstract class ContentEntityObject implements Labelable {
    private long id;
    private String title;
    private String bodyAsString = "";
    private int version = 1;
    private boolean current = true;
    private ConfluenceUser creator;
    private ConfluenceUser lastModifier;
    private Date creationDate;
    private Date lastModificationDate;
    private final List<Labelling> labellings = new ArrayList<>();

    /** The content type: "page", "blogpost", "comment", "attachment", "userinfo" or "spacedesc". */
    public abstract String getType();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return getTitle();
    }

    /** The path below the context path where this content is shown. */
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + id;
    }

    /** The body in storage format. */
    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** False once the content is trashed. */
    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    /** The live list of labellings; the host adds and removes entries. */
    public List<Labelling> getLabellings() {
        return labellings;
    }

    @Override
    public List<Label> getLabels() {
        List<Label> labels = new ArrayList<>();
        for (Labelling labelling : labellings) {
            labels.add(labelling.getLabel());
        }
        return labels;
    }
}
