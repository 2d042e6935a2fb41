// Stand-in for Confluence's API: a space.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

public class Space {
    private long id;
    private String key;
    private String name;
    private SpaceDescription description;
    private ConfluenceUser creator;
    private Page homePage;

    public Space() {
    }

    public Space(String key) {
        this.key = key;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayTitle() {
        return getName();
    }

    /** The path below the context path where the space is shown. */
    public String getUrlPath() {
        return "/display/" + key;
    }

    /** As in Confluence, personal space keys start with "~". */
    public boolean isPersonal() {
        return key != null && key.startsWith("~");
    }

    /** Carries the space's labels. */
    public SpaceDescription getDescription() {
        return description;
    }

    public void setDescription(SpaceDescription description) {
        this.description = description;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public Page getHomePage() {
        return homePage;
    }

    public void setHomePage(Page homePage) {
        this.homePage = homePage;
    }
}
