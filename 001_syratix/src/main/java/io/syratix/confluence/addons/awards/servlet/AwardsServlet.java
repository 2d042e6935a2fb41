/*
 * Base servlet that lets one subclass serve several actions: GET and POST both go through the same
 * routing, which first calls the overridable validate hook, then sends anonymous users to the
 * login page, and finally invokes a handler method of the subclass chosen by the last segment of
 * the request path. Handlers receive the request and response, use the shared services kept in the
 * protected fields set once by the constructor, and write their output through renderJSON or
 * renderVelocity. Any failure along the route is logged and answered with a 404 while the response
 * is still uncommitted.
 */
package io.syratix.confluence.addons.awards.servlet;

import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;
import io.syratix.confluence.addons.awards.services.BadgeManager;
import io.syratix.confluence.addons.awards.services.KarmaEventManager;
import io.syratix.confluence.addons.awards.services.KarmaHistoryManager;
import io.syratix.confluence.addons.awards.services.KarmaPropertyManager;
import io.syratix.confluence.addons.awards.services.KarmaScoreManager;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.MedalManager;
import io.syratix.confluence.addons.awards.services.UserAwardsService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AwardsServlet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwardsServlet.class);
    private static final long serialVersionUID = -2488542834682053703L;
    /**
     * Services handed in by the constructor and left protected so subclass handlers can use them
     * directly; formService stays private and is reached only through getGeneralConfiguration.
     */
    protected TemplateRenderer templateRenderer;
    protected PageBuilderService pageBuilderService;
    protected I18nResolver i18nResolver;
    protected KarmaEventManager karmaEventManager;
    protected UserManager userManager;
    protected BadgeManager badgeManager;
    protected MedalManager medalManager;
    protected KarmaUserManager karmaUserManager;
    protected KarmaPropertyManager karmaPropertyManager;
    protected KarmaHistoryManager karmaHistoryManager;
    protected KarmaScoreManager karmaScoreManager;
    protected PluginAccessor pluginAccessor;
    protected UserAwardsService userAwardsService;
    protected SyratixLicenseService licenseService;
    private final FormService formService;

    public AwardsServlet(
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
            final UserAwardsService userAwardsService,
            final SyratixLicenseService licenseService,
            final FormService formService) {
        this.templateRenderer = templateRenderer;
        this.pageBuilderService = pageBuilderService;
        this.i18nResolver = i18nResolver;
        this.karmaEventManager = karmaEventManager;
        this.userManager = userManager;
        this.badgeManager = badgeManager;
        this.medalManager = medalManager;
        this.karmaUserManager = karmaUserManager;
        this.karmaPropertyManager = karmaPropertyManager;
        this.karmaHistoryManager = karmaHistoryManager;
        this.karmaScoreManager = karmaScoreManager;
        this.pluginAccessor = pluginAccessor;
        this.userAwardsService = userAwardsService;
        this.licenseService = licenseService;
        this.formService = formService;
    }

    /**
     * Runs before the login check and the dispatch, and returning false skips both, so an override
     * that rejects a request must write the response itself. The default lets every request
     * through; an exception thrown here is handled like any routing failure.
     */
    protected boolean validate(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST and GET share routeRequest, so a handler cannot tell which verb reached it unless
        // it reads req.getMethod().
        routeRequest(req, resp);
    }

    private void routeRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            if (validate(req, resp)) {
                // Both a missing user and a user with a blank username count as not logged in. The
                // redirect carries the full requested URL plus query as os_destination,
                // URL-encoded so its own ? and & stay inside that one parameter.
                if (userManager.getRemoteUser() == null || userManager.getRemoteUser().getUsername().isBlank()) {
                    // not logged in, redirect to login
                    resp.sendRedirect(req.getContextPath() + "/login.action?os_destination="
                            + HtmlUtil.urlEncode(req.getRequestURL() + (req.getQueryString() != null ? "?" + req.getQueryString() : "")));
                    return;
                }

                // the last path segment names the handler method of the subclass
                String requestURI = req.getRequestURI();
                // String.split drops trailing empty strings, so ".../awards/overview/" still
                // yields "overview" as the last element, while a path of just "/" yields an empty
                // array and the index below throws, ending in the catch.
                String[] uriSplit = requestURI.split("/");
                String methodToCall = uriSplit[uriSplit.length - 1];

                Class[] params = {HttpServletRequest.class, HttpServletResponse.class};
                Object[] paramsObj = {req, resp};

                // getDeclaredMethod searches only the runtime subclass itself, not AwardsServlet
                // or any other superclass, and needs the exact (HttpServletRequest,
                // HttpServletResponse) signature. For ".../awards/overview" it finds overview(req,
                // resp); with no such method, NoSuchMethodException reaches the catch and becomes
                // a 404.
                Method thisMethod = this.getClass().getDeclaredMethod(methodToCall, params);
                // An exception thrown inside the handler arrives wrapped in
                // InvocationTargetException, so the catch logs and reports the wrapper rather than
                // the handler's own exception.
                thisMethod.invoke(this, paramsObj);
            }
        } catch (Throwable throwable) {
            // Catching Throwable also covers Errors, so every failure, whether in validate, lookup
            // or handler, ends here as one logged entry with the request URI.
            LOGGER.error("Error during karma request " + req.getRequestURI(), throwable);
            // After a handler has committed output, sendError would throw IllegalStateException,
            // so in that case the failure is only logged.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, throwable.getMessage());
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        routeRequest(req, resp);
    }

    /**
     * Serializes the map with a new Jackson ObjectMapper and then closes the writer, so nothing
     * can be added to the response afterwards; call it as the handler's last output.
     */
    public void renderJSON(HttpServletResponse resp, Map<String, Object> content) throws IOException {
        resp.setContentType("application/json");

        ObjectMapper mapper = new ObjectMapper();
        resp.getWriter().write(mapper.writeValueAsString(content));
        resp.getWriter().close();
    }

    /**
     * Adds i18n, req and request to the caller's own map, replacing any entries under those keys,
     * then renders the template into the response writer and closes it. The request is put under
     * two names so templates can use either one.
     */
    public void renderVelocity(HttpServletRequest request, HttpServletResponse response, String velocityFilePath, Map<String, Object> context) throws IOException {
        response.setContentType("text/html");
        context.put("i18n", i18nResolver); // set the velocity i18n translator
        context.put("req", request); // make this available in velocity context
        context.put("request", request); // make this available in velocity
        templateRenderer.render(velocityFilePath, context, response.getWriter());
        response.getWriter().close();
    }

    /**
     * A non-multipart request gives an empty map. Each part is keyed by its form field name, so a
     * repeated field name keeps only the last part. When parsing fails the error is logged and the
     * map is returned empty, so callers cannot tell a failure from a request without parts.
     */
    protected Map<String, FileItem> getFileItemMapFromMultipartRequest(HttpServletRequest req) {
        Map<String, FileItem> fileItemMap = new HashMap<>();

        if (ServletFileUpload.isMultipartContent(req)) {
            // The factory keeps small parts in memory and spills larger ones to temporary files,
            // using the library's default threshold and directory.
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);

            try {
                List<FileItem> fileItemList = upload.parseRequest(req);
                for (FileItem item : fileItemList) {
                    fileItemMap.put(item.getFieldName(), item);
                }
            } catch (FileUploadException e) {
                LOGGER.error("Error during fileupload!", e);
            }

        }

        return fileItemMap;
    }

    /**
     * Returns null when FormService throws FormException, so callers must check the result before
     * reading configuration values.
     */
    protected GeneralConfiguration getGeneralConfiguration() {
        try {
            return formService.getForm(GeneralConfiguration.class);
        } catch (FormException e) {
            LOGGER.error("Error while retrieving general configuration form", e);
            return null;
        }
    }
}
