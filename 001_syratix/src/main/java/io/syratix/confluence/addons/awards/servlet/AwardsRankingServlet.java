/*
 * Renders one page of the awards score ranking through the karmaranking.vm template. initialize
 * reads from the request the time frame, the page size, an optional comma-separated list of users
 * to rank and an optional page index. It then asks karmaScoreManager for a Pager, either at the
 * requested page or at the page holding the context user, and falls back to page 1. The context
 * user is the logged-in user unless contextUsername names someone else.
 */
package io.syratix.confluence.addons.awards.servlet;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.KarmaScore;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.TimeFrame;
import io.syratix.confluence.addons.awards.services.BadgeManager;
import io.syratix.confluence.addons.awards.services.KarmaEventManager;
import io.syratix.confluence.addons.awards.services.KarmaHistoryManager;
import io.syratix.confluence.addons.awards.services.KarmaPropertyManager;
import io.syratix.confluence.addons.awards.services.KarmaScoreManager;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.MedalManager;
import io.syratix.confluence.addons.awards.services.UserAwardsService;
import io.syratix.confluence.addons.awards.util.Pager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AwardsRankingServlet extends AwardsServlet
{

  private static final long serialVersionUID = 1L;

  public AwardsRankingServlet(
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
      FormService formService)
  {
    super(templateRenderer, pageBuilderService, i18nResolver, karmaEventManager, userManager, badgeManager, medalManager, karmaUserManager, karmaPropertyManager, karmaHistoryManager, karmaScoreManager, pluginAccessor, userAwardsService, licenseService, formService);
  }

  public void initialize(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String users = request.getParameter("users");
    String pagesize = request.getParameter("pagesize");
    String timeFrameString = request.getParameter("timeframe");
    // timeframe must be the exact name of a TimeFrame constant. A missing value makes valueOf
    // throw NullPointerException, and an unknown one makes it throw IllegalArgumentException.
    TimeFrame timeframe = TimeFrame.valueOf(timeFrameString);
    // pagesize must be a decimal integer; otherwise parseInt throws NumberFormatException and
    // nothing is rendered.
    int pageSizeInteger = Integer.parseInt(pagesize);
    List<KarmaUserProfile> userFilterList = new ArrayList<>();

    if (users != null && !users.isBlank())
    {
      // Names are trimmed, so "a, b" looks up "b". Names without a karma profile are dropped.
      // No names leaves the filter list empty.
      String[] userSplit = users.split(",");
      for (String currentUser : userSplit)
      {
        KarmaUserProfile karmaUserFromUsername = karmaUserManager.getKarmaUserFromUsername(currentUser.trim());
        if (karmaUserFromUsername != null)
        {
          // The listed order is kept, and a name given twice is added twice.
          userFilterList.add(karmaUserFromUsername);
        }
      }
    }
    
    Map<String, Object> velocityContext = new HashMap<>();
    String remoteUsername = userManager.getRemoteUsername();
    // This profile may be null when the viewer has no awards profile.
    KarmaUserProfile karmaUserFromUsername = karmaUserManager.getKarmaUserFromUsername(remoteUsername);
    String contextUserName = request.getParameter("contextUsername");
    if (contextUserName != null && !contextUserName.isBlank())
    {
    	// A non-blank contextUsername replaces the viewer entirely. If it names no profile, the
    	// context user becomes null.
    	karmaUserFromUsername = karmaUserManager.getKarmaUserFromUsername(contextUserName);
    }
    velocityContext.put("userManager", userManager);
    velocityContext.put("currentKarmaUser", karmaUserFromUsername);
    // The same profile is exposed under two keys, currentKarmaUser and userProfile.
    velocityContext.put("userProfile", karmaUserFromUsername);
    velocityContext.put("userAwardsService", userAwardsService);
    velocityContext.put("unit", getGeneralConfiguration().getUnit());
    
	Pager<KarmaScore> karmaUserRanking;
	String pageIndex = request.getParameter("pageindex");
	// An explicit page index wins over locating the context user. Pages count from 1, as the
	// fallback uses, so pageindex=3 with pagesize=10 asks for the third page of ten scores. A
	// non-numeric index throws NumberFormatException.
	if (pageIndex != null && !pageIndex.isBlank())
    {
      karmaUserRanking = karmaScoreManager.getKarmaUserRanking(Integer.parseInt(pageIndex), pageSizeInteger, userFilterList, timeframe);
    }
    else
    {
    	// Without a page index, the ranking is positioned on the page that holds the context user,
    	// which may be null here.
    	karmaUserRanking = karmaScoreManager.getKarmaUserRanking(karmaUserFromUsername, pageSizeInteger, userFilterList, timeframe);

      // the user is not in the ranking, fall back to the first page
      if (karmaUserRanking.getPageElements() == null)
      {
    	// Page 1 is requested with the same page size, filter and time frame, so only the position
    	// changes.
    	karmaUserRanking = karmaScoreManager.getKarmaUserRanking(1, pageSizeInteger, userFilterList, timeframe);
      }
    }
    velocityContext.put("pager", karmaUserRanking);
    
    renderVelocity(request, response, "vm/karmaranking.vm", velocityContext);
  }
}
