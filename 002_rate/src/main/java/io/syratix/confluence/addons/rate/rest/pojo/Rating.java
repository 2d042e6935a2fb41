/*
 * Mutable bean for one user's rating of one criterion on one content item, carrying the
 * criterion's display data and a UserItem. JAXB maps every field through field access, and Jackson
 * skips unknown JSON properties instead of failing. Its natural order sorts by lastModification,
 * newest first, so sorting a list of ratings puts the most recent at the front.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class Rating implements Comparable<Rating>{

  private long contentId;
  private String criterionIcon;
  private String criterionName;
  private UserItem userItem;
  private int criterionId;
  private int ratingValue;
  private int ratingId;
  private long lastModification;

  public long getContentId() {
    return contentId;
  }

  public void setContentId(long contentId) {
    this.contentId = contentId;
  }

  public int getCriterionId() {
    return criterionId;
  }

  public void setCriterionId(int criterionId) {
    this.criterionId = criterionId;
  }

  public int getRatingValue() {
    return ratingValue;
  }

  public void setRatingValue(int ratingValue) {
    this.ratingValue = ratingValue;
  }

  public int getRatingId() {
    return ratingId;
  }

  public void setRatingId(int ratingId) {
    this.ratingId = ratingId;
  }

  public String getCriterionIcon() {
    return criterionIcon;
  }

  public void setCriterionIcon(String criterionIcon) {
    this.criterionIcon = criterionIcon;
  }

  public String getCriterionName() {
    return criterionName;
  }

  public void setCriterionName(String criterionName) {
    this.criterionName = criterionName;
  }

  public UserItem getUserItem() {
    return userItem;
  }

  public void setUserItem(UserItem userItem) {
    this.userItem = userItem;
  }

  public long getLastModification() {
    return lastModification;
  }

  public void setLastModification(long lastModification) {
    this.lastModification = lastModification;
  }

  /**
   * Descending by timestamp: with this at 200 and the other at 100 the result is -1, so this sorts
   * first. Explicit comparisons avoid the overflow that subtracting two longs could cause, and
   * equal timestamps give 0 whatever the other fields hold.
   */
  @Override
  public int compareTo(final Rating rating)
  {
    if (this.getLastModification() == rating.getLastModification()) {
      return 0;
    } else if (this.getLastModification() > rating.getLastModification()) {
      return -1;
    } else {
      return 1;
    }
  }
}
