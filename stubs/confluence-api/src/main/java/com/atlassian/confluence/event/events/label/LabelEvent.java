// Stand-in for Confluence's API: base of events about a label.
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public abstract class LabelEvent extends ConfluenceEvent {
    private final Label label;
    private final Labelable labelled;

    protected LabelEvent(Object source, Label label, Labelable labelled) {
        super(source);
        this.label = label;
        this.labelled = labelled;
    }

    public Label getLabel() {
        return label;
    }

    /** The labelled object; null for label creation and deletion. */
    public Labelable getLabelled() {
        return labelled;
    }
}
