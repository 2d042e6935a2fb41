// Stand-in for Confluence (the host): starts the host services, the plugins and the web server.
package confluencehost;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginParseException;

import confluencehost.services.HostPluginAccessor;
import confluencehost.web.WebServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The running host. {@link #start} builds the host context (every {@code @Named} class of package
 * {@code confluencehost}), loads each {@code atlassian-plugin.xml} of the classpath into a plugin
 * context, runs the plugins' upgrade tasks, serves them with Jetty and schedules their jobs.
 */
public final class Host {
    /** The SDK bundled by both plugins: each plugin's context scans it for its own copy. */
    static final String SDK_PACKAGE = "io.syratix.atlassian.sdk";

    private static final Logger LOG = LoggerFactory.getLogger(Host.class);

    private final HostConfig config;
    private final AnnotationConfigApplicationContext hostContext;
    private final List<HostPlugin> plugins = new ArrayList<>();
    private final List<HostActiveObjects> activeObjects = new ArrayList<>();
    private JobScheduler jobScheduler;
    private WebServer webServer;

    private Host(HostConfig config) {
        this.config = config;
        this.hostContext = new AnnotationConfigApplicationContext();
    }

    /**
     * Starts a host on 127.0.0.1. Port 0 picks a free port. In memory: an in-memory database and a
     * temporary outbox; else the data folder of system property {@code host.data} (default ./data).
     */
    public static Host start(int port, boolean inMemory) {
        return start(port, inMemory ? null : new File(System.getProperty("host.data", "data")));
    }

    /** Starts a host keeping its data in dataDir (null: in memory). */
    public static Host start(int port, File dataDir) {
        Host host = new Host(new HostConfig(port == 0 ? freePort() : port, dataDir));
        try {
            host.startAll();
        } catch (RuntimeException | Error e) {
            host.stop();
            throw e;
        } catch (Exception e) {
            host.stop();
            throw new IllegalStateException("The host did not start", e);
        }
        return host;
    }

    private void startAll() throws Exception {
        hostContext.setId("host");
        hostContext.getBeanFactory().registerSingleton("hostConfig", config);
        hostContext.scan("confluencehost");
        hostContext.refresh();
        HostStatics.install(hostContext, config);

        HostPluginAccessor pluginAccessor = hostContext.getBean(HostPluginAccessor.class);
        for (Element descriptor : readDescriptors()) {
            HostPlugin plugin = loadPlugin(descriptor);
            pluginAccessor.add(plugin);
            LOG.info("Plugin {} ({}) enabled", plugin.getKey(), plugin.getName());
        }
        for (HostPlugin plugin : plugins) {
            new UpgradeTasks(hostContext).run(plugin);
        }
        webServer = new WebServer(config, hostContext, plugins);
        jobScheduler = new JobScheduler(plugins);
        webServer.start(jobScheduler);
        jobScheduler.start();
        LOG.info("Host started at {}", config.getBaseUrl());
    }

    private static List<Element> readDescriptors() throws Exception {
        List<Element> descriptors = new ArrayList<>();
        Enumeration<URL> urls = Host.class.getClassLoader().getResources("atlassian-plugin.xml");
        for (URL url : Collections.list(urls)) {
            Document document = new SAXReader().read(url);
            descriptors.add(document.getRootElement());
        }
        return descriptors;
    }

    private HostPlugin loadPlugin(Element descriptor) throws Exception {
        HostPlugin plugin = new HostPlugin(descriptor, scanPackages(descriptor));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.setId(plugin.getKey());
        context.setParent(hostContext);
        context.setClassLoader(Host.class.getClassLoader());
        plugin.setContext(context);
        plugins.add(plugin);

        List<Class<?>> entities = new ArrayList<>();
        for (Element ao : plugin.getModules("ao")) {
            for (Element entity : ao.elements("entity")) {
                entities.add(plugin.loadClass(entity.getTextTrim()));
            }
        }
        if (!entities.isEmpty()) {
            HostActiveObjects ao = HostActiveObjects.create(config.getJdbcUrl(), plugin.getKey(), entities);
            activeObjects.add(ao);
            context.getBeanFactory().registerSingleton("activeObjects", ao);
        }
        PluginServices.register(plugin, context.getBeanFactory());
        context.getBeanFactory().registerSingleton("moduleFactory", plugin);

        context.scan(plugin.getPackages().toArray(new String[0]));
        context.refresh();

        for (Element moduleType : plugin.getModules("module-type")) {
            Class<?> descriptorClass = plugin.loadClass(moduleType.attributeValue("class"));
            for (Element module : plugin.getModules(moduleType.attributeValue("key"))) {
                ModuleDescriptor<?> moduleDescriptor = (ModuleDescriptor<?>) plugin.createModule(descriptorClass);
                moduleDescriptor.init(plugin, module);
                plugin.getModuleDescriptors().add(moduleDescriptor);
            }
        }
        return plugin;
    }

    /**
     * The packages the plugin context scans for {@code @Named} classes: the longest common
     * package of the classes its descriptor names (class attributes and AO entities, outside the
     * SDK and the host's own types), and the SDK.
     */
    static Set<String> scanPackages(Element descriptor) {
        List<String> names = new ArrayList<>();
        collectClassNames(descriptor, names);
        String common = null;
        for (String name : names) {
            if (name.startsWith(SDK_PACKAGE + ".") || name.startsWith("com.atlassian.")) {
                continue;
            }
            String pkg = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : "";
            common = common == null ? pkg : commonPackage(common, pkg);
        }
        if (common == null || common.isEmpty()) {
            throw new PluginParseException("Descriptor of " + descriptor.attributeValue("key") + " names no plugin classes");
        }
        Set<String> packages = new LinkedHashSet<>();
        packages.add(common);
        packages.add(SDK_PACKAGE);
        return packages;
    }

    private static void collectClassNames(Element element, List<String> names) {
        String className = element.attributeValue("class");
        if (className != null) {
            names.add(className);
        }
        if (element.getName().equals("entity")) {
            names.add(element.getTextTrim());
        }
        for (Element child : element.elements()) {
            collectClassNames(child, names);
        }
    }

    private static String commonPackage(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        StringBuilder common = new StringBuilder();
        for (int i = 0; i < Math.min(as.length, bs.length) && as[i].equals(bs[i]); i++) {
            common.append(i == 0 ? "" : ".").append(as[i]);
        }
        return common.toString();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getBaseUrl() {
        return config.getBaseUrl();
    }

    public int getPort() {
        return config.getPort();
    }

    public HostConfig getConfig() {
        return config;
    }

    /** The host context: the host services every plugin context sees as its parent. */
    public AnnotationConfigApplicationContext getHostContext() {
        return hostContext;
    }

    public List<HostPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /** The plugin of that key, or null. */
    public HostPlugin getPlugin(String key) {
        for (HostPlugin plugin : plugins) {
            if (plugin.getKey().equals(key)) {
                return plugin;
            }
        }
        return null;
    }

    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    /** Stops the jobs, the web server, the plugin contexts, the host context and the database. */
    public void stop() {
        if (jobScheduler != null) {
            jobScheduler.stop();
        }
        if (webServer != null) {
            webServer.stop();
        }
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).getContext().close();
        }
        for (HostActiveObjects ao : activeObjects) {
            ao.dispose();
        }
        hostContext.close();
        Database.shutdown(config.getJdbcUrl());
    }
}
