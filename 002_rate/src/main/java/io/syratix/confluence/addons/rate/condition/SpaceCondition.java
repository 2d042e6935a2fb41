/*
 * Web-item condition that decides per space whether to show its item. It uses the configured space
 * restriction mode and list of space keys. The space comes from the context or, if absent, from a
 * spaceKey parameter looked up through SpaceManager.
 */
package io.syratix.confluence.addons.rate.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.PersistenceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpaceCondition extends BaseConfluenceCondition {

    private final SpaceManager spaceManager;
    private final PersistenceService persistenceService;

    public SpaceCondition(@ComponentImport SpaceManager spaceManager, PersistenceService persistenceService) {
        this.spaceManager = spaceManager;
        this.persistenceService = persistenceService;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        Settings settings = persistenceService.getSettings();
        return context != null && displayForSpace(context, settings);
    }

    private boolean displayForSpace(WebInterfaceContext context, Settings settings) {
        Space space = context.getSpace();
        if (space == null) {
            // The parameter value is cast to String. A key with no matching space leaves space
            // null, which hides the item.
            Object spaceKey = context.getParameter("spaceKey");
            if (spaceKey != null) {
                space = spaceManager.getSpace((String) spaceKey);
            }
        }
        if (space != null) {
            String spaceKey = space.getKey();
            List<String> spaceKeys = new ArrayList<>();
            // A null key list is treated as empty, so INCLUDE then hides every space and EXCLUDE
            // shows every space.
            if (settings.getSpaceKeys() != null) {
                spaceKeys = Arrays.asList(settings.getSpaceKeys());
            }
            // Example: with keys ["DOC"], EXCLUDE hides DOC and shows TEAM, INCLUDE shows only
            // DOC, and NONE shows all spaces.
            switch (getSpaceRestriction(settings)) {
                case EXCLUDE:
                    return !spaceKeys.contains(spaceKey);
                case INCLUDE:
                    return spaceKeys.contains(spaceKey);
                case NONE:
                    return true;
            }
        }
        return false;
    }

    private Settings.SpaceRestriction getSpaceRestriction(Settings settings) {
        // The restriction enum's name goes through getSpaceRestrictionWithFallback, which maps it
        // back to a SpaceRestriction.
        return Settings.SpaceRestriction.getSpaceRestrictionWithFallback(settings.getSpaceRestriction().name());
    }
}
