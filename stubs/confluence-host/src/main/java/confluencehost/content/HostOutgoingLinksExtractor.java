// Stand-in for Confluence (the host): finds the page and URL links in a storage-format body.
package confluencehost.content;

import com.atlassian.confluence.content.render.xhtml.links.OutgoingLinksExtractor;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.links.OutgoingLink;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Named;

/**
 * {@code <ri:page ri:content-title="T" ri:space-key="K"/>} (space key defaulting to the content's
 * own) is a page link; {@code <a href="scheme:rest">} a URL link with space key "scheme" and title
 * "rest". The same link twice counts once.
 */
@Named("outgoingLinksExtractor")
public class HostOutgoingLinksExtractor implements OutgoingLinksExtractor {
    private static final Pattern PAGE_LINK = Pattern.compile("<ri:page\\s([^>]*)>");
    /**
     * Attributes are read by pattern, so single-quoted values are not matched, though XML allows
     * them and Confluence's own parser reads them.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern URL_LINK = Pattern.compile("<a\\s[^>]*href\\s*=\\s*\"([a-zA-Z][\\w+.-]*):([^\"]+)\"");

    @Override
    public Set<OutgoingLink> extract(ContentEntityObject content) {
        Map<String, OutgoingLink> links = new LinkedHashMap<>();
        String body = content.getBodyAsString() == null ? "" : content.getBodyAsString();
        String ownSpaceKey = content instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) content).getSpaceKey() : null;
        Matcher page = PAGE_LINK.matcher(body);
        while (page.find()) {
            Map<String, String> attributes = new HashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(page.group(1));
            while (attribute.find()) {
                attributes.put(attribute.group(1), unescape(attribute.group(2)));
            }
            String title = attributes.get("ri:content-title");
            String spaceKey = attributes.getOrDefault("ri:space-key", ownSpaceKey == null ? "" : ownSpaceKey);
            if (title != null) {
                links.putIfAbsent(spaceKey + ":" + title, new OutgoingLink(spaceKey, title, false));
            }
        }
        Matcher url = URL_LINK.matcher(body);
        while (url.find()) {
            String rest = unescape(url.group(2));
            links.putIfAbsent(url.group(1) + ":" + rest, new OutgoingLink(url.group(1), rest, true));
        }
        return new LinkedHashSet<>(links.values());
    }

    /**
     * Only these five named entities are decoded; numeric references such as &#38; stay as
     * written, where an XML parser would decode them.
     */
    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
