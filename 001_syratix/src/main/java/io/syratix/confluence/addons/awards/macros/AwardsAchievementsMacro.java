/*
 * Renders a Confluence macro that lists a user's badge or medal achievements through a Velocity
 * template. execute fills in a default type and resolves the target user, which is the username
 * parameter or else the viewer. It then asks BadgeManager or MedalManager to turn that user's
 * awards into achievement rows, and adds the active achievements of the chosen type. Shared
 * services and helpers also go into the template context, and the macro's web resources are
 * required on the page before the template is rendered.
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
import io.syratix.confluence.addons.awards.services.BadgeManager;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.MedalManager;
import io.syratix.confluence.addons.awards.services.UserAwardsService;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;
import io.syratix.confluence.addons.awards.util.AwardsHelper;

import java.util.Map;

public class AwardsAchievementsMacro extends BaseMacro {
    private static final String MACRO_TEMPLATE = "/vm/karmaachievements.vm";
    private static final String DEFAULT_TYPE = "BADGE";

    private final MedalManager medalManager;
    private final BadgeManager badgeManager;
    private final KarmaUserManager karmaUserManager;
    private final PageBuilderService pageBuilderService;
    /**
     * Despite its name this holds the AwardsApplicationManager; here it only supplies the date
     * formatter for the template.
     */
    private final AwardsApplicationManager karmaApplicationService;
    private final UserManager userManager;
    private final UserAwardsService userAwardsService;
    private final AchievementService achievementService;

    public AwardsAchievementsMacro(MedalManager medalManager,
                                   BadgeManager badgeManager,
                                   KarmaUserManager karmaUserManager,
                                   @ComponentImport PageBuilderService pageBuilderService,
                                   AwardsApplicationManager karmaApplicationService,
                                   @ComponentImport UserManager userManager,
                                   UserAwardsService userAwardsService,
                                   AchievementService achievementService) {
        this.medalManager = medalManager;
        this.badgeManager = badgeManager;
        this.karmaUserManager = karmaUserManager;
        this.pageBuilderService = pageBuilderService;
        this.karmaApplicationService = karmaApplicationService;
        this.userManager = userManager;
        this.userAwardsService = userAwardsService;
        this.achievementService = achievementService;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext context) {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        // putIfAbsent writes the default into the caller's parameter map and also replaces a key
        // mapped to null, so the lookup below never sees null.
        parameters.putIfAbsent("type", DEFAULT_TYPE);
        // valueOf needs the exact constant name: "BADGE" works, while "badge" or an unknown name
        // throws IllegalArgumentException and the macro fails to render.
        AchievementType type = AchievementType.valueOf("" + parameters.get("type"));

        // An explicit username parameter wins; otherwise the awards of the user viewing the page
        // are shown.
        String username = parameters.get("username") != null ? parameters.get("username").toString() : AuthenticatedUserThreadLocal.getUsername();
        KarmaUserProfile karmaUserFromUsername = karmaUserManager.getKarmaUserFromUsername(username);

        // Only BADGE takes this branch. Every other type, such as MEDAL, takes the medal branch,
        // which also hands the template the username to preselect.
        if (type.equals(AchievementType.BADGE)) {
            velocityContext.put("badgeAchievements", achievementService.getActiveAchievements(type));
            velocityContext.put("achievements", badgeManager.convertBadgeEntriesToUserAchievements(karmaUserFromUsername));
        } else {
            velocityContext.put("medalAchievements", achievementService.getActiveAchievements(type));
            velocityContext.put("preselectedMedalUser", username);
            velocityContext.put("achievements", medalManager.convertMedalsToUserAchievements(karmaUserFromUsername));
        }

        // The name of the resolved type, so it reflects the default when no type was given.
        velocityContext.put("type", type.toString());
        velocityContext.put("userAwardsService", userAwardsService);
        velocityContext.put("karmaHelper", new AwardsHelper());
        velocityContext.put("dateFormatter", karmaApplicationService.getDateFormatter());
        velocityContext.put("karmaUserManager", karmaUserManager);
        velocityContext.put("userManager", userManager);
        velocityContext.put("medalStream", false);


        // Web resources are required while the page is being assembled, before rendering, so they
        // are delivered with the page that contains this macro.
        pageBuilderService.assembler().resources().requireContext("karma.macro.karmaachievements");
        pageBuilderService.assembler().resources().requireContext("");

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
}
