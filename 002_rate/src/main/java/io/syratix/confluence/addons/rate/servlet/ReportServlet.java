/*
 * Serves the rating report page on HTTP GET. Requests without a signed-in user are redirected to
 * the login page, with the full request URL passed along as the return target. For a signed-in
 * user it first requires a web-resource context, then builds one map of category lists,
 * settings-derived flags, reset permission, license state and the web app context path, and
 * renders a template into the response writer. All collaborators arrive through the constructor
 * and sit in final fields, so nothing is stored between requests.
 */
package io.syratix.confluence.addons.rate.servlet;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.CategoryService;
import io.syratix.confluence.addons.rate.service.PersistenceService;
import io.syratix.confluence.addons.rate.service.StatisticService;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet extends HttpServlet {

    private final TemplateRenderer renderer;
    private final BootstrapManager bootstrapManager;
    private final SyratixLicenseService licenseService;
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final PageBuilderService pageBuilderService;
    private final PersistenceService persistenceService;
    private final CategoryService categoryService;
    private final StatisticService statisticService;

    public ReportServlet(@ComponentImport TemplateRenderer renderer,
                         @ComponentImport BootstrapManager bootstrapManager,
                         SyratixLicenseService licenseService,
                         @ComponentImport UserManager userManager,
                         @ComponentImport LoginUriProvider loginUriProvider,
                         @ComponentImport PageBuilderService pageBuilderService,
                         PersistenceService persistenceService,
                         CategoryService categoryService,
                         StatisticService statisticService) {
        this.renderer = renderer;
        this.bootstrapManager = bootstrapManager;
        this.licenseService = licenseService;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.pageBuilderService = pageBuilderService;
        this.persistenceService = persistenceService;
        this.categoryService = categoryService;
        this.statisticService = statisticService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A null key means the request has no authenticated user, and only that case is sent to
        // the login page.
        UserKey user = userManager.getRemoteUserKey();
        if (user == null) {
            redirectToLogin(request, response);
        } else {
            // This runs before rendering so the resources of this context are required for the
            // page being written.
            pageBuilderService.assembler().resources().requireContext("io.syratix.confluence.addons.rate.statistic-macro");
            Map<String, Object> context = new HashMap<>();
            context.put("ratingCategories", this.categoryService.getCategories(true));

            Settings settings = persistenceService.getSettings();
            // True only when the configured collector type is the feedback-management one. The
            // type must be non-null, because equals is called on it.
            context.put("isFeedbackManagement", settings.getFeedbackCollectorType().equals(Settings.FeedbackCollectorType.FEEDBACKMANAGEMENT));
            context.put("showRatingAverage", this.persistenceService.showAverage());
            // True only when both pages and blog posts are enabled. With only one of them enabled
            // the flag is false.
            context.put("showContentType", settings.isPageEnabled() && settings.isBlogpostEnabled());
            context.put("canResetRatings", statisticService.canReset());
            context.put("categories", this.categoryService.getCategories(false));
            context.put("settings", persistenceService.getSettings());
            // Negated so the template receives true when the license check fails.
            context.put("isLicenseInvalid", !licenseService.isValid());
            context.put("webAppContext", bootstrapManager.getWebAppContextPath());
            renderer.render("syratix-content-rating-vm/report.html.vm", context, response.getWriter());
        }
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The login URI gets the current URL as its return target. toASCIIString percent-encodes
        // any non-ASCII characters so the value fits a redirect header.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * getRequestURL leaves out the query string, so it is added back here. For example, a request
     * to /report with query a=1 becomes /report?a=1. URI.create throws IllegalArgumentException if
     * the result is not a valid URI.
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
