// Stand-in for Confluence (the host): looks up current content by id for the REST-style API.
package confluencehost.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.core.ContentEntityObject;

import javax.inject.Inject;
import javax.inject.Named;

@Named("contentService")
public class HostContentService implements ContentService {
    private final HostPageManager pageManager;

    @Inject
    public HostContentService(HostPageManager pageManager) {
        this.pageManager = pageManager;
    }

    @Override
    public ContentFinder find(Expansion... expansions) {
        return new ContentFinder() {
            private ContentId id;

            @Override
            public ContentFinder withId(ContentId contentId) {
                this.id = contentId;
                return this;
            }

            @Override
            public Content fetchOrNull() {
                ContentEntityObject content = id == null ? null : pageManager.getById(id.asLong());
                // The returned Content carries only its id, whatever expansions were asked for.
                return content == null || !content.isCurrent() ? null : new Content(id);
            }
        };
    }
}
