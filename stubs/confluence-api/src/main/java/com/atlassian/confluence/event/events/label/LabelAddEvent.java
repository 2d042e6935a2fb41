// Stand-in for Confluence's API: published when a label is added to an object.
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public class LabelAddEvent extends LabelEvent {
    public LabelAddEvent(Object source, Label label, Labelable labelled) {
        super(source, label, labelled);
    }
}
