// Stand-in for Confluence's API: published when a label is deleted (no longer used anywhere).
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.labels.Label;

public class LabelDeleteEvent extends LabelEvent {
    public LabelDeleteEvent(Object source, Label label) {
        super(source, label, null);
    }
}
