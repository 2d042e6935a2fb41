package io.syratix.atlassian.sdk.auiforms.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

/**
 * Base of all schemes: describes one field of a form for the client
 */
public abstract class Scheme {

    /**
     * The kind of a {@link Scheme}
     */
    public enum Type {
        /**
         * A plain field, see {@link FieldScheme}
         */
        FIELD,
        /**
         * A class with own fields, see {@link EntityScheme}
         */
        ENTITY,
        /**
         * A {@link java.util.List} or {@link java.util.Set}, see {@link RepeatableScheme}
         */
        REPEATABLE
    }

    /**
     * The kind of the scheme
     */
    @XmlElement
    private final Type type;

    /**
     * The name of the field
     */
    @XmlElement
    private String name;

    /**
     * The label of the field
     */
    @XmlElement
    private String label;

    /**
     * The description of the field
     */
    @XmlElement
    private String description;

    /**
     * The position of the field in the form, ascending
     */
    @XmlElement
    private int order;

    /**
     * Is the field not editable
     */
    @XmlElement
    private boolean readonly;

    /**
     * Is the field required
     */
    @XmlElement
    private boolean required;

    /**
     * CSS classes of the field, separated by a space
     */
    @XmlElement
    private String fieldCSSClasses = "";

    /**
     * Additional parameters of the field (i.e. the options of a select)
     */
    @XmlElement
    private Map<String, Object> fieldParameters;

    /**
     * Default constructor to create new scheme
     *
     * @param type        kind of the scheme
     * @param name        name of the field
     * @param label       label of the scheme
     * @param description description of the scheme
     */
    public Scheme(final Type type, final String name, final String label, final String description) {
        this.type = type;
        this.name = name;
        this.label = label;
        this.description = description;
        this.fieldParameters = new LinkedHashMap<>();
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getFieldCSSClasses() {
        return fieldCSSClasses;
    }

    public void setFieldCSSClasses(String fieldCSSClasses) {
        this.fieldCSSClasses = fieldCSSClasses;
    }

    public Map<String, Object> getFieldParameters() {
        return fieldParameters;
    }

    /**
     * Add a parameter; an existing parameter with the same key is replaced
     *
     * @param key   key of the parameter
     * @param value value of the parameter
     */
    @JsonIgnore
    public void addFieldParameters(String key, Object value) {
        this.fieldParameters.put(key, value);
    }
}
