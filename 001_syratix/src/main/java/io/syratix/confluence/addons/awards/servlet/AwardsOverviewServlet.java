/*
 * Renders a user's awards overview page and the per-user awards settings form, and saves changes
 * to those settings. show resolves the requested user from the username parameter. When someone is
 * logged in, that user exists and the overview is not hidden, show fills a Velocity context with
 * the user's score, recent events, badges and medals, plus the active achievements and the
 * point-earning events of the active processors; otherwise it renders an empty page.
 * loadkarmauserconfiguration and savekarmauserconfiguration act only when the username parameter
 * names the logged-in user, and saving ends by reloading the form.
 */
package io.syratix.confluence.addons.awards.servlet;

import com.atlassian.confluence.themes.GlobalHelper;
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
import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;
import io.syratix.confluence.addons.awards.rest.pojo.Processor;
import io.syratix.confluence.addons.awards.rest.pojo.input.AwardsEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.Input;
import io.syratix.confluence.addons.awards.rest.pojo.output.Output;
import io.syratix.confluence.addons.awards.rest.pojo.output.PointOutput;
import io.syratix.confluence.addons.awards.services.AchievementService;
import io.syratix.confluence.addons.awards.services.BadgeManager;
import io.syratix.confluence.addons.awards.services.KarmaEventManager;
import io.syratix.confluence.addons.awards.services.KarmaHistoryManager;
import io.syratix.confluence.addons.awards.services.KarmaPropertyManager;
import io.syratix.confluence.addons.awards.services.KarmaScoreManager;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.MedalManager;
import io.syratix.confluence.addons.awards.services.ProcessorService;
import io.syratix.confluence.addons.awards.services.UserAwardsService;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;
import io.syratix.confluence.addons.awards.util.AwardsHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AwardsOverviewServlet extends AwardsServlet
{
  /**
   * Maximum number of recent karma events requested for the overview through getLastKarmaEntries.
   */
  public static final int KARMAHISTORY_ELEMENTCOUNT = 20;

  private static final long serialVersionUID = 2848344320853727153L;

  /**
   * Supplies the date formatter for the template and is also exposed to the template itself.
   */
  private final AwardsApplicationManager applicationManager;

  private final AchievementService achievementService;

  private final ProcessorService processorService;

  public AwardsOverviewServlet(
      @ComponentImport TemplateRenderer templateRenderer,
      @ComponentImport PageBuilderService pageBuilderService,
      @ComponentImport I18nResolver i18nResolver,
      KarmaEventManager karmaEventManager,
      @ComponentImport UserManager userManager,
      BadgeManager badgeManager,
      MedalManager medalManager,
      KarmaUserManager karmaUserManager,
      KarmaPropertyManager karmaPropertyManager,
      KarmaHistoryManager karmaHistoryManager,
      KarmaScoreManager karmaScoreManager,
      @ComponentImport PluginAccessor pluginAccessor,
      UserAwardsService userAwardsService,
      SyratixLicenseService licenseService,
      FormService formService,
      AwardsApplicationManager applicationManager,
      AchievementService achievementService,
      ProcessorService processorService)
  {
    super(templateRenderer, pageBuilderService, i18nResolver, karmaEventManager, userManager, badgeManager, medalManager, karmaUserManager, karmaPropertyManager, karmaHistoryManager, karmaScoreManager, pluginAccessor, userAwardsService, licenseService, formService);
    this.applicationManager = applicationManager;
    this.achievementService = achievementService;
    this.processorService = processorService;
  }

  public void show(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    Map<String, Object> velocityContext = new HashMap<>();
    velocityContext.put(
        "title", i18nResolver.getText("communardo.culegendLabelte.admin.item.project.configuration.title"));
    // When username names no Confluence user, the profile below is null and the empty page is
    // rendered.
    String username = request.getParameter("username");
    UserProfile confluenceUserFromUsername = userManager.getUserProfile(username);

    GeneralConfiguration generalConfiguration = getGeneralConfiguration();

    UserProfile remoteUser = userManager.getRemoteUser();
    // Every condition must hold: a logged-in user with a non-blank name, an existing requested
    // user, and an overview that the configuration does not hide. If any one fails, the empty
    // template is rendered with only the title in its context.
    if (remoteUser != null && remoteUser.getUsername() != null && !remoteUser.getUsername().isBlank() && confluenceUserFromUsername != null && !generalConfiguration.isHideOverview())
    {
      String remoteUsername = remoteUser.getUsername();

      // A Confluence user can exist without an awards profile. Then isAdmin and the Confluence
      // user are still set, but the score, event, badge and medal entries are left out of the
      // context.
      KarmaUserProfile karmaUserFromUsername = karmaUserManager.getKarmaUserFromUsername(username);
      velocityContext.put("isAdmin", userManager.isAdmin(remoteUser.getUserKey()));
      velocityContext.put("confluenceUserFromUsername", confluenceUserFromUsername);
      if (karmaUserFromUsername != null)
      {
        // The viewer's own profile is looked up separately from the viewed one, and it may be null
        // when the viewer has none.
        velocityContext.put("loggedInKarmaUser", karmaUserManager.getKarmaUserFromUsername(remoteUsername));
        velocityContext.put("selectedKarmaUser", karmaUserFromUsername);
        velocityContext.put("karmaUser", userAwardsService.getUser(karmaUserFromUsername.getKarmaUserDao()));
        velocityContext.put("lastKarmaEntries", karmaEventManager.getLastKarmaEntries(karmaUserFromUsername, KARMAHISTORY_ELEMENTCOUNT));
        velocityContext.put("userBadgeEntries", badgeManager.getUserBadges(karmaUserFromUsername));
        velocityContext.put("userMedalGroups", medalManager.getGroupedUserMedals(karmaUserFromUsername));
      }

      boolean isAllParticipation = generalConfiguration.getParticipation().equals(GeneralConfiguration.Participation.ALL);
      velocityContext.put("isAllParticipation", isAllParticipation);
      velocityContext.put("unit", generalConfiguration.getUnit());
      // True when participation is anything other than ALL, or when mail recipients are CUSTOM.
      // For example, participation ALL with recipient CUSTOM gives true, while ALL with any other
      // recipient gives false.
      velocityContext.put("isCustomConfiguration", !isAllParticipation || generalConfiguration.getNotificationMailRecipient().equals(GeneralConfiguration.NotificationMailRecipient.CUSTOM));
      velocityContext.put("medalAchievements", achievementService.getActiveAchievements(AchievementType.MEDAL));
      velocityContext.put("badgeAchievements", achievementService.getActiveAchievements(AchievementType.BADGE));
      // Point outputs of the active processors, each paired with the event arrays of that
      // processor's inputs; see getPointOutputEvents.
      velocityContext.put("pointOutputEvents", getPointOutputEvents());
      velocityContext.put("dateFormatter", applicationManager.getDateFormatter());
      // Helper objects are created fresh for each request, while the managers are handed over as
      // they are so the template can call them directly.
      velocityContext.put("karmaHelper", new AwardsHelper());
      velocityContext.put("karmaEventManager", karmaEventManager);
      velocityContext.put("karmaUserManager", karmaUserManager);
      velocityContext.put("userManager", userManager);
      velocityContext.put("karmaApplicationManager", applicationManager);
      velocityContext.put("syratixLicenseService", licenseService);
      velocityContext.put("badgeManager", badgeManager);
      velocityContext.put("globalHelper", new GlobalHelper());

      // The overview resource context is required only on this branch; the empty page renders
      // without it.
      pageBuilderService.assembler().resources().requireContext("karma.overview");
      renderVelocity(request, response, "vm/karmaoverview.vm", velocityContext);
    }
    else
    {
      renderVelocity(request, response, "vm/karmaoverview.empty.vm", velocityContext);
    }
  }

  /**
   * Builds a map from each active processor's point outputs to the event arrays of its event
   * inputs, in the order processorService returns the processors. A processor adds nothing if it
   * has no metadata, no PointOutput or no AwardsEventInput. Keys are compared by List equality, so
   * a later processor whose point-output list equals an earlier key replaces that entry's events
   * but keeps its position.
   */
  private Map<List<PointOutput>, List<AwardsEvent[]>> getPointOutputEvents()
  {
    Map<List<PointOutput>, List<AwardsEvent[]>> pointOutputEvents = new LinkedHashMap<>();

    List<Processor> processors = processorService.getActiveProcessor();
    processors.forEach(processor -> {
      if (processor.getMetaData() != null)
      {
        List<Output> outputs = processor.getMetaData().getOutputs();
        List<PointOutput> pointOutputs = new ArrayList<>();
        // Outputs are filtered first, so the inputs of a processor that yields no points are never
        // examined.
        outputs.forEach(output -> {
          if (output instanceof PointOutput)
          {
            pointOutputs.add((PointOutput) output);
          }
        });
        if (!pointOutputs.isEmpty())
        {
          List<Input> inputs = processor.getMetaData().getInputs();
          List<AwardsEvent[]> awardsEvents = new ArrayList<>();
          inputs.forEach(input -> {
            if (input instanceof AwardsEventInput)
            {
              AwardsEventInput awardsEventInput = (AwardsEventInput) input;
              // Each input adds its whole array as one list element, so a processor with two event
              // inputs yields a list of two arrays.
              awardsEvents.add(awardsEventInput.getEvents());
            }
          });
          if (!awardsEvents.isEmpty())
          {
            pointOutputEvents.put(pointOutputs, awardsEvents);
          }
        }
      }
    });

    return pointOutputEvents;
  }

  /**
   * Only the logged-in user may load their own settings form. The username parameter is compared
   * ignoring case, so "Alice" matches "alice"; any other value, or a missing one, gets 401.
   */
  public void loadkarmauserconfiguration(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String remoteUsername = userManager.getRemoteUser().getUsername();
    String user = request.getParameter("username");
    if (remoteUsername != null && remoteUsername.equalsIgnoreCase(user))
    {
      Map<String, Object> velocityContext = new HashMap<>();

      // This profile may be null when the viewer has no awards profile, and the form is still
      // rendered.
      velocityContext.put("user", karmaUserManager.getKarmaUserFromUsername(remoteUsername));
      velocityContext.put("currentUsername", remoteUsername);
      velocityContext.put("karmaUserManager", karmaUserManager);
      // Each flag is true only for the CUSTOM setting; every other configured value gives false.
      velocityContext.put("isCustomParticipation", getGeneralConfiguration().getParticipation().equals(GeneralConfiguration.Participation.CUSTOM));
      velocityContext.put("isCustomNotificationMailRecipient", getGeneralConfiguration().getNotificationMailRecipient().equals(GeneralConfiguration.NotificationMailRecipient.CUSTOM));
      renderVelocity(request, response, "vm/userkarmaconfiguration.vm", velocityContext);
    }
    else
    {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

  }

  /**
   * Saves the logged-in user's participation and mail flags. It requires an awards profile for
   * that user and a username parameter equal to their name ignoring case, and otherwise responds
   * 401. Unlike loading, saving is refused to users who have no profile.
   */
  public void savekarmauserconfiguration(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String user = request.getParameter("username");
    String remoteUsername = userManager.getRemoteUser().getUsername();
    KarmaUserProfile karmaUserFromUsername = karmaUserManager.getKarmaUserFromUsername(remoteUsername);
    if (karmaUserFromUsername != null && remoteUsername.equalsIgnoreCase(user))
    {
      // Only the first value counts, and Boolean.parseBoolean turns anything other than "true" in
      // any letter case into false. An absent parameter also stores false, so a request that omits
      // the field switches participation off.
      String[] parameterValues = request.getParameterValues("participateinkarma");
      if (parameterValues != null && parameterValues.length > 0)
      {
        karmaUserManager.setParticipateInKarma(karmaUserFromUsername, Boolean.parseBoolean(parameterValues[0]));
      }
      else
      {
        karmaUserManager.setParticipateInKarma(karmaUserFromUsername, false);
      }

      // The same rule applies to mails: only "true" ignoring case enables them, and omitting
      // recievemail disables them.
      String[] recieveMailParameters = request.getParameterValues("recievemail");
      if (recieveMailParameters != null && recieveMailParameters.length > 0)
      {
        karmaUserManager.setRecieveMails(karmaUserFromUsername, Boolean.parseBoolean(recieveMailParameters[0]));
      }
      else
      {
        karmaUserManager.setRecieveMails(karmaUserFromUsername, false);
      }
      // Re-renders the settings form from the saved state. Its ownership check passes because the
      // same name comparison has already succeeded here.
      loadkarmauserconfiguration(request, response);
    }
    else
    {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
  }
}
