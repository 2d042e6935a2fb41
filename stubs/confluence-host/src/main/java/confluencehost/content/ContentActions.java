// Stand-in for Confluence (the host): what a user does to content, with the events Confluence publishes.
package confluencehost.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.attachment.GeneralAttachmentRestoreEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRestoreEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.mail.notification.ContentNotificationAddedEvent;
import com.atlassian.confluence.event.events.content.mail.notification.SpaceNotificationAddedEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.follow.FollowEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelCreateEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.sal.api.user.UserKey;

import confluencehost.services.HostEventPublisher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;

/**
 * Each action is done by the user of AuthenticatedUserThreadLocal (401 when there is none), stores
 * the change, publishes the event Confluence publishes for it (in this thread, so listeners see
 * the same user) and then reindexes the changed content. Refusals are {@link ContentException}s
 * carrying the HTTP status (400 bad input, 404 unknown, 409 conflict).
 */
@Named("contentActions")
public class ContentActions {
    private static final Logger LOG = LoggerFactory.getLogger(ContentActions.class);
    private static final Pattern SPACE_KEY = Pattern.compile("[A-Za-z0-9]+");
    private static final Pattern LABEL_NAME = Pattern.compile("[^\\s:;,.!#&()\\[\\]^|]+");

    private final HostPageManager pageManager;
    private final HostSpaceManager spaceManager;
    private final HostNetworkService networkService;
    private final HostOutgoingLinksExtractor linksExtractor;
    private final HostEventPublisher eventPublisher;
    private final ConfluenceIndexer indexer;
    /** Every label ever made, by "prefix:name". */
    private final Map<String, Label> labels = new HashMap<>();
    /**
     * Watches, like the labels and profiles in this class, live only in this object's memory and
     * are gone when the host stops; Confluence stores them in its database.
     */
    private final List<Notification> notifications = new ArrayList<>();
    private final Map<UserKey, PersonalInformation> personalInformation = new HashMap<>();

    @Inject
    public ContentActions(HostPageManager pageManager, HostSpaceManager spaceManager, HostNetworkService networkService,
                          HostOutgoingLinksExtractor linksExtractor, HostEventPublisher eventPublisher,
                          @Lazy ConfluenceIndexer indexer) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.networkService = networkService;
        this.linksExtractor = linksExtractor;
        this.eventPublisher = eventPublisher;
        this.indexer = indexer;
    }

    /**
     * A global space (key of letters and digits) or the user's personal space (key "~username"),
     * with its description and a home page "name Home" (made without a page event, as Confluence does).
     */
    public synchronized Space createSpace(String key, String name, String description) {
        // No space or content permission is checked here: any logged-in user may create, change,
        // trash or purge anything, while Confluence checks the user's permissions for each action.
        ConfluenceUser user = actor();
        if (key == null || !(SPACE_KEY.matcher(key).matches() || key.equals("~" + user.getName()))) {
            throw new ContentException(400, "A space key is letters and digits, or ~" + user.getName() + " for your personal space");
        }
        if (isBlank(name)) {
            throw new ContentException(400, "A space needs a name");
        }
        if (spaceManager.getSpace(key) != null) {
            throw new ContentException(409, "A space with key " + key + " already exists");
        }
        Space space = new Space(key);
        space.setId(pageManager.nextId());
        space.setName(name);
        space.setCreator(user);
        SpaceDescription spaceDescription = new SpaceDescription();
        spaceDescription.setSpace(space);
        spaceDescription.setTitle(name);
        stamp(spaceDescription, user);
        setBody(spaceDescription, description);
        pageManager.add(spaceDescription);
        space.setDescription(spaceDescription);
        Page home = new Page();
        home.setSpace(space);
        home.setTitle(name + " Home");
        stamp(home, user);
        setBody(home, "");
        pageManager.add(home);
        space.setHomePage(home);
        spaceManager.add(space);
        eventPublisher.publish(new SpaceCreateEvent(this, space));
        reIndex(home);
        return space;
    }

    /** A page or blog post (type "page" or "blogpost"); page titles are unique in a space. */
    public synchronized AbstractPage createPage(String type, String spaceKey, String title, String body) {
        // Pages get no parent here, while a Confluence page can sit under a parent page in its
        // space.
        ConfluenceUser user = actor();
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            throw new ContentException(404, "No space with key " + spaceKey);
        }
        if (isBlank(title)) {
            throw new ContentException(400, "A " + type + " needs a title");
        }
        AbstractPage page;
        if (Page.CONTENT_TYPE.equals(type)) {
            if (pageManager.getPage(spaceKey, title) != null) {
                throw new ContentException(400, "A page titled '" + title + "' already exists in space " + spaceKey);
            }
            page = new Page();
        } else if (BlogPost.CONTENT_TYPE.equals(type)) {
            // Blog post titles are not checked at all, while Confluence refuses a second blog post
            // with the same title on the same day in a space.
            page = new BlogPost();
        } else {
            throw new ContentException(400, "Unknown content type " + type);
        }
        page.setSpace(space);
        page.setTitle(title);
        stamp(page, user);
        setBody(page, body);
        pageManager.add(page);
        eventPublisher.publish(page instanceof Page ? new PageCreateEvent(this, (Page) page) : new BlogPostCreateEvent(this, (BlogPost) page));
        reIndex(page);
        return page;
    }

    /** A comment on a current page or blog post. */
    public synchronized Comment createComment(long containerId, String body) {
        ConfluenceUser user = actor();
        ContentEntityObject container = current(containerId);
        if (!(container instanceof AbstractPage)) {
            throw new ContentException(400, "Only pages and blog posts take comments");
        }
        if (isBlank(body)) {
            throw new ContentException(400, "A comment needs a body");
        }
        Comment comment = new Comment();
        comment.setContainer(container);
        comment.setTitle("Re: " + container.getTitle());
        stamp(comment, user);
        setBody(comment, body);
        pageManager.add(comment);
        eventPublisher.publish(new CommentCreateEvent(this, comment));
        reIndex(comment);
        return comment;
    }

    /**
     * A file attached to a current page, blog post or personal information; a file of the same name
     * already there gets a new version (AttachmentUpdateEvent).
     */
    public synchronized Attachment addAttachment(long containerId, String fileName) {
        ConfluenceUser user = actor();
        ContentEntityObject container = current(containerId);
        if (!(container instanceof AbstractPage || container instanceof PersonalInformation)) {
            throw new ContentException(400, "Files are attached to pages, blog posts and profiles");
        }
        if (isBlank(fileName) || fileName.contains("/")) {
            throw new ContentException(400, "An attachment needs a file name without '/'");
        }
        for (ContentEntityObject content : pageManager.getContents()) {
            if (content instanceof Attachment && content.isCurrent() && ((Attachment) content).getContainer() == container
                    && content.getTitle().equals(fileName)) {
                // The earlier version is not kept: the attachment itself gets the next version
                // number, while Confluence keeps each earlier version as its own content.
                newVersion(content, user);
                eventPublisher.publish(new AttachmentUpdateEvent(this, (Attachment) content));
                reIndex(content);
                return (Attachment) content;
            }
        }
        // Only the file name is kept; there is no file data, size or media type, which a
        // Confluence attachment carries.
        Attachment attachment = new Attachment();
        attachment.setContainer(container);
        attachment.setTitle(fileName);
        stamp(attachment, user);
        pageManager.add(attachment);
        eventPublisher.publish(new AttachmentCreateEvent(this, attachment));
        reIndex(attachment);
        return attachment;
    }

    /** The user's profile as content (made on first use); profile pictures are attached to it. */
    public synchronized PersonalInformation getPersonalInformation(ConfluenceUser user) {
        return personalInformation.computeIfAbsent(user.getKey(), key -> {
            PersonalInformation information = new PersonalInformation();
            information.setUser(user);
            information.setTitle(user.getFullName());
            stamp(information, user);
            pageManager.add(information);
            return information;
        });
    }

    /**
     * A new version of a page, blog post or comment: the title (pages and blog posts) and the body
     * where given. With version, it must be the current version + 1 (else 409), as in Confluence.
     */
    public synchronized ContentEntityObject update(long id, String title, String body, Integer version) {
        ConfluenceUser user = actor();
        ContentEntityObject content = current(id);
        if (!(content instanceof AbstractPage || content instanceof Comment)) {
            throw new ContentException(400, "Only pages, blog posts and comments are updated here");
        }
        if (version != null && version != content.getVersion() + 1) {
            throw new ContentException(409, "Version must be " + (content.getVersion() + 1) + ", the next one");
        }
        if (content instanceof Page && !isBlank(title) && !title.equals(content.getTitle())
                && pageManager.getPage(((Page) content).getSpaceKey(), title) != null) {
            throw new ContentException(400, "A page titled '" + title + "' already exists in this space");
        }
        Page old = content instanceof Page ? copy((Page) content) : null;
        if (content instanceof AbstractPage && !isBlank(title)) {
            content.setTitle(title);
        }
        if (body != null) {
            setBody(content, body);
        }
        // The content is changed in place and no earlier version is stored; Confluence saves the
        // previous version as separate historical content, and here only the copy given to
        // PageUpdateEvent holds the old page.
        newVersion(content, user);
        if (content instanceof Page) {
            eventPublisher.publish(new PageUpdateEvent(this, (Page) content, old));
        } else if (content instanceof BlogPost) {
            eventPublisher.publish(new BlogPostUpdateEvent(this, (BlogPost) content));
        } else {
            eventPublisher.publish(new CommentUpdateEvent(this, (Comment) content));
        }
        reIndex(content);
        return content;
    }

    /** Pages, blog posts and attachments go to the trash; a comment is removed at once. */
    public synchronized void trash(long id) {
        actor();
        ContentEntityObject content = find(id);
        if (content instanceof Comment) {
            pageManager.remove(content);
            eventPublisher.publish(new CommentRemoveEvent(this, (Comment) content));
            reIndex(content);
            return;
        }
        if (!(content instanceof AbstractPage || content instanceof Attachment)) {
            throw new ContentException(400, "Only pages, blog posts, comments and attachments are deleted here");
        }
        if (!content.isCurrent()) {
            throw new ContentException(400, "Already in the trash: remove it with status=trashed");
        }
        content.setCurrent(false);
        if (content instanceof Page) {
            eventPublisher.publish(new PageTrashedEvent(this, (Page) content));
        } else if (content instanceof BlogPost) {
            eventPublisher.publish(new BlogPostTrashedEvent(this, (BlogPost) content));
        } else {
            eventPublisher.publish(new AttachmentTrashedEvent(this, (Attachment) content));
        }
        reIndex(content);
    }

    /** Removes trashed content for good, with its comments and attachments. */
    public synchronized void purge(long id) {
        actor();
        ContentEntityObject content = find(id);
        if (!(content instanceof AbstractPage || content instanceof Attachment) || content.isCurrent()) {
            throw new ContentException(400, "Only trashed pages, blog posts and attachments are removed for good");
        }
        for (ContentEntityObject child : pageManager.getContents()) {
            if ((child instanceof Comment && ((Comment) child).getContainer() == content)
                    || (child instanceof Attachment && ((Attachment) child).getContainer() == content)) {
                pageManager.remove(child);
                reIndex(child);
            }
        }
        pageManager.remove(content);
        if (content instanceof Page) {
            eventPublisher.publish(new PageRemoveEvent(this, (Page) content));
        } else if (content instanceof BlogPost) {
            eventPublisher.publish(new BlogPostRemoveEvent(this, (BlogPost) content));
        } else {
            eventPublisher.publish(new AttachmentRemoveEvent(this, (Attachment) content));
        }
        reIndex(content);
    }

    /** Takes a page, blog post or attachment back from the trash. */
    public synchronized ContentEntityObject restore(long id) {
        actor();
        ContentEntityObject content = find(id);
        if (!(content instanceof AbstractPage || content instanceof Attachment) || content.isCurrent()) {
            throw new ContentException(400, "Only trashed pages, blog posts and attachments are restored");
        }
        if (content instanceof Page && pageManager.getPage(((Page) content).getSpaceKey(), content.getTitle()) != null) {
            throw new ContentException(409, "A page titled '" + content.getTitle() + "' exists again in this space");
        }
        content.setCurrent(true);
        if (content instanceof Page) {
            eventPublisher.publish(new PageRestoreEvent(this, (Page) content));
        } else if (content instanceof BlogPost) {
            eventPublisher.publish(new BlogPostRestoreEvent(this, (BlogPost) content));
        } else {
            eventPublisher.publish(new GeneralAttachmentRestoreEvent(this, (Attachment) content));
        }
        reIndex(content);
        return content;
    }

    /**
     * Labels current content (a space's labels sit on its SpaceDescription). A name may carry a
     * prefix ("my:favourite"); names are lower-cased. A label used for the first time is made first
     * (LabelCreateEvent). A label the content already has changes nothing. One wrong name adds none.
     */
    public synchronized void addLabels(ContentEntityObject content, List<String> names) {
        for (String name : names) {
            namespace(name);
            labelName(name);
        }
        for (String name : names) {
            addLabel(content, name);
        }
    }

    /** As {@link #addLabels}, for one label. */
    public synchronized Label addLabel(ContentEntityObject content, String name) {
        ConfluenceUser user = actor();
        requireCurrent(content);
        Namespace namespace = namespace(name);
        String labelName = labelName(name);
        String labelKey = namespace.getPrefix() + ":" + labelName;
        Label label = labels.get(labelKey);
        if (label == null) {
            label = new Label(labelName, namespace);
            label.setId(pageManager.nextId());
            labels.put(labelKey, label);
            eventPublisher.publish(new LabelCreateEvent(this, label));
        } else if (labelling(content, label) != null) {
            return label;
        }
        content.getLabellings().add(new Labelling(label, content, user));
        eventPublisher.publish(new LabelAddEvent(this, label, content));
        reIndex(content);
        return label;
    }

    /**
     * Takes a label off current content. The event is published while the labelling is still
     * there, so listeners can see who added the label.
     */
    public synchronized void removeLabel(ContentEntityObject content, String name) {
        actor();
        requireCurrent(content);
        Label label = labels.get(namespace(name).getPrefix() + ":" + labelName(name));
        Labelling labelling = label == null ? null : labelling(content, label);
        if (labelling == null) {
            throw new ContentException(404, "The content has no label " + name);
        }
        eventPublisher.publish(new LabelRemoveEvent(this, label, content));
        content.getLabellings().remove(labelling);
        reIndex(content);
    }

    /** The user starts watching current content; false if already watching. */
    public synchronized boolean watch(ContentEntityObject content) {
        ConfluenceUser user = actor();
        requireCurrent(content);
        if (findNotification(user, content, null) != null) {
            return false;
        }
        Notification notification = new Notification(user, content, null);
        notifications.add(notification);
        eventPublisher.publish(new ContentNotificationAddedEvent(this, notification));
        return true;
    }

    /** The user starts watching a space; false if already watching. */
    public synchronized boolean watch(Space space) {
        ConfluenceUser user = actor();
        if (findNotification(user, null, space) != null) {
            return false;
        }
        Notification notification = new Notification(user, null, space);
        notifications.add(notification);
        eventPublisher.publish(new SpaceNotificationAddedEvent(this, notification));
        return true;
    }

    /** Stops watching content or a space (one of them null); false if not watching. */
    public synchronized boolean unwatch(ContentEntityObject content, Space space) {
        return notifications.remove(findNotification(actor(), content, space));
    }

    /** The watches of all users. */
    public synchronized List<Notification> getNotifications() {
        return new ArrayList<>(notifications);
    }

    /** The user follows another user; false if already following. */
    public synchronized boolean follow(ConfluenceUser followee) {
        ConfluenceUser user = actor();
        if (followee.getName().equals(user.getName())) {
            throw new ContentException(400, "You cannot follow yourself");
        }
        if (!networkService.follow(user, followee)) {
            return false;
        }
        eventPublisher.publish(new FollowEvent(this, user, followee));
        return true;
    }

    /** The content with this id, trashed or not (404 if none). */
    public ContentEntityObject find(long id) {
        ContentEntityObject content = pageManager.getById(id);
        if (content == null) {
            throw new ContentException(404, "No content with id " + id);
        }
        return content;
    }

    /** The current (not trashed) content with this id (404 if none). */
    public ContentEntityObject current(long id) {
        ContentEntityObject content = find(id);
        requireCurrent(content);
        return content;
    }

    private static void requireCurrent(ContentEntityObject content) {
        if (!content.isCurrent()) {
            throw new ContentException(404, "Content " + content.getId() + " is in the trash");
        }
    }

    /** The acting user: the user of the request. */
    static ConfluenceUser actor() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            throw new ContentException(401, "Log in first");
        }
        return user;
    }

    private static void stamp(ContentEntityObject content, ConfluenceUser user) {
        Date now = new Date();
        content.setCreator(user);
        content.setCreationDate(now);
        content.setLastModifier(user);
        content.setLastModificationDate(now);
    }

    private static void newVersion(ContentEntityObject content, ConfluenceUser user) {
        content.setVersion(content.getVersion() + 1);
        content.setLastModifier(user);
        content.setLastModificationDate(new Date());
    }

    /** Stores the body; a page's or blog post's outgoing links are taken from it. */
    private void setBody(ContentEntityObject content, String body) {
        content.setBodyAsString(body == null ? "" : body);
        if (content instanceof AbstractPage) {
            ((AbstractPage) content).setOutgoingLinks(new ArrayList<>(linksExtractor.extract(content)));
        }
    }

    /** The page as it is before an update (PageUpdateEvent's old page). */
    private static Page copy(Page page) {
        Page old = new Page();
        old.setId(page.getId());
        old.setSpace(page.getSpace());
        old.setTitle(page.getTitle());
        old.setBodyAsString(page.getBodyAsString());
        old.setVersion(page.getVersion());
        old.setCurrent(false);
        old.setCreator(page.getCreator());
        old.setCreationDate(page.getCreationDate());
        old.setLastModifier(page.getLastModifier());
        old.setLastModificationDate(page.getLastModificationDate());
        old.setOutgoingLinks(new ArrayList<>(page.getOutgoingLinks()));
        old.getLabellings().addAll(page.getLabellings());
        return old;
    }

    private static Namespace namespace(String name) {
        String prefix = name != null && name.contains(":") ? name.substring(0, name.indexOf(':')) : Namespace.GLOBAL.getPrefix();
        for (Namespace namespace : new Namespace[] {Namespace.GLOBAL, Namespace.PERSONAL, Namespace.TEAM}) {
            if (namespace.getPrefix().equals(prefix)) {
                return namespace;
            }
        }
        throw new ContentException(400, "Unknown label prefix " + prefix);
    }

    private static String labelName(String name) {
        // No length is checked here, while Confluence limits a label name to 255 characters.
        String labelName = name == null ? "" : name.substring(name.indexOf(':') + 1).trim().toLowerCase();
        if (!LABEL_NAME.matcher(labelName).matches()) {
            throw new ContentException(400, "A label name is one word without :;,.!#&()[]^|");
        }
        return labelName;
    }

    private static Labelling labelling(ContentEntityObject content, Label label) {
        return content.getLabellings().stream().filter(labelling -> labelling.getLabel() == label).findFirst().orElse(null);
    }

    private Notification findNotification(ConfluenceUser user, ContentEntityObject content, Space space) {
        for (Notification notification : notifications) {
            if (notification.getCreator().equals(user) && notification.getContent() == content && notification.getSpace() == space) {
                return notification;
            }
        }
        return null;
    }

    /** As in Confluence, indexing runs apart from the action: a failure is logged, not passed on. */
    private void reIndex(ContentEntityObject content) {
        try {
            // The indexer is called at once, in the acting thread and while this object's lock is
            // held; Confluence instead queues the change and flushes its index queue later.
            indexer.reIndex(content);
        } catch (RuntimeException e) {
            LOG.error("Reindexing content " + content.getId() + " failed", e);
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
