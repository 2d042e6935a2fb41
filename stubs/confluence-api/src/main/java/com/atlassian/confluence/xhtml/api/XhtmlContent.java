// Stand-in for Confluence's API: renders storage format to view HTML.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import javax.xml.stream.XMLStreamException;

public interface XhtmlContent {
    /** Renders storage format (with ac:structured-macro elements run through their macros) to HTML. */
    String convertStorageToView(String storage, ConversionContext conversionContext) throws XMLStreamException, XhtmlException;
}
