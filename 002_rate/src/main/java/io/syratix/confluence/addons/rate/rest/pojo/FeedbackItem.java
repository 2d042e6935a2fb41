/*
 * Carries one feedback message through the REST layer as a mutable bean: an id, the message text,
 * read and archived flags, a date already formatted as text, and the Rating it belongs to. Because
 * access is field-level, JAXB binds the fields directly rather than going through the getters, and
 * Jackson skips any JSON properties the class does not declare.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A feedback message given to a rating. Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class FeedbackItem {

    private int id;
    private String message;
    /**
     * Both flags start false, so a new item is unread and not archived until a setter changes it.
     */
    private boolean read;
    private boolean archived;
    /**
     * This is display text: nothing here parses or reformats it.
     */
    private String formattedDate;
    private Rating rating;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    public Rating getRating() {
        return rating;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }
}
