// Stand-in for Confluence's API: published when a label is removed from an object.
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public class LabelRemoveEvent extends LabelEvent {
    public LabelRemoveEvent(Object source, Label label, Labelable labelled) {
        super(source, label, labelled);
    }
}
