/*
 * Renders a bodyless Confluence macro that shows one user's medals through a Velocity template.
 * execute reads two display flags and a user name from the macro parameters and looks up that
 * user's profile. It then fills the template context with the active medal achievements, and with
 * grouped medals, a medal list or both, depending on the flags. It also adds helper services for
 * the template to call. It asks for the macro's web resources before returning the rendered HTML.
 */
package io.syratix.confluence.addons.awards.macros;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import io.syratix.confluence.addons.awards.AchievementType;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.services.AchievementService;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.MedalManager;
import io.syratix.confluence.addons.awards.services.UserAwardsService;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;
import io.syratix.confluence.addons.awards.util.AwardsHelper;

import java.util.Map;

public class AwardsMedalsMacro extends BaseMacro
{
    /**
     * Classpath path of the template that execute renders.
     */
    private static final String MACRO_TEMPLATE = "/vm/karmamedals.vm";

    private final MedalManager medalManager;
    private final KarmaUserManager karmaUserManager;
    private final PageBuilderService pageBuilderService;
    private final AwardsApplicationManager karmaApplicationService;
    private final UserManager userManager;
    private final UserAwardsService userAwardsService;
    private final AchievementService achievementService;

    public AwardsMedalsMacro(MedalManager medalManager, KarmaUserManager karmaUserManager, @ComponentImport PageBuilderService pageBuilderService, AwardsApplicationManager karmaApplicationService, @ComponentImport UserManager userManager, UserAwardsService userAwardsService, AchievementService achievementService)
    {
        this.medalManager = medalManager;
        this.karmaUserManager = karmaUserManager;
        this.pageBuilderService = pageBuilderService;
        this.karmaApplicationService = karmaApplicationService;
        this.userManager = userManager;
        this.userAwardsService = userAwardsService;
        this.achievementService = achievementService;
    }

    /**
     * The macro takes no body, so the body argument to execute is ignored.
     */
    public boolean hasBody()
    {
        return false;
    }

    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }

    public String execute(Map parameters, String body, RenderContext renderContext)
    {
        final Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        // Both sections are shown unless explicitly disabled
        final boolean medalGrouping = parameters.get("showgroupedmedals") == null || Boolean.parseBoolean(parameters.get("showgroupedmedals").toString());
        // Boolean.parseBoolean is true only for a case-insensitive "true", so any other supplied
        // value, such as "yes" or "1", hides the section.
        final boolean medalStream = parameters.get("showmedalstream") == null || Boolean.parseBoolean(parameters.get("showmedalstream").toString());

        // Without a medaluser parameter, the medals of the user viewing the page are shown.
        final String medalUser = parameters.get("medaluser") != null ? parameters.get("medaluser").toString() : AuthenticatedUserThreadLocal.getUsername();
        // One profile lookup serves both sections, and it runs even when both flags are false.
        final KarmaUserProfile karmaUserFromUsername = karmaUserManager.getKarmaUserFromUsername(medalUser);

        velocityContext.put("medalAchievements", achievementService.getActiveAchievements(AchievementType.MEDAL));
        velocityContext.put("userAwardsService", userAwardsService);

        // The key is left out entirely when the flag is off, so the template must check
        // medalGrouping, put in further down, before reading userMedalGroups.
        if (medalGrouping)
        {
            velocityContext.put("userMedalGroups", medalManager.getGroupedUserMedals(karmaUserFromUsername));
        }

        if (medalStream)
        {
            // The call takes a count and an array of profiles. Here the count is 20 and the array
            // holds only the resolved user.
            velocityContext.put("userMedals", medalManager.getUserMedals(20, new KarmaUserProfile[]{karmaUserFromUsername}));
        }

        // A fresh helper is created on every render.
        velocityContext.put("karmaHelper", new AwardsHelper());
        velocityContext.put("dateFormatter", karmaApplicationService.getDateFormatter());
        velocityContext.put("karmaUserManager", karmaUserManager);
        velocityContext.put("userManager", userManager);
        velocityContext.put("medalGrouping", medalGrouping);
        velocityContext.put("medalStream", medalStream);

        // Requiring the web-resource context before rendering ensures the page loads the CSS and
        // JavaScript that the template's markup depends on.
        pageBuilderService.assembler().resources().requireContext("karma.macro.karmamedals");

        return VelocityUtils.getRenderedTemplate(MACRO_TEMPLATE, velocityContext);
    }

}
