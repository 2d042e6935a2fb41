/*
 * Web-item condition that shows the rating UI only when all of these hold: a context exists, the
 * user is allowed, the content type is enabled, and the content carries one of the configured
 * labels. shouldDisplay reads the settings once and passes them to each check. The checks are
 * joined with &&, so later ones are skipped when an earlier one fails. The content is taken from
 * the context's page or, failing that, looked up by a contentId parameter.
 */
package io.syratix.confluence.addons.rate.condition;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.PersistenceService;

import java.util.Arrays;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ContentRatingCondition extends BaseConfluenceCondition {

    private static final String CONTENT_TYPE_BLOGPOST = "blogpost";
    private static final String CONTENT_TYPE_PAGE = "page";
    private final PageManager pageManager;
    private final PersistenceService persistenceService;

    public ContentRatingCondition(@ComponentImport PageManager pageManager, PersistenceService persistenceService) {
        this.pageManager = pageManager;
        this.persistenceService = persistenceService;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        Settings settings = persistenceService.getSettings();

        // Example: an anonymous visitor with anonymous access turned off fails displayForUser, so
        // the content-type and label checks never run.
        return context != null && displayForUser(settings) && displayForContentType(context, settings) && displayForGlobalContentLabels(context, settings);

    }

    private boolean displayForGlobalContentLabels(WebInterfaceContext context, Settings settings) {
        // An empty filter list means no label restriction. Otherwise, content with no labels or
        // with no resolvable entity is hidden.
        if (settings.getContentLabelFilters().length == 0) {
            return true;
        }
        List<String> labels = Arrays.asList(settings.getContentLabelFilters());
        ContentEntityObject contentEntity = getContentEntity(context);
        if (contentEntity != null && contentEntity.getLabels() != null) {
            for (Label label: contentEntity.getLabels()) {
                if (labels.contains(label.getName())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean isHomeOfSpace(WebInterfaceContext context) {
        return context.getSpace() != null && context.getSpace().getHomePage() != null && context.getSpace().getHomePage().isCurrent();
    }

    private boolean displayForContentType(WebInterfaceContext context, Settings settings) {
        ContentEntityObject contentEntity = getContentEntity(context);
        if (contentEntity != null) {
            String contentType = contentEntity.getType();
            // Types other than page and blogpost fall through to the space-home check below.
            switch (contentType) {
                case CONTENT_TYPE_PAGE:
                    return settings.isPageEnabled();
                case CONTENT_TYPE_BLOGPOST:
                    return settings.isBlogpostEnabled();
            }
        }
        // Without resolvable content, display depends on whether the space's home page is current
        // and pages are enabled.
        return isHomeOfSpace(context) && settings.isPageEnabled();
    }

    private @Nullable ContentEntityObject getContentEntity(WebInterfaceContext context) {
        AbstractPage page = context.getPage();
        if (page == null) {
            Object contentId = context.getParameter("contentId");
            // The contentId parameter is expected as a String holding a decimal id.
            if (contentId != null) {
                return pageManager.getById(Long.parseLong((String) contentId));
            }
        }
        return page;
    }

    private boolean displayForUser(Settings settings) {
        // Signed-in users always pass; anonymous users pass only when the settings allow anonymous
        // access.
        return AuthenticatedUserThreadLocal.get() != null || settings.hasAnonymousAccess();
    }
}
