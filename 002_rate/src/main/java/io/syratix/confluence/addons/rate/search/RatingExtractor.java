/*
 * Supplies the search index with rating and feedback numbers for each piece of Confluence content.
 * The indexer calls extractFields once per indexed object, and anything that is not a
 * ContentEntityObject gets no fields. For content, it asks RatingService and FeedbackService for
 * counts keyed by the content id. It also walks the enabled categories from CategoryService and
 * adds a count field and an average field per category. All fields are stored and analyzed, and no
 * free text is ever contributed.
 */
package io.syratix.confluence.addons.rate.search;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import io.syratix.confluence.addons.rate.ao.CategoryEntity;
import io.syratix.confluence.addons.rate.service.CategoryService;
import io.syratix.confluence.addons.rate.service.FeedbackService;
import io.syratix.confluence.addons.rate.service.RatingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

@Named
@ExportAsService
public class RatingExtractor implements Extractor2 {

    private final RatingService ratingService;
    private final CategoryService categoryService;
    private final FeedbackService feedbackService;

    @Inject
    public RatingExtractor(final RatingService ratingService,
                           final CategoryService categoryService,
                           final FeedbackService feedbackService) {
        this.ratingService = ratingService;
        this.categoryService = categoryService;
        this.feedbackService = feedbackService;
    }

    /**
     * text is not needed here IMO
     * @param searchable the object being indexed
     * @return StringBuilder(0)
     */
    @Override
    public StringBuilder extractText(final Object searchable) {
        // An empty builder adds nothing to the indexed body text, so only the fields from
        // extractFields reach the index.
        return new StringBuilder(0);
    }

    /**
     * @param searchable the object being indexed
     * @return Field descriptor of the searchable
     */
    @Override
    public Collection<FieldDescriptor> extractFields(final Object searchable) {
        final Collection<FieldDescriptor> fields = new ArrayList<>();

        // Objects of any other type get the still-empty list back, so they carry no rating fields
        // at all.
        if (!(searchable instanceof ContentEntityObject)) {
            return fields;
        }

        ContentEntityObject contentEntityObject = (ContentEntityObject) searchable;
        // Every service lookup below is keyed by this database id.
        long contentId = contentEntityObject.getId();

        // only add the user rating count field if there is actually a user rating count
        final int userCount = ratingService.getUserRatingsCount(contentId);
        // A zero count leaves the field out rather than indexing "0", so content without user
        // ratings has no rating.usercount field at all.
        if (userCount > 0) {
            final FieldDescriptor field = new FieldDescriptor(
                    "rating.usercount",
                    String.valueOf(userCount),
                    FieldDescriptor.Store.YES,
                    FieldDescriptor.Index.ANALYZED);
            fields.add(field);
        }

        // always add the feedback fields
        fields.add(new FieldDescriptor("rating.feedback.created",
                String.valueOf(feedbackService.getLastFeedbackCreated(contentId)),
                FieldDescriptor.Store.YES,
                FieldDescriptor.Index.ANALYZED));

        fields.add(new FieldDescriptor("rating.feedback.open",
                String.valueOf(feedbackService.getOpenFeedbackCount(contentId)),
                FieldDescriptor.Store.YES,
                FieldDescriptor.Index.ANALYZED));

        fields.add(new FieldDescriptor("rating.feedback.unread",
                String.valueOf(feedbackService.getUnreadFeedbackCount(contentId)),
                FieldDescriptor.Store.YES,
                FieldDescriptor.Index.ANALYZED));


        // add the rating counts and ratings average from every category
        final List<CategoryEntity> categories = categoryService.getCategories(true);
        for (final CategoryEntity categoryEntity : categories) {
            final int categoryID = categoryEntity.getID();


            final int categoryCount = ratingService.getCategoryRatingsCount(contentId, categoryID);
            if (categoryCount > 0) {
                // Field names embed the category id: for example, category 3 rated 4 times gives
                // rating.cat.3.count with the value "4".
                fields.add(new FieldDescriptor(
                        "rating.cat." + categoryID + ".count",
                        String.valueOf(categoryCount),
                        FieldDescriptor.Store.YES,
                        FieldDescriptor.Index.ANALYZED));
            }

            final double categoryAverage = ratingService.getRatingAverage(contentId, categoryID);
            // An average of 0 or below is skipped just like a zero count, while an average of 3.5
            // is indexed as the text "3.5".
            if (categoryAverage > 0) {
                fields.add(new FieldDescriptor(
                        "rating.cat." + categoryID + ".average",
                        String.valueOf(categoryAverage),
                        FieldDescriptor.Store.YES,
                        FieldDescriptor.Index.ANALYZED));
            }
        }

        return fields;
    }
}
