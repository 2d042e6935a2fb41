/*
 * Bean holding one form-scheme setting, an issue collector URL, which starts empty so the getter
 * returns an empty string until it is set.
 */
package io.syratix.confluence.addons.rate.forms.entities;

import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

public class Notification {

	@SchemeConfig
	private String jiraIssueCollectorUrl = "";

	public String getJiraIssueCollectorUrl() {
		return this.jiraIssueCollectorUrl;
	}

	public void setJiraIssueCollectorUrl(final String jiraIssueCollectorUrl) {
		this.jiraIssueCollectorUrl = jiraIssueCollectorUrl;
	}

}
