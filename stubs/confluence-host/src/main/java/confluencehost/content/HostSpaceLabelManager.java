// Stand-in for Confluence (the host): the labels of spaces (they sit on each space's SpaceDescription).
package confluencehost.content;

import com.atlassian.confluence.labels.SpaceLabelManager;

import javax.inject.Named;

@Named("spaceLabelManager")
public class HostSpaceLabelManager implements SpaceLabelManager {
}
