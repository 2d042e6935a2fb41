/*
 * Queues achievement and medal notifications and delivers them when flushKarmaNotifications is
 * called. addAchievementNotification appends an entry unless an equal one is already queued, and
 * flushing walks the queue, sends each entry through the overload for its runtime type, logs any
 * failure and removes the processed entry. Both send paths read the recipient setting from the
 * GeneralConfiguration form and render vm/notification.vm once per notification. They then hand
 * that body and one random id to awardsApplicationManager for each recipient: the receiver alone,
 * the users from getFollowing, or every user with Confluence access.
 */
package io.syratix.confluence.addons.awards.services;

import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.api.service.network.NetworkService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;
import io.syratix.confluence.addons.awards.notifications.AchievementNotification;
import io.syratix.confluence.addons.awards.notifications.MedalNotification;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;
import io.syratix.confluence.addons.awards.util.AwardsHelper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class KarmaNotificationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(KarmaNotificationManager.class);

    /**
     * Pending notifications in insertion order; entries leave only through the iterator removal in
     * flushKarmaNotifications.
     */
    private final List<AchievementNotification> notificationQueue;

    private final AwardsApplicationManager awardsApplicationManager;
    private final I18nResolver i18nResolver;
    private final TemplateRenderer templateRenderer;
    private final UserAccessor userAccessor;
    private final FormService formService;
    private final NetworkService networkService;

    @Inject
    public KarmaNotificationManager(AwardsApplicationManager awardsApplicationManager,
                                    @ComponentImport I18nResolver i18nResolver,
                                    @ComponentImport TemplateRenderer templateRenderer,
                                    @ComponentImport UserAccessor userAccessor,
                                    FormService formService,
                                    @ComponentImport @Qualifier("apiNetworkService") NetworkService networkService) {
        this.awardsApplicationManager = awardsApplicationManager;
        this.i18nResolver = i18nResolver;
        this.templateRenderer = templateRenderer;
        this.userAccessor = userAccessor;
        this.formService = formService;
        this.networkService = networkService;
        // Plain ArrayList. Adding and flushing are synchronized, so they never meet.
        this.notificationQueue = new ArrayList<>();
    }

    /**
     * Flushes the {@link #notificationQueue}
     */
    public synchronized void flushKarmaNotifications() {
        if (notificationQueue.isEmpty()) {
            return;
        }
        // An explicit Iterator is used so that processed entries can be removed while walking the
        // list without a ConcurrentModificationException.
        for (Iterator<AchievementNotification> notifications = notificationQueue.iterator(); notifications.hasNext(); ) {
            AchievementNotification karmaNotification = notifications.next();
            // Null entries are passed over without any send attempt.
            if (karmaNotification == null) {
                continue;
            }
            try {
                // Overloads are chosen by the static type, so without this instanceof test and
                // cast a MedalNotification would go to the general overload and never notify its
                // receiver separately or use the medal texts.
                if (karmaNotification instanceof MedalNotification) {
                    sendNotification((MedalNotification) karmaNotification);
                } else {
                    sendNotification(karmaNotification);
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
            // Removal happens after the try, so a notification whose send threw is dropped as well
            // and is not tried again on the next flush.
            notifications.remove();
        }
    }

    /**
     * Sends a badge notification to the configured recipients
     *
     * @param achievementNotification The notification to send
     * @throws FormException If the configuration cannot be read
     * @throws IOException If the template cannot be rendered
     */
    private void sendNotification(AchievementNotification achievementNotification) throws FormException, IOException {
        if (achievementNotification == null) {
            return;
        }

        // For a plain achievement the receiver is the subject of the message and the sender of
        // every copy.
        ConfluenceUser user = achievementNotification.getReceiver();
        if (user == null) {
            LOGGER.error("Unable to send Badgemessage because null user was given");
            return;
        }

        StringWriter stringWriter = new StringWriter();
        // The setting is read before rendering, so NONE returns without touching the template.
        GeneralConfiguration.NotificationRecipient notificationRecipient = getGeneralConfigurationNotificationRecipient();
        if (GeneralConfiguration.NotificationRecipient.NONE.equals(notificationRecipient)) {
            return;
        }
        Map<String, Object> context = new HashMap<>();
        context.put("notification", achievementNotification);
        // The body is rendered once and the same string is reused for every recipient below.
        templateRenderer.render("vm/notification.vm", context, stringWriter);

        String parsedVmString = stringWriter.toString();
        String fullName = AwardsHelper.getUsername(user);
        // One id per notification, shared by all copies sent for it.
        String uniqueId = UUID.randomUUID().toString();

        // RECEIVING sends a single message in which the achieving user is both recipient and
        // sender.
        if (GeneralConfiguration.NotificationRecipient.RECEIVING.equals(notificationRecipient)) {
            awardsApplicationManager.sendNotification(
                    user,
                    user,
                    uniqueId,
                    i18nResolver.getText("communardo.karma.notification.badge.title", fullName),
                    i18nResolver.getText("communardo.karma.notification.badge.user", achievementNotification.getTitle()),
                    parsedVmString
            );
        } else if (GeneralConfiguration.NotificationRecipient.FOLLOWER.equals(notificationRecipient)) {
            // Only the first page is requested, starting at offset 0 with a limit of 1000; if
            // getFollowing had 1500 entries, only the users on that page would be messaged.
            PageResponse<User> following = networkService.getFollowing(user.getKey(), new SimplePageRequest(0, 1000));
            following.forEach(followingUser -> {
                if (followingUser.optionalUserKey().isPresent()) {
                    ConfluenceUser followingConfluenceUser = userAccessor.getUserByKey(followingUser.optionalUserKey().get());
                    awardsApplicationManager.sendNotification(
                            followingConfluenceUser,
                            user,
                            uniqueId,
                            i18nResolver.getText("communardo.karma.notification.badge.title", fullName),
                            i18nResolver.getText("communardo.karma.notification.badge.follower", fullName, achievementNotification.getTitle()),
                            parsedVmString
                    );
                } else {
                    // Entries without a user key are skipped with a warning, and the loop
                    // continues with the others.
                    LOGGER.warn("Unable to send Badgemessage because user has no key: " + followingUser.getUsername());
                }
            });
        } else if (GeneralConfiguration.NotificationRecipient.ALL.equals(notificationRecipient)) {
            // Send notification to all users
            List<String> usernamesWithConfluenceAccess = userAccessor.getUserNamesWithConfluenceAccess();
            // The achieving user is excluded by name comparison, and names that resolve to no user
            // are skipped; with three users having access, one of them the achiever, two messages
            // are sent.
            for (String currentUsername : usernamesWithConfluenceAccess) {
                ConfluenceUser currentUser = userAccessor.getUserByName(currentUsername);
                if (currentUser != null && !currentUser.getName().equals(user.getName())) {
                    awardsApplicationManager.sendNotification(
                            currentUser,
                            user,
                            uniqueId,
                            i18nResolver.getText("communardo.karma.notification.badge.title", fullName),
                            i18nResolver.getText("communardo.karma.notification.badge.follower", fullName, achievementNotification.getTitle()),
                            parsedVmString
                    );
                }
            }
        }
    }

    /**
     * Reads the form through formService on every call; nothing is cached here, and a read failure
     * surfaces as FormException.
     */
    private GeneralConfiguration.NotificationRecipient getGeneralConfigurationNotificationRecipient() throws FormException {
        return formService.getForm(GeneralConfiguration.class).getNotificationRecipient();
    }

    /**
     * Sends a medal notification to the receiver and the configured recipients
     *
     * @param medalNotification The notification to send
     * @throws FormException If the configuration cannot be read
     * @throws IOException If the template cannot be rendered
     */
    private void sendNotification(MedalNotification medalNotification) throws FormException, IOException {
        if (medalNotification == null) {
            return;
        }
        // NONE suppresses every medal message, including the one to the receiver.
        GeneralConfiguration.NotificationRecipient notificationRecipient = getGeneralConfigurationNotificationRecipient();
        if (GeneralConfiguration.NotificationRecipient.NONE.equals(notificationRecipient)) {
            return;
        }

        // Create the template context
        // Render the vm
        Map<String, Object> context = new HashMap<>();
        context.put("notification", medalNotification);
        StringWriter stringWriter = new StringWriter();
        templateRenderer.render("vm/notification.vm", context, stringWriter);

        // The template is rendered before the null check below, so a rendering IOException is
        // raised even when the receiver or giver is missing.
        String parsedVmString = stringWriter.getBuffer().toString();
        ConfluenceUser receiver = medalNotification.getReceiver();
        ConfluenceUser giver = medalNotification.getGiver();

        // Both users are required because their display names go into every title and text.
        if (receiver == null || giver == null) {
            LOGGER.error("Unable to send Badgemessage because of null user");
            return;
        }

        // Display names from AwardsHelper.getUsername fill the title and body placeholders; the
        // giver's name appears in every message, though the giver is never a sender.
        String receiverFullname = AwardsHelper.getUsername(receiver);
        String giverFullname = AwardsHelper.getUsername(giver);
        // As with badges, one id is shared by the receiver's copy and every broadcast copy.
        String uniqueId = UUID.randomUUID().toString();

        // Send the notification to the receiver (now)
        awardsApplicationManager.sendNotification(
                receiver, // receiver
                receiver, // sender
                uniqueId,
                i18nResolver.getText("communardo.karma.notification.medal.title", receiverFullname, giverFullname),
                i18nResolver.getText("communardo.karma.notification.medal.user", medalNotification.getTitle(), giverFullname),
                parsedVmString
        );

        // The receiver has already been messaged by this point for any setting other than NONE.
        // This branch reads the form again for its FOLLOWER test, while the ALL test below uses
        // the value read at the start.
        if (getGeneralConfigurationNotificationRecipient().equals(GeneralConfiguration.NotificationRecipient.FOLLOWER)) {
            // Follower copies are sent with the receiver as sender, using the same single page of
            // up to 1000 users as the badge path.
            PageResponse<User> following = networkService.getFollowing(receiver.getKey(), new SimplePageRequest(0, 1000));
            following.forEach(followingUser -> {
                if (followingUser.optionalUserKey().isPresent()) {
                    ConfluenceUser followingConfluenceUser = userAccessor.getUserByKey(followingUser.optionalUserKey().get());
                    awardsApplicationManager.sendNotification(
                            followingConfluenceUser,
                            receiver,
                            uniqueId,
                            i18nResolver.getText("communardo.karma.notification.medal.title", receiverFullname, giverFullname),
                            i18nResolver.getText("communardo.karma.notification.medal.follower", receiverFullname, medalNotification.getTitle(), giverFullname),
                            parsedVmString
                    );
                } else {
                    LOGGER.warn("Unable to send Badgemessage because user has no key: " + followingUser.getUsername());
                }
            });
        } else if (GeneralConfiguration.NotificationRecipient.ALL.equals(notificationRecipient)) {
            // Send notification to all users
            List<String> usernamesWithConfluenceAccess = userAccessor.getUserNamesWithConfluenceAccess();
            // The receiver is excluded because of the direct message above, and the giver is
            // excluded as well; with 10 users, both among them, the loop sends 8 messages, for 9
            // in total.
            for (String currentUsername : usernamesWithConfluenceAccess) {
                ConfluenceUser currentUser = userAccessor.getUserByName(currentUsername);
                if (currentUser != null && !currentUser.getName().equals(receiver.getName()) && !currentUser.getName().equals(giver.getName())) {
                    awardsApplicationManager.sendNotification(
                            currentUser,
                            receiver,
                            uniqueId,
                            i18nResolver.getText("communardo.karma.notification.medal.title", receiverFullname, giverFullname),
                            i18nResolver.getText("communardo.karma.notification.medal.follower", receiverFullname, medalNotification.getTitle(), giverFullname),
                            parsedVmString
                    );
                }
            }
        }
    }

    /**
     * Adds a new notification to the {@link #notificationQueue}
     *
     * @param achievementNotification The karma notification to add to the {@link #notificationQueue}
     */
    public synchronized void addAchievementNotification(AchievementNotification achievementNotification) {
        // Duplicates are detected by a linear equals scan, so what counts as the same notification
        // depends on AchievementNotification.equals.
        for (AchievementNotification notification : notificationQueue) {
            if (notification.equals(achievementNotification)) {
                return;
            }
        }
        // Runs under the same lock as flushing, so a notification added during a flush waits and
        // is delivered on the next flush.
        notificationQueue.add(achievementNotification);
    }
}
