/*
 * Runs as a SAL plugin upgrade task that turns karma badge and karma event module descriptors into
 * stored achievements and processors. doUpgrade opens one Active Objects transaction and first
 * calls doUpgradeBadges, which creates one achievement per badge descriptor and relinks stored
 * badge entries to it. It then passes the resulting map of badge keys to achievements into
 * doUpgradeEvents. That step builds one processor per recognised karma event, giving it an event
 * input, a point output from the configured karma value and achievement outputs for the badges
 * tied to that event. It then rewrites stored karma entries to the new event names and, when those
 * badges were migrated, adds login-time processors for two badges. Titles, messages, icons and
 * parameters come from karma properties when set there, otherwise from the descriptor, i18n text
 * or a resource path.
 */
package io.syratix.confluence.addons.awards.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.syratix.confluence.addons.awards.AchievementType;
import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.ao.AchievementEntity;
import io.syratix.confluence.addons.awards.ao.BadgeEntry;
import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.events.BadgeDescription;
import io.syratix.confluence.addons.awards.events.BadgeModuleDescriptor;
import io.syratix.confluence.addons.awards.events.KarmaEventDescription;
import io.syratix.confluence.addons.awards.events.KarmaEventModuleDescriptor;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;
import io.syratix.confluence.addons.awards.rest.pojo.AchievementMetaData;
import io.syratix.confluence.addons.awards.rest.pojo.Processor;
import io.syratix.confluence.addons.awards.rest.pojo.ProcessorMetaData;
import io.syratix.confluence.addons.awards.rest.pojo.input.AwardsEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.Input;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.AchievementEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.DecreaseEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.ScoreLeaderEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.UserEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.BlogPostEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.CommentEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.LabelEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.LikeEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.PageEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.PageLinksEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.SearchedEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.SecurityEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.SpaceEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.output.AchievementOutput;
import io.syratix.confluence.addons.awards.rest.pojo.output.Output;
import io.syratix.confluence.addons.awards.rest.pojo.output.PointOutput;
import io.syratix.confluence.addons.awards.services.AchievementService;
import io.syratix.confluence.addons.awards.services.KarmaPropertyManager;
import io.syratix.confluence.addons.awards.services.ProcessorService;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates karma badges to achievements and karma events to processors.
 */
@Named
@ExportAsService
public class AwardsBadgeToAchievementAndEventsToProcessorUpgradeTask implements PluginUpgradeTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(AwardsBadgeToAchievementAndEventsToProcessorUpgradeTask.class);
    /**
     * Prefix for karma property keys that hold a per-event karma override; getKarmaEventKarma
     * appends the event key, e.g. customkarma.page-add-karma-event.
     */
    private static final String KARMAPROPERTY_CUSTOMKARMA_PREFIX = "customkarma.";

    /**
     * Used both for the transaction around the whole migration and for finding and updating badge
     * and karma entries.
     */
    private final ActiveObjects activeObjects;
    private final ProcessorService processorService;
    private final AchievementService achievementService;

    /**
     * Source of every installed plugin's module descriptors, which are scanned for badge and karma
     * event descriptors.
     */
    private final PluginAccessor pluginAccessor;
    /**
     * Reads stored overrides for badge titles, messages, icons, parameters and event karma; most
     * lookups treat a null or blank value as meaning the default applies.
     */
    private final KarmaPropertyManager karmaPropertyManager;
    /**
     * Supplies the context path that starts every default badge icon URL.
     */
    private final AwardsApplicationManager awardsApplicationService;

    /**
     * Platform services are marked with ComponentImport, while the awards services come from this
     * plugin's own context; the constructor only stores references and does no work.
     */
    @Inject
    public AwardsBadgeToAchievementAndEventsToProcessorUpgradeTask(@ComponentImport ActiveObjects activeObjects,
                                                                    ProcessorService processorService,
                                                                    AchievementService achievementService,
                                                                    @ComponentImport PluginAccessor pluginAccessor,
                                                                    KarmaPropertyManager karmaPropertyManager,
                                                                    AwardsApplicationManager awardsApplicationService
                                                                    ) {
        this.activeObjects = activeObjects;
        this.processorService = processorService;
        this.achievementService = achievementService;
        this.pluginAccessor = pluginAccessor;
        this.karmaPropertyManager = karmaPropertyManager;
        this.awardsApplicationService = awardsApplicationService;
    }

    /**
     * SAL runs the task when this number is higher than the build number already recorded for the
     * plugin's data.
     */
    @Override
    public int getBuildNumber() {
        return 2020112401;
    }

    @Override
    public String getShortDescription() {
        return "Migrates general configuration properties to general configuration form.";
    }

    /**
     * Badges must be migrated before events, because the event step needs the map of created
     * achievements to build achievement outputs. Only the event step sits in a try block: an
     * exception there is logged, and the callback still returns normally, so it does not roll back
     * the badge work done in the same transaction. The callback returns null because its result is
     * unused, and the empty collection reports no messages to SAL.
     */
    @Override
    public Collection<Message> doUpgrade() {
        activeObjects.executeInTransaction(() -> {
            Map<String, Achievement> mappedBadgeKeyToAchievements = doUpgradeBadges();
            try {
                doUpgradeEvents(mappedBadgeKeyToAchievements);
            } catch (Exception e) {
                LOGGER.error("Exception while migrating awards", e);
            }
            return null;
        });

        return Collections.emptySet();
    }

    /**
     * Creates one BADGE achievement per badge descriptor found and returns a map from badge key to
     * the created achievement, kept in discovery order by the LinkedHashMap. When addAchievement
     * returns null, that badge is left out of the map, so later steps create no outputs for it and
     * its stored badge entries are not touched.
     */
    private Map<String, Achievement> doUpgradeBadges() {
        Map<String, Achievement> mappedBadgeKeyToAchievements = new LinkedHashMap<>();

        List<BadgeDescription> badgeDescriptionList = getAllAvailableBadges();
        // Leader badges for each period are flagged unique in the metadata; every other badge
        // keeps the metadata default.
        List<String> uniqueBadges = new ArrayList<>();
        uniqueBadges.add("badge-karmaleader-DAY");
        uniqueBadges.add("badge-karmaleader-WEEK");
        uniqueBadges.add("badge-karmaleader-MONTH");
        uniqueBadges.add("badge-karmaleader-YEAR");
        uniqueBadges.add("badge-karmaleader-OVERALL");

        // Badges earned by repetition, each keyed to the badge parameter whose value becomes the
        // step count; e.g. badge-comment-100 reads its commentcount parameter, so a resolved value
        // of 100 gives 100 steps. Every other badge gets a single step.
        Map<String, String> iterateBadges = new HashMap<>();

        iterateBadges.put("loveletter", "likecount");
        iterateBadges.put("badge-follower-30", "follower");
        iterateBadges.put("badge-comment-100", "commentcount");
        iterateBadges.put("badge-1000-labels", "labelcount");
        iterateBadges.put("badge-content-1000", "contentcount");
        iterateBadges.put("badge-100-pagelinks", "linkcount");

        for (BadgeDescription badgeDescription : badgeDescriptionList) {
            Achievement achievement = new Achievement();
            // Title and description are resolved with placeholders already replaced, so the
            // achievement stores final text rather than templates.
            achievement.setName(getBadgeTitle(badgeDescription));

            achievement.setType(AchievementType.BADGE);
            // isActive carries the descriptor's enabled state, which getAllAvailableBadges copied
            // onto the description.
            achievement.setEnabled(badgeDescription.isActive());
            achievement.setDescription(getBadgeDetailMessage(badgeDescription, true));

            AchievementMetaData metaData = new AchievementMetaData();
            metaData.setIconUrl(getBadgeIcon(badgeDescription));

            if (uniqueBadges.contains(badgeDescription.getKey())) {
                metaData.setUnique(true);
            }

            if (iterateBadges.containsKey(badgeDescription.getKey())) {
                // getBadgeParameter prefers a usable custom property over the descriptor default,
                // and the string is then parsed with Integer.valueOf, so it has to be a decimal
                // integer.
                String count = getBadgeParameter(badgeDescription, iterateBadges.get(badgeDescription.getKey()));
                metaData.setSteps(Integer.valueOf(count));
            } else {
                metaData.setSteps(1);
            }

            achievement.setMetaData(metaData);

            // The service returns the stored achievement, whose uuid is what later links badge
            // entries and processor outputs.
            Achievement newAchievement = this.achievementService.addAchievement(achievement);
            if (newAchievement != null) {
                mappedBadgeKeyToAchievements.put(badgeDescription.getKey(), newAchievement);
                // The entity is fetched by uuid because BadgeEntry rows reference the Active
                // Objects entity, not the REST pojo.
                AchievementEntity achievementEntity = achievementService.getAchievementEntity(newAchievement.getUuid());
                if (achievementEntity != null) {
                    // Every stored badge entry carrying this badge key is pointed at the new
                    // achievement entity, so existing awards of the badge become awards of the
                    // achievement.
                    Query badgeEntryQuery = Query.select()
                            .from(BadgeEntry.class)
                            .where("BADGEKEY = ?", badgeDescription.getKey());
                    for (BadgeEntry badgeEntry : activeObjects.find(BadgeEntry.class, badgeEntryQuery)) {
                        badgeEntry.setAchievement(achievementEntity);
                        badgeEntry.save();
                    }
                } else {
                    LOGGER.warn("There was no achievement for uuid {}", newAchievement.getUuid());
                }
            }
        }

        return mappedBadgeKeyToAchievements;
    }

    /**
     * Builds processors from karma event descriptors using three fixed lookup tables: event key to
     * badge keys, event key to AwardsEvent, and AwardsEvent to input class. A karma event whose
     * key has no AwardsEvent entry gets no processor, and its stored karma entries keep their old
     * event key. The declared reflection exceptions come from setInput.
     */
    private void doUpgradeEvents(Map<String, Achievement> mappedBadgeKeyToAchievements) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        List<KarmaEventDescription> karmaEventDescriptions = getAllAvailableKarmaEvents();

        // A badge key can appear under two events, e.g. badge-content-1000 under both blog post
        // and page creation, and badge-first-follow under both follow events, so both processors
        // then output the same achievement.
        Map<String, String[]> eventDescriptorKeyBadgeKeyMapping = new HashMap<>();
        eventDescriptorKeyBadgeKeyMapping.put("karma-leader-DAY-event", new String[]{"badge-karmaleader-DAY"});
        eventDescriptorKeyBadgeKeyMapping.put("karma-leader-WEEK-event", new String[]{"badge-karmaleader-WEEK"});
        eventDescriptorKeyBadgeKeyMapping.put("karma-leader-MONTH-event", new String[]{"badge-karmaleader-MONTH"});
        eventDescriptorKeyBadgeKeyMapping.put("karma-leader-YEAR-event", new String[]{"badge-karmaleader-YEAR"});
        eventDescriptorKeyBadgeKeyMapping.put("karma-leader-OVERALL-event", new String[]{"badge-karmaleader-OVERALL"});
        eventDescriptorKeyBadgeKeyMapping.put("blogpost-add-karma-event", new String[]{"badge-first-blogpost", "badge-content-1000"});
        eventDescriptorKeyBadgeKeyMapping.put("page-add-karma-event", new String[]{"badge-first-page", "badge-content-1000"});
        eventDescriptorKeyBadgeKeyMapping.put("comment-add-karma-event", new String[]{"badge-first-comment", "badge-comment-100"});
        eventDescriptorKeyBadgeKeyMapping.put("addlabel-karma-event", new String[]{"badge-first-label", "badge-1000-labels"});
        eventDescriptorKeyBadgeKeyMapping.put("content-like-karma-event", new String[]{"loveletter"});
        eventDescriptorKeyBadgeKeyMapping.put("follow-karma-event", new String[]{"badge-first-follow"});
        eventDescriptorKeyBadgeKeyMapping.put("be-followed-karma-event", new String[]{"badge-first-follow", "badge-follower-30"});
        eventDescriptorKeyBadgeKeyMapping.put("upload-profile-picture-event", new String[]{"badge-profile-picture"});
        eventDescriptorKeyBadgeKeyMapping.put("update-profile-information-event", new String[]{"badge-profile-update"});
        eventDescriptorKeyBadgeKeyMapping.put("add-internal-link-karma-event", new String[]{"badge-100-pagelinks"});

        // Only descriptor keys present here are migrated, and they must match exactly.
        Map<String, AwardsEvent> eventDescriptorKeyAwardsEventMapping = new HashMap<>();
        eventDescriptorKeyAwardsEventMapping.put("karma-leader-DAY-event", AwardsEvent.SCORE_LEADER_DAY_CHANGED);
        eventDescriptorKeyAwardsEventMapping.put("karma-leader-WEEK-event", AwardsEvent.SCORE_LEADER_WEEK_CHANGED);
        eventDescriptorKeyAwardsEventMapping.put("karma-leader-MONTH-event", AwardsEvent.SCORE_LEADER_MONTH_CHANGED);
        eventDescriptorKeyAwardsEventMapping.put("karma-leader-YEAR-event", AwardsEvent.SCORE_LEADER_YEAR_CHANGED);
        eventDescriptorKeyAwardsEventMapping.put("karma-leader-OVERALL-event", AwardsEvent.SCORE_LEADER_OVERALL_CHANGED);
        eventDescriptorKeyAwardsEventMapping.put("blogpost-add-karma-event", AwardsEvent.BLOG_CREATED);
        eventDescriptorKeyAwardsEventMapping.put("page-add-karma-event", AwardsEvent.PAGE_CREATED);
        eventDescriptorKeyAwardsEventMapping.put("comment-add-karma-event", AwardsEvent.COMMENT_CREATED);
        eventDescriptorKeyAwardsEventMapping.put("addlabel-karma-event", AwardsEvent.LABEL_ADDED);
        eventDescriptorKeyAwardsEventMapping.put("content-like-karma-event", AwardsEvent.USER_CONTENT_IS_LIKED);
        eventDescriptorKeyAwardsEventMapping.put("follow-karma-event", AwardsEvent.USER_FOLLOWED);
        eventDescriptorKeyAwardsEventMapping.put("be-followed-karma-event", AwardsEvent.USER_BE_FOLLOWED);
        eventDescriptorKeyAwardsEventMapping.put("create-personal-space-karma-event", AwardsEvent.PERSONAL_SPACE_CREATED);
        eventDescriptorKeyAwardsEventMapping.put("edit-blogpost-karma-event", AwardsEvent.BLOG_UPDATED);
        eventDescriptorKeyAwardsEventMapping.put("edit-page-karma-event", AwardsEvent.PAGE_UPDATED);
        eventDescriptorKeyAwardsEventMapping.put("follow-space-karma-event", AwardsEvent.SPACE_FOLLOWED);
        eventDescriptorKeyAwardsEventMapping.put("follow-page-karma-event", AwardsEvent.PAGE_FOLLOWED);
        eventDescriptorKeyAwardsEventMapping.put("follow-blogpost-karma-event", AwardsEvent.BLOG_FOLLOWED);
        eventDescriptorKeyAwardsEventMapping.put("search-content-karma-event", AwardsEvent.SEARCHED);
        eventDescriptorKeyAwardsEventMapping.put("recieve-medal-karma-event", AwardsEvent.ACHIEVEMENT_ADDED);
        eventDescriptorKeyAwardsEventMapping.put("decrease-karma-event", AwardsEvent.DECREASE);
        eventDescriptorKeyAwardsEventMapping.put("upload-profile-picture-event", AwardsEvent.USER_PROFILE_PICTURE_UPDATED);
        eventDescriptorKeyAwardsEventMapping.put("update-profile-information-event", AwardsEvent.USER_PROFILE_UPDATED);
        eventDescriptorKeyAwardsEventMapping.put("add-internal-link-karma-event", AwardsEvent.PAGE_INTERNAL_LINK_ADDED);

        // Every AwardsEvent used in the table above has an entry here, so each migrated processor
        // gets exactly one input.
        Map<AwardsEvent, Class<? extends Input>> awardsEventInputMapping = new HashMap<>();
        awardsEventInputMapping.put(AwardsEvent.SCORE_LEADER_DAY_CHANGED, ScoreLeaderEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.SCORE_LEADER_WEEK_CHANGED, ScoreLeaderEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.SCORE_LEADER_MONTH_CHANGED, ScoreLeaderEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.SCORE_LEADER_YEAR_CHANGED, ScoreLeaderEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.SCORE_LEADER_OVERALL_CHANGED, ScoreLeaderEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.BLOG_CREATED, BlogPostEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.PAGE_CREATED, PageEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.COMMENT_CREATED, CommentEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.LABEL_ADDED, LabelEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.USER_FOLLOWED, UserEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.USER_BE_FOLLOWED, UserEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.PERSONAL_SPACE_CREATED, SpaceEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.BLOG_UPDATED, BlogPostEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.PAGE_UPDATED, PageEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.SPACE_FOLLOWED, SpaceEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.PAGE_FOLLOWED, PageEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.BLOG_FOLLOWED, BlogPostEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.SEARCHED, SearchedEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.ACHIEVEMENT_ADDED, AchievementEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.DECREASE, DecreaseEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.USER_CONTENT_IS_LIKED, LikeEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.USER_PROFILE_PICTURE_UPDATED, UserEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.USER_PROFILE_UPDATED, UserEventInput.class);
        awardsEventInputMapping.put(AwardsEvent.PAGE_INTERNAL_LINK_ADDED, PageLinksEventInput.class);


        for (KarmaEventDescription karmaEventDescription : karmaEventDescriptions) {
            AwardsEvent awardsEvent = eventDescriptorKeyAwardsEventMapping.get(karmaEventDescription.getKey());
            if (awardsEvent != null) {
                // The processor takes the karma event key as its name and the descriptor's enabled
                // state. Point outputs must be set before achievement outputs, because
                // setPointOutputs installs a fresh output list while setAchievementOutputs appends
                // to the list already present.
                Processor processor = new Processor();
                processor.setName(karmaEventDescription.getKey());
                processor.setEnabled(karmaEventDescription.isActive());

                // meta data of processor
                ProcessorMetaData processorMetaData = new ProcessorMetaData();

                // set input
                setInput(awardsEventInputMapping, awardsEvent, processorMetaData);

                // set point outputs
                setPointOutputs(karmaEventDescription, processorMetaData);

                // set badge array outputs as achievement array output
                setAchievementOutputs(mappedBadgeKeyToAchievements, eventDescriptorKeyBadgeKeyMapping, karmaEventDescription, processorMetaData);

                processor.setMetaData(processorMetaData);
                // The processor is added before the karma entries are rewritten, and both happen
                // inside the doUpgrade transaction.
                processorService.addProcessor(processor);

                // set eventKey in karmaentity to awardEvent key
                Query query = Query.select().from(KarmaEntry.class)
                        .where("EVENT_KEY = ?", karmaEventDescription.getKey());
                // Stored karma entries for this event are renamed to the enum name, e.g.
                // page-add-karma-event becomes PAGE_CREATED, and their descriptions are cleared.
                for (KarmaEntry karmaEntry : activeObjects.find(KarmaEntry.class, query)) {
                    karmaEntry.setEventKey(awardsEvent.name());
                    karmaEntry.setDescription("");
                    karmaEntry.save();
                }
            }
        }

        // add badge nightowl processor and morningbird processor
        addLoginEventProcessor(mappedBadgeKeyToAchievements.get("badge-nightowl"), "login-event-night", "21:00", "03:59");
        addLoginEventProcessor(mappedBadgeKeyToAchievements.get("badge-morningbird"), "login-event-morning", "04:00", "08:00");
    }

    /**
     * Creates an enabled processor with one LOGIN input limited to the given time window and one
     * achievement output, with no point output. The times are passed as HH:mm strings, and in the
     * night call the window's end, 03:59, is earlier than its start, 21:00.
     */
    private void addLoginEventProcessor(Achievement achievement, String processorName, String minTime, String maxTime) {
        if (achievement != null) {
            Processor processor = new Processor();
            processor.setName(processorName);
            processor.setEnabled(Boolean.TRUE);

            // meta data of processor
            ProcessorMetaData processorMetaData = new ProcessorMetaData();

            // set input
            SecurityEventInput loginEventInput = new SecurityEventInput();
            loginEventInput.setEvents(new AwardsEvent[]{AwardsEvent.LOGIN});
            loginEventInput.setMinTime(minTime);
            loginEventInput.setMaxTime(maxTime);

            List<Input> inputs = new ArrayList<>();
            inputs.add(loginEventInput);
            processorMetaData.setInputs(inputs);

            // set outputs
            AchievementOutput achievementOutput = new AchievementOutput();
            achievementOutput.setAchievementUuid(achievement.getUuid());

            List<Output> outputs = new ArrayList<>();
            outputs.add(achievementOutput);
            processorMetaData.setOutputs(outputs);

            processor.setMetaData(processorMetaData);
            processorService.addProcessor(processor);
        }
    }

    /**
     * Adds one AchievementOutput per badge key linked to the event, in the order the mapping lists
     * them, and skips badge keys that have no migrated achievement. Events without a badge mapping
     * keep only their point output. For page-add-karma-event with both badges migrated, the
     * outputs end up as the point output, then badge-first-page, then badge-content-1000.
     */
    private void setAchievementOutputs(Map<String, Achievement> mappedBadgeKeyToAchievements, Map<String, String[]> eventDescriptorKeyBadgeKeyMapping, KarmaEventDescription karmaEventDescription, ProcessorMetaData processorMetaData) {
        if (eventDescriptorKeyBadgeKeyMapping.containsKey(karmaEventDescription.getKey())) {
            String[] badgeKeys = eventDescriptorKeyBadgeKeyMapping.get(karmaEventDescription.getKey());
            Arrays.stream(badgeKeys).forEach(badgeKey -> {
                if (mappedBadgeKeyToAchievements.containsKey(badgeKey)) {
                    Achievement achievement = mappedBadgeKeyToAchievements.get(badgeKey);
                    AchievementOutput achievementOutput = new AchievementOutput();
                    achievementOutput.setAchievementUuid(achievement.getUuid());
                    // Reading the outputs, adding to them and setting them back keeps the point
                    // output that setPointOutputs placed first.
                    List<Output> outputs = processorMetaData.getOutputs();
                    outputs.add(achievementOutput);
                    processorMetaData.setOutputs(outputs);
                }
            });
        }
    }

    /**
     * Instantiates the mapped input class reflectively through its first declared constructor, so
     * that constructor has to take no arguments. The cast to AwardsEventInput requires every
     * mapped class to be a subtype of it. The input listens only to the one migrated event, and an
     * event with no mapped class leaves the metadata's inputs unset.
     */
    private void setInput(Map<AwardsEvent, Class<? extends Input>> awardsEventInputMapping, AwardsEvent awardsEvent, ProcessorMetaData processorMetaData) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        if (awardsEventInputMapping.containsKey(awardsEvent)) {
            Class<? extends Input> inputClass = awardsEventInputMapping.get(awardsEvent);
            AwardsEventInput awardsEventInput = (AwardsEventInput) inputClass.getDeclaredConstructors()[0].newInstance();
            awardsEventInput.setEvents(new AwardsEvent[]{awardsEvent});

            // The input for the achievement-added event is restricted to MEDAL achievements, so
            // the BADGE achievements created by this migration are not among the types it lists.
            if (awardsEventInput instanceof AchievementEventInput) {
                ((AchievementEventInput) awardsEventInput).setTypes(new AchievementType[]{AchievementType.MEDAL});
            }

            // A new list replaces any inputs the metadata already held.
            List<Input> inputs = new ArrayList<>();
            inputs.add(awardsEventInput);
            processorMetaData.setInputs(inputs);
        }
    }

    /**
     * Replaces the metadata outputs with a new list holding one point output worth the event's
     * karma, so it must run before achievement outputs are appended. Every migrated processor gets
     * this output, and a zero or negative karma value is not filtered out.
     */
    private void setPointOutputs(KarmaEventDescription karmaEventDescription, ProcessorMetaData processorMetaData) {
        PointOutput pointOutput = new PointOutput();
        pointOutput.setPoints(getKarmaEventKarma(karmaEventDescription));
        List<Output> outputs = new ArrayList<>();
        outputs.add(pointOutput);
        processorMetaData.setOutputs(outputs);
    }


    /**
     * Scans every installed plugin's module descriptors and collects the module of each descriptor
     * whose class is exactly KarmaEventModuleDescriptor; subclasses do not match. Before it is
     * returned, each description's active flag is overwritten with its descriptor's enabled state,
     * which changes the module objects themselves. The list order follows the plugin and
     * descriptor iteration order.
     */
    public List<KarmaEventDescription> getAllAvailableKarmaEvents() {
        List<KarmaEventDescription> result = new ArrayList<>();

        Collection<Plugin> plugins = pluginAccessor.getPlugins();
        for (Plugin plugin : plugins) {
            Collection<ModuleDescriptor<?>> moduleDescriptors = plugin.getModuleDescriptors();
            for (ModuleDescriptor<?> moduleDescriptor : moduleDescriptors) {
                if (moduleDescriptor.getClass() == KarmaEventModuleDescriptor.class) {
                    KarmaEventDescription karmaEventDescription = (KarmaEventDescription) moduleDescriptor.getModule();
                    karmaEventDescription.setActive(moduleDescriptor.isEnabled());
                    result.add(karmaEventDescription);
                }
            }
        }

        return result;
    }




    /**
     * A stored customkarma property for the event wins over the descriptor's karma; e.g. a
     * property value of 15 for page-add-karma-event yields 15 whatever the descriptor says. A
     * non-numeric property makes parseInt throw NumberFormatException, which during migration
     * propagates out of doUpgradeEvents to the catch in doUpgrade.
     */
    public Integer getKarmaEventKarma(KarmaEventDescription karmaEventDescription) {
        String karmaProperty = karmaPropertyManager.getKarmaProperty(KARMAPROPERTY_CUSTOMKARMA_PREFIX + karmaEventDescription.getKey());
        if (karmaProperty != null) {
            return Integer.parseInt(karmaProperty);
        }
        return karmaEventDescription.getKarma();
    }


    /**
     * Overload that always returns the title with placeholders replaced.
     */
    public String getBadgeTitle(BadgeDescription badgeDescription) {
        return getBadgeTitle(badgeDescription, true);
    }

    /**
     * A null or blank custom title property falls back to the i18n default; when replace is true,
     * ${name} placeholders are filled from the badge parameters.
     */
    public String getBadgeTitle(BadgeDescription badgeDescription, boolean replace) {
        String badgeTitleProperty = karmaPropertyManager.getKarmaProperty(badgeDescription.getCustomBadgeTitleKey());
        String unreplacedResult = (badgeTitleProperty == null || badgeTitleProperty.isBlank()) ? getDefaultBadgeTitle(badgeDescription) : badgeTitleProperty;
        return replace ? replaceParameterPlaceholders(badgeDescription, unreplacedResult) : unreplacedResult;
    }

    /**
     * Looks up the descriptor's title key in the current i18n bundle.
     */
    public String getDefaultBadgeTitle(BadgeDescription badgeDescription) {
        return GeneralUtil.getI18n().getText(badgeDescription.getBadgeTitleKey());
    }

    /**
     * Falls back to the i18n default when the custom message is null, blank, or starts with the
     * fixed badge key prefix that the code checks; placeholders are replaced only when replace is
     * true.
     */
    public String getBadgeDetailMessage(BadgeDescription badgeDescription, boolean replace) {
        String badgeMessageProperty = karmaPropertyManager.getKarmaProperty(badgeDescription.getCustomBadgeDetailMessageKey());
        String unreplacedText = (badgeMessageProperty == null || badgeMessageProperty.isBlank() || badgeMessageProperty.startsWith("communardo.badge.")) ? getDefaultBadgeDetailMessage(badgeDescription) : badgeMessageProperty;
        return replace ? replaceParameterPlaceholders(badgeDescription, unreplacedText) : unreplacedText;
    }

    /**
     * Asks i18n for the message with the single argument points. If the returned text equals the
     * key itself, the lookup is repeated without arguments, and that result is returned as is.
     */
    public String getDefaultBadgeDetailMessage(BadgeDescription badgeDescription
                                               ){
        String[] i18nArguments = new String[] { "points" };
        String badgeDetailMessage = GeneralUtil.getI18n().getText(badgeDescription.getBadgeDetailMessageKey(), i18nArguments);

        if(badgeDetailMessage.equals(badgeDescription.getBadgeDetailMessageKey())){
            badgeDetailMessage = GeneralUtil.getI18n().getText(badgeDescription.getBadgeDetailMessageKey());
        }

        return badgeDetailMessage;
    }

    /**
     * A non-blank custom icon property is returned verbatim; otherwise the URL is built from the
     * plugin's web resources.
     */
    public String getBadgeIcon(BadgeDescription badgeDescription) {
        String badgeIcon = karmaPropertyManager.getKarmaProperty(badgeDescription.getCustomBadgeIconKey());
        return (badgeIcon == null || badgeIcon.isBlank()) ? getDefaultBadgeIcon(badgeDescription) : badgeIcon;
    }

    /**
     * E.g. with a context path of /wiki and badge key loveletter, the result is
     * /wiki/download/resources/, then the getPluginKey value, then
     * :karma-overview-ressources/images/loveletter.png.
     */
    public String getDefaultBadgeIcon(BadgeDescription badgeDescription) {
        return awardsApplicationService.getContextPath() + "/download/resources/" + this.getPluginKey() + ":karma-overview-ressources/images/" + badgeDescription.getKey() + ".png";
    }

    /**
     * For each parameter name on the descriptor, replaces every ${name} in the text with the
     * resolved parameter value through a regular expression; e.g. 'Write ${commentcount} comments'
     * becomes 'Write 100 comments' when commentcount resolves to 100.
     */
    private String replaceParameterPlaceholders(BadgeDescription badgeDescription, String text) {
        for (Map.Entry<String, String> parameterEntry : badgeDescription.getParameters().entrySet()) {
            text = text.replaceAll("\\$\\{" + parameterEntry.getKey() + "\\}", getBadgeParameter(badgeDescription, parameterEntry.getKey()));
        }
        return text;
    }

    /**
     * Prefers a custom property that is non-null, non-blank and does not start with the fixed
     * badge key prefix. Otherwise it returns the descriptor default, or null when that default is
     * null or blank, so both a missing custom value and a key-like one fall through to the
     * descriptor value.
     */
    public String getBadgeParameter(BadgeDescription badgeDescription, String parameter) {
        String customProperty = karmaPropertyManager.getKarmaProperty(badgeDescription.getCustomParameterKey(parameter));
        String defaultParameter = getDefaultBadgeParameter(badgeDescription, parameter);
        return customProperty != null && !customProperty.isBlank() && !customProperty.startsWith("communardo.badge.") ? customProperty : (defaultParameter == null || defaultParameter.isBlank()) ? null : defaultParameter;
    }

    /**
     * Reads the raw parameter value defined on the descriptor, ignoring any override.
     */
    public String getDefaultBadgeParameter(BadgeDescription badgeDescription, String parameter) {
        return badgeDescription.getParameter(parameter);
    }


    /**
     * Same scan as for karma events, matching only descriptors whose class is exactly
     * BadgeModuleDescriptor and setting each badge's active flag from its descriptor's enabled
     * state.
     */
    public List<BadgeDescription> getAllAvailableBadges() {
        List<BadgeDescription> result = new ArrayList<BadgeDescription>();

        Collection<Plugin> plugins = pluginAccessor.getPlugins();
        for (Plugin plugin : plugins) {
            Collection<ModuleDescriptor<?>> moduleDescriptors = plugin.getModuleDescriptors();
            for (ModuleDescriptor<?> moduleDescriptor : moduleDescriptors) {
                if (moduleDescriptor.getClass() == BadgeModuleDescriptor.class) {
                    BadgeDescription badgeDescription = (BadgeDescription) moduleDescriptor.getModule();
                    badgeDescription.setActive(moduleDescriptor.isEnabled());
                    result.add(badgeDescription);
                }
            }
        }

        return result;
    }

    /**
     * Fixed plugin key, used only to build default badge icon URLs.
     */
    public String getPluginKey() {
        return "de.communardo.confluence.plugins.karma";
    }

}
