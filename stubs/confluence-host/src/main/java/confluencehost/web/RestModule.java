// Stand-in for Confluence (the host): one <rest> module of a plugin, served by Jersey 1.x.
package confluencehost.web;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import confluencehost.HostPlugin;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.dom4j.Element;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * The resources are the concrete {@code @Path} and {@code @Provider} classes of the module's
 * {@code <package>}s (of the plugin's packages when it names none), each made once by the plugin
 * (constructor autowiring), served with Jackson 1's JAXB-aware JSON provider. Methods without
 * {@code @AnonymousAllowed} refuse anonymous callers.
 */
final class RestModule {
    private RestModule() {
    }

    /** The servlet path spec of the module: /rest/{path}/{version}/*. */
    static String pathSpec(Element rest) {
        String path = rest.attributeValue("path");
        return "/rest" + (path.startsWith("/") ? path : "/" + path) + "/" + rest.attributeValue("version") + "/*";
    }

    static ServletContainer servlet(HostPlugin plugin, Element rest) {
        List<String> packages = new ArrayList<>();
        for (Element pkg : rest.elements("package")) {
            packages.add(pkg.getTextTrim());
        }
        if (packages.isEmpty()) {
            packages.addAll(plugin.getPackages());
        }
        DefaultResourceConfig config = new DefaultResourceConfig();
        for (Class<?> resourceClass : resourceClasses(packages)) {
            config.getSingletons().add(plugin.createModule(resourceClass));
        }
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES, List.of(new AnonymousAllowedFilterFactory()));
        return new ServletContainer(config);
    }

    private static Set<Class<?>> resourceClasses(List<String> packages) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String pkg : packages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                try {
                    Class<?> type = Class.forName(candidate.getBeanClassName(), true, RestModule.class.getClassLoader());
                    if (!Modifier.isAbstract(type.getModifiers()) && !type.isInterface()) {
                        classes.add(type);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return classes;
    }
}
