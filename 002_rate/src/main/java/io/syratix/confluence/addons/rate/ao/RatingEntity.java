/*
 * Active Objects entity for one rating row in the Rating table. A row holds the rated content's
 * id, the rater's user key or the older username column, an int rating value, anonymous and active
 * flags, a last-modification long, and a link to a CategoryEntity.
 */
package io.syratix.confluence.addons.rate.ao;

import javax.validation.constraints.Null;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("Rating")
public interface RatingEntity extends Entity {

    String COLUMN_CATEGORY = "CATEGORY";
    String COLUMN_CATEGORY_ID = "CATEGORYID";
    String COLUMN_CONTENT_ID = "CONTENT_ID";
    String COLUMN_USERNAME = "USERNAME";
    String COLUMN_USER_KEY = "USER_KEY";
    String COLUMN_RATING = "RATING";
    String COLUMN_ANONYMOUS_USER = "ANONYMOUS_USER";
    String COLUMN_LAST_MODIFICATION = "LAST_MODIFICATION";
    String COLUMN_ACTIVE = "ACTIVE";

    /**
     * setCriterion and getCategory map to the same CATEGORY column, so a value set through one is
     * read through the other.
     */
    @Mutator(COLUMN_CATEGORY)
    void setCriterion(CategoryEntity criterionEntity);

    @Accessor(COLUMN_CATEGORY)
    CategoryEntity getCategory();

    @Mutator(COLUMN_CONTENT_ID)
    void setContentId(long contentId);

    /**
     * The content id is marked not null, so a row needs one when it is created.
     */
    @NotNull
    @Accessor(COLUMN_CONTENT_ID)
    long getContentId();

    /**
     * The username accessors are marked deprecated, and the getter is annotated as possibly
     * returning null.
     */
    @Deprecated
    @Mutator(COLUMN_USERNAME)
    void setUsername(String username);

    @Deprecated
    @Null
    @Accessor(COLUMN_USERNAME)
    String getUsername();

    @Mutator(COLUMN_USER_KEY)
    void setUserKey(String userKey);

    @Accessor(COLUMN_USER_KEY)
    String getUserKey();

    @Mutator(COLUMN_RATING)
    void setRating(int rating);

    @Accessor(COLUMN_RATING)
    int getRating();

    @Mutator(COLUMN_ANONYMOUS_USER)
    void setAnonymousUser(boolean anonymousUser);

    @Accessor(COLUMN_ANONYMOUS_USER)
    boolean isAnonymousUser();

    @Mutator(COLUMN_LAST_MODIFICATION)
    void setLastModification(long lastModification);

    @Accessor(COLUMN_LAST_MODIFICATION)
    long getLastModification();

    @Mutator(COLUMN_ACTIVE)
    void setActive(boolean active);

    @Accessor(COLUMN_ACTIVE)
    boolean isActive();

}
