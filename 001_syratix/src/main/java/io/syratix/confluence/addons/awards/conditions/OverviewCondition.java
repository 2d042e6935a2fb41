/*
 * Shows its web fragment only while the general configuration does not ask to hide the overview:
 * shouldDisplay reads GeneralConfiguration from the FormService on every call and negates
 * isHideOverview.
 */
package io.syratix.confluence.addons.awards.conditions;

import com.atlassian.plugin.web.Condition;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverviewCondition implements Condition {
    private static final Logger LOGGER = LoggerFactory.getLogger(OverviewCondition.class);

    /**
     * Kept so the configuration is looked up afresh on each display check instead of once at
     * creation.
     */
    private final FormService formService;

    public OverviewCondition(final FormService formService) {

        this.formService = formService;
    }
    
    @Override
    public void init(Map<String, String> map) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        try {
            return !this.formService.getForm(GeneralConfiguration.class).isHideOverview();
        } catch (FormException e) {
            LOGGER.error("Form exception while retrieving general configuration.", e);
        }

        // Reached only when loading the form failed, so the overview is hidden rather than shown.
        return false;
    }
}
