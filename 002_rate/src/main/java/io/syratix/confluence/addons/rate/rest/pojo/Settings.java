/*
 * Mutable, serializable bean of rating options: page and blog-post switches, headline and display
 * flags, widget mode, space and label filters, insertion point and style, anonymous access,
 * statistic export and reset rules, and feedback collection. Defaults are set on the fields,
 * Boolean setters turn null into false, and several getters substitute or store a default when a
 * field is null. Two string setters parse free text into the label-filter array and the reset-id
 * list. Each nested enum has a static parser that logs an unknown name and maps it to a default.
 * JAXB reads the fields directly, and Jackson ignores unknown properties.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.syratix.confluence.addons.rate.util.SanitizationHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class Settings implements Serializable
{
    /**
     * Static, so the nested enums' fallback parsers can log through it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

    public static final boolean DEFAULT_MULTIPLE = true;

    private static final String DEFAULT_HEADLINE = "What do you think about this content?";

    /**
     * Used twice: followed by a space as the join separator in getSpaceKeysAsString, and on its
     * own as the default statistic export separator.
     */
    private static final String SPACE_KEY_SEPERATOR =",";

    /**
     * -1 means no like category; hasLikeCategory tests for ids strictly above it.
     */
    private static final int DEFAULT_LIKE_CATEGORY_ID = -1;

    public static final String DEFAULT_FEEDBACK_DIALOG_HEADLINE = "Any feedback on this?";

    private static final boolean DEFAULT_ANONYMOUS_RATING_LOGGEDIN_USER = false;

    private static final int DEFAULT_ANONYMOUS_SESSION_EXPIRATION = 31536000;

    private long id;

    private String headline;

    /**
     * Defaults to true, but setPageEnabled(null) stores false rather than restoring this default;
     * blogpostEnabled and multiple behave the same way.
     */
    private boolean pageEnabled = true;

    private boolean blogpostEnabled = true;

    private boolean multiple = DEFAULT_MULTIPLE;

    private boolean hideRatingResultUsers = false;

    private boolean hideResult = false;
    
    private boolean hideOverall = false;

    /**
     * Defaults to TOGGLE, the same value Mode.getModeWithFallback returns for null, empty or
     * unknown input.
     */
    private Mode mode = Mode.TOGGLE;

    private SpaceRestriction spaceRestriction = SpaceRestriction.NONE;

    /**
     * NONE matches the AnonymousAccess parser's fallback and makes hasAnonymousAccess and
     * isAnonymousLike return false.
     */
    private AnonymousAccess anonymousAccess = AnonymousAccess.NONE;
    
    private boolean anonymousRatingForLoggedInUser = DEFAULT_ANONYMOUS_RATING_LOGGEDIN_USER;

    /**
     * Boxed, so setAnonymousLike can store null.
     */
    private Boolean anonymousLike = false;

    private int anonymousSessionExpiration = DEFAULT_ANONYMOUS_SESSION_EXPIRATION;

    /**
     * May stay null; getSpaceKeys and getSpaceKeysAsString substitute an empty array or an empty
     * string.
     */
    private String[] spaceKeys;
    
    /**
     * Kept non-null by setContentLabelFilters, which swaps null for an empty array.
     */
    private String[] contentLabelFilters = new String[0];

    private int likeCategoryId = DEFAULT_LIKE_CATEGORY_ID;

    /**
     * AFTER here and CONTENT below match what the InsertionPlacement and InsertionType parsers
     * fall back to.
     */
    private InsertionPlacement insertionPlacement = InsertionPlacement.AFTER;

    private InsertionType insertionType = InsertionType.CONTENT;

    private String insertionSelector;

    private String insertionStyle;

    /**
     * Starts as the comma used for space keys; its setter stores any value as given.
     */
    private String statisticExportSeperator = SPACE_KEY_SEPERATOR;
    
    private String statisticUserGroups;

    private boolean resettableContentStatistic = false;

    private boolean resettableSpaceStatistic = false;

    private boolean feedbackRegardless = true;
    
    private boolean removeLikesOnResetStatistic = false;
    
    private boolean statisticUserGroupsCanReset = false;

    /**
     * setResetCategoryIds can store null, and getResetCategoryIds replaces it with a new empty
     * list on read.
     */
    private List<Integer> resetCategoryIds = new ArrayList<>();
    
    /**
     * NONE matches the FeedbackCollectorType parser's fallback.
     */
    private FeedbackCollectorType feedbackCollectorType = FeedbackCollectorType.NONE;
    
    private String jiraIssueCollectorUrl;
    
    private String feedbackDialogHeadline = Settings.DEFAULT_FEEDBACK_DIALOG_HEADLINE;
    
    
    public boolean isFeedbackRegardless() {
        return feedbackRegardless;
    }

    public void setFeedbackRegardless(boolean feedbackRegardless) {
        this.feedbackRegardless = feedbackRegardless;
    }

    public String getStatisticExportSeperator() {
        return statisticExportSeperator;
    }

    public void setStatisticExportSeperator(String statisticExportSeperator) {
        this.statisticExportSeperator = statisticExportSeperator;
    }
    
    public boolean isHideRatingResultUsers()
    {
        return hideRatingResultUsers;
    }

    public void setHideRatingResultUsers(boolean hideRatingResultUsers)
    {
        this.hideRatingResultUsers = hideRatingResultUsers;
    }

    
    public boolean isHideOverall()
    {
        return hideOverall;
    }

    
    public void setHideOverall(boolean hideOverall)
    {
        this.hideOverall = hideOverall;
    }

    public String[] getContentLabelFilters() {
        return contentLabelFilters;
    }

    @JsonIgnore
    public String getContentLabelFiltersAsString() {
        // Joins with single spaces, so ["a", "b"] becomes "a b", and null gives an empty string.
        // @JsonIgnore keeps it out of JSON.
        return contentLabelFilters == null ? "" : String.join(" ", contentLabelFilters);
    }

    @XmlElement(name = "contentLabelFiltersFromString")
    public void setContentLabelFiltersFromString(String contentLabelFilters) {
        // Null, empty or whitespace-only input returns early and keeps the current filters instead
        // of clearing them.
        if (contentLabelFilters == null || contentLabelFilters.trim().isEmpty()) {
            return;
        }

        String sanitizedFilters = SanitizationHelper.Companion.sanitizeLabels(contentLabelFilters);
        // Splits the sanitized text on runs of whitespace and commas: "a, b  c" gives a, b, c. A
        // trailing separator adds nothing, but a leading one leaves an empty first element.
        String[] filterArray = sanitizedFilters.split("[\\s,]+");
        setContentLabelFilters(filterArray);
    }

    public void setContentLabelFilters(String[] contentLabelFilters) {
        this.contentLabelFilters = contentLabelFilters == null ? new String[0] : contentLabelFilters;
    }

    public enum InsertionType
    {
        CONTENT, TITLE, CUSTOM;

        /**
         * valueOf matches the exact constant name, so "title" falls back to CONTENT after a debug
         * log. Only IllegalArgumentException is caught, so a null value throws
         * NullPointerException instead. InsertionPlacement, AnonymousAccess and
         * FeedbackCollectorType parse the same way, each with its own default.
         */
        public static InsertionType getInsertionTypeWithFallback(final String value)
        {
            try
            {
                return valueOf(value);
            }
            catch (IllegalArgumentException iae)
            {
                LOGGER.debug("Insertion type value {} not exists.", value);

                return Settings.InsertionType.CONTENT;
            }
        }
    }

    public enum InsertionPlacement
    {
        BEFORE, AFTER, APPEND, PREPEND;

        public static InsertionPlacement getInsertionPlacementWithFallback(final String value)
        {
            try
            {
                return valueOf(value);
            }
            catch (IllegalArgumentException iae)
            {
                LOGGER.debug("Insertion placement value {} not exists.", value);

                return Settings.InsertionPlacement.AFTER;
            }
        }
    }

    public enum Mode
    {
        TOGGLE, TOGGLE_SMALL, KNOB, STARS;

        /**
         * Unlike the other parsers, this one trims and upper-cases first, so " stars " yields
         * STARS. Null or empty input yields TOGGLE without logging, and an unknown name logs a
         * warning rather than a debug line.
         */
        public static Mode getModeWithFallback(String value)
        {
            if (value == null || value.isEmpty())
            {
                return Settings.Mode.TOGGLE;
            }

            try
            {
                return valueOf(value.trim().toUpperCase());
            }
            catch (IllegalArgumentException iae)
            {
                LOGGER.warn("Mode value {} not exists.", value);
                return Settings.Mode.TOGGLE;
            }
        }
    }

    public enum SpaceRestriction
    {
        NONE, EXCLUDE, INCLUDE;

        public static SpaceRestriction getSpaceRestrictionWithFallback(final String value)
        {
            try
            {
                // A null value skips valueOf and falls through to NONE, and an unknown name is
                // logged and also reaches that final return.
                if (value != null) {
                    return valueOf(value);
                }
            }
            catch (IllegalArgumentException iae)
            {
                LOGGER.debug("Space restriction value {} not exists.", value);
            }
            return SpaceRestriction.NONE;
        }
    }

    public enum AnonymousAccess
    {
        NONE, VIEW, VOTE;

        public static AnonymousAccess getAnonymousAccessWithFallback(final String value)
        {
            try
            {
                return valueOf(value);
            }
            catch (IllegalArgumentException iae)
            {
                LOGGER.debug("Anonymous access value {} not exists.", value);

                return Settings.AnonymousAccess.NONE;
            }
        }
    }
    
    public enum FeedbackCollectorType{
        NONE,FEEDBACKMANAGEMENT,JIRAISSUECOLLECTOR;

        public static FeedbackCollectorType getFeedbackCollectorWithFallback(final String value)
        {
            try
            {
                return valueOf(value);
            }
            catch (IllegalArgumentException iae)
            {
                LOGGER.debug("Feedback value {} not exists.", value);

                return Settings.FeedbackCollectorType.NONE;
            }
        }
    }


    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * Writes the default into the field on first read, where it stays until setHeadline replaces
     * it; setHeadline(null) brings the default back on the next read.
     */
    public String getHeadline()
    {
        if (headline == null)
        {
            headline = DEFAULT_HEADLINE;
        }

        return headline;
    }

    public void setHeadline(final String headline)
    {
        this.headline = headline;
    }

    public boolean isPageEnabled()
    {
        return pageEnabled;
    }

    public void setPageEnabled(final Boolean enabled)
    {
        this.pageEnabled = enabled != null ? enabled : false;
    }

    public boolean isBlogpostEnabled()
    {
        return blogpostEnabled;
    }

    public void setBlogpostEnabled(final Boolean enabled)
    {
        this.blogpostEnabled = enabled != null ? enabled : false;
    }

    public boolean isMultiple()
    {
        return multiple;
    }

    public void setMultiple(final Boolean multiple)
    {
        this.multiple = multiple != null ? multiple : false;
    }

    public boolean isHideResult()
    {
        return hideResult;
    }

    public void setHideResult(final Boolean hideResult)
    {
        this.hideResult = hideResult != null ? hideResult : false;
    }

    public Mode getMode()
    {
        return mode;
    }

    public void setMode(final Mode mode)
    {
        // No default is applied here; null is stored as given.
        this.mode = mode;
    }

    public SpaceRestriction getSpaceRestriction()
    {
        return spaceRestriction;
    }

    public void setSpaceRestriction(final SpaceRestriction spaceRestriction)
    {
        this.spaceRestriction = spaceRestriction;
    }

    public AnonymousAccess getAnonymousAccess()
    {
        return anonymousAccess;
    }

    public void setAnonymousAccess(AnonymousAccess anonymousAccess)
    {
        this.anonymousAccess = anonymousAccess;
    }

    public boolean hasAnonymousAccess()
    {
        // True for VIEW and VOTE; a null anonymousAccess also returns true, because
        // NONE.equals(null) is false.
        return !AnonymousAccess.NONE.equals(getAnonymousAccess());
    }

    public boolean hasAnonymousAccessAndVote()
    {
        // Only VOTE returns true; VIEW and null return false.
        return AnonymousAccess.VOTE.equals(getAnonymousAccess());
    }

    public boolean isAnonymousLike()
    {
        // When access is NONE, the short-circuit means anonymousLike is never read. A null flag
        // counts as false.
        return hasAnonymousAccess() && Boolean.TRUE.equals(anonymousLike);
    }

    public void setAnonymousLike(Boolean anonymousLike)
    {
        this.anonymousLike = anonymousLike;
    }

    public String[] getSpaceKeys()
    {
        if (spaceKeys == null) {
            // Returns a fresh empty array on each call without storing it, so the field stays
            // null.
            return new String[0];
        }
        return spaceKeys;
    }
    
    @JsonIgnore
    public String getSpaceKeysAsString()
    {
        if (this.spaceKeys == null) {
            return "";
        }
        // Joins with the separator plus a space: ["DEV", "OPS"] becomes "DEV, OPS". setSpaceKeys
        // has already trimmed the keys.
        return  StringUtils.join(Arrays.asList(this.spaceKeys), Settings.SPACE_KEY_SEPERATOR + " ");
    }

    public void setSpaceKeys(final String[] spaceKeys)
    {
        // Each key is trimmed. A null array is kept as null, which reads as no keys; a null element
        // throws NullPointerException.
        this.spaceKeys = spaceKeys == null ? null : Arrays.stream(spaceKeys).map(String::trim).toArray(String[]::new);
    }

    public int getLikeCategoryId()
    {
        return likeCategoryId;
    }

    public void setLikeCategoryId(int categoryId)
    {
        this.likeCategoryId = categoryId;
    }

    public boolean hasLikeCategory()
    {
        // Any id of 0 or more counts, and the default -1 gives false.
        return getLikeCategoryId() > DEFAULT_LIKE_CATEGORY_ID;
    }

    public boolean isLikeCategory(int categoryId)
    {
        // Plain equality with no check of hasLikeCategory, so when no like category is set,
        // passing -1 returns true.
        return categoryId == getLikeCategoryId();
    }

    public InsertionPlacement getInsertionPlacement()
    {
        return insertionPlacement;
    }

    public void setInsertionPlacement(InsertionPlacement insertionPlacement)
    {
        this.insertionPlacement = insertionPlacement;
    }

    public InsertionType getInsertionType()
    {
        return insertionType;
    }

    public void setInsertionType(InsertionType insertionType)
    {
        this.insertionType = insertionType;
    }

    public String getInsertionSelector()
    {
        // Stores an empty string on first read when the field is null, so this getter never
        // returns null.
        if(insertionSelector == null){
            this.insertionSelector = "";
        }
        
        return insertionSelector;
    }

    public void setInsertionSelector(String insertionSelector)
    {
        this.insertionSelector = insertionSelector;
    }

    public String getInsertionStyle()
    {
        return insertionStyle;
    }

    public void setInsertionStyle(String insertionStyle)
    {
        if (StringUtils.isNotEmpty(insertionStyle)) {
            // The pattern matches a literal double quote, so every one is removed: color:"red"
            // becomes color:red. Null and empty values are stored unchanged.
            insertionStyle = insertionStyle.replaceAll("\\\"", "");
        }
        this.insertionStyle = insertionStyle;
    }

    public boolean isResettableContentStatistic()
    {
        return resettableContentStatistic;
    }

    public void setResettableContentStatistic(Boolean resettableContentStatistic)
    {
        // Null becomes false, matching the field default; the space-reset and like-removal flags
        // follow the same rule.
        this.resettableContentStatistic = resettableContentStatistic != null ? resettableContentStatistic : false;
    }

    public boolean isResettableSpaceStatistic()
    {
        return resettableSpaceStatistic;
    }
    
    public void setResettableSpaceStatistic(Boolean resettableSpaceStatistic)
    {
        this.resettableSpaceStatistic = resettableSpaceStatistic != null ? resettableSpaceStatistic : false;
    }

    public boolean isRemoveLikesOnResetStatistic() {
        return removeLikesOnResetStatistic;
    }

    public void setRemoveLikesOnResetStatistic(Boolean removeLikesOnResetStatistic) {
        this.removeLikesOnResetStatistic = removeLikesOnResetStatistic != null ? removeLikesOnResetStatistic : false;
    }

    public List<Integer> getResetCategoryIds() {
        if (resetCategoryIds == null) {
            resetCategoryIds = new ArrayList<>();
        }
        return resetCategoryIds;
    }

    public void setResetCategoryIds(List<Integer> resetCategoryIds) {
        this.resetCategoryIds = resetCategoryIds;
    }

    @XmlElement(name = "resetCategoryIdsFromString")
    public void setResetCategoryIdsFromString(String categoryIdsAsString) {
        // Null or blank input returns early and keeps the current list.
        if (categoryIdsAsString == null || categoryIdsAsString.isBlank()) {
            return;
        }

        // Whitespace is removed before splitting, and empty pieces are dropped, so "1, 2,,3 "
        // becomes "1,2,,3" and then [1, 2, 3]. A non-numeric piece throws NumberFormatException
        // before the assignment, so the old list stays.
        categoryIdsAsString = categoryIdsAsString.replaceAll("\\s+", "");
        this.resetCategoryIds = Arrays.stream(categoryIdsAsString.split(","))
                .filter(s -> !s.isBlank())
                .map(Integer::parseInt)
                .collect(Collectors.toList());
    }

    public String getStatisticUserGroups() {
        return statisticUserGroups;
    }

    public void setStatisticUserGroups(String statisticUserGroups) {
        this.statisticUserGroups = statisticUserGroups;
    }

    public boolean isStatisticUserGroupsCanReset()
    {
        return statisticUserGroupsCanReset;
    }
    
    public void setStatisticUserGroupsCanReset(boolean statisticUserGroupsCanReset)
    {
        this.statisticUserGroupsCanReset = statisticUserGroupsCanReset;
    }
    
	public FeedbackCollectorType getFeedbackCollectorType() {
		return feedbackCollectorType;
	}

	public void setFeedbackCollectorType(FeedbackCollectorType feedbackCollectorType) {
		this.feedbackCollectorType = feedbackCollectorType;
	}

	public String getJiraIssueCollectorUrl() {
		// Trimmed on every read while the stored value stays untrimmed; null reads as an empty
		// string.
		return jiraIssueCollectorUrl == null ? "" : jiraIssueCollectorUrl.trim();
	}

	public void setJiraIssueCollectorUrl(String jiraIssueCollectorUrl) {
		this.jiraIssueCollectorUrl = jiraIssueCollectorUrl;
	}

    public String getFeedbackDialogHeadline()
    {
        // Unlike getHeadline, no default is restored here: once set to null, this returns null.
        return feedbackDialogHeadline;
    }

    public void setFeedbackDialogHeadline(String feedbackDialogHeadline)
    {
        this.feedbackDialogHeadline = feedbackDialogHeadline;
    }
    
    public boolean isAnonymousRatingForLoggedInUser() {
    	return anonymousRatingForLoggedInUser;
    }
    
    public void setAnonymousRatingForLoggedInUser(Boolean anonymousRatingForLoggedInUser) {
    	// Null falls back to DEFAULT_ANONYMOUS_RATING_LOGGEDIN_USER, which is false.
    	this.anonymousRatingForLoggedInUser = anonymousRatingForLoggedInUser != null ? anonymousRatingForLoggedInUser : DEFAULT_ANONYMOUS_RATING_LOGGEDIN_USER;
    }
    
    public int getAnonymousSessionExpiration() {
        return anonymousSessionExpiration;
    }
    
    public void setAnonymousSessionExpiration(int anonymousSessionExpiration) {
        // Stored as given, zero and negative values included.
        this.anonymousSessionExpiration = anonymousSessionExpiration;
    }

}
