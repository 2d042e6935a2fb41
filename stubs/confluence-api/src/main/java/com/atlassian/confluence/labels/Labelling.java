// Stand-in for Confluence's API: one label placed on one object by one user.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.user.ConfluenceUser;

public class Labelling {
    private final Label label;
    private final Labelable labelled;
    private final ConfluenceUser owningUser;

    public Labelling(Label label, Labelable labelled, ConfluenceUser owningUser) {
        this.label = label;
        this.labelled = labelled;
        this.owningUser = owningUser;
    }

    public Label getLabel() {
        return label;
    }

    public Labelable getLabelled() {
        return labelled;
    }

    /** The user who added the label. */
    public ConfluenceUser getOwningUser() {
        return owningUser;
    }
}
