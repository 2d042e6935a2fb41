/*
 * Tests ContentLabelFilterPredicate and SpaceLabelFilterPredicate, each built for one page and
 * tested against category proxies. The page helper builds a page in space DEV with the given
 * labels, and labels() attaches labels to any content, including the space description that holds
 * the space labels. A blank filter lets every category through. A non-blank filter needs at least
 * one of its comma-separated labels to be on the content, or on its space.
 */
package io.syratix.confluence.addons.rate.functions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;

import io.syratix.confluence.addons.rate.ao.CategoryEntity;

import java.lang.reflect.Proxy;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The criteria shown for a content follow their content and space label filters.
 */
public class LabelFilterPredicatesTest {

    @Test
    public void contentLabelFilterPassesBlankFiltersAndOneMatchingLabel() {
        // The capitalised Guide shows that matching ignores case, given the existing note below.
        Page page = page("Guide", "draft");
        ContentLabelFilterPredicate predicate = new ContentLabelFilterPredicate(page);

        // Both a null filter and a blank filter let the category through.
        assertTrue(predicate.test(category(null, null)));
        assertTrue(predicate.test(category("  ", null)));
        // Content labels are compared lower-cased; "a,,b" splits into "a" and "b".
        assertTrue(predicate.test(category("howto,,guide", null)));
        // Passes on draft alone, once the spaces around the comma are ignored: one matching label
        // is enough.
        assertTrue(predicate.test(category("howto , draft", null)));
        // Neither howto nor faq is on the page, so the category is rejected.
        assertFalse(predicate.test(category("howto,faq", null)));
        // A page with no labels fails any non-blank filter.
        assertFalse(new ContentLabelFilterPredicate(page()).test(category("guide", null)));
    }

    @Test
    public void spaceLabelFilterReadsTheLabelsOfTheSpace() {
        Page page = page("guide");
        // Space labels are attached to the space description, not to the space itself.
        labels(page.getSpace().getDescription(), "Team", "internal");
        SpaceLabelFilterPredicate predicate = new SpaceLabelFilterPredicate(page);

        assertTrue(predicate.test(category(null, "")));
        // team matches the space label Team regardless of case, and external does not have to
        // match.
        assertTrue(predicate.test(category(null, "external, team")));
        // The page's own labels do not count for the space filter.
        assertFalse(predicate.test(category(null, "guide")));
        assertFalse(predicate.test(category(null, "external")));
    }

    private static Page page(String... labelNames) {
        Space space = new Space("DEV");
        // The space needs a description, since labels() in the space test writes to it.
        space.setDescription(new SpaceDescription());
        Page page = new Page();
        page.setSpace(space);
        labels(page, labelNames);
        return page;
    }

    private static void labels(ContentEntityObject content, String... names) {
        for (String name : names) {
            content.getLabellings().add(new Labelling(new Label(name), content, null));
        }
    }

    /**
     * Only the two filter getters are answered. Any other call throws, so the test fails if a
     * predicate reads anything else from the category.
     */
    private static CategoryEntity category(String contentLabelFilter, String spaceLabelFilter) {
        return (CategoryEntity) Proxy.newProxyInstance(CategoryEntity.class.getClassLoader(),
                new Class<?>[] {CategoryEntity.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContentLabelFilter":
                            return contentLabelFilter;
                        case "getSpaceLabelFilter":
                            return spaceLabelFilter;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
