/*
 * Builds the Velocity context for the content rating web panel. It first requires the plugin's web
 * resource context. It then copies the incoming context, adds the default Velocity context and the
 * stored settings, and fills four color keys with fixed defaults. When the context holds a space,
 * that space's colour scheme, or the global one if the space has none, replaces the background and
 * circle colors unless the scheme value is null or white. The text color is taken from the
 * scheme's heading colour and falls back to its default when that value is null.
 */
package io.syratix.confluence.addons.rate.provider;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import io.syratix.confluence.addons.rate.service.PersistenceService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Provides the context for the content rating web panel and its resources.
 * <p>
 * This class provides data about the current settings and theme of the confluence installation.
 *
 */
@Named
public class ContentRatingContextProvider implements ContextProvider {

    /**
     * Keys under which the template finds the four colors; getContextMap sets each of them on
     * every call.
     */
    private static final String KEY_COLOR_INNER_CIRCLE = "colorInnerCircle";
    private static final String KEY_COLOR_OUTER_CIRCLE = "colorOuterCircle";
    private static final String KEY_COLOR_TEXT = "colorText";
    private static final String KEY_COLOR_BG = "colorBG";

    /**
     * Fallback colors, written before any colour scheme lookup so that every color key has a value
     * even when there is no space or no scheme.
     */
    private static final String DEFAULT_COLOR_INNER_CIRCLE = "#3572B0";
    private static final String DEFAULT_COLOR_OUTER_CIRCLE = "#205081";
    private static final String DEFAULT_COLOR_TEXT = "#333333";
    private static final String DEFAULT_COLOR_BG = "#CCCCCC";

    /**
     * The value under this key is cast to Space, so a value of another type under the same key
     * would fail with a ClassCastException.
     */
    private static final String SPACE_KEY = "space";

    /**
     * Key for the object returned by PersistenceService.getSettings.
     */
    private static final String KEY_SETTINGS = "settings";

    private final ColourSchemeManager colourSchemeManager;
    private final PageBuilderService pageBuilderService;
    private final PersistenceService persistenceService;

    @Inject
    public ContentRatingContextProvider(
            @ComponentImport ColourSchemeManager colourSchemeManager,
            @ComponentImport PageBuilderService pageBuilderService,
            PersistenceService persistenceService
    ) {
        this.colourSchemeManager = colourSchemeManager;
        this.pageBuilderService = pageBuilderService;
        this.persistenceService = persistenceService;
    }

    /**
     * The module descriptor's parameters are not used.
     */
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // do nothing
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> contextMap) {
        // Queues the plugin's web resource context on the page being built, so the panel's
        // resources are requested wherever this provider runs.
        pageBuilderService.assembler().resources().requireContext("syratix.content-rating");
        // Copies the incoming map instead of changing it. Because of the order of writes, default
        // Velocity entries overwrite same-named incoming keys, and the settings and color keys
        // overwrite both.
        Map<String, Object> returnContextMap = new HashMap<>(contextMap);
        returnContextMap.putAll(MacroUtils.defaultVelocityContext());
        returnContextMap.put(KEY_SETTINGS, persistenceService.getSettings());

        // provide a default color scheme
        returnContextMap.put(KEY_COLOR_BG, DEFAULT_COLOR_BG);
        // Defaults go in first so that the scheme branch below only has to overwrite what it
        // finds.
        returnContextMap.put(KEY_COLOR_OUTER_CIRCLE, DEFAULT_COLOR_OUTER_CIRCLE);
        returnContextMap.put(KEY_COLOR_INNER_CIRCLE, DEFAULT_COLOR_INNER_CIRCLE);
        returnContextMap.put(KEY_COLOR_TEXT, DEFAULT_COLOR_TEXT);

        // Without a space in the context, the four defaults are returned unchanged.
        if (returnContextMap.containsKey(SPACE_KEY)) {
            Space space = (Space) returnContextMap.get(SPACE_KEY);
            ColourScheme colourScheme = colourSchemeManager.getSpaceColourScheme(space);
            // A space without its own scheme uses the global one; the null check that follows
            // covers the case where both lookups yield nothing.
            if (colourScheme == null) {
                colourScheme = colourSchemeManager.getGlobalColourScheme();
            }
            if (colourScheme != null) {
                // Border colour feeds the background, selected nav background feeds the outer
                // circle, and nav background feeds the inner circle. A null, "white" or "#ffffff"
                // value in any case leaves the default in place.
                putColorIfNotWhite(returnContextMap, KEY_COLOR_BG, colourScheme.get("property.style.bordercolour"));
                putColorIfNotWhite(returnContextMap, KEY_COLOR_OUTER_CIRCLE, colourScheme.get("property.style.navselectedbgcolour"));
                putColorIfNotWhite(returnContextMap, KEY_COLOR_INNER_CIRCLE, colourScheme.get("property.style.navbgcolour"));
                // The text color is not checked for white; only a null heading colour falls back
                // to the default.
                returnContextMap.put(KEY_COLOR_TEXT, Objects.requireNonNullElse(colourScheme.get("property.style.headingtextcolour"), DEFAULT_COLOR_TEXT));
            }
        }
        return returnContextMap;
    }

    /**
     * Compares ignoring case against the name and the six-digit hex form only. For example,
     * "#FFFFFF" is skipped, while "#fff" is written.
     */
    private void putColorIfNotWhite(Map<String, Object> returnContextMap, String colorKey, String color) {
        if (color == null || "white".equalsIgnoreCase(color) || "#ffffff".equalsIgnoreCase(color)) {
            return;
        }
        returnContextMap.put(colorKey, color);
    }
}
