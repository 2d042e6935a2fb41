/*
 * Turns Confluence events into awards processing requests: the bean registers itself with the
 * event publisher when constructed, and each listener method maps one event type to an AwardsEvent
 * and hands a ProcessorParameter, together with the user to credit, to the ProcessorRunner. Most
 * handlers go through process, which credits the user bound to the current request thread. Login,
 * logout, follow, label, personal space, liked content and profile picture events name the user
 * explicitly instead. Parameters carry an integer hash chosen per event kind, an id, a link built
 * by prefixing the application context path, and usually a display title. Page creation and update
 * can additionally raise PAGE_INTERNAL_LINK_ADDED.
 */
package io.syratix.confluence.addons.awards.events;

import com.atlassian.confluence.content.render.xhtml.links.OutgoingLinksExtractor;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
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
import com.atlassian.confluence.event.events.label.LabelDeleteEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.event.events.like.AbstractLikeEvent;
import com.atlassian.confluence.event.events.like.LikeCreatedEvent;
import com.atlassian.confluence.event.events.like.LikeRemovedEvent;
import com.atlassian.confluence.event.events.search.SearchPerformedEvent;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.event.events.security.LogoutEvent;
import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.confluence.event.events.space.SpaceEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.event.events.space.SpaceUpdateEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.links.OutgoingLink;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.ProcessorRunner;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.DisposableBean;

/*
 * Central component listening (and processing) all awards relevant events.
 */
@Named
public class AwardsEventPublisher implements DisposableBean {
    /**
     * The constructor registers with this publisher and destroy unregisters from it, so both calls
     * act on the same instance.
     */
    private final EventPublisher eventPublisher;
    /**
     * Receives every ProcessorParameter built here, paired with the user to credit.
     */
    private final ProcessorRunner processorRunner;
    /**
     * Supplies the context path that is prefixed to every content and space URL path sent to the
     * processor.
     */
    private final AwardsApplicationManager awardsApplicationManager;
    /**
     * Used only by the login and logout handlers, whose events give a username rather than a user
     * object.
     */
    private final KarmaUserManager karmaUserManager;

    @Inject
    public AwardsEventPublisher(@ComponentImport final EventPublisher eventPublisher,
                                final ProcessorRunner processorRunner,
                                final AwardsApplicationManager awardsApplicationManager,
                                final KarmaUserManager karmaUserManager) {
        this.eventPublisher = eventPublisher;
        this.processorRunner = processorRunner;
        this.awardsApplicationManager = awardsApplicationManager;
        this.karmaUserManager = karmaUserManager;
        // Registering as the last step ensures every field is assigned before the first event can
        // reach a handler.
        eventPublisher.register(this);
    }

    /**
     * Spring calls this on bean shutdown through DisposableBean; unregistering stops the publisher
     * from delivering further events to this instance.
     */
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onAttachmentCreated(final AttachmentCreateEvent event) {
        processContentEvent(AwardsEvent.ATTACHMENT_CREATED, event);
        // A new attachment on a user's personal information content is also treated as a profile
        // picture change for that user.
        processUserProfilePictureUpdated(event);
    }

    @EventListener
    public void onAttachmentRemoved(final AttachmentRemoveEvent event) {
        processContentEvent(AwardsEvent.ATTACHMENT_REMOVED, event);
    }

    @EventListener
    public void onAttachmentRestored(final GeneralAttachmentRestoreEvent event) {
        processContentEvent(AwardsEvent.ATTACHMENT_RESTORED, event);
    }

    @EventListener
    public void onAttachmentTrashed(final AttachmentTrashedEvent event) {
        processContentEvent(AwardsEvent.ATTACHMENT_TRASHED, event);
    }

    @EventListener
    public void onAttachmentUpdated(final AttachmentUpdateEvent event) {
        processContentEvent(AwardsEvent.ATTACHMENT_UPDATED, event);
        // Updated attachments get the same profile picture check as new ones.
        processUserProfilePictureUpdated(event);
    }

    @EventListener
    public void onBlogCreated(final BlogPostCreateEvent event) {
        processContentEvent(AwardsEvent.BLOG_CREATED, event);
    }

    @EventListener
    public void onBlogRemoved(final BlogPostRemoveEvent event) {
        processContentEvent(AwardsEvent.BLOG_REMOVED, event);
    }

    @EventListener
    public void onBlogRestored(final BlogPostRestoreEvent event) {
        processContentEvent(AwardsEvent.BLOG_RESTORED, event);
    }

    @EventListener
    public void onBlogTrashed(final BlogPostTrashedEvent event) {
        processContentEvent(AwardsEvent.BLOG_TRASHED, event);
    }

    @EventListener
    public void onBlogUpdated(final BlogPostUpdateEvent event) {
        processContentEvent(AwardsEvent.BLOG_UPDATED, event);
    }

    @EventListener
    public void onCommentCreated(final CommentCreateEvent event) {
        processContentEvent(AwardsEvent.COMMENT_CREATED, event);
    }

    @EventListener
    public void onCommentRemoved(final CommentRemoveEvent event) {
        processContentEvent(AwardsEvent.COMMENT_REMOVED, event);
    }

    @EventListener
    public void onCommentUpdated(final CommentUpdateEvent event) {
        processContentEvent(AwardsEvent.COMMENT_UPDATED, event);
    }

    @EventListener
    public void onLabelAdded(final LabelAddEvent event) {
        processLabelEvent(AwardsEvent.LABEL_ADDED, event);
    }

    @EventListener
    public void onLabelCreated(final LabelCreateEvent event) {
        processLabelEvent(AwardsEvent.LABEL_CREATED, event);
    }

    @EventListener
    public void onLabelDeleted(final LabelDeleteEvent event) {
        processLabelEvent(AwardsEvent.LABEL_DELETED, event);
    }

    @EventListener
    public void onLabelRemoved(final LabelRemoveEvent event) {
        processLabelEvent(AwardsEvent.LABEL_REMOVED, event);
    }

    @EventListener
    public void onLikeCreated(final LikeCreatedEvent event) {
        processLikeEvent(AwardsEvent.LIKE_CREATED, event);
    }

    @EventListener
    public void onLikeRemoved(final LikeRemovedEvent event) {
        processLikeEvent(AwardsEvent.LIKE_REMOVED, event);
    }

    @EventListener
    public void onPageCreated(final PageCreateEvent event) {
        // The plain creation event is processed first; the link check below can add at most one
        // more event.
        processContentEvent(AwardsEvent.PAGE_CREATED, event);

        final AbstractPage page = event.getPage();

        // Check existing content for possible internal links
        if (page == null) {
            // Without a page object there are no links to inspect, so only PAGE_CREATED is raised.
            return;
        }

        // Links are read from the saved page, so links already present in the first version count
        // as added.
        final List<OutgoingLink> outgoingLinks = page.getOutgoingLinks();
        for (final OutgoingLink outgoingLink : outgoingLinks) {
            // we add only point for internal links
            if (outgoingLink.isUrlLink()) {
                continue;
            }

            // we do not count self-references
            if (outgoingLink.getDestinationPageTitle().equals(page.getDisplayTitle()) && outgoingLink.getDestinationSpaceKey().equals(page.getSpaceKey())) {
                continue;
            }

            // Returns after the first qualifying link, so a new page yields at most one
            // PAGE_INTERNAL_LINK_ADDED however many internal links it holds; hash 0 and the page
            // id, link and title match those of the creation event.
            process(new ProcessorParameter(AwardsEvent.PAGE_INTERNAL_LINK_ADDED, event, 0, event.getContent().getIdAsString(), awardsApplicationManager.getContextPath() + event.getContent().getUrlPath(), event.getContent().getDisplayTitle()));
            return;
        }
    }

    @EventListener
    public void onPageRemoved(final PageRemoveEvent event) {
        processContentEvent(AwardsEvent.PAGE_REMOVED, event);
    }

    @EventListener
    public void onPageRestored(final PageRestoreEvent event) {
        processContentEvent(AwardsEvent.PAGE_RESTORED, event);
    }

    @EventListener
    public void onPageTrashed(final PageTrashedEvent event) {
        processContentEvent(AwardsEvent.PAGE_TRASHED, event);
    }

    @EventListener
    public void onPageUpdated(final PageUpdateEvent event) {
        processContentEvent(AwardsEvent.PAGE_UPDATED, event);

        // The extractor is looked up on each call and may be absent, in which case only
        // PAGE_UPDATED is raised.
        final OutgoingLinksExtractor outgoingLinksExtractor = ComponentLocator.getComponent(OutgoingLinksExtractor.class);
        final AbstractPage page = event.getPage();

        // Check existing content for possible internal links
        if (page == null || outgoingLinksExtractor == null) {
            return;
        }

        // A missing old version counts as zero links, so any internal link in the new version
        // counts as an increase.
        int outgoingLinksOldSize = 0;
        if (event.getOld() != null) {
            final Set<OutgoingLink> outgoingLinksOld = outgoingLinksExtractor.extract(event.getOld());
            // Strips URL links and self-references in place before counting, the same rules used
            // on page creation.
            removeExternalLinksFromSet(outgoingLinksOld, page);
            outgoingLinksOldSize = outgoingLinksOld.size();
        }

        int outgoingLinksNewSize = 0;
        if (event.getNew() != null) {
            final Set<OutgoingLink> outgoingLinksNew = outgoingLinksExtractor.extract(event.getNew());
            removeExternalLinksFromSet(outgoingLinksNew, page);
            outgoingLinksNewSize = outgoingLinksNew.size();
        }

        // check if new link was added
        if (outgoingLinksNewSize > outgoingLinksOldSize) {
            // Only the counts are compared: old 2 and new 3 raises one event, and swapping one
            // link for another leaves 3 and 3 and raises nothing; a rise of several links still
            // raises a single event.
            process(new ProcessorParameter(AwardsEvent.PAGE_INTERNAL_LINK_ADDED, event, 0, event.getContent().getIdAsString(), awardsApplicationManager.getContextPath() + event.getContent().getUrlPath(), event.getContent().getDisplayTitle()));
        }
    }

    @EventListener
    public void onSpaceCreated(final SpaceCreateEvent event) {
        processSpaceEvent(AwardsEvent.SPACE_CREATED, event);
    }

    @EventListener
    public void onSpaceRemoved(final SpaceRemoveEvent event) {
        processSpaceEvent(AwardsEvent.SPACE_REMOVED, event);
    }

    @EventListener
    public void onSpaceUpdated(final SpaceUpdateEvent event) {
        processSpaceEvent(AwardsEvent.SPACE_UPDATED, event);
    }

    @EventListener
    public void onSearchPerformedEvent(final SearchPerformedEvent event) {
        // The hash is that of the current minute count, e.g. 125000 ms gives 125000/1000/60 = 2
        // and a Long hash of 2, so every search in the same clock minute passes the same value.
        process(new ProcessorParameter(AwardsEvent.SEARCHED, event, Long.valueOf(System.currentTimeMillis() / 1000 / 60).hashCode()));
    }

    @EventListener
    public void onLoginEvent(LoginEvent event) {
        if (event != null) {
            // The user is resolved from the event's username through KarmaUserManager, not from
            // the request thread; an unknown username means nothing is processed.
            final String username = event.getUsername();
            final KarmaUserProfile karmaUserProfile = karmaUserManager.getKarmaUserFromUsername(username);

            if (karmaUserProfile != null) {
                processorRunner.run(new ProcessorParameter(AwardsEvent.LOGIN, event), karmaUserProfile);
            }
        }
    }

    @EventListener
    public void onLogoutEvent(LogoutEvent event) {
        if (event != null) {
            final String username = event.getUsername();
            final KarmaUserProfile karmaUserProfile = karmaUserManager.getKarmaUserFromUsername(username);

            if (karmaUserProfile != null) {
                // Logout uses the same lookup as login and is skipped the same way when no profile
                // is found.
                processorRunner.run(new ProcessorParameter(AwardsEvent.LOGOUT, event), karmaUserProfile);
            }
        }
    }

    @EventListener
    public void onSpaceNotificationAddedEvent(SpaceNotificationAddedEvent event) {
        final Space space = event.getSpace();

        if (space != null) {
            // The hash combines the notification creator's name and the space id, e.g.
            // "user1-follow-space-42", so a repeat follow of the same space by the same user gives
            // the same value; the event is still credited to the current thread user.
            process(new ProcessorParameter(AwardsEvent.SPACE_FOLLOWED, event, (event.getNotification().getCreator().getName() + "-follow-space-" + space.getId()).hashCode(), "" + space.getId(), awardsApplicationManager.getContextPath() + space.getUrlPath(), space.getDisplayTitle()));
        }
    }

    @EventListener
    public void onContentNotificationAddedEvent(ContentNotificationAddedEvent event) {
        final ContentEntityObject contentEntityObject = event.getNotification().getContent();

        if (contentEntityObject != null) {
            // Only the page and blogpost content types raise events; notifications on any other
            // type are ignored.
            if (contentEntityObject.getType().equals("page")) {
                process(new ProcessorParameter(AwardsEvent.PAGE_FOLLOWED, event, (event.getNotification().getCreator().getName() + "-follow-page-" + contentEntityObject.getId()).hashCode(), "" + contentEntityObject.getId(), awardsApplicationManager.getContextPath() + contentEntityObject.getUrlPath(), contentEntityObject.getDisplayTitle()));
            } else if (contentEntityObject.getType().equals("blogpost")) {
                process(new ProcessorParameter(AwardsEvent.BLOG_FOLLOWED, event, (event.getNotification().getCreator().getName() + "-follow-blogpost-" + contentEntityObject.getId()).hashCode(), "" + contentEntityObject.getId(), awardsApplicationManager.getContextPath() + contentEntityObject.getUrlPath(), contentEntityObject.getDisplayTitle()));
            }
        }
    }

    @EventListener
    public void onFollowEvent(FollowEvent followEvent) {
        final ConfluenceUser follower = followEvent.getFollowerUser();
        final ConfluenceUser followedUser = followEvent.getFolloweeUser();

        if (follower != null && followedUser != null) {
            // Both follow events share one hash built from the two names in order, so A following
            // B and B following A give different values.
            final int uniqueEventHash = (follower.getName() + " follows " + followedUser.getName()).hashCode();

            // The follower is credited with USER_FOLLOWED and passes its own name as the id, while
            // the followee is credited with USER_BE_FOLLOWED and passes no id.
            processorRunner.run(new ProcessorParameter(AwardsEvent.USER_FOLLOWED, followEvent, uniqueEventHash, follower.getName(), followEvent.getFolloweeUser().getFullName()), follower);
            processorRunner.run(new ProcessorParameter(AwardsEvent.USER_BE_FOLLOWED, followEvent, uniqueEventHash, null, followedUser.getFullName()), followedUser);
        }

    }

    private void processContentEvent(final AwardsEvent awardsEvent, final ContentEvent contentEvent) {
        // Shared path for content events: hash 0, the content id, the context path plus the
        // content's URL path, and its title, credited to the current thread user; the event's
        // content must be non-null.
        process(new ProcessorParameter(awardsEvent, contentEvent, 0, contentEvent.getContent().getIdAsString(), awardsApplicationManager.getContextPath() + contentEvent.getContent().getUrlPath(), contentEvent.getContent().getDisplayTitle()));
    }

    private void processSpaceEvent(final AwardsEvent awardsEvent, final SpaceEvent spaceEvent) {
        final Space space = spaceEvent.getSpace();

        if (space != null) {
            // Space events carry the id and link but no title.
            process(new ProcessorParameter(awardsEvent, spaceEvent, 0, "" + space.getId(), awardsApplicationManager.getContextPath() + space.getUrlPath()));

            // Creating a personal space also credits the space creator, whoever triggered the
            // event, with PERSONAL_SPACE_CREATED.
            if (AwardsEvent.SPACE_CREATED.equals(awardsEvent) && space.isPersonal()) {
                // The hash depends only on the creator's name, so it is the same for any personal
                // space that user creates.
                final int eventHash = (spaceEvent.getSpace().getCreator().getName() + "-created-personal-space").hashCode();
                processorRunner.run(new ProcessorParameter(AwardsEvent.PERSONAL_SPACE_CREATED, spaceEvent, eventHash, "" + space.getId(), awardsApplicationManager.getContextPath() + space.getUrlPath()), space.getCreator());
            }
        }
    }

    private void processLabelEvent(final AwardsEvent awardsEvent, final LabelEvent labelEvent) {
        final Labelable labelled = labelEvent.getLabelled();
        final Label label = labelEvent.getLabel();
        // The namespace is read before the checks below, so the label must be non-null even for
        // events that are then skipped.
        final Namespace labelNamespace = label.getNamespace();

        // process when addressing Content (pages, blogposts, comments, ...)
        if (!(labelled instanceof ContentEntityObject)) {
            return;
        }

        // no processing in case of the favourite/my label
        if ("favourite".equals(label.getName()) && "my".equals(labelNamespace.getPrefix())) {
            return;
        }

        final ContentEntityObject contentEntityObject = (ContentEntityObject) labelled;
        // Hash of the content id and version, e.g. id 42 at version 3 hashes "42-3", so label
        // events on the same version of the same content share one value.
        final int uniqueEventHash = (contentEntityObject.getId() + "-" + contentEntityObject.getVersion()).hashCode();

        ConfluenceUser confluenceUser = null;
        // fetch the creator of the label to give karma points to the creator and not the current (logged in) user
        for (Labelling labelling :contentEntityObject.getLabellings()) {
            // Labels are matched by id; if several labellings match, the owner of the last one
            // wins, and if none matches the processor receives a null user.
            if (labelling.getLabel().getId() == label.getId()) {
                confluenceUser = labelling.getOwningUser();
            }
        }

        processorRunner.run(
                new ProcessorParameter(awardsEvent, labelEvent, uniqueEventHash, contentEntityObject.getIdAsString(), awardsApplicationManager.getContextPath() + contentEntityObject.getUrlPath(), contentEntityObject.getDisplayTitle()),
                confluenceUser
        );
    }

    private void processLikeEvent(final AwardsEvent event, final AbstractLikeEvent likeEvent) {
        final ContentEntityObject contentEntityObject = likeEvent.getContent();

        if (contentEntityObject != null) {
            final int uniqueEventHash = (contentEntityObject.getId() + "-" + contentEntityObject.getVersion()).hashCode();
            // The like itself goes through process, so it is credited to the current thread user.
            process(new ProcessorParameter(event, likeEvent, uniqueEventHash, contentEntityObject.getIdAsString(), awardsApplicationManager.getContextPath() + contentEntityObject.getUrlPath(), contentEntityObject.getDisplayTitle()));

            // additional process when another user likes your content
            if (contentEntityObject.getCreator() != null && likeEvent.getOriginatingUser() != null && !contentEntityObject.getCreator().getName().equals(likeEvent.getOriginatingUser().getName())) {
                // The content creator gets USER_CONTENT_IS_LIKED with the same hash, but only when
                // both users are known and their names differ, so liking one's own content earns
                // nothing extra.
                processorRunner.run(new ProcessorParameter(AwardsEvent.USER_CONTENT_IS_LIKED, likeEvent, uniqueEventHash, contentEntityObject.getIdAsString(), awardsApplicationManager.getContextPath() + contentEntityObject.getUrlPath(), contentEntityObject.getDisplayTitle()), contentEntityObject.getCreator());
            }
        }
    }

    private void process(final ProcessorParameter processorParameter) {
        // Credits the user bound to the current request thread; with no logged-in user this is
        // null, and null is what the processor receives.
        processorRunner.run(processorParameter, AuthenticatedUserThreadLocal.get());
    }

    private void processUserProfilePictureUpdated(final AttachmentEvent attachmentEvent) {
        final ContentEntityObject content = attachmentEvent.getContent();

        // Only attachments whose content is a PersonalInformation object count as profile
        // pictures; the owner of that profile is credited, not the uploader, with the same
        // per-minute hash used for searches.
        if (content instanceof PersonalInformation) {
            processorRunner.run(
                    new ProcessorParameter(
                            AwardsEvent.USER_PROFILE_PICTURE_UPDATED,
                            attachmentEvent,
                            Long.valueOf(System.currentTimeMillis() / 1000 / 60).hashCode(),
                            String.valueOf(content.getId())), ((PersonalInformation) content).getUser()
            );
        }
    }

    private void removeExternalLinksFromSet(Set<OutgoingLink> outgoingLinks, final AbstractPage ceo) {
        // Removes through the iterator so the set can change while it is walked; the caller's set
        // is modified in place.
        final Iterator<OutgoingLink> outIterator = outgoingLinks.iterator();
        while (outIterator.hasNext()) {
            final OutgoingLink next = outIterator.next();
            // A link is dropped if it is a URL link or points to the given page's own title in its
            // own space, leaving only internal links to other pages.
            boolean remove = next.isUrlLink();
            if ((next.getDestinationPageTitle().equals(ceo.getDisplayTitle())) && (next.getDestinationSpaceKey().equals(ceo.getSpaceKey()))) {
                remove = true;
            }
            if (remove) {
                outIterator.remove();
            }
        }
    }
}
