/*
 * Runs the award processors for an event on behalf of one user, and for the decrease event on
 * behalf of many users. A call to run first checks the user and the license, then records the user
 * and their time zone on the parameter. It then fetches the enabled processors for the event and
 * fires the outputs of each processor whose inputs all accept the parameter. Point outputs go to
 * the karma event manager. Achievement outputs award a badge, and each new award calls run again
 * with an ACHIEVEMENT_ADDED event, so one award can set off a chain of further awards. runDecrease
 * loads the selected karma users inside one ActiveObjects transaction and runs the decrease event
 * for each of them.
 */
package io.syratix.confluence.addons.awards.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;

import io.syratix.atlassian.sdk.internal.license.SyratixLicenseService;
import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;
import io.syratix.confluence.addons.awards.rest.pojo.Processor;
import io.syratix.confluence.addons.awards.rest.pojo.input.Input;
import io.syratix.confluence.addons.awards.rest.pojo.output.AchievementOutput;
import io.syratix.confluence.addons.awards.rest.pojo.output.Output;
import io.syratix.confluence.addons.awards.rest.pojo.output.PointOutput;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.AchievementProcessorParameter;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ProcessorRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessorRunner.class);

    private final I18nResolver i18nResolver;
    private final ActiveObjects activeObjects;
    private final ProcessorService processorService;
    private final KarmaUserManager karmaUserManager;
    private final KarmaEventManager karmaEventManager;
    private final BadgeManager badgeManager;
    private final AchievementService achievementService;
    private final SyratixLicenseService licenseService;
    private final AwardsApplicationManager awardsApplicationManager;

    /**
     * All collaborators are injected; the ActiveObjects and I18nResolver instances come from the
     * host through component import.
     */
    @Inject
    public ProcessorRunner(@ComponentImport final I18nResolver i18nResolver,
                           @ComponentImport final ActiveObjects activeObjects,
                           final ProcessorService processorService,
                           final KarmaUserManager karmaUserManager,
                           final KarmaEventManager karmaEventManager,
                           final BadgeManager badgeManager,
                           final AchievementService achievementService,
                           final SyratixLicenseService licenseService,
                           final AwardsApplicationManager awardsApplicationManager) {
        this.i18nResolver = i18nResolver;
        this.activeObjects = activeObjects;
        this.processorService = processorService;
        this.karmaUserManager = karmaUserManager;
        this.karmaEventManager = karmaEventManager;
        this.badgeManager = badgeManager;
        this.achievementService = achievementService;
        this.licenseService = licenseService;
        this.awardsApplicationManager = awardsApplicationManager;
    }

    /**
     * Runs the processors with fired events.
     *
     * @param processorParameter processor parameter
     * @param confluenceUser     confluence user
     */
    public void run(final ProcessorParameter processorParameter, final ConfluenceUser confluenceUser) {

        // A missing user ends the call quietly, before any karma profile lookup.
        if (confluenceUser == null) {
            return;
        }

        // The Confluence user is mapped to their karma profile, which the overload below checks
        // again for null.
        run(processorParameter, karmaUserManager.getKarmaUser(confluenceUser));
    }

    /**
     * Runs the processors with fired events.
     *
     * @param processorParameter  processor parameter
     * @param karmaUserProfile    karma user
     */
    public void run(final ProcessorParameter processorParameter,
                    final KarmaUserProfile karmaUserProfile) {

        // Without an event there is no processor to select, so nothing runs.
        if (processorParameter.getAwardsEvent() == null) {
            return;
        }

        // Processors run only for a non-null profile that takes part in karma, and only while the
        // license is valid. Otherwise the call returns with no effect.
        if (karmaUserProfile == null || !karmaUserManager.isKarmaParticipant(karmaUserProfile) || !licenseService.isValid()) {
            return;
        }

        // These two setters change the caller's parameter object. Inputs and outputs then read the
        // user and the time zone from it.
        processorParameter.setKarmaUserProfile(karmaUserProfile);
        processorParameter.setKarmaUserTimezone(awardsApplicationManager.getUserTimeZone(new UserKey(karmaUserProfile.getUserKey())));

        // Only enabled processors whose stored metadata mentions this event's name are returned;
        // see ProcessorService.getProcessors(AwardsEvent).
        List<Processor> processors = processorService.getProcessors(processorParameter.getAwardsEvent());
        LOGGER.debug("Run processors of awards event {}", processorParameter.getAwardsEvent().name());
        processors.forEach(processor -> {
            List<Input> inputs = processor.getMetaData().getInputs();
            // A processor with no inputs never fires. Otherwise every input must accept the
            // parameter, and allMatch stops at the first input that fails.
            if (!inputs.isEmpty() && inputs.stream().allMatch(input -> input.isValid(processorParameter))) {
                LOGGER.debug("Run processor with uuid {}", processor.getUuid());
                List<Output> outputs = processor.getMetaData().getOutputs();
                // The outputs run in list order. Any output that is neither an achievement output
                // nor a point output is skipped.
                outputs.forEach(output -> {
                    if (output instanceof AchievementOutput) {
                        Achievement achievement = achievementService.getAchievement(((AchievementOutput) output).getAchievementUuid(), false);
                        if (achievement == null) {
                            // Inside this lambda, return skips only the current output; the
                            // remaining outputs and processors still run.
                            return;
                        }
                        LOGGER.debug("Run achievement output with achievement uuid " + achievement.getUuid() + " of processor with uuid " + processor.getUuid());
                        // If this run was itself triggered by an achievement, achievements already
                        // in the chain are skipped and the same UUID set is passed on. Any other
                        // event starts a chain with a fresh, empty set.
                        if (processorParameter instanceof AchievementProcessorParameter achievementProcessorParameter) {
                            if (!achievementProcessorParameter.isProcessed(achievement)) {
                                runAchievementOutput(processorParameter, karmaUserProfile, achievement, achievementProcessorParameter.getProcessedAchievementUuids());
                            }
                        } else {
                            runAchievementOutput(processorParameter, karmaUserProfile, achievement, new HashSet<>());
                        }
                    } else if (output instanceof PointOutput) {
                        LOGGER.debug("Run point output of processor with uuid " + processor.getUuid());
                        // The point output is handed over together with the parameter, so the
                        // points logic can read the event, the user and the time zone.
                        karmaEventManager.addPointsOutput(karmaUserProfile, (PointOutput) output, processorParameter);
                    }
                });
            }
        });
    }

    /**
     * Awards the achievement's badge and, only when awardBadge returns true, runs the processors
     * again for the award itself. Each level of recursion receives the same
     * processedAchievementUuids set, so whatever that set records stays visible to every later
     * level of the chain.
     */
    private void runAchievementOutput(final ProcessorParameter processorParameter,
                                      final KarmaUserProfile karmaUserProfile,
                                      final Achievement achievement,
                                      final Set<String> processedAchievementUuids) {

        if (badgeManager.awardBadge(karmaUserProfile, achievement, processorParameter)) {
            // The entity name is read from a resource key built from the achievement type's name
            // in lower case, and it is passed with the achievement's name into the new parameter.
            ProcessorParameter achievementProcessorParameter = new AchievementProcessorParameter(AwardsEvent.ACHIEVEMENT_ADDED,
                    achievement, processedAchievementUuids,
                    i18nResolver.getText("io.syratix.confluence.addons.awards.management.achievement." + achievement.getType().name().toLowerCase() + ".entityName"),
                    achievement.getName());
            // This re-enters run, so the participant and license checks are applied again at every
            // level of the chain.
            run(achievementProcessorParameter, karmaUserProfile);
        }
    }

    /**
     * Run all processors with a {@code DECREASE} meta data input for some karma user profiles.
     *
     * @param userKeys     a list of karma user profile user keys. if {@code userKeys} is null or empty, all karma user profiles will be taken.
     */
    public void runDecrease(final String... userKeys) {
        // Every lookup and every processor run below happens inside this single transaction.
        activeObjects.executeInTransaction(() -> {
            Query query = Query.select();
            if (userKeys != null && userKeys.length > 0) {
                // one placeholder per user key
                String placeholders = String.join(", ", Collections.nCopies(userKeys.length, "?"));
                // Three user keys give "USER_KEY IN (?, ?, ?)". The cast spreads the array as
                // separate bind values instead of passing one array argument.
                query = query.where("USER_KEY IN (" + placeholders + ")", (Object[]) userKeys);
            }
            // With no keys, the query has no where clause and returns every KarmaUser row.
            KarmaUser[] karmaUsersFromDB = activeObjects.find(KarmaUser.class, query);
            for (KarmaUser karmaUserDao : karmaUsersFromDB) {
                KarmaUserProfile karmaUserProfile = KarmaUserProfile.createKarmaUserProfile(karmaUserDao);
                // Rows that cannot be turned into a profile are skipped.
                if (karmaUserProfile != null) {
                    // Each user gets their own new parameter, because run writes the user and the
                    // time zone into the parameter it receives.
                    run(new ProcessorParameter(AwardsEvent.DECREASE), karmaUserProfile);
                }
            }
            return null;
        });
    }
}
