package io.syratix.atlassian.sdk.auiforms.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

/**
 * Represents a single field (text, number, boolean, enum, ...)
 */
public class FieldScheme extends Scheme {

    /**
     * The variant of the field, a lower case {@link SchemeConfig.Variant} name or "autocomplete"
     */
    @XmlElement
    private String variant = SchemeConfig.Variant.TEXT.name().toLowerCase();

    /**
     * The current value of the field
     */
    @XmlElement
    private Object value;

    /**
     * data-* attributes of the field
     */
    @XmlElement
    private Map<String, String> fieldDataAttributes;

    /**
     * Default constructor to create new scheme
     *
     * @param name        name of the field
     * @param label       label of the scheme
     * @param description description of the scheme
     */
    public FieldScheme(final String name, final String label, final String description) {
        super(Type.FIELD, name, label, description);
        this.fieldDataAttributes = new LinkedHashMap<>();
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String, String> getFieldDataAttributes() {
        return fieldDataAttributes;
    }

    /**
     * Add a data attribute; an existing attribute with the same key is replaced
     *
     * @param key   name of the attribute without the "data-" prefix
     * @param value value of the attribute
     */
    @JsonIgnore
    public void addFieldDataAttribute(String key, String value) {
        this.fieldDataAttributes.put(key, value);
    }

    /**
     * Append a CSS class to the classes of the field
     *
     * @param cssClass the CSS class to add
     */
    @JsonIgnore
    public void addFieldCSSClasses(String cssClass) {
        String cssClasses = getFieldCSSClasses();
        if (cssClasses == null || cssClasses.isEmpty()) {
            setFieldCSSClasses(cssClass);
        } else {
            setFieldCSSClasses(cssClasses + " " + cssClass);
        }
    }
}
