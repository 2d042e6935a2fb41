/*
 * One row of content statistics built from a Confluence search result. The constructor copies the
 * title, space, type and URL from the hit, then asks RatingService for the user count and for
 * per-category counts and averages, and asks FeedbackService for the last, open and unread
 * feedback values. The result is a serializable, JAXB field-mapped snapshot exposed only through
 * getters, so its values do not follow later rating changes.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import com.atlassian.confluence.search.v2.SearchResult;

import io.syratix.confluence.addons.rate.ao.CategoryEntity;
import io.syratix.confluence.addons.rate.service.FeedbackService;
import io.syratix.confluence.addons.rate.service.RatingService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class StatisticItem implements Serializable
{

    private Long contentId;

    private String title;

    private String spaceKey;

    private String spaceName;

    private String type;

    private String urlPath;

    private int userCount;

    private long lastFeedback;

    private int openFeedback;

    private int unreadFeedback;

    private final List<CategoryItem> categoryItems = new ArrayList<>();

    /**
     * Leaves every field null or zero and the category list empty; nothing else in this class
     * fills them.
     */
    public StatisticItem()
    {
    }

    public StatisticItem(SearchResult searchResult, List<CategoryEntity> categories, RatingService ratingService, FeedbackService feedbackService)
    {
        this.title = searchResult.getDisplayTitle();
        this.spaceKey = searchResult.getSpaceKey();
        this.spaceName = searchResult.getSpaceName();
        this.type = searchResult.getType();
        this.urlPath = searchResult.getUrlPath();

        // contentId comes from the hit's handle id and must be set before the service calls below,
        // which all take it.
        this.contentId = searchResult.getHandleId();
        this.userCount = ratingService.getUserRatingsCount(this.contentId);
        lastFeedback = feedbackService.getLastFeedbackCreated(this.contentId);
        openFeedback = feedbackService.getOpenFeedbackCount(this.contentId);
        unreadFeedback = feedbackService.getUnreadFeedbackCount(this.contentId);
        // Adds one CategoryItem per entity, in the order the categories list gives. Each costs two
        // RatingService calls, so three categories mean six calls on top of the user-count call
        // and the three feedback calls.
        for (CategoryEntity category : categories)
        {
            final int categoryId = category.getID();
            int categoryCount = ratingService.getCategoryRatingsCount(this.contentId, categoryId);
            double categoryAverage = ratingService.getRatingAverage(this.contentId, categoryId);
            categoryItems.add(new CategoryItem(categoryId, categoryCount, categoryAverage));
        }
    }

    /**
     * Returns the internal list itself, so callers can change this item's categories.
     */
    public List<CategoryItem> getCategoryItems()
    {
        return categoryItems;
    }

    public Long getContentId()
    {
        return contentId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getType()
    {
        return type;
    }

    public String getUrlPath()
    {
        return urlPath;
    }

    public int getUserCount()
    {
        return userCount;
    }

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public String getSpaceName()
    {
        return spaceName;
    }

    public long getLastFeedback()
    {
        return lastFeedback;
    }

    public int getOpenFeedback()
    {
        return openFeedback;
    }

    public int getUnreadFeedback()
    {
        return unreadFeedback;
    }
}
