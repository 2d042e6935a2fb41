/*
 * Gathers the platform lookups the awards code needs into one injectable component: the base URL,
 * a date formatter and time zone for a user, a default profile picture path, a build-number check,
 * and in-app notifications with optional mail. sendNotification is the main path. It checks that
 * the sender is a participant, builds and stores a notification, then reads the general
 * configuration form to decide whether an email is queued as well. The time-zone methods fall back
 * to the global default before setup is complete or when no user is found.
 */
package io.syratix.confluence.addons.awards.util;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.User;

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;

import java.io.Serializable;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class AwardsApplicationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwardsApplicationManager.class);

    private final LocaleManager localeManager;
    private final FormatSettingsManager formatSettingsManager;
    private final ApplicationProperties applicationProperties;

    private final LocalNotificationService localNotificationService;

    private final I18nResolver i18nResolver;
    private final UserManager userManager;
    private final SettingsManager settingsManager;
    private final BootstrapManager bootstrapManager;
    private final MultiQueueTaskManager taskManager;
    /**
     * Build-number thresholds; CF_53_BUILDNUMBER is the one compared in
     * isAfterAtlassianUserkeyChange.
     */
    public static final int CF_53_BUILDNUMBER = 4527;
    public static final int CF_52_BUILDNUMBER = 4396;
    public static final int CF_58_BUILDNUMBER = 5983;
    private final UserAccessor userAccessor;

    private final KarmaUserManager karmaUserManager;
    private final FormService formService;

    @Inject
    public AwardsApplicationManager(
            @ComponentImport LocaleManager localeManager,
            @ComponentImport FormatSettingsManager formatSettingsManager,
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport LocalNotificationService localNotificationService,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport UserManager userManager,
            @ComponentImport SettingsManager settingsManager,
            @ComponentImport BootstrapManager bootstrapManager,
            @ComponentImport @Qualifier("multiQueueTaskManager") MultiQueueTaskManager taskManager,
            @ComponentImport UserAccessor userAccessor,
            KarmaUserManager karmaUserManager,
            FormService formService) {
        super();
        this.localeManager = localeManager;
        this.formatSettingsManager = formatSettingsManager;
        this.applicationProperties = applicationProperties;
        this.localNotificationService = localNotificationService;
        this.i18nResolver = i18nResolver;
        this.userManager = userManager;
        this.settingsManager = settingsManager;
        this.bootstrapManager = bootstrapManager;
        this.taskManager = taskManager;
        this.userAccessor = userAccessor;
        this.karmaUserManager = karmaUserManager;
        this.formService = formService;
    }

    /**
     * Returns the full base URL, not only a path; callers append paths such as
     * getStandardProfilePictureUrl() or a profile picture URI to it.
     */
    public String getContextPath() {
        return applicationProperties.getBaseUrl();
    }

    /**
     * A FormException is logged and turned into a null result instead of being thrown.
     */
    protected GeneralConfiguration getGeneralConfiguration() {
        try {
            return formService.getForm(GeneralConfiguration.class);
        } catch (FormException e) {
            LOGGER.error("Error while retrieving general configuration form", e);
            return null;
        }
    }

    /**
     * Formats dates for the remote user's time zone using the platform's format and locale
     * settings. A new formatter is built on every call.
     */
    public DateFormatter getDateFormatter() {
        return new DateFormatter(getUserTimeZone(), formatSettingsManager, localeManager);
    }

    /**
     * Creates an in-app notification for messageUser and, depending on the mail recipient setting,
     * queues an email to them. Nothing happens when messageUser is null or not a karma
     * participant. Any exception is logged and swallowed, so callers never receive one.
     */
    public void sendNotification(ConfluenceUser messageUser, User targetUser, String groupkey, String title, String messagetitle, String message) {
        try {
            if (messageUser != null && karmaUserManager.isKarmaParticipant(karmaUserManager.getKarmaUser(messageUser))) {
                // The grouping id ends with groupkey, so notifications sharing a key are grouped
                // together. A null title falls back to the localized default title.
                NotificationBuilder notificationBuilder = new NotificationBuilder()
                        .application("de.communardo.confluence.plugins.karma")
                        .user(messageUser.getName())
                        .title(title != null ? title : i18nResolver.getText("communardo.karma.notification.title"))
                        .itemTitle(messagetitle)
                        .description(message)
                        .groupingId("de.communardo.confluence.plugins.karma.notification" + groupkey)
                        .itemIconUrl(getContextPath() + "/download/resources/de.communardo.confluence.plugins.karma:karma-overview-ressources/images/marketing/karma-icon.svg");
                // The icon and link describe targetUser when it is given, otherwise messageUser;
                // the link opens that user's karma overview.
                User userProfile = targetUser != null ? targetUser : messageUser;
                ProfilePictureInfo profilePictureInfo = userAccessor.getUserProfilePicture(userProfile);
                notificationBuilder.iconUrl(getContextPath() + profilePictureInfo.getDownloadPath());
                notificationBuilder.itemUrl(getContextPath() + "/plugins/servlet/karma/overview/show?username=" + userProfile.getName());
                // get() waits for the notification to be stored, so a failure here reaches the
                // catch block before any mail is queued.
                localNotificationService.createOrUpdate(messageUser.getName(), notificationBuilder.createNotification()).get();

                GeneralConfiguration.NotificationMailRecipient notificationMailRecipient = getGeneralConfiguration().getNotificationMailRecipient();
                // With ALL, every notified participant is mailed; with CUSTOM, only users flagged
                // as mail receivers are; any other setting sends no mail.
                if (GeneralConfiguration.NotificationMailRecipient.ALL.equals(notificationMailRecipient)
                        || (GeneralConfiguration.NotificationMailRecipient.CUSTOM.equals(notificationMailRecipient) && karmaUserManager.isKarmaMailReciever(karmaUserManager.getKarmaUser(messageUser)))) {
                    MailQueueItem mailQueueItem = new ConfluenceMailQueueItem(messageUser.getEmail(), messagetitle, message, "text/html");
                    // The mail is sent later through the task manager's "mail" queue; the
                    // intersection cast makes the method reference a Serializable Task.
                    taskManager.addTask("mail", (Task & Serializable) mailQueueItem::send);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to sent a notification because of: " + e.getMessage(), e);
        }
    }

    public TimeZone getUserTimeZone() {
        return getUserTimeZone(userManager.getRemoteUser().getUserKey());
    }

    /**
     * The user's own time-zone preference is used only after setup is complete and when the key
     * resolves to a user; otherwise the global default time zone id is used.
     */
    public TimeZone getUserTimeZone(UserKey userKey) {
        User user = userAccessor.getUserByKey(userKey);
        if (bootstrapManager.isSetupComplete() && user != null) {
            return userAccessor.getConfluenceUserPreferences(user).getTimeZone();
        }
        return TimeZone.getInstance(settingsManager.getGlobalSettings().getDefaultTimezoneId());
    }

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * This path is relative to the base URL, so callers prepend getContextPath().
     */
    public String getStandardProfilePictureUrl() {
        return "/images/icons/profilepics/default.png";
    }

    /**
     * True from build number 4527 (CF_53_BUILDNUMBER) on. parseInt throws NumberFormatException if
     * the build number is not numeric.
     */
    public boolean isAfterAtlassianUserkeyChange() {
        // For example, a build number of 4600 gives true, while 4396 (CF_52_BUILDNUMBER) gives
        // false.
        int buildNumber = Integer.parseInt(GeneralUtil.getBuildNumber());
        return buildNumber >= CF_53_BUILDNUMBER;
    }
}
