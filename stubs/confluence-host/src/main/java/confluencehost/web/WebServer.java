// Stand-in for Confluence (the host): Jetty serving the plugins' REST modules, servlets and filters.
package confluencehost.web;

import confluencehost.HostConfig;
import confluencehost.HostPlugin;
import confluencehost.JobScheduler;
import confluencehost.services.HostUserAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.dom4j.Element;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.ApplicationContext;

/**
 * Jetty on 127.0.0.1 at the context path /confluence:
 * <ul>
 * <li>first the host's request filter (the user of the request), then the plugins'
 * {@code <servlet-filter>}s by weight, at their url-patterns (relative to the context path);</li>
 * <li>{@code /rest/<path>/<version>/*} for each {@code <rest>} module;</li>
 * <li>{@code /plugins/servlet/<url-pattern>} for each {@code <servlet>};</li>
 * <li>the host's own servlets ({@link HostServlet} beans of the host context);</li>
 * <li>{@code /admin/scheduledjobs/run?key=} to run a job now (administrators).</li>
 * </ul>
 */
public final class WebServer {
    private final HostConfig config;
    private final ApplicationContext hostContext;
    private final List<HostPlugin> plugins;
    private Server server;

    public WebServer(HostConfig config, ApplicationContext hostContext, List<HostPlugin> plugins) {
        this.config = config;
        this.hostContext = hostContext;
        this.plugins = plugins;
    }

    public void start(JobScheduler jobScheduler) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(config.getPort());
        server.addConnector(connector);

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath(HostConfig.CONTEXT_PATH);
        HostUserAccessor users = hostContext.getBean(HostUserAccessor.class);
        handler.addFilter(new FilterHolder(new HostRequestFilter(users)), "/*", EnumSet.of(DispatcherType.REQUEST));

        List<PluginFilter> filters = new ArrayList<>();
        for (HostPlugin plugin : plugins) {
            for (Element element : plugin.getModules("servlet-filter")) {
                filters.add(new PluginFilter(plugin, element));
            }
        }
        filters.sort(Comparator.comparingInt(filter -> filter.weight));
        for (PluginFilter filter : filters) {
            FilterHolder holder = new FilterHolder((Filter) filter.plugin.createModule(filter.element.attributeValue("class")));
            holder.setName(filter.plugin.getKey() + ":" + filter.element.attributeValue("key"));
            holder.setInitParameters(initParams(filter.element));
            for (Element pattern : filter.element.elements("url-pattern")) {
                // Every plugin filter is mapped for REQUEST dispatches only, ordered by weight
                // alone, and the location attribute is ignored. The plugin framework instead
                // places a servlet-filter by its location before its weight, and applies its
                // dispatcher elements.
                handler.addFilter(holder, pattern.getTextTrim(), EnumSet.of(DispatcherType.REQUEST));
            }
        }

        for (HostPlugin plugin : plugins) {
            for (Element rest : plugin.getModules("rest")) {
                ServletHolder holder = new ServletHolder(plugin.getKey() + ":" + rest.attributeValue("key"),
                        RestModule.servlet(plugin, rest));
                holder.setInitOrder(1);
                handler.addServlet(holder, RestModule.pathSpec(rest));
            }
            for (Element element : plugin.getModules("servlet")) {
                ServletHolder holder = new ServletHolder(plugin.getKey() + ":" + element.attributeValue("key"),
                        (Servlet) plugin.createModule(element.attributeValue("class")));
                holder.setInitParameters(initParams(element));
                for (Element pattern : element.elements("url-pattern")) {
                    handler.addServlet(holder, "/plugins/servlet" + pattern.getTextTrim());
                }
            }
        }

        for (HostServlet servlet : hostContext.getBeansOfType(HostServlet.class).values()) {
            ServletHolder holder = new ServletHolder(servlet.getClass().getSimpleName(), servlet);
            for (String pathSpec : servlet.getPathSpecs()) {
                handler.addServlet(holder, pathSpec);
            }
        }
        handler.addServlet(new ServletHolder("scheduledjobs", new ScheduledJobsServlet(jobScheduler, users)),
                "/admin/scheduledjobs/run");

        server.setHandler(handler);
        server.start();
    }

    public void stop() {
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Map<String, String> initParams(Element element) {
        Map<String, String> params = new HashMap<>();
        for (Element param : element.elements("init-param")) {
            params.put(param.elementTextTrim("param-name"), param.elementTextTrim("param-value"));
        }
        return params;
    }

    private static final class PluginFilter {
        final HostPlugin plugin;
        final Element element;
        final int weight;

        PluginFilter(HostPlugin plugin, Element element) {
            this.plugin = plugin;
            this.element = element;
            String weightText = element.attributeValue("weight");
            this.weight = weightText == null ? 100 : Integer.parseInt(weightText);
        }
    }
}
