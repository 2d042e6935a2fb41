/*
 * Immutable view of one rating category for REST output: the public constructor fills every field
 * once, only getters follow, and JAXB writes each annotated field as an element under field
 * access. A null icon is stored as an empty string, while title and description keep nulls.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CategoryRating
{

    @XmlElement
    private long id;

    @XmlElement
    private int currentUserRating;

    @XmlElement
    private String title;

    @XmlElement
    private String description;

    @XmlElement
    private int numberOfRatings;

    @XmlElement
    private double averageRating;

    @XmlElement
    private String fontAwesomeIcon;

    /**
     * No-arg constructor for frameworks such as JAXB that create the object before filling its
     * fields; called directly, it leaves zeros and nulls, including a null icon.
     */
    private CategoryRating()
    {
    }

    public CategoryRating(long categoryId, String title, String description, final String fontAwesomeIcon, int currentUserRating, int numberOfRatings, double averageRating)
    {
        this.id = categoryId;
        this.currentUserRating = currentUserRating;
        this.title = title;
        this.description = description;
        this.fontAwesomeIcon = fontAwesomeIcon != null ? fontAwesomeIcon : "";
        this.numberOfRatings = numberOfRatings;
        this.averageRating = averageRating;
    }

    public int getNumberOfRatings()
    {
        return numberOfRatings;
    }

    public double getAverageRating()
    {
        return averageRating;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public long getId()
    {
        return id;
    }

    public int getCurrentUserRating()
    {
        return currentUserRating;
    }

    public String getFontAwesomeIcon()
    {
        return fontAwesomeIcon;
    }
}
