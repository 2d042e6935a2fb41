/*
 * Per-content rating summary holding a user count fixed at construction and one CategoryItem per
 * category id, kept in a TreeMap so the ids stay in ascending order.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RatingItem implements Serializable
{

    private final long contentId;
    private final int userCount;
    private final Map<Integer, CategoryItem> categoryItems = new TreeMap<>();

    /**
     * A null contentId throws NullPointerException when it is unboxed into the long field.
     */
    public RatingItem(Long contentId, int userCount)
    {
        this.contentId = contentId;
        this.userCount = userCount;
    }

    /**
     * Adding the same id twice replaces the earlier item, and getCategoryItem returns null for ids
     * never added.
     */
    public void addCategoryItem(int id, int count, double rating)
    {
        categoryItems.put(id, new CategoryItem(id, count, rating));
    }

    public CategoryItem getCategoryItem(int categoryId)
    {
        return categoryItems.get(categoryId);
    }

    public long getContentId()
    {
        return contentId;
    }

    public int getUserCount()
    {
        return userCount;
    }

}
