/*
 * Holds an achievement's icon URL, a unique flag and a step count, and is marked as the metadata
 * of an Achievement form. The type-info annotation is the com.fasterxml one. The ignore-unknown
 * annotation is the org.codehaus (Jackson 1) one, so it applies only to a mapper from that
 * library.
 */
package io.syratix.confluence.addons.awards.rest.pojo;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.hibernate.validator.constraints.URL;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public class AchievementMetaData implements Serializable {
    /**
     * The URL must be non-null, at least one character and pass the URL check; the empty default
     * fails the size rule.
     */
    @URL
    @NotNull
    @Size(min = 1, message = "io.syratix.atlassian.sdk.auiforms.response.field.error.NotEmpty")
    @SchemeConfig(width = SchemeConfig.Width.LONG)
    private String iconUrl = "";

    @SchemeConfig
    private boolean unique = false;

    /**
     * Boxed Integer, so unlike unique it can be set to null; it defaults to 1.
     */
    @SchemeConfig
    private Integer steps = 1;

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public Integer getSteps() {
        return steps;
    }

    public void setSteps(Integer steps) {
        this.steps = steps;
    }
}
