/*
 * Web-item condition that shows its item only when the saved settings select the
 * FEEDBACKMANAGEMENT feedback collector type. The context is not consulted, and the settings are
 * read on each evaluation.
 */
package io.syratix.confluence.addons.rate.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.PersistenceService;

public class FeedbackManagementCondition extends BaseConfluenceCondition {
    private final PersistenceService persistenceService;

    public FeedbackManagementCondition(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        return persistenceService.getSettings().getFeedbackCollectorType().equals(Settings.FeedbackCollectorType.FEEDBACKMANAGEMENT);
    }
}
