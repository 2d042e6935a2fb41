// Stand-in for Confluence (the host): JSON properties of content, held in memory.
package confluencehost.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentPropertyService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;

@Named("contentPropertyService")
public class HostContentPropertyService implements ContentPropertyService {
    /** Keyed by content id and property key: "id/key". */
    private final Map<String, JsonContentProperty> properties = new ConcurrentHashMap<>();

    /**
     * The expansions are ignored here.
     */
    @Override
    public ContentPropertyFinder find(Expansion... expansions) {
        return new ContentPropertyFinder() {
            private ContentId contentId;
            private String key;

            @Override
            public ContentPropertyFinder withContentId(ContentId contentId) {
                this.contentId = contentId;
                return this;
            }

            @Override
            public ContentPropertyFinder withPropertyKey(String key) {
                this.key = key;
                return this;
            }

            @Override
            public JsonContentProperty fetchOrNull() {
                return contentId == null || key == null ? null : properties.get(contentId.asLong() + "/" + key);
            }
        };
    }

    @Override
    public JsonContentProperty create(JsonContentProperty property) {
        // An existing key is overwritten here; Confluence refuses to create a duplicate key.
        properties.put(property.getContent().getId().asLong() + "/" + property.getKey(), property);
        return property;
    }
}
