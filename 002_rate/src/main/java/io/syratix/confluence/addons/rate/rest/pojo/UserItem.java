/*
 * Describes the user behind a rating in REST payloads as a mutable bean holding a user key, a full
 * name, a username and a canView flag. Equality and hashing use all four fields together, so two
 * items that differ only in canView or in name stay distinct in a set. The class is Serializable,
 * and with field-level JAXB access the XML binding reads the fields directly.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The user of a rating. Anonymous ratings carry only the user key. Unknown JSON properties are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class UserItem implements Serializable {

    private String userKey;
    private String fullName;
    private String username;
    private boolean canView;

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isCanView() {
        return canView;
    }

    public void setCanView(boolean canView) {
        this.canView = canView;
    }

    /**
     * Equal when all fields are equal, so a list of last users holds each user once.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison rather than instanceof, so an instance of a subclass never equals
        // a plain UserItem.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserItem userItem = (UserItem) o;
        // Objects.equals lets null names match, so two anonymous items with the same key, null
        // names and the same canView are equal.
        return canView == userItem.canView
                && Objects.equals(userKey, userItem.userKey)
                && Objects.equals(fullName, userItem.fullName)
                && Objects.equals(username, userItem.username);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal items always share a hash and
        // hash-based sets drop the duplicates.
        return Objects.hash(userKey, fullName, username, canView);
    }
}
