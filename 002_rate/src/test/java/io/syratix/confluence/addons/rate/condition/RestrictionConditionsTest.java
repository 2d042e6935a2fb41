/*
 * Checks that SpaceCondition and ContentRatingCondition decide visibility from settings held by a
 * real PersistenceService. That service sits over an in-memory BandanaManager backed by a map.
 * Each test changes the Settings bean and saves it through save() before asserting, and the
 * conditions receive the same map shape the web layer passes them, built by context(). The fake()
 * helper makes proxies for the collaborators that do not matter here, and a user is put on the
 * thread for each test so that the anonymous case can be reached by clearing it.
 */
package io.syratix.confluence.addons.rate.condition;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;

import io.syratix.confluence.addons.rate.bandana.RateBandanaManager;
import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.PersistenceService;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The space and content restrictions of the settings decide where the rating is shown.
 */
public class RestrictionConditionsTest {

    /**
     * Backing store for the fake BandanaManager. The context argument is ignored, so every key
     * sits in this one map whatever scope is passed.
     */
    private final Map<String, Object> bandana = new HashMap<>();
    private PersistenceService persistenceService;
    private Settings settings;

    @Before
    public void setUp() {
        BandanaManager bandanaManager = new BandanaManager() {
            @Override
            public void setValue(BandanaContext context, String key, Object value) {
                bandana.put(key, value);
            }

            @Override
            public Object getValue(BandanaContext context, String key) {
                return bandana.get(key);
            }
        };
        // I18nResolver and AccessModeService come from fake(), so a boolean query such as
        // isReadOnlyAccessModeEnabled answers false and every other call returns null.
        persistenceService = new PersistenceService(new RateBandanaManager(bandanaManager), fake(I18nResolver.class),
                fake(AccessModeService.class));
        settings = new Settings();
        // Logs in a user on this thread. tearDown resets it so the thread does not keep the user
        // after the test.
        AuthenticatedUserThreadLocal.set(new ConfluenceUserImpl(new UserKey("key1"), "user1", "User One", "user1@example.com"));
    }

    @After
    public void tearDown() {
        AuthenticatedUserThreadLocal.reset();
    }

    @Test
    public void spaceRestrictionIncludesOrExcludesTheListedSpaces() {
        Space dev = new Space("DEV");
        Space ops = new Space("OPS");
        // Answers every SpaceManager call by looking at its first argument: "OPS" yields the ops
        // space and anything else yields null, so of the spaceKey parameters only OPS resolves to
        // a space.
        SpaceManager spaceManager = (SpaceManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SpaceManager.class}, (proxy, method, args) -> "OPS".equals(args[0]) ? ops : null);
        SpaceCondition condition = new SpaceCondition(spaceManager, persistenceService);
        // The listed key is padded with spaces. The DEV assertions under INCLUDE and EXCLUDE pass
        // only if the condition ignores that padding.
        settings.setSpaceKeys(new String[] {" DEV "});

        save(Settings.SpaceRestriction.NONE);
        assertTrue(condition.shouldDisplay(context(null, dev, null)));
        // No space in the context and no known spaceKey parameter: hidden.
        assertFalse(condition.shouldDisplay(context(null, null, "XYZ")));

        save(Settings.SpaceRestriction.INCLUDE);
        // DEV is listed, so it is shown. OPS, found only through the spaceKey parameter, is not
        // listed, so it is hidden.
        assertTrue(condition.shouldDisplay(context(null, dev, null)));
        assertFalse(condition.shouldDisplay(context(null, null, "OPS")));

        save(Settings.SpaceRestriction.EXCLUDE);
        // EXCLUDE inverts both of the INCLUDE cases.
        assertFalse(condition.shouldDisplay(context(null, dev, null)));
        assertTrue(condition.shouldDisplay(context(null, null, "OPS")));
    }

    @Test
    public void contentRatingFollowsUserContentTypeAndLabels() {
        ContentRatingCondition condition = new ContentRatingCondition(fake(PageManager.class), persistenceService);
        Page page = new Page();
        BlogPost blogPost = new BlogPost();
        // Only the blog post carries the label howto; the page has no labels.
        blogPost.getLabellings().add(new Labelling(new Label("howto"), blogPost, null));

        save(Settings.SpaceRestriction.NONE);
        assertTrue(condition.shouldDisplay(context(page, null, null)));

        // Disabling pages hides the page but still shows the blog post, so the flag applies to one
        // content type only.
        settings.setPageEnabled(false);
        save(Settings.SpaceRestriction.NONE);
        assertFalse(condition.shouldDisplay(context(page, null, null)));
        assertTrue(condition.shouldDisplay(context(blogPost, null, null)));

        // With content label filters, only content carrying one of them is rated.
        settings.setContentLabelFiltersFromString("howto, faq");
        // Pages are enabled again, so the page being hidden below comes from the label filter
        // alone.
        settings.setPageEnabled(true);
        save(Settings.SpaceRestriction.NONE);
        assertTrue(condition.shouldDisplay(context(blogPost, null, null)));
        assertFalse(condition.shouldDisplay(context(page, null, null)));

        // Anonymous users see it only with anonymous access.
        AuthenticatedUserThreadLocal.reset();
        // With no user on the thread and anonymous access not yet set in these settings, even the
        // labelled blog post is hidden.
        assertFalse(condition.shouldDisplay(context(blogPost, null, null)));
        settings.setAnonymousAccess(Settings.AnonymousAccess.VIEW);
        save(Settings.SpaceRestriction.NONE);
        assertTrue(condition.shouldDisplay(context(blogPost, null, null)));
    }

    private void save(Settings.SpaceRestriction spaceRestriction) {
        settings.setSpaceRestriction(spaceRestriction);
        persistenceService.setSettings(settings);
    }

    /**
     * Puts the page, the space and the spaceKey parameter into a DefaultWebInterfaceContext stored
     * under CONTEXT_KEY, which is the map shape shouldDisplay receives. A null spaceKey is still
     * set as a parameter.
     */
    private static Map<String, Object> context(AbstractPage page, Space space, String spaceKey) {
        DefaultWebInterfaceContext context = new DefaultWebInterfaceContext();
        context.setPage(page);
        context.setSpace(space);
        context.setParameter("spaceKey", spaceKey);
        Map<String, Object> map = new HashMap<>();
        map.put(DefaultWebInterfaceContext.CONTEXT_KEY, context);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type) {
        // The proxy answers every method returning a primitive boolean with false and every other
        // method with null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getReturnType() == boolean.class ? false : null);
    }
}
