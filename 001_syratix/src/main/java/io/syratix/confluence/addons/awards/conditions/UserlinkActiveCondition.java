/*
 * Shows its web fragment only when the general configuration, read from the FormService on every
 * shouldDisplay call, has isLinkedUsernameKarma set.
 */
package io.syratix.confluence.addons.awards.conditions;

import com.atlassian.plugin.web.Condition;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserlinkActiveCondition implements Condition {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserlinkActiveCondition.class);

    private final FormService formService;

    public UserlinkActiveCondition(final FormService formService) {

        this.formService = formService;
    }
    
    @Override
    public void init(Map<String, String> map) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        try {
            return this.formService.getForm(GeneralConfiguration.class).isLinkedUsernameKarma();
        } catch (FormException e) {
            LOGGER.error("Form exception while retrieving general configuration.", e);
        }

        // A FormException is logged and the fragment hidden, so an unreadable configuration
        // behaves like the setting being off.
        return false;
    }
}
