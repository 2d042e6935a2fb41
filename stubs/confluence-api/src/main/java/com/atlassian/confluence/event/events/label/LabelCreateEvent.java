// Stand-in for Confluence's API: published when a label is created (first used anywhere).
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.labels.Label;

public class LabelCreateEvent extends LabelEvent {
    public LabelCreateEvent(Object source, Label label) {
        super(source, label, null);
    }
}
