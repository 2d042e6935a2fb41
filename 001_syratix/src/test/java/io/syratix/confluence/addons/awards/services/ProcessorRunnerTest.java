/*
 * Checks ProcessorRunner end to end on an in-memory H2 store. Processors are stored as
 * ProcessorEntity rows with JSON metadata, and a page-created event is run for a user. The
 * KarmaEntry rows then written for that user show which processors fired and how often. The
 * managers are real, wired with a transaction template that runs callbacks inline and an
 * application manager that gives every user the UTC zone; collaborators these paths do not reach
 * are passed as null. Each test starts with one participant and one non-participant, both active.
 */
package io.syratix.confluence.addons.awards.services;

import static org.junit.Assert.assertArrayEquals;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.AwardsEvent;
import confluencehost.HostActiveObjects;

import io.syratix.confluence.addons.awards.H2ActiveObjects;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.ao.ProcessorEntity;
import io.syratix.confluence.addons.awards.forms.GeneralConfiguration;
import io.syratix.confluence.addons.awards.rest.pojo.ProcessorMetaData;
import io.syratix.confluence.addons.awards.rest.pojo.input.AwardsEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.PageEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.SecurityEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.output.PointOutput;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;

import java.util.Arrays;
import java.util.UUID;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Which processors an awards event runs, and how often it gives points. */
public class ProcessorRunnerTest {
    private HostActiveObjects ao;
    private ProcessorRunner runner;
    private KarmaUserProfile participant;
    private KarmaUserProfile nonParticipant;

    @Before
    public void setUp() {
        ao = H2ActiveObjects.create();
        // Calls the callback directly, so there is no transaction and no rollback on failure.
        TransactionTemplate transactionTemplate = new TransactionTemplate() {
            @Override
            public <T> T execute(TransactionCallback<T> action) {
                return action.doInTransaction();
            }
        };
        // The general configuration's default participation is CUSTOM: each user's own flag counts.
        KarmaUserManager karmaUserManager = new KarmaUserManager(ao, null, null, null, null, transactionTemplate) {
            @Override
            protected GeneralConfiguration getGeneralConfiguration() {
                return new GeneralConfiguration();
            }
        };
        SyratixLicenseService licenseService = new SyratixLicenseService(null, null);
        // The score manager gets the same H2 store and template as the other managers.
        KarmaEventManager karmaEventManager = new KarmaEventManager(null, ao, null, karmaUserManager, licenseService,
                transactionTemplate, new KarmaScoreManager(ao, transactionTemplate), null, null);
        AwardsApplicationManager applicationManager = new AwardsApplicationManager(null, null, null, null, null, null, null, null,
                null, null, karmaUserManager, null) {
            // Fixes every user's zone to UTC, so results do not depend on the machine's zone.
            @Override
            public TimeZone getUserTimeZone(UserKey userKey) {
                return TimeZone.getInstance("UTC");
            }
        };
        runner = new ProcessorRunner(null, ao, new ProcessorService(ao, null), karmaUserManager, karmaEventManager, null, null,
                licenseService, applicationManager);
        participant = user("user1", true);
        nonParticipant = user("user2", false);
    }

    @After
    public void tearDown() {
        ao.dispose();
    }

    @Test
    public void onlyEnabledProcessorsWhoseInputsAllPassGivePoints() throws Exception {
        // Worth 5: enabled, and its only input matches the event.
        processor(true, 5, input(new PageEventInput(), AwardsEvent.PAGE_CREATED));
        // Worth 7: it also needs a LOGIN input, which a page-created event does not give.
        processor(true, 7, input(new PageEventInput(), AwardsEvent.PAGE_CREATED), input(new SecurityEventInput(), AwardsEvent.LOGIN));
        // Worth 11: disabled.
        processor(false, 11, input(new PageEventInput(), AwardsEvent.PAGE_CREATED));
        // Worth 13: it listens only for page updates.
        processor(true, 13, input(new PageEventInput(), AwardsEvent.PAGE_UPDATED));

        runner.run(pageCreated(0), participant);
        // With CUSTOM participation, this user's false participant flag keeps it from any points.
        runner.run(pageCreated(0), nonParticipant);

        assertArrayEquals(new int[]{5}, points(participant));
        assertArrayEquals(new int[0], points(nonParticipant));
    }

    @Test
    public void anEventWithTheSameHashGivesPointsOnce() throws Exception {
        processor(true, 5, input(new PageEventInput(), AwardsEvent.PAGE_CREATED));

        runner.run(pageCreated(42), participant);
        // Hash 42 again adds no new entry.
        runner.run(pageCreated(42), participant);
        // 43 is a new hash, so it adds one more entry.
        runner.run(pageCreated(43), participant);
        // Hash 0 means the event is not checked for repeats.
        runner.run(pageCreated(0), participant);
        runner.run(pageCreated(0), participant);

        // 42 once, 43 once and 0 twice make four entries of 5.
        assertArrayEquals(new int[]{5, 5, 5, 5}, points(participant));
    }

    /**
     * Active is always true, so only the participant flag differs between the two users.
     */
    private KarmaUserProfile user(String userKey, boolean participant) {
        KarmaUser karmaUser = ao.create(KarmaUser.class, new DBParam("USER_KEY", userKey));
        karmaUser.setParticipant(participant);
        karmaUser.setActive(true);
        karmaUser.save();
        return KarmaUserProfile.createKarmaUserProfile(karmaUser);
    }

    /**
     * Sets the single event on the given input and returns it, so inputs can be built inline.
     */
    private static AwardsEventInput input(AwardsEventInput input, AwardsEvent event) {
        input.setEvents(new AwardsEvent[]{event});
        return input;
    }

    /** Stored as ProcessorService stores it. */
    private void processor(boolean enabled, int points, AwardsEventInput... inputs) throws Exception {
        ProcessorMetaData metaData = new ProcessorMetaData();
        metaData.getInputs().addAll(Arrays.asList(inputs));
        PointOutput output = new PointOutput();
        output.setPoints(points);
        metaData.getOutputs().add(output);
        // A random UUID keeps processors from colliding, and the point count in the name tells the
        // rows apart.
        ao.create(ProcessorEntity.class,
                new DBParam("UUID", UUID.randomUUID().toString()),
                new DBParam("NAME", "processor " + points),
                new DBParam("ENABLED", enabled),
                new DBParam("METADATA", new ObjectMapper().writeValueAsString(metaData)));
    }

    private ProcessorParameter pageCreated(int hash) {
        // The test instance is the event source, and the page is blank.
        return new ProcessorParameter(AwardsEvent.PAGE_CREATED, new PageCreateEvent(this, new Page()), hash);
    }

    private int[] points(KarmaUserProfile user) {
        // Rows are filtered by the user's ID, and the karma values come back in the order find
        // returns them.
        KarmaEntry[] entries = ao.find(KarmaEntry.class, Query.select().where("KARMA_USER_ID = ?", user.getKarmaUserDao().getID()));
        return Arrays.stream(entries).mapToInt(KarmaEntry::getKarma).toArray();
    }
}
