// Stand-in for Confluence (the host): a page or REST service of the host itself.
package confluencehost.web;

import java.util.List;

import javax.servlet.Servlet;

/**
 * A host-context bean ({@code @Named}) that is a servlet of the host: the web server maps it at
 * its path specs, relative to the context path (e.g. "/rest/api/*", "*.action", "/login.action").
 */
public interface HostServlet extends Servlet {
    List<String> getPathSpecs();
}
