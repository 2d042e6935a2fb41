package io.syratix.atlassian.sdk.auiforms.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Represents a class with own fields
 */
public class EntityScheme extends Scheme {

    /**
     * The technical class name
     */
    @XmlElement
    private Class<?> entityClass;

    /**
     * The {@link Scheme}s of this entity
     */
    @XmlElement
    private List<Scheme> schemes;


    /**
     * Default constructor to create new scheme
     *
     * @param name        name of the field
     * @param label       label of the scheme
     * @param description description of the scheme
     */
    public EntityScheme(final String name, final String label, final String description) {
        super(Type.ENTITY, name, label, description);
        this.schemes = new LinkedList<>();
    }


    public Class<?> getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Get all the schemes
     * @return list of all {@link Scheme}s
     */
    public List<Scheme> getSchemes() {
        return schemes;
    }

    /**
     * Add a new scheme
     * @param field the new {@link Scheme}
     */
    @JsonIgnore
    public void addScheme(Scheme field) {
        this.schemes.add(field);
    }

    /**
     * Set the {@link List} of {@link Scheme}s
     * @param schemes new {@link List} of {@link Scheme}s
     */
    public void setSchemes(List<Scheme> schemes) {
        this.schemes = schemes;
    }
}
