/*
 * Mutable bean with a getter and setter for each field, bound from JSON or XML through direct
 * field access. The codehaus Jackson annotation drops unknown properties instead of failing on
 * them.
 */
package io.syratix.confluence.addons.rate.rest.pojo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A rating criterion (stored as a category). Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class Criterion {

    /**
     * When a payload leaves them out, id and order default to 0, enabled to false, and the string
     * fields stay null.
     */
    private int id;
    private String name;
    private String description;
    private boolean enabled;
    private int order;
    private String fontawesome;
    /**
     * Both label filters are held as plain strings; nothing in this class parses or checks them.
     */
    private String contentLabelFilter;
    private String spaceLabelFilter;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Named with "is", so bean tools see a boolean property called enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getFontawesome() {
        return fontawesome;
    }

    public void setFontawesome(String fontawesome) {
        this.fontawesome = fontawesome;
    }

    public String getContentLabelFilter() {
        return contentLabelFilter;
    }

    public void setContentLabelFilter(String contentLabelFilter) {
        this.contentLabelFilter = contentLabelFilter;
    }

    public String getSpaceLabelFilter() {
        return spaceLabelFilter;
    }

    public void setSpaceLabelFilter(String spaceLabelFilter) {
        this.spaceLabelFilter = spaceLabelFilter;
    }
}
