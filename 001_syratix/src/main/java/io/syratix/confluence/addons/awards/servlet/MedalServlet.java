/*
 * Serves the medal-giving pages: a preview of the chosen receiver, the act of giving a medal, and
 * the medal list view. Each handler reads the remote user and request parameters, builds a
 * Velocity context of messages and services, and renders a template through the inherited
 * renderVelocity. givemedal fills the context with one success or error message. It then hands
 * that context to the private loadmedalview, which adds managers and the active medal achievements
 * before rendering the same view that the public loadmedalview shows.
 */
package io.syratix.confluence.addons.awards.servlet;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.AchievementType;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.services.AchievementService;
import io.syratix.confluence.addons.awards.services.BadgeManager;
import io.syratix.confluence.addons.awards.services.KarmaEventManager;
import io.syratix.confluence.addons.awards.services.KarmaHistoryManager;
import io.syratix.confluence.addons.awards.services.KarmaPropertyManager;
import io.syratix.confluence.addons.awards.services.KarmaScoreManager;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.MedalManager;
import io.syratix.confluence.addons.awards.services.UserAwardsService;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedalServlet extends AwardsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(MedalServlet.class);
    private static final long serialVersionUID = 8869539604555456211L;

    /**
     * Supplies the base URL and the default profile picture path used to build the receiver's
     * picture URL.
     */
    private final AwardsApplicationManager karmaApplicationService;
    /**
     * Source of the active MEDAL achievements listed in the medal view.
     */
    private final AchievementService achievementService;

    public MedalServlet(@ComponentImport TemplateRenderer templateRenderer,
            @ComponentImport PageBuilderService pageBuilderService, @ComponentImport I18nResolver i18nResolver,
            KarmaEventManager karmaEventManager, @ComponentImport UserManager userManager, BadgeManager badgeManager,
            MedalManager medalManager, KarmaUserManager karmaUserManager, KarmaPropertyManager karmaPropertyManager,
            KarmaHistoryManager karmaHistoryManager, KarmaScoreManager karmaScoreManager,
            @ComponentImport PluginAccessor pluginAccessor, UserAwardsService userAwardsService,
            SyratixLicenseService licenseService, FormService formService,
            AwardsApplicationManager karmaApplicationService, AchievementService achievementService) {
        // All collaborators except the last two go to the parent servlet, which provides the
        // fields used below, such as userManager, medalManager, karmaUserManager and i18nResolver.
        super(templateRenderer, pageBuilderService, i18nResolver, karmaEventManager, userManager, badgeManager,
                medalManager, karmaUserManager, karmaPropertyManager, karmaHistoryManager, karmaScoreManager,
                pluginAccessor, userAwardsService, licenseService, formService);
        this.karmaApplicationService = karmaApplicationService;
        this.achievementService = achievementService;
    }

    public void loadmedalview(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Passing null makes the private overload start from an empty context, so the view shows
        // no success or error message.
        loadmedalview(request, response, null);
    }

    /**
     * Renders the receiver preview: the receiver's picture URL plus, when relevant, an error
     * explaining why a medal cannot be sent. It responds 401 when the remote username or the
     * reciever parameter is null.
     */
    public void loadmedalreciever(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String remoteUsername = userManager.getRemoteUser().getUsername();
        String reciever = request.getParameter("reciever");
        if (remoteUsername != null && reciever != null) {
            Map<String, Object> velocityContext = new HashMap<>();
            UserProfile userProfile = userManager.getUserProfile(reciever);
            KarmaUserProfile recieverKarmaUserProfile = karmaUserManager.getKarmaUserFromUsername(reciever);

            // The default picture is kept unless both of the receiver's profiles are found and the
            // platform profile has a picture URI.
            String profilePictureUri = karmaApplicationService.getContextPath()
                    + karmaApplicationService.getStandardProfilePictureUrl();
            if (userProfile != null && recieverKarmaUserProfile != null) {
                // Non-participation is checked first. A non-participating user who previews
                // themselves therefore sees only the no-participant error.
                if (!karmaUserManager.isKarmaParticipant(recieverKarmaUserProfile)) {
                    velocityContext.put("error",
                            i18nResolver.getText("communardo.karma.message.otheruser.no.participant.description"));
                } else if (reciever.equals(remoteUsername)) {
                    velocityContext.put("error",
                            i18nResolver.getText("communardo.karma.medal.send.error.message.selfmedal"));
                }

                // The picture is resolved even when an error was recorded, so the preview still
                // shows the receiver.
                if (userProfile.getProfilePictureUri() != null) {
                    profilePictureUri = karmaApplicationService.getContextPath()
                            + userProfile.getProfilePictureUri().toString();
                }
            }

            // This is set on every path, so the template gets the default picture when the
            // receiver is unknown.
            velocityContext.put("recieverurl", profilePictureUri);
            renderVelocity(request, response, "vm/medalreciever.vm", velocityContext);
        } else {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * Gives a medal from the remote user to the reciever parameter for the achievement named by
     * achievementUuid, with an optional comment. It then re-renders the medal view with exactly
     * one success or error message.
     */
    public void givemedal(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String remoteUsername = userManager.getRemoteUser().getUsername();
        String reciever = request.getParameter("reciever");
        String medalcomment = request.getParameter("medalcomment");
        // A comment equal to the localized placeholder text is treated as no comment, so the
        // placeholder itself is never passed on as the medal comment.
        if (i18nResolver.getText("communardo.karma.user.medal.description.placeholder").equals(medalcomment)) {
            medalcomment = "";
        }
        String achievementUuid = request.getParameter("achievementUuid");
        KarmaUserProfile remoteUsernameKarmaUserProfile = karmaUserManager.getKarmaUserFromUsername(remoteUsername);
        KarmaUserProfile recieverKarmaUserProfile = karmaUserManager.getKarmaUserFromUsername(reciever);
        Map<String, Object> velocityContext = new HashMap<>();
        // A missing sender profile, a missing receiver profile or a missing achievementUuid all
        // fall to the generic error below without calling the medal manager.
        if (remoteUsernameKarmaUserProfile != null && recieverKarmaUserProfile != null && achievementUuid != null) {
            // The checks run in order and stop at the first match: non-participant receiver,
            // self-medal, then the actual give. giveMedal is therefore never called in the first
            // two cases.
            if (!karmaUserManager.isKarmaParticipant(recieverKarmaUserProfile)) {
                velocityContext.put("error",
                        i18nResolver.getText("communardo.karma.message.otheruser.no.participant.description"));
            } else if (remoteUsername.equals(reciever)) {
                velocityContext.put("error",
                        i18nResolver.getText("communardo.karma.medal.send.error.message.selfmedal"));
            } else if (this.medalManager.giveMedal(achievementUuid, remoteUsernameKarmaUserProfile,
                    recieverKarmaUserProfile, medalcomment)) {
                // The remaining count is read after giveMedal has returned, so the message shows
                // whatever the manager reports after this medal.
                velocityContext.put("success",
                        i18nResolver.getText("communardo.karma.medal.send.success.message") + " " + i18nResolver
                                .getText("communardo.karma.global.administration.medalsperday.left",
                                        new Serializable[]{Integer.valueOf(
                                                this.medalManager.getRemainingMedals(remoteUsernameKarmaUserProfile))}));
            } else if (this.medalManager.getRemainingMedals(remoteUsernameKarmaUserProfile) <= 0) {
                velocityContext.put("error",
                        i18nResolver.getText("communardo.karma.global.administration.error.invalid.medalsperday"));
            } else {
                LOGGER.error("Other errors occured during medal rewarding");
                velocityContext.put("error", i18nResolver.getText("communardo.karma.medal.send.error.message"));
            }
        } else {
            LOGGER.error(String.format(
                    "Error during medal rewarding, some things are undefined remoteUsernameKarmaUserProfile: %s, recieverKarmaUserProfile: %s, achievementUuid: %s",
                    remoteUsernameKarmaUserProfile, recieverKarmaUserProfile, achievementUuid));
            velocityContext.put("error", i18nResolver.getText("communardo.karma.medal.send.error.message"));
        }

        // Runs for every outcome, so the message appears on top of the regular medal view.
        loadmedalview(request, response, velocityContext);
    }

    /**
     * Shared rendering of the medal view. An outer context is reused so its success or error
     * entries reach the template, while the four entries added here overwrite any keys with the
     * same names. It responds 401 when the remote username is null.
     */
    private void loadmedalview(HttpServletRequest request, HttpServletResponse response,
            Map<String, Object> outercontext) throws IOException {
        String remoteUsername = userManager.getRemoteUser().getUsername();
        if (remoteUsername != null) {
            Map<String, Object> velocityContext = outercontext != null ? outercontext : new HashMap<>();
            // The services are placed in the context so the template can query them while it
            // renders.
            velocityContext.put("karmaManager", karmaEventManager);
            velocityContext.put("medalManager", medalManager);
            velocityContext.put("medalAchievements", achievementService.getActiveAchievements(AchievementType.MEDAL));
            velocityContext.put("userAwardsService", userAwardsService);
            renderVelocity(request, response, "vm/medalview.vm", velocityContext);
        } else {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

}
