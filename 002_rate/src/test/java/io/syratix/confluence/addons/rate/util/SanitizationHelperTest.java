/*
 * Tests the helpers reached through SanitizationHelper.Companion, the Java view of a Kotlin
 * companion object. sanitizeLabels keeps only letters, hyphens, underscores and commas,
 * lower-cases them and removes spaces. sanitizeCriterion returns a new Criterion with trimmed text
 * and sanitised label filters, leaving the input untouched.
 */
package io.syratix.confluence.addons.rate.util;

import io.syratix.confluence.addons.rate.rest.pojo.Criterion;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Criteria are trimmed and their label filters reduced to lower-case, comma-separated labels.
 */
public class SanitizationHelperTest {

    @Test
    public void labelsLoseInvalidCharactersAndSpacesButKeepCommas() {
        // "Foo Bar" loses its inner space to become foobar, and the trailing dot after baz is
        // dropped.
        assertEquals("foobar,baz", SanitizationHelper.Companion.sanitizeLabels(" Foo Bar, baz. "));
        // Brackets, punctuation and the other symbols are removed, while hyphens, underscores and
        // the comma survive.
        assertEquals("a-b,c_d", SanitizationHelper.Companion.sanitizeLabels("[A-B]:;, (c_d)?!*#^@&<>"));
        // Null input yields an empty string, not null.
        assertEquals("", SanitizationHelper.Companion.sanitizeLabels(null));
    }

    @Test
    public void criterionIsCopiedTrimmedWithSanitisedFilters() {
        Criterion criterion = new Criterion();
        criterion.setId(7);
        criterion.setEnabled(true);
        criterion.setOrder(3);
        criterion.setName("  Accuracy ");
        criterion.setFontawesome(" fas fa-check ");
        criterion.setContentLabelFilter("How To, Guide.");

        Criterion sanitized = SanitizationHelper.Companion.sanitizeCriterion(criterion);

        assertEquals(7, sanitized.getId());
        assertTrue(sanitized.isEnabled());
        assertEquals(3, sanitized.getOrder());
        assertEquals("Accuracy", sanitized.getName());
        // A description that was never set comes back as an empty string.
        assertEquals("", sanitized.getDescription());
        assertEquals("fas fa-check", sanitized.getFontawesome());
        assertEquals("howto,guide", sanitized.getContentLabelFilter());
        // A space label filter that was never set comes back as an empty string.
        assertEquals("", sanitized.getSpaceLabelFilter());
        // The input stays as it was.
        assertEquals("  Accuracy ", criterion.getName());
    }
}
