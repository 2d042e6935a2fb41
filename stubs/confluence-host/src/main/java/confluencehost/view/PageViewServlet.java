// Stand-in for Confluence (the host): the page view, /pages/viewpage.action?pageId=N.
package confluencehost.view;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;

import confluencehost.HostConfig;
import confluencehost.web.HostServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 * A page or blog post the user may view (PermissionManager VIEW; an anonymous caller who may not is
 * sent to log in): the header and user-menu web-items, the web-panels of atl.page.metadata.banner,
 * the title, the content-action web-items, the body rendered by XhtmlContent, then the space tools
 * web-items (system.space.tools/, the sidebar's space tools menu). The web context
 * holds "page", "space", "user" and "req".
 */
@Named
public class PageViewServlet extends HttpServlet implements HostServlet {
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final HostXhtmlContent xhtmlContent;
    private final HostWebInterface webInterface;

    @Inject
    public PageViewServlet(PageManager pageManager, PermissionManager permissionManager, HostXhtmlContent xhtmlContent,
            HostWebInterface webInterface) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.xhtmlContent = xhtmlContent;
        this.webInterface = webInterface;
    }

    @Override
    public List<String> getPathSpecs() {
        return List.of("/pages/viewpage.action");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String pageId = request.getParameter("pageId");
        ContentEntityObject content = pageId != null && pageId.matches("\\d{1,18}") ? pageManager.getById(Long.parseLong(pageId)) : null;
        // A historical version of a page is current false and gets 404 here; Confluence shows it
        // on this same action as an old version of the page.
        if (!(content instanceof AbstractPage) || !content.isCurrent()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Page not found");
            return;
        }
        AbstractPage page = (AbstractPage) content;
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!permissionManager.hasPermission(user, Permission.VIEW, page)) {
            deny(request, response);
            return;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("page", page);
        context.put("space", page.getSpace());
        context.put("user", user);
        context.put("req", request);
        String body;
        try {
            body = xhtmlContent.convertStorageToView(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()));
        } catch (XMLStreamException e) {
            body = "<div class=\"error\">" + HtmlUtil.htmlEncode(e.getMessage()) + "</div>";
        }
        String title = HtmlUtil.htmlEncode(page.getDisplayTitle());
        response.setContentType("text/html;charset=UTF-8");
        // Only these web-item sections and the one web-panel location are rendered; Confluence's
        // page view also shows parts such as comments and labels, which this page has none of.
        response.getWriter().append("<!DOCTYPE html>\n<html><head><title>").append(title).append("</title></head><body>\n")
                .append("<div id=\"header\">\n").append(webInterface.renderItems("system.header/", context))
                .append(webInterface.renderItems("system.user/", context)).append("</div>\n")
                .append("<div id=\"page-metadata-banner\">").append(webInterface.renderPanels("atl.page.metadata.banner", context)).append("</div>\n")
                .append("<h1 id=\"title-text\">").append(title).append("</h1>\n")
                .append("<div id=\"content-actions\">\n").append(webInterface.renderItems("system.content.action/", context)).append("</div>\n")
                .append("<div id=\"main-content\" class=\"wiki-content\">").append(body).append("</div>\n")
                .append("<div id=\"space-tools\">\n").append(webInterface.renderItems("system.space.tools/", context)).append("</div>\n")
                .append("</body></html>\n");
    }

    /** An anonymous caller is sent to log in (and back); a user gets 403. */
    static void deny(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (AuthenticatedUserThreadLocal.get() == null) {
            String destination = request.getRequestURI().substring(HostConfig.CONTEXT_PATH.length())
                    + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
            response.sendRedirect(HostConfig.CONTEXT_PATH + "/login.action?os_destination=" + HtmlUtil.urlEncode(destination));
        } else {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "You may not view this");
        }
    }
}
