// Stand-in for Confluence (the host): all content items, held in memory.
package confluencehost.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Named;

/**
 * Pages, blog posts, comments, attachments, space descriptions and personal information, by id.
 * It is also the host's ContentEntityManager (the only bean of that type). Ids of content, spaces
 * and labels all come from {@link #nextId}, so they never clash.
 */
@Named("pageManager")
public class HostPageManager implements PageManager {
    private final AtomicLong ids = new AtomicLong(65536);
    private final Map<Long, ContentEntityObject> contents = new ConcurrentHashMap<>();

    @Override
    public ContentEntityObject getById(long id) {
        return contents.get(id);
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    /** Gives the content a new id and keeps it. */
    public void add(ContentEntityObject content) {
        content.setId(nextId());
        contents.put(content.getId(), content);
    }

    public void remove(ContentEntityObject content) {
        contents.remove(content.getId());
    }

    /** All content, trashed included, in id order. */
    public List<ContentEntityObject> getContents() {
        List<ContentEntityObject> list = new ArrayList<>(contents.values());
        list.sort(Comparator.comparingLong(ContentEntityObject::getId));
        return list;
    }

    /** The current page of this title in this space, or null. */
    public Page getPage(String spaceKey, String title) {
        for (ContentEntityObject content : contents.values()) {
            if (content instanceof Page && content.isCurrent() && content.getTitle().equals(title)
                    && ((AbstractPage) content).getSpaceKey().equals(spaceKey)) {
                return (Page) content;
            }
        }
        return null;
    }
}
