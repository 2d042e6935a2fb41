/*
 * Describes a space restriction as a type (none, include or exclude) together with the spaces
 * chosen through a single-value space autocomplete.
 */
package io.syratix.confluence.addons.rate.forms.entities;

import io.syratix.atlassian.sdk.auiforms.annotation.Autocomplete;
import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

public class SpaceRestriction {

	public enum Type {
		NONE,
		INCLUDE,
		EXCLUDE;
	}

	/**
	 * Starts as NONE, while spaces, though marked required, starts null.
	 */
	@SchemeConfig
	private Type type = Type.NONE;

	@Autocomplete(type = Autocomplete.Type.SPACE)
	@SchemeConfig(required = true)
	private String spaces;

	public String getSpaces() {
		return spaces;
	}

	public void setSpaces(String spaces) {
		this.spaces = spaces;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

}
