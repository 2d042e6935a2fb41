/*
 * Bean with the display settings of the rating widget: widget type, where it is inserted and how
 * it is placed there, a headline and a style string. Each is a form-scheme field with a default.
 */
package io.syratix.confluence.addons.rate.forms.entities;

import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

public class Visualisation {

	public enum Type {
		TOOGLE, TOOGLE_SMALL, KNOB
	}

	public enum Insertion {
		TITLE, CONTENT, CUSTOM
	}

	public enum Placement {
		BEFORE, AFTER, APPEND, PREPEND
	}

	/**
	 * Default type is TOOGLE, and insertion and placement default to CONTENT and AFTER below.
	 */
	@SchemeConfig
	private Type type = Type.TOOGLE;

	@SchemeConfig
	private Insertion insertion = Insertion.CONTENT;

	@SchemeConfig
	private Placement placement = Placement.AFTER;

	@SchemeConfig
	private String headline = "What do you think about this content?";

	/**
	 * Starts empty rather than null, while the headline starts with a fixed question text.
	 */
	@SchemeConfig
	private String style = "";

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Insertion getInsertion() {
		return insertion;
	}

	public void setInsertion(Insertion insertion) {
		this.insertion = insertion;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public Placement getPlacement() {
		return placement;
	}

	public void setPlacement(Placement placement) {
		this.placement = placement;
	}

}
