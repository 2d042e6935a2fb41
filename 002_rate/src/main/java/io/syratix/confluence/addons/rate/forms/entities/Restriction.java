/*
 * Groups the restriction settings of a form: which content type, what anonymous access level and a
 * nested space restriction, each marked for the form scheme.
 */
package io.syratix.confluence.addons.rate.forms.entities;

import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

public class Restriction {

	/**
	 * Uses the checkbox variant in the scheme and starts as PAGE.
	 */
	@SchemeConfig(variant = SchemeConfig.Variant.CHECKBOX)
	private ContentType contentTypes = ContentType.PAGE;

	@SchemeConfig
	private AnonymousAccess anonymousAccess = AnonymousAccess.NONE;

	/**
	 * Has no default, so it stays null until set, and callers reading it must handle null.
	 */
	@SchemeConfig
	private SpaceRestriction spaceRestriction;

	public enum ContentType {
		PAGE, BLOGPOST, ATTACHMENT, COMMENT;
	}

	public enum AnonymousAccess {
		NONE, VIEW, VIEW_AND_RATE;
	}

	public ContentType getContentTypes() {
		return contentTypes;
	}

	public void setContentTypes(ContentType contentTypes) {
		this.contentTypes = contentTypes;
	}

	public AnonymousAccess getAnonymousAccess() {
		return anonymousAccess;
	}

	public void setAnonymousAccess(AnonymousAccess anonymousAccess) {
		this.anonymousAccess = anonymousAccess;
	}

	public void setSpaceRestriction(SpaceRestriction spaceRestriction) {
		this.spaceRestriction = spaceRestriction;
	}

	public SpaceRestriction getSpaceRestriction() {
		return spaceRestriction;
	}

}
