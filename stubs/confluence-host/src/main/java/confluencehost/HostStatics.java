// Stand-in for Confluence (the host): sets the static holders of the API stand-in.
package confluencehost;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.usercompatibility.UserCompatibilityHelper;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.Plugin;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;

import confluencehost.services.HostMailOutbox;
import confluencehost.services.HostPluginAccessor;
import confluencehost.services.HostUserAccessor;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;

final class HostStatics {
    private HostStatics() {
    }

    static void install(ApplicationContext hostContext, HostConfig config) {
        ContainerManager.setLookup(hostContext::getBean);
        ComponentLocator.setLookup(hostContext::getBean);
        ConfluenceMailQueueItem.setOutbox(hostContext.getBean(HostMailOutbox.class)::write);
        UserCompatibilityHelper.setUserAccessor(hostContext.getBean(HostUserAccessor.class));
        I18NBean i18n = new AllPluginsI18n(hostContext.getBean(HostPluginAccessor.class));
        GeneralUtil.setI18n(i18n);
        MacroUtils.setContextSupplier(() -> {
            Map<String, Object> context = new HashMap<>();
            context.put("req", ServletContextThreadLocal.getRequest());
            context.put("baseUrl", config.getBaseUrl());
            context.put("remoteUser", AuthenticatedUserThreadLocal.get());
            context.put("i18n", i18n);
            return context;
        });
    }

    /** The texts of all plugins' i18n resources (the first plugin having the key wins). */
    private static final class AllPluginsI18n implements I18NBean {
        private final HostPluginAccessor plugins;

        AllPluginsI18n(HostPluginAccessor plugins) {
            this.plugins = plugins;
        }

        @Override
        public String getText(String key) {
            for (Plugin plugin : plugins.getPlugins()) {
                String text = ((HostPlugin) plugin).getBean(HostI18nResolver.class).getRawText(key);
                if (text != null) {
                    return text;
                }
            }
            return key;
        }

        @Override
        public String getText(String key, Object[] args) {
            return MessageFormat.format(getText(key), args);
        }
    }
}
