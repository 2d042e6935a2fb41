// Stand-in for Confluence (the host): renders storage format to view HTML, running the plugins' macros.
package confluencehost.view;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.Plugin;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.user.UserKey;

import confluencehost.HostConfig;
import confluencehost.HostPlugin;
import confluencehost.services.HostPluginAccessor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Storage format is XHTML with {@code ac:} and {@code ri:} elements. {@code <ac:structured-macro ac:name="x">}
 * calls the {@code <xhtml-macro name="x">} module of a plugin (else its {@code <macro name="x">} wiki
 * macro) with the {@code <ac:parameter>}s ({@code <ri:space>}, {@code <ri:user>}, {@code <ri:page>} give
 * their key, username or title) and the plain-text or rendered rich-text body. {@code {x:p=v|q=w}} in
 * text calls the macro x the same way when a plugin has it. {@code <ac:link>} to a page becomes a link;
 * other markup passes through.
 */
@Named("xhtmlContent")
public class HostXhtmlContent implements XhtmlContent {
    private static final Logger LOG = LoggerFactory.getLogger(HostXhtmlContent.class);
    private static final Pattern ENTITY = Pattern.compile("&([a-zA-Z][a-zA-Z0-9]*);");
    private static final Pattern WIKI_MACRO = Pattern.compile("\\{([a-zA-Z][\\w-]*)(?::([^}]*))?}");
    private static final Set<String> XML_ENTITIES = Set.of("amp", "lt", "gt", "quot", "apos");
    private static final Set<String> VOID_ELEMENTS = Set.of("br", "hr", "img", "col", "input");

    private final HostPluginAccessor plugins;
    private final UserAccessor userAccessor;

    @Inject
    public HostXhtmlContent(HostPluginAccessor plugins, UserAccessor userAccessor) {
        this.plugins = plugins;
        this.userAccessor = userAccessor;
    }

    @Override
    public String convertStorageToView(String storage, ConversionContext conversionContext) throws XMLStreamException {
        StringBuilder out = new StringBuilder();
        writeChildren(parse(storage), conversionContext, out);
        return out.toString();
    }

    /** The storage body as the children of one root element (HTML entities allowed, no DOCTYPE). */
    static Element parse(String storage) throws XMLStreamException {
        Matcher entities = ENTITY.matcher(storage == null ? "" : storage);
        StringBuilder xml = new StringBuilder("<root xmlns:ac=\"http://atlassian.com/content\" xmlns:ri=\"http://atlassian.com/resource/identifier\">");
        while (entities.find()) {
            String entity = entities.group();
            String text = StringEscapeUtils.unescapeHtml4(entity);
            boolean keep = XML_ENTITIES.contains(entities.group(1)) || text.equals(entity);
            entities.appendReplacement(xml, Matcher.quoteReplacement(keep ? entity : "&#" + text.codePointAt(0) + ";"));
        }
        entities.appendTail(xml).append("</root>");
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return reader.read(new StringReader(xml.toString())).getRootElement();
        } catch (DocumentException | SAXException e) {
            throw new XMLStreamException("The body is not valid storage format: " + e.getMessage(), e);
        }
    }

    /** The attribute of that qualified name (e.g. "ac:name"), or null. */
    static String attribute(Element element, String qualifiedName) {
        for (Attribute attribute : element.attributes()) {
            if (attribute.getQualifiedName().equals(qualifiedName)) {
                return attribute.getValue();
            }
        }
        return null;
    }

    private void writeChildren(Element parent, ConversionContext context, StringBuilder out) {
        for (Node node : parent.content()) {
            if (node instanceof Element) {
                writeElement((Element) node, context, out);
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                writeText(node.getText(), context, out);
            }
        }
    }

    private void writeElement(Element element, ConversionContext context, StringBuilder out) {
        String name = element.getQualifiedName();
        if (name.equals("ac:structured-macro")) {
            writeMacro(element, context, out);
            return;
        }
        if (name.equals("ac:link")) {
            writeLink(element, context, out);
            return;
        }
        out.append('<').append(name);
        for (Attribute attribute : element.attributes()) {
            out.append(' ').append(attribute.getQualifiedName()).append("=\"").append(HtmlUtil.htmlEncode(attribute.getValue())).append('"');
        }
        if (element.content().isEmpty() && VOID_ELEMENTS.contains(name)) {
            out.append("/>");
            return;
        }
        out.append('>');
        writeChildren(element, context, out);
        out.append("</").append(name).append('>');
    }

    /** Text, with each {x:p=v|q=w} of a plugin's macro x replaced by the macro's output. */
    private void writeText(String text, ConversionContext context, StringBuilder out) {
        Matcher matcher = WIKI_MACRO.matcher(text);
        int end = 0;
        while (matcher.find()) {
            Map<String, String> parameters = new HashMap<>();
            if (matcher.group(2) != null) {
                for (String parameter : matcher.group(2).split("\\|")) {
                    int equals = parameter.indexOf('=');
                    parameters.put(equals < 0 ? "0" : parameter.substring(0, equals).trim(), parameter.substring(equals + 1).trim());
                }
            }
            String html = runMacro(matcher.group(1), parameters, "", context);
            if (html != null) {
                out.append(HtmlUtil.htmlEncode(text.substring(end, matcher.start()))).append(html);
                end = matcher.end();
            }
        }
        out.append(HtmlUtil.htmlEncode(text.substring(end)));
    }

    private void writeMacro(Element element, ConversionContext context, StringBuilder out) {
        String name = attribute(element, "ac:name");
        Map<String, String> parameters = new HashMap<>();
        String body = "";
        for (Element child : element.elements()) {
            switch (child.getQualifiedName()) {
                case "ac:parameter":
                    parameters.put(attribute(child, "ac:name"), parameterValue(child));
                    break;
                case "ac:plain-text-body":
                    body = child.getText();
                    break;
                case "ac:rich-text-body":
                    StringBuilder richBody = new StringBuilder();
                    writeChildren(child, context, richBody);
                    body = richBody.toString();
                    break;
                default:
                    break;
            }
        }
        String html = runMacro(name, parameters, body, context);
        out.append(html != null ? html : error("Unknown macro: " + name));
    }

    /** The text, or the keys, usernames or titles of the resource identifiers, joined by ",". */
    private String parameterValue(Element parameter) {
        List<String> values = new ArrayList<>();
        for (Element resource : parameter.elements()) {
            String value = attribute(resource, "ri:space-key");
            value = value != null ? value : attribute(resource, "ri:username");
            value = value != null ? value : attribute(resource, "ri:content-title");
            String userKey = attribute(resource, "ri:userkey");
            if (value == null && userKey != null) {
                ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
                value = user == null ? null : user.getName();
            }
            if (value != null) {
                values.add(value);
            }
        }
        return values.isEmpty() ? parameter.getText() : String.join(",", values);
    }

    private void writeLink(Element link, ConversionContext context, StringBuilder out) {
        String text = null;
        Element page = null;
        for (Element child : link.elements()) {
            if (child.getQualifiedName().equals("ri:page")) {
                page = child;
            } else if (child.getQualifiedName().equals("ac:plain-text-link-body")) {
                text = HtmlUtil.htmlEncode(child.getText());
            } else if (child.getQualifiedName().equals("ac:link-body")) {
                StringBuilder body = new StringBuilder();
                writeChildren(child, context, body);
                text = body.toString();
            }
        }
        if (page == null) {
            out.append(text == null ? "" : text);
            return;
        }
        String title = attribute(page, "ri:content-title");
        String spaceKey = attribute(page, "ri:space-key");
        ContentEntityObject entity = context == null || context.getPageContext() == null ? null : context.getPageContext().getEntity();
        if (spaceKey == null && entity instanceof SpaceContentEntityObject) {
            spaceKey = ((SpaceContentEntityObject) entity).getSpaceKey();
        }
        out.append("<a href=\"").append(HostConfig.CONTEXT_PATH).append("/display/").append(HtmlUtil.urlEncode(spaceKey))
                .append('/').append(HtmlUtil.urlEncode(title)).append("\">")
                .append(text != null ? text : HtmlUtil.htmlEncode(title)).append("</a>");
    }

    /** The output of the plugins' macro of that name, or null when no plugin has one. */
    private String runMacro(String name, Map<String, String> parameters, String body, ConversionContext context) {
        for (Plugin each : plugins.getPlugins()) {
            HostPlugin plugin = (HostPlugin) each;
            for (String moduleType : List.of("xhtml-macro", "macro")) {
                for (Element module : plugin.getModules(moduleType)) {
                    if (!module.attributeValue("name", module.attributeValue("key")).equals(name)) {
                        continue;
                    }
                    try {
                        Object macro = plugin.createModule(module.attributeValue("class"));
                        if (macro instanceof Macro) {
                            return ((Macro) macro).execute(parameters, body, context);
                        }
                        return ((com.atlassian.renderer.v2.macro.Macro) macro).execute(parameters, body, new RenderContext());
                    } catch (Exception e) {
                        LOG.warn("Macro " + name + " failed", e);
                        return error("Error rendering macro '" + name + "' : " + e);
                    }
                }
            }
        }
        return null;
    }

    private static String error(String message) {
        return "<div class=\"error\"><span class=\"error\">" + HtmlUtil.htmlEncode(message) + "</span></div>";
    }
}
