/*
 * Immutable result for one category: the constructor sets all three fields, only count and average
 * have getters, and JAXB field access binds fields directly, so id is serialized too.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Rating count and average of one category of a content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CategoryItem implements Serializable
{

    private final int id;
    private final int count;
    private final double average;

    public CategoryItem(int id, int count, double average)
    {
        this.id = id;
        this.count = count;
        this.average = average;
    }

    public int getCount()
    {
        return count;
    }

    public double getAverage()
    {
        return average;
    }

}
