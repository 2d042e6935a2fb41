// Stand-in for Confluence (the host): the search index, with the fields of the plugins' extractors.
package confluencehost.view;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.Plugin;

import confluencehost.HostPlugin;
import confluencehost.services.HostPluginAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.stream.XMLStreamException;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One entry per current content item, made at each {@link #reIndex}: the fields "title", "type",
 * "spacekey" and "content" (body text and the extractors' text), then the fields of every plugin's
 * {@code <search-extractor>} ({@link Extractor2}, made by its plugin). Reindexing content that is
 * trashed or no longer held by the PageManager removes its entry.
 */
@Named("confluenceIndexer")
public class HostContentIndex implements ConfluenceIndexer {
    private static final Logger LOG = LoggerFactory.getLogger(HostContentIndex.class);

    private final HostPluginAccessor plugins;
    private final PageManager pageManager;
    private final Map<Long, Entry> entries = new ConcurrentSkipListMap<>();

    @Inject
    public HostContentIndex(HostPluginAccessor plugins, PageManager pageManager) {
        this.plugins = plugins;
        this.pageManager = pageManager;
    }

    @Override
    public void reIndex(ContentEntityObject content) {
        if (!content.isCurrent() || pageManager.getById(content.getId()) == null) {
            entries.remove(content.getId());
            return;
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("title", content.getTitle());
        fields.put("type", content.getType());
        Space space = spaceOf(content);
        if (space != null) {
            fields.put("spacekey", space.getKey());
        }
        StringBuilder text = new StringBuilder(bodyText(content));
        for (Plugin each : plugins.getPlugins()) {
            HostPlugin plugin = (HostPlugin) each;
            for (Element module : plugin.getModules("search-extractor")) {
                try {
                    Extractor2 extractor = (Extractor2) plugin.createModule(module.attributeValue("class"));
                    text.append(' ').append(extractor.extractText(content));
                    for (FieldDescriptor field : extractor.extractFields(content)) {
                        fields.put(field.getName(), field.getValue());
                    }
                } catch (RuntimeException e) {
                    LOG.error("Extractor " + module.attributeValue("class") + " failed on content " + content.getId(), e);
                }
            }
        }
        fields.put("content", text.toString());
        entries.put(content.getId(), new Entry(content, fields));
    }

    /** The entries in content id order. */
    Collection<Entry> getEntries() {
        return new ArrayList<>(entries.values());
    }

    /** The space of the content, or of the page a comment or attachment belongs to. */
    private static Space spaceOf(ContentEntityObject content) {
        if (content instanceof Comment || content instanceof Attachment) {
            ContentEntityObject container = content instanceof Comment ? ((Comment) content).getContainer() : ((Attachment) content).getContainer();
            return container == null ? null : spaceOf(container);
        }
        return content instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) content).getSpace() : null;
    }

    private static String bodyText(ContentEntityObject content) {
        try {
            return HostXhtmlContent.parse(content.getBodyAsString()).getStringValue();
        } catch (XMLStreamException e) {
            return content.getBodyAsString();
        }
    }

    /** The indexed content and its fields. */
    static final class Entry {
        final ContentEntityObject content;
        final Map<String, String> fields;

        Entry(ContentEntityObject content, Map<String, String> fields) {
            this.content = content;
            this.fields = fields;
        }
    }
}
