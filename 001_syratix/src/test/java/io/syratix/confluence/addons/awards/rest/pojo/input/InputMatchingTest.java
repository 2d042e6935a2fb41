/*
 * Feeds hand-built ProcessorParameters to single inputs and checks isValid. Events must be chosen,
 * follow events need a watch notification, a login can be limited to a time window, and
 * achievement inputs filter by type. Each test builds its own inputs and shares only the page.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.event.events.content.mail.notification.ContentNotificationAddedEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.event.events.security.LogoutEvent;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.pages.Page;

import io.syratix.confluence.addons.awards.AchievementType;
import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.AchievementEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.PageEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.SecurityEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.AchievementProcessorParameter;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.junit.Test;

/** Which events an input of a processor lets through. */
public class InputMatchingTest {
    private static final Page PAGE = new Page();

    @Test
    public void anInputPassesOnlyTheEventsChosenForIt() {
        PageEventInput input = new PageEventInput();
        // A new input has no events chosen, so it rejects even an event it supports.
        assertFalse("no events chosen", input.isValid(new ProcessorParameter(AwardsEvent.PAGE_CREATED, new PageCreateEvent(this, PAGE))));

        input.setEvents(new AwardsEvent[]{AwardsEvent.PAGE_CREATED, AwardsEvent.PAGE_UPDATED});
        assertTrue(input.isValid(new ProcessorParameter(AwardsEvent.PAGE_CREATED, new PageCreateEvent(this, PAGE))));
        // PAGE_TRASHED is a page event too, yet it is rejected because it is not one of the two
        // chosen.
        assertFalse(input.isValid(new ProcessorParameter(AwardsEvent.PAGE_TRASHED, new PageTrashedEvent(this, PAGE))));
    }

    @Test
    public void followEventsPassOnlyWithTheWatchNotification() {
        // PAGE_FOLLOWED passes only when a ContentNotificationAddedEvent is carried; the same
        // AwardsEvent carrying a PageCreateEvent fails.
        ContentNotificationAddedEvent watch = new ContentNotificationAddedEvent(this, new Notification(null, PAGE, null));
        PageEventInput followed = new PageEventInput();
        followed.setEvents(new AwardsEvent[]{AwardsEvent.PAGE_FOLLOWED});
        assertTrue(followed.isValid(new ProcessorParameter(AwardsEvent.PAGE_FOLLOWED, watch)));
        assertFalse(followed.isValid(new ProcessorParameter(AwardsEvent.PAGE_FOLLOWED, new PageCreateEvent(this, PAGE))));

        PageEventInput created = new PageEventInput();
        created.setEvents(new AwardsEvent[]{AwardsEvent.PAGE_CREATED});
        // PAGE_CREATED is both chosen and named here, but the carried event is a watch
        // notification, so the input checks the event object as well as the AwardsEvent.
        assertFalse(created.isValid(new ProcessorParameter(AwardsEvent.PAGE_CREATED, watch)));
    }

    @Test
    public void loginPassesInsideItsTimeWindow() {
        // Taken in UTC to match loginParameter's timezone. With now at 10:30, 09:30–11:30 passes
        // and 11:30–12:30 fails; 09:30 to 08:30 wraps past midnight and contains 10:30, while
        // 11:30 to 09:30 wraps the other way and misses it.
        LocalTime now = LocalTime.now(ZoneOffset.UTC);
        assertTrue("no window", login(null, null).isValid(loginParameter(AwardsEvent.LOGIN)));
        assertFalse("logout is not chosen", login(null, null).isValid(loginParameter(AwardsEvent.LOGOUT)));
        // plusHours wraps near midnight too: at 23:30 this window is 22:30 to 00:30, which passes
        // only because a start after the end is read as running over midnight.
        assertTrue("around now", login(now.minusHours(1), now.plusHours(1)).isValid(loginParameter(AwardsEvent.LOGIN)));
        assertFalse("later", login(now.plusHours(1), now.plusHours(2)).isValid(loginParameter(AwardsEvent.LOGIN)));
        // A window whose start is after its end runs over midnight.
        assertTrue("from an hour ago round to two hours ago", login(now.minusHours(1), now.minusHours(2)).isValid(loginParameter(AwardsEvent.LOGIN)));
        assertFalse("from in an hour round to an hour ago", login(now.plusHours(1), now.minusHours(1)).isValid(loginParameter(AwardsEvent.LOGIN)));
    }

    @Test
    public void achievementInputPassesTheChosenTypesOfAnAwardedAchievement() {
        AchievementEventInput input = new AchievementEventInput();
        input.setEvents(new AwardsEvent[]{AwardsEvent.ACHIEVEMENT_ADDED});
        assertFalse("no types chosen", input.isValid(awarded(AchievementType.MEDAL)));

        input.setTypes(new AchievementType[]{AchievementType.MEDAL});
        assertTrue(input.isValid(awarded(AchievementType.MEDAL)));
        assertFalse(input.isValid(awarded(AchievementType.BADGE)));
        // A parameter without an achievement fails even though its event is the chosen one.
        assertFalse("no achievement", input.isValid(new ProcessorParameter(AwardsEvent.ACHIEVEMENT_ADDED)));
    }

    private static SecurityEventInput login(LocalTime min, LocalTime max) {
        // "HH:mm" drops the seconds, so each bound lands up to a minute earlier than computed; the
        // one-hour margins absorb that.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm");
        SecurityEventInput input = new SecurityEventInput();
        input.setEvents(new AwardsEvent[]{AwardsEvent.LOGIN});
        input.setMinTime(min == null ? null : min.format(format));
        input.setMaxTime(max == null ? null : max.format(format));
        return input;
    }

    private ProcessorParameter loginParameter(AwardsEvent event) {
        // LOGIN gets a LoginEvent and anything else a LogoutEvent for the same user.
        ProcessorParameter parameter = new ProcessorParameter(event,
                event == AwardsEvent.LOGIN ? new LoginEvent(this, "user1") : new LogoutEvent(this, "user1"));
        parameter.setKarmaUserTimezone(TimeZone.getInstance("UTC"));
        return parameter;
    }

    private static AchievementProcessorParameter awarded(AchievementType type) {
        Achievement achievement = new Achievement();
        achievement.setUuid(UUID.randomUUID().toString());
        achievement.setType(type);
        return new AchievementProcessorParameter(AwardsEvent.ACHIEVEMENT_ADDED, achievement);
    }
}
