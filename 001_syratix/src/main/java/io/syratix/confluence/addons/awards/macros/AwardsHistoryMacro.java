/*
 * Renders a macro that shows a user's most recent karma entries through a Velocity template.
 * execute reads an optional entry limit and username, loads that user's profile, and asks
 * KarmaEventManager for the latest entries up to the limit. The unit label comes from the
 * GeneralConfiguration form, which getGeneralConfiguration loads. That method can return null, and
 * the template then receives null for the unit.
 */
package io.syratix.confluence.addons.awards.macros;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;
import io.syratix.confluence.addons.awards.services.KarmaEventManager;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwardsHistoryMacro extends BaseMacro {
    private static final Logger LOGGER = LoggerFactory.getLogger(AwardsHistoryMacro.class);

    private final PageBuilderService pageBuilderService;
    private final KarmaUserManager karmaUserManager;
    private final KarmaEventManager karmaEventManager;
    private final AwardsApplicationManager applicationManager;
    private final FormService formService;
    private static final String MACRO_TEMPLATE = "/vm/karmahistorymacro.vm";
    /**
     * Number of entries shown when the macro has no limit parameter.
     */
    private static final int DEFAULT_LIMIT = 15;

    public AwardsHistoryMacro(PageBuilderService pageBuilderService, KarmaUserManager karmaUserManager,
                              KarmaEventManager karmaEventManager,
                              AwardsApplicationManager applicationManager,
                              FormService formService) {
        this.pageBuilderService = pageBuilderService;
        this.karmaUserManager = karmaUserManager;
        this.karmaEventManager = karmaEventManager;
        this.applicationManager = applicationManager;
        this.formService = formService;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext context) {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        int limit;
        // The limit arrives as text and is parsed: "5" gives 5, an absent parameter gives 15, and
        // a non-numeric value throws NumberFormatException out of execute.
        if (parameters.get("limit") != null) {
            limit = Integer.parseInt(parameters.get("limit").toString());
        } else {
            limit = DEFAULT_LIMIT;
        }

        String username;
        // Without a username parameter, the history of the user viewing the page is shown.
        if (parameters.get("username") != null) {
            username = parameters.get("username").toString();
        } else {
            username = AuthenticatedUserThreadLocal.getUsername();
        }

        // The profile found here is both passed to the template and used as the key for the entry
        // query.
        KarmaUserProfile karmaUserFromUsername = karmaUserManager.getKarmaUserFromUsername(username);
        // May be null when reading the form failed; the unit line below guards against that.
        final GeneralConfiguration generalConfiguration = getGeneralConfiguration();

        velocityContext.put("selectedKarmaUser", karmaUserFromUsername);
        velocityContext.put("lastKarmaEntries", karmaEventManager.getLastKarmaEntries(karmaUserFromUsername, limit));
        velocityContext.put("dateFormatter", applicationManager.getDateFormatter());
        velocityContext.put("unit", generalConfiguration != null ? generalConfiguration.getUnit() : null);

        // Pulls in the web resources registered under this context for the history view.
        pageBuilderService.assembler().resources().requireContext("karma.macro.history");

        return VelocityUtils.getRenderedTemplate(MACRO_TEMPLATE, velocityContext);
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    /**
     * Returns the stored GeneralConfiguration form, or null after logging when FormService throws
     * FormException, so callers must handle null. It is protected, so a subclass can supply the
     * configuration another way.
     */
    protected GeneralConfiguration getGeneralConfiguration() {
        GeneralConfiguration generalConfiguration = null;
        try {
            generalConfiguration = formService.getForm(GeneralConfiguration.class);
        } catch (FormException e) {
            LOGGER.error("Error while retrieving general configuration form", e);
        }
        return generalConfiguration;
    }
}
