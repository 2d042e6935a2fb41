package io.syratix.atlassian.sdk.auiforms.rest.entities;

import javax.xml.bind.annotation.XmlElement;

/**
 * Represents an option of a field (i.e. a radio button, a checkbox or a select option)
 */
public class FieldOptionScheme {

    /**
     * The label of the option
     */
    @XmlElement
    private final String label;

    /**
     * The value of the option
     */
    @XmlElement
    private final String value;

    /**
     * Default constructor to create new option
     *
     * @param label label of the option
     * @param value value of the option
     */
    public FieldOptionScheme(final String label, final String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
