/*
 * Serves the add-on's admin configuration page, which only site administrators may see. Everyone
 * else is sent to the login page with a link back to the requested URL. For an admin, the servlet
 * requires the needed web resources and builds a Velocity context from the categories, settings,
 * license state and plugin and product versions. It then renders the configuration template into
 * the response.
 */
package io.syratix.confluence.addons.rate.servlet;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;

import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.CategoryService;
import io.syratix.confluence.addons.rate.service.PersistenceService;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigurationServlet extends HttpServlet {

    /**
     * These keys follow the plugin-key:module-key form. Together with the select2 widget and the
     * font icon selector context, they supply the admin scripts, the statistic macro resources and
     * the widgets the page uses.
     */
    private final static String CONTEXT_ADMIN_RESOURCES = "io.syratix.confluence.addons.rate:rate-admin-resources";

    private final static String CONTEXT_STATISTIC_MACRO_RESOURCES = "io.syratix.confluence.addons.rate:statistic-macro-resources";

    private final static String CONTEXT_AUI_SELECT2 = "com.atlassian.auiplugin:aui-select2";

    private final BootstrapManager bootstrapManager;

    private final UserManager userManager;

    private final LoginUriProvider loginUriProvider;

    private final TemplateRenderer renderer;

    private final CategoryService categoryService;

    private final PersistenceService persistenceService;

    private final SyratixLicenseService licenseService;

    private final PageBuilderService pageBuilderService;

    private final PluginAccessor pluginAccessor;

    @Inject
    public ConfigurationServlet(CategoryService categoryService, PersistenceService persistenceService, SyratixLicenseService licenseService, @ComponentImport BootstrapManager bootstrapManager,
            @ComponentImport UserManager userManager,
            @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport TemplateRenderer renderer, @ComponentImport PageBuilderService pageBuilderService, @ComponentImport PluginAccessor pluginAccessor) {
        this.bootstrapManager = bootstrapManager;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.categoryService = categoryService;
        this.persistenceService = persistenceService;
        this.licenseService = licenseService;
        this.pageBuilderService = pageBuilderService;
        this.pluginAccessor = pluginAccessor;
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserKey user = userManager.getRemoteUserKey();

        // A logged-in non-admin is also redirected to login rather than given an error, so the
        // request ends before any content type or body is written.
        if (user == null || !userManager.isAdmin(user)) {
            redirectToLogin(request, response);
            return;
        }

        response.setContentType("text/html;charset=utf-8");

        // The resources are required on the request's assembler before the template renders, so
        // they are included with the rendered page.
        RequiredResources resources = pageBuilderService.assembler().resources();
        resources.requireWebResource(CONTEXT_AUI_SELECT2);
        resources.requireWebResource(CONTEXT_ADMIN_RESOURCES);
        resources.requireWebResource(CONTEXT_STATISTIC_MACRO_RESOURCES);
        resources.requireContext("syratix.sdk.font-icon-selector");

        Map<String, Object> context = new HashMap<>();
        // The template gets two category lists: ratingCategories from getCategories(true) and
        // categories from getCategories(false). What the flag selects is decided in
        // CategoryService.
        context.put("ratingCategories", categoryService.getCategories(true));

        Settings settings = persistenceService.getSettings();
        context.put("showRatingAverage", persistenceService.showAverage());
        // This is true only when rating is enabled for both pages and blog posts.
        context.put("showContentType", settings.isPageEnabled() && settings.isBlogpostEnabled());
        context.put("categories", categoryService.getCategories(false));
        context.put("settings", persistenceService.getSettings());
        context.put("isLicenseInvalid", !licenseService.isValid());
        context.put("webAppContext", bootstrapManager.getWebAppContextPath());
        // These values are URL-encoded so the template can place them in query strings; URLEncoder
        // turns spaces into plus signs, so "X for Confluence" becomes "X+for+Confluence".
        Plugin plugin = pluginAccessor.getPlugin("io.syratix.confluence.addons.rate");
        context.put("urlPluginName", URLEncoder.encode(plugin.getName() + " for Confluence", "UTF-8"));
        context.put("urlPluginVersion", URLEncoder.encode(plugin.getPluginInformation().getVersion(), "UTF-8"));
        context.put("urlProductVersion", URLEncoder.encode(GeneralUtil.getVersionNumber(), "UTF-8"));

        renderer.render("syratix-content-rating-vm/admin/configuration.html.vm", context, response.getWriter());
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the full request URL, query string included, so after login the user lands on the
     * exact page they asked for; a request to .../config?tab=2 keeps ?tab=2.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

}
