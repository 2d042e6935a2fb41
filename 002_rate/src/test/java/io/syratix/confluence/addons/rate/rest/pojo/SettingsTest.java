/*
 * Tests how Settings derives its effective permissions and parses its text fields. Anonymous
 * liking and voting depend on the chosen AnonymousAccess level. The like category counts as set
 * only once an id is given. Reset category ids and content label filters are parsed from
 * comma-separated text, and unknown enum names fall back to defaults through the WithFallback
 * lookups.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The restrictions the settings put on anonymous users, likes, resets and label filters.
 */
public class SettingsTest {

    @Test
    public void anonymousAccessViewAndVoteAndLike() {
        Settings settings = new Settings();
        // The stored like flag stays true throughout; the later assertions show what it yields
        // under each access level.
        settings.setAnonymousLike(true);

        settings.setAnonymousAccess(Settings.AnonymousAccess.NONE);
        assertFalse(settings.hasAnonymousAccess());
        assertFalse(settings.hasAnonymousAccessAndVote());
        // Liking needs anonymous access first.
        assertFalse(settings.isAnonymousLike());

        settings.setAnonymousAccess(Settings.AnonymousAccess.VIEW);
        assertTrue(settings.hasAnonymousAccess());
        // VIEW lets anonymous users see ratings but not vote.
        assertFalse(settings.hasAnonymousAccessAndVote());
        // Once anonymous access is granted, the stored like flag shows through.
        assertTrue(settings.isAnonymousLike());

        settings.setAnonymousAccess(Settings.AnonymousAccess.VOTE);
        // VOTE grants both anonymous access and anonymous voting.
        assertTrue(settings.hasAnonymousAccessAndVote());
        settings.setAnonymousLike(false);
        assertFalse(settings.isAnonymousLike());
    }

    @Test
    public void likeCategoryIsUnsetUntilAnIdIsGiven() {
        Settings settings = new Settings();
        assertFalse(settings.hasLikeCategory());
        // With no id given, 0 is not treated as the like category.
        assertFalse(settings.isLikeCategory(0));

        settings.setLikeCategoryId(3);
        assertTrue(settings.hasLikeCategory());
        assertTrue(settings.isLikeCategory(3));
        assertFalse(settings.isLikeCategory(2));
    }

    @Test
    public void resetCategoryIdsFromCommaSeparatedText() {
        Settings settings = new Settings();
        // Entries are trimmed and the empty entry between the two commas is skipped, giving 1, 2
        // and 3.
        settings.setResetCategoryIdsFromString(" 1, 2,,3 ");
        assertEquals(Arrays.asList(1, 2, 3), settings.getResetCategoryIds());

        // Blank text and a non-numeric entry keep the list.
        settings.setResetCategoryIdsFromString("  ");
        // Because 4 is not added before x fails, a bad entry leaves the whole list unchanged.
        assertThrows(NumberFormatException.class, () -> settings.setResetCategoryIdsFromString("4,x"));
        assertEquals(Arrays.asList(1, 2, 3), settings.getResetCategoryIds());

        // Setting null gives an empty list rather than null.
        settings.setResetCategoryIds(null);
        assertEquals(List.of(), settings.getResetCategoryIds());
    }

    @Test
    public void contentLabelFiltersFromTextAreSanitisedAndSplit() {
        Settings settings = new Settings();
        // Spaces are removed before the split, so only commas separate labels.
        settings.setContentLabelFiltersFromString("How To, Guide.,faq");
        assertArrayEquals(new String[] {"howto", "guide", "faq"}, settings.getContentLabelFilters());
        // The text form joins the labels with single spaces.
        assertEquals("howto guide faq", settings.getContentLabelFiltersAsString());

        // Null text keeps the current filters, while a null array clears them to an empty array.
        settings.setContentLabelFiltersFromString(null);
        assertArrayEquals(new String[] {"howto", "guide", "faq"}, settings.getContentLabelFilters());
        settings.setContentLabelFilters(null);
        assertArrayEquals(new String[0], settings.getContentLabelFilters());
    }

    @Test
    public void unknownNamesFallBackToDefaults() {
        // Both an unknown name and null fall back to NONE.
        assertEquals(Settings.SpaceRestriction.NONE, Settings.SpaceRestriction.getSpaceRestrictionWithFallback("SOME"));
        assertEquals(Settings.SpaceRestriction.NONE, Settings.SpaceRestriction.getSpaceRestrictionWithFallback(null));
        assertEquals(Settings.SpaceRestriction.INCLUDE, Settings.SpaceRestriction.getSpaceRestrictionWithFallback("INCLUDE"));
        // The name is matched after trimming and regardless of case.
        assertEquals(Settings.Mode.STARS, Settings.Mode.getModeWithFallback(" stars "));
        // An unknown mode name falls back to TOGGLE.
        assertEquals(Settings.Mode.TOGGLE, Settings.Mode.getModeWithFallback("dial"));
        // ALL is not an AnonymousAccess name, so the result is NONE.
        assertEquals(Settings.AnonymousAccess.NONE, Settings.AnonymousAccess.getAnonymousAccessWithFallback("ALL"));
    }
}
