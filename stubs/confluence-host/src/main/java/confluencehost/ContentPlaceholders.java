// Stand-in for Confluence (the host): stop-gaps for content services the host does not hold yet.
package confluencehost;

import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.network.NetworkService;
import com.atlassian.confluence.content.render.xhtml.links.OutgoingLinksExtractor;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SiteSearchPermissionsQueryFactory;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * The content services (package confluencehost.content) under the bean names the plugins use.
 * For each one no {@code @Named} host class provides, the host registers a placeholder whose
 * every call fails, so the plugins can start; a real class replaces it just by existing.
 */
final class ContentPlaceholders {
    private static final Logger LOG = LoggerFactory.getLogger(ContentPlaceholders.class);
    private static final Map<String, Class<?>> SERVICES = new LinkedHashMap<>();

    static {
        SERVICES.put("pageManager", PageManager.class);
        SERVICES.put("spaceManager", SpaceManager.class);
        SERVICES.put("spaceLabelManager", SpaceLabelManager.class);
        SERVICES.put("likeManager", LikeManager.class);
        SERVICES.put("permissionManager", PermissionManager.class);
        SERVICES.put("contentEntityManager", ContentEntityManager.class);
        SERVICES.put("contentService", ContentService.class);
        SERVICES.put("contentPropertyService", ContentPropertyService.class);
        SERVICES.put("apiNetworkService", NetworkService.class);
        SERVICES.put("searchManager", SearchManager.class);
        SERVICES.put("siteSearchPermissionsQueryFactory", SiteSearchPermissionsQueryFactory.class);
        SERVICES.put("confluenceIndexer", ConfluenceIndexer.class);
        SERVICES.put("xhtmlContent", XhtmlContent.class);
        SERVICES.put("outgoingLinksExtractor", OutgoingLinksExtractor.class);
    }

    private ContentPlaceholders() {
    }

    /** Called after the host context's scan, before its refresh. */
    static void registerMissing(ConfigurableListableBeanFactory beanFactory) {
        for (Map.Entry<String, Class<?>> service : SERVICES.entrySet()) {
            Class<?> type = service.getValue();
            if (beanFactory.getBeanNamesForType(type, true, false).length == 0) {
                LOG.warn("The host has no {} yet: calls to it fail", type.getSimpleName());
                beanFactory.registerSingleton(service.getKey(), Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                        (proxy, method, args) -> {
                            if (method.getDeclaringClass() == Object.class) {
                                return method.getName().equals("toString") ? "placeholder " + type.getSimpleName()
                                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : proxy == args[0];
                            }
                            throw new UnsupportedOperationException("The host has no " + type.getSimpleName() + " yet");
                        }));
            }
        }
    }
}
