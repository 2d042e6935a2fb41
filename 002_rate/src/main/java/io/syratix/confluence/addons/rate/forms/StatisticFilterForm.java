/*
 * Holds the statistic filter input: space keys from a multi-select space autocomplete that accepts
 * free tags, and a title. Both are exposed to the form scheme through SchemeConfig, and unknown
 * JSON properties are ignored when the form is read.
 */
package io.syratix.confluence.addons.rate.forms;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.annotation.AuthenticatedUser;
import io.syratix.atlassian.sdk.auiforms.annotation.Autocomplete;
import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@AuthenticatedUser
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticFilterForm extends Form {

	/**
	 * Starts as the empty string rather than null, so a form where no space was chosen returns an
	 * empty value.
	 */
	@Autocomplete(type = Autocomplete.Type.SPACE, tags = true, multiple = true)
	@SchemeConfig
	private String spaceKeys = "";

	@SchemeConfig
	private String title;

	public StatisticFilterForm() {
		// The form key is the class name plus a suffix, e.g.
		// "io.syratix.confluence.addons.rate.forms.StatisticFilterForm.statistic.filter".
		super(StatisticFilterForm.class.getName() + ".statistic.filter");
	}

	public String getSpaceKeys() {
		return this.spaceKeys;
	}

	public void setSpaceKeys(final String spaceKeys) {
		this.spaceKeys = spaceKeys;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
