/*
 * Serves the global administration page of the awards add-on. validate lets only administrators
 * through and renders a refusal page for everyone else, and show builds a Velocity context and
 * renders the administration template. Both paths use the services and rendering helpers inherited
 * from AwardsServlet, and this class keeps no state of its own.
 */
package io.syratix.confluence.addons.awards.servlet;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.services.BadgeManager;
import io.syratix.confluence.addons.awards.services.KarmaEventManager;
import io.syratix.confluence.addons.awards.services.KarmaHistoryManager;
import io.syratix.confluence.addons.awards.services.KarmaPropertyManager;
import io.syratix.confluence.addons.awards.services.KarmaScoreManager;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.MedalManager;
import io.syratix.confluence.addons.awards.services.UserAwardsService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AwardsAdministrationServlet extends AwardsServlet
{
  
  private static final long serialVersionUID = -6953330906105005006L;

  public AwardsAdministrationServlet(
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

  @Override
  protected boolean validate(HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
    // Administrators pass straight through, and every other caller falls to the refusal page
    // below.
    if (userManager.isAdmin(userManager.getRemoteUserKey())) return true;
    
    // The refusal page gets a fresh context that holds only the page title.
    Map<String, Object> velocityContext = new HashMap<>();
    velocityContext.put("title", i18nResolver.getText("communardo.karma.global.administration.title"));
    renderVelocity(req, resp, "vm/noadmin.vm", velocityContext);
    
    // Returning false tells the caller that access was refused and that the refusal page has
    // already been rendered.
    return false;
  }
  
  public void show(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // Passes a null context so that the private overload starts from Confluence's default Velocity
    // context.
    show(request, response, null);
  } 

  /**
   * When a caller passes its own context, the entries below are added to that map and overwrite
   * any entries with the same keys. With null, MacroUtils.defaultVelocityContext supplies the base
   * map.
   */
  private void show(HttpServletRequest request, HttpServletResponse response, Map<String, Object> context) throws IOException
  {
	    RequiredResources resources = pageBuilderService.assembler().resources();
	    resources.requireContext("syratix.sdk.components.entity-management");
	  
    Map<String, Object> velocityContext = context != null ? context : MacroUtils.defaultVelocityContext();
		velocityContext.put("title", i18nResolver.getText("communardo.karma.global.administration.title"));
		velocityContext.put("plugin", pluginAccessor.getPlugin("de.communardo.confluence.plugins.karma"));
		velocityContext.put("syratixLicenseService", licenseService);
		velocityContext.put("unit", getGeneralConfiguration().getUnit());
		
		// Both resource contexts are required before renderVelocity runs, so they are registered
		// by the time the template is rendered.
		pageBuilderService.assembler().resources().requireContext("karma.administration");
    renderVelocity(request, response, "vm/karmaadministration.vm", velocityContext);
  }
}
