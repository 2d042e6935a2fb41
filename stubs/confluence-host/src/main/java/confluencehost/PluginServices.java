// Stand-in for Confluence (the host): the services each plugin gets for itself.
package confluencehost;

import confluencehost.services.HostVelocity;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/** Registered in the plugin's context before it starts (ActiveObjects is added by the host). */
final class PluginServices {
    private PluginServices() {
    }

    static void register(HostPlugin plugin, ConfigurableListableBeanFactory beanFactory) {
        ClassLoader classLoader = Host.class.getClassLoader();
        HostI18nResolver i18nResolver = new HostI18nResolver(plugin, classLoader);
        beanFactory.registerSingleton("i18nResolver", i18nResolver);
        beanFactory.registerSingleton("templateRenderer",
                new HostTemplateRenderer(beanFactory.getBean(HostVelocity.class), i18nResolver));
    }
}
