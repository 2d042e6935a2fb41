/*
 * Renders an inline macro with no body as an empty div that carries the disableGlobal parameter as
 * an HTML data attribute.
 */
package io.syratix.confluence.addons.rate.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.util.HtmlUtil;

import java.util.Map;

public class ContentRatingMacro implements Macro {

	@Override
	public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) {
		// A missing parameter becomes "false". Any given value, such as "true", is HTML-encoded
		// before insertion so quotes cannot break the attribute.
		String disableGlobal = parameters.get("disableGlobal") != null ? parameters.get("disableGlobal") : "false";
		return "<div class=\"content-rating-wrapper\" data-disable-global=\"" + HtmlUtil.htmlEncode(disableGlobal)
				+ "\" ></div>";
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}
}
