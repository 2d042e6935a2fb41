/*
 * Confluence space action that renders the statistic macro for the current space as view HTML. It
 * builds a storage-format macro string and adds the space key as a parameter when a space is
 * resolved. It then converts the string through the injected XhtmlContent. getStatistics only
 * returns INPUT, so the input view is shown.
 */
package io.syratix.confluence.addons.rate.actions;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceReportAction extends AbstractSpaceAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpaceReportAction.class);
    private XhtmlContent xhtmlContent;

    public SpaceReportAction() { }

    public String getStatistics() {
        return INPUT;
    }

    public String renderStatisticsMacro() {
        String macro = "<ac:structured-macro ac:name=\"statistic-macro\">";
        Space space = getSpace();
        // Without a space, the macro is rendered with no spaceKey parameter.
        if (space != null) {
            macro += "<ac:parameter ac:name=\"spaceKey\"><ri:space ri:space-key=\"" + space.getKey() + "\" /></ac:parameter>";
        }
        macro += "</ac:structured-macro>";

        // A new, unsaved Page serves only to supply a page context for the conversion.
        Page page = new Page();
        ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());

        try {
            return xhtmlContent.convertStorageToView(macro, conversionContext);
        } catch (XMLStreamException | XhtmlException e) {
            LOGGER.error(e.getMessage(), e);
            return "There was an error. Please check the logs.";
        }
    }

    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }
}
