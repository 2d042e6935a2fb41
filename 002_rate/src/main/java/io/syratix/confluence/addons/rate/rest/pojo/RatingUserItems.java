/*
 * Serializable carrier of per-criterion user statistics: a total user count, per-criterion user
 * counts, per-criterion recent UserItems in a LimitedSizeListMap, and a list of recent UserItems.
 * All four are set once through the Jackson creator constructor and exposed read-only by
 * reference, and unknown JSON properties are ignored.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.syratix.confluence.addons.rate.util.LimitedSizeListMap;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class RatingUserItems implements Serializable
{
    private LinkedHashMap<Integer, List<Rating>> criteriaLastRatings = new LinkedHashMap<>();

    private final Map<Integer,Integer> criteriaTotalUserCounts;

    private final LimitedSizeListMap<Integer, UserItem> criteriaLastUserItems;

    private final List<UserItem> lastUserItems;

    /**
     * Held as a primitive, so a Jackson payload that lacks totalUserCounts yields 0 under default
     * settings.
     */
    private final int totalUserCounts;

    /**
     * Jackson builds instances through this constructor, which is how the final fields get filled.
     * The property names are those the getters write.
     */
    @JsonCreator
    public RatingUserItems(@JsonProperty("totalUserCounts") int totalUserCounts, 
            @JsonProperty("criteriaLastUserItems") LimitedSizeListMap<Integer, UserItem> criteriaLastUserItems, 
            @JsonProperty("lastUserItems")List<UserItem> lastUserItems,
            @JsonProperty("criteriaTotalUserCounts")Map<Integer, Integer> criteriaTotalUserCounts)
    {
        // The arguments are stored by reference without copying, so changes the caller makes to
        // the map or list afterwards show through the accessors; null arguments stay null.
        this.totalUserCounts = totalUserCounts;
        this.criteriaLastUserItems = criteriaLastUserItems;
        this.criteriaTotalUserCounts = criteriaTotalUserCounts;
        this.lastUserItems = lastUserItems;
    }

    public Map<Integer, Integer> getCriteriaTotalUserCounts()
    {
        return criteriaTotalUserCounts;
    }

    public int getTotalUserCounts()
    {
        return totalUserCounts;
    }

    public LimitedSizeListMap<Integer, UserItem> getCriteriaLastUserItems()
    {
        return criteriaLastUserItems;
    }

    public List<UserItem> lastUserItems()
    {
        return lastUserItems;
    }


}
