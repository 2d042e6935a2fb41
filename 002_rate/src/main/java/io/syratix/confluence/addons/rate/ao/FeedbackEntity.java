/*
 * Active Objects entity for a feedback entry in the Feedback table. Each entry is linked to one
 * RatingEntity and holds a message, created and modified timestamps as longs, and read and
 * archived flags.
 */
package io.syratix.confluence.addons.rate.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("Feedback")
public interface FeedbackEntity extends Entity {

    public static final String COLUMN_RATING = "RATING";
    public static final String COLUMN_MESSAGE = "MESSAGE";
    public static final String COLUMN_CREATED = "CREATED";
    public static final String COLUMN_MODIFIED = "MODIFIED";
    public static final String COLUMN_READ = "READ";
    public static final String COLUMN_ARCHIVED = "ARCHIVED";

    /**
     * The rating column holds a reference to a RatingEntity row, so each feedback entry points at
     * its rating.
     */
    @Mutator(COLUMN_RATING)
    void setRating(RatingEntity rating);

    @Mutator(COLUMN_READ)
    void setRead(boolean read);

    @Mutator(COLUMN_ARCHIVED)
    void setArchived(boolean archived);

    @Accessor(COLUMN_RATING)
    RatingEntity getRating();

    /**
     * The message column is unlimited in length, and the annotation is present on both the setter
     * and the getter.
     */
    @StringLength(StringLength.UNLIMITED)
    @Mutator(COLUMN_MESSAGE)
    void setMessage(String message);

    @Accessor(COLUMN_READ)
    boolean isRead();

    @Accessor(COLUMN_ARCHIVED)
    boolean isArchived();

    @StringLength(StringLength.UNLIMITED)
    @Accessor(COLUMN_MESSAGE)
    String getMessage();

    @Mutator(COLUMN_MODIFIED)
    void setModified(long modified);

    @Accessor(COLUMN_MODIFIED)
    long getModified();

    @Mutator(COLUMN_CREATED)
    void setCreated(long created);

    @Accessor(COLUMN_CREATED)
    long getCreated();
}
