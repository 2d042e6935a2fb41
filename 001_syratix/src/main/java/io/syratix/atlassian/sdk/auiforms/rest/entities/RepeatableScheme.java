package io.syratix.atlassian.sdk.auiforms.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Represents a {@link java.util.List} or {@link java.util.Set} with different field types
 */
public class RepeatableScheme extends Scheme {

	/**
	 * possible {@link Class}es of the list or set
	 */
	@XmlElement
	private List<FieldOptionScheme> repeatableClasses;

	/**
	 * The i18n prefix of the repeatable
	 */
	@XmlElement
	private String i18nPrefix;

	/**
	 * The prefix for all sub Scheme names
	 */
	@XmlElement
	private String namePrefix;

	/**
	 * The available {@link Scheme} as options to add to the repeatable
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
	public RepeatableScheme(final String name, final String label, final String description) {
		super(Type.REPEATABLE, name, label, description);
		this.repeatableClasses = new LinkedList<>();
		this.schemes = new LinkedList<>();
	}

	/**
	 * Get all the possible {@link Scheme}s of the {@link RepeatableScheme}
	 *
	 * @return {@link List} of possible choices
	 */
	public List<Scheme> getSchemes() {
		return schemes;
	}

	/**
	 * Add a new Scheme to the repeatable
	 *
	 * @param field {@link Scheme}
	 */
	@JsonIgnore
	public void addScheme(final Scheme field) {
		this.schemes.add(field);
	}

	/**
	 * Set new Options
	 *
	 * @param schemes {@link List} of schemes
	 */
	public void setSchemes(final List<Scheme> schemes) {
		this.schemes = schemes;
	}

	public List<FieldOptionScheme> getRepeatableClasses() {
		return repeatableClasses;
	}

	public void setRepeatableClasses(List<FieldOptionScheme> repeatableClasses) {
		this.repeatableClasses = repeatableClasses;
	}

	public String getI18nPrefix() {
		return i18nPrefix;
	}

	public void setI18nPrefix(String i18nPrefix) {
		this.i18nPrefix = i18nPrefix;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

}
