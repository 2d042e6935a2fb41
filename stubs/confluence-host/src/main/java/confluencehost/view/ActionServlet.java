// Stand-in for Confluence (the host): runs the plugins' xwork actions, /<namespace>/<name>.action.
package confluencehost.view;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.Plugin;
import com.atlassian.templaterenderer.TemplateRenderer;

import confluencehost.HostPlugin;
import confluencehost.services.HostPluginAccessor;
import confluencehost.web.HostServlet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * The {@code <action>} of the {@code <xwork>} package with that namespace: made by its plugin
 * (constructor autowiring), host services set by name through its setters (permissionManager,
 * spaceManager, xhtmlContent, ...), then each request parameter through its setter of a simple type.
 * A PageAware action gets the page of "pageId" (404 when required and missing, the login or 403 when
 * it may not be viewed); a space action the space of "key" (404 when unknown, login or 403 when it may
 * not be viewed). Then its "method" (default execute) runs and the velocity template of the result of
 * that name is rendered by the plugin's TemplateRenderer with {@code $action} and the plugin's {@code $i18n}.
 */
@Named
public class ActionServlet extends HttpServlet implements HostServlet {
    private final HostPluginAccessor plugins;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;

    @Inject
    public ActionServlet(HostPluginAccessor plugins, PageManager pageManager, SpaceManager spaceManager, PermissionManager permissionManager) {
        this.plugins = plugins;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
    }

    @Override
    public List<String> getPathSpecs() {
        return List.of("*.action");
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath();
        int slash = path.lastIndexOf('/');
        String namespace = path.substring(0, slash);
        String name = path.substring(slash + 1, path.length() - ".action".length());
        for (Plugin plugin : plugins.getPlugins()) {
            for (Element xwork : ((HostPlugin) plugin).getModules("xwork")) {
                for (Element xworkPackage : xwork.elements("package")) {
                    for (Element action : xworkPackage.elements("action")) {
                        if (namespace.equals(xworkPackage.attributeValue("namespace", "")) && name.equals(action.attributeValue("name"))) {
                            run((HostPlugin) plugin, action, request, response);
                            return;
                        }
                    }
                }
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + path);
    }

    private void run(HostPlugin plugin, Element actionElement, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Object action = plugin.createModule(actionElement.attributeValue("class"));
        plugin.getContext().getAutowireCapableBeanFactory().autowireBeanProperties(action, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        BeanWrapper properties = PropertyAccessorFactory.forBeanPropertyAccess(action);
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            String property = parameter.getKey();
            if (property.matches("[a-zA-Z]\\w*") && properties.isWritableProperty(property)
                    && BeanUtils.isSimpleProperty(properties.getPropertyType(property))) {
                try {
                    properties.setPropertyValue(property, parameter.getValue().length == 1 ? parameter.getValue()[0] : parameter.getValue());
                } catch (BeansException e) {
                    // as xwork: a value that does not convert is left out
                }
            }
        }
        if (action instanceof PageAware && !setPage((PageAware) action, request, response)) {
            return;
        }
        if (action instanceof AbstractSpaceAction && request.getParameter("key") != null) {
            Space space = spaceManager.getSpace(request.getParameter("key"));
            if (space == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Space not found");
                return;
            }
            if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
                PageViewServlet.deny(request, response);
                return;
            }
            ((AbstractSpaceAction) action).setSpace(space);
        }

        String resultName;
        try {
            // The method is called with no interceptor stack, so Confluence's isPermitted() check
            // and xwork's validate() step never run before it here.
            resultName = (String) action.getClass().getMethod(actionElement.attributeValue("method", "execute")).invoke(action);
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
        for (Element result : actionElement.elements("result")) {
            // Only velocity results are served; a redirect or other xwork result type is passed
            // over, so such an action ends in the ServletException below.
            if (result.attributeValue("name", "success").equals(resultName) && "velocity".equals(result.attributeValue("type", "velocity"))) {
                response.setContentType("text/html;charset=UTF-8");
                plugin.getBean(TemplateRenderer.class).render(result.getTextTrim(), Map.of("action", action), response.getWriter());
                return;
            }
        }
        throw new ServletException("Action " + actionElement.attributeValue("name") + " has no velocity result " + resultName);
    }

    /** Gives the action the page of "pageId"; false when the answer is already sent. */
    private boolean setPage(PageAware action, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String pageId = request.getParameter("pageId");
        // Only the pageId parameter finds the page here; Confluence's page interceptor can also
        // find it from the spaceKey and title parameters.
        ContentEntityObject content = pageId != null && pageId.matches("\\d{1,18}") ? pageManager.getById(Long.parseLong(pageId)) : null;
        AbstractPage page = content instanceof AbstractPage ? (AbstractPage) content : null;
        if (page != null && action.isLatestVersionRequired() && !page.isCurrent()) {
            page = null;
        }
        if (page == null) {
            if (action.isPageRequired()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Page not found");
                return false;
            }
            return true;
        }
        if (action.isViewPermissionRequired() && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            PageViewServlet.deny(request, response);
            return false;
        }
        action.setPage(page);
        return true;
    }
}
