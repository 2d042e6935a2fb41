/*
 * Converts medals defined by medal module descriptors into achievement records as a SAL plugin
 * upgrade task, and moves the per-day medal quota into the AchievementSettings form. doUpgrade
 * first saves the quota, then creates one MEDAL achievement for each medal descriptor found across
 * all installed plugins. Each achievement takes its name and icon from custom karma properties or
 * from defaults. Every stored MedalDao row with that medal's key is relinked to the new
 * achievement entity. Finally, received-medal karma entries that have no context id yet get the
 * new achievement's uuid, matched through a map from medal title to uuid.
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

import io.syratix.atlassian.sdk.auiforms.FormService;
import io.syratix.atlassian.sdk.auiforms.exceptions.FormException;
import io.syratix.confluence.addons.awards.AchievementType;
import io.syratix.confluence.addons.awards.ao.AchievementEntity;
import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.KarmaEntryMetadata;
import io.syratix.confluence.addons.awards.ao.MedalDao;
import io.syratix.confluence.addons.awards.events.MedalDescription;
import io.syratix.confluence.addons.awards.events.MedalModuleDescriptor;
import io.syratix.confluence.addons.awards.forms.AchievementSettings;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;
import io.syratix.confluence.addons.awards.rest.pojo.AchievementMetaData;
import io.syratix.confluence.addons.awards.services.AchievementService;
import io.syratix.confluence.addons.awards.services.KarmaPropertyManager;
import io.syratix.confluence.addons.awards.util.AwardsApplicationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService
public class AwardsMedalToAchievementUpgradeTask implements PluginUpgradeTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwardsMedalToAchievementUpgradeTask.class);

    private static final String KARMAPROPERTY_NUMBER_OF_MEDALS_PER_DAY = "karma.settings.medals.per.day";
    /**
     * Quota used when the per-day property has never been stored.
     */
    private static final int KARMAPROPERTY_NUMBER_OF_MEDALS_PER_DAY_DEFAULT_VALUE = 2;

    private final FormService formService;
    private final PluginAccessor pluginAccessor;
    private final ActiveObjects activeObjects;
    private final AchievementService achievementService;
    private final KarmaPropertyManager karmaPropertyManager;
    private final AwardsApplicationManager awardsApplicationService;

    @Inject
    public AwardsMedalToAchievementUpgradeTask(FormService formService,
                                               AchievementService achievementService,
                                               @ComponentImport PluginAccessor pluginAccessor,
                                               @ComponentImport ActiveObjects activeObjects,
                                               KarmaPropertyManager karmaPropertyManager,
                                               AwardsApplicationManager awardsApplicationService) {
        this.formService = formService;
        this.achievementService = achievementService;
        this.pluginAccessor = pluginAccessor;
        this.activeObjects = activeObjects;
        this.karmaPropertyManager = karmaPropertyManager;
        this.awardsApplicationService = awardsApplicationService;
    }

    @Override
    public int getBuildNumber() {
        // SAL compares this with the stored build number; the task runs when this one is higher,
        // after any tasks with lower numbers.
        return 2020061500;
    }

    @Override
    public String getShortDescription() {
        return "Migrates general configuration properties to general configuration form.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        final AchievementSettings achievementSettings = formService.getForm(AchievementSettings.class);
        // A stored property value that is not a number throws NumberFormatException here, before
        // anything has been saved.
        achievementSettings.setMedalQuotaPerDay(getNumberOfMedalsPerDay());

        // A failed save is only logged; the medal migration below still runs.
        try {
            formService.saveForm(achievementSettings, true);
        } catch (FormException e) {
            LOGGER.error("Exception while saving general configuration form", e);
        }

        List<MedalDescription> medalDescriptionList = getAllAvailableMedals();
        // Keyed by medal title, which is the same text the karma entries are matched against
        // below; two medals with the same title leave only the later uuid in the map.
        Map<String, String> medalNameToAchievementUuid = new HashMap<>();
        for (MedalDescription medalDescription : medalDescriptionList) {
            final Achievement achievement = new Achievement();

            achievement.setName(getMedalTitle(medalDescription));
            achievement.setType(AchievementType.MEDAL);
            // isActive carries the descriptor's enabled state, which getAllAvailableMedals sets.
            achievement.setEnabled(medalDescription.isActive());

            final AchievementMetaData metaData = new AchievementMetaData();
            metaData.setIconUrl(getMedalIcon(medalDescription));
            achievement.setMetaData(metaData);

            Achievement newAchievement = achievementService.addAchievement(achievement);
            medalNameToAchievementUuid.put(getMedalTitle(medalDescription), newAchievement.getUuid());

            // The persisted entity is looked up by uuid because MedalDao rows link to the entity,
            // not to the returned Achievement object.
            final AchievementEntity achievementEntity = achievementService.getAchievementEntity(newAchievement.getUuid());

            if (achievementEntity != null) {
                final Query medalDaoQuery = Query.select()
                        .from(MedalDao.class)
                        .where("KEY = ?", medalDescription.getKey());

                // Every medal row stored under this medal's key is pointed at the new achievement,
                // and each change needs its own save to be written.
                for (MedalDao medalDao : activeObjects.find(MedalDao.class, medalDaoQuery)) {
                    medalDao.setAchievement(achievementEntity);
                    medalDao.save();
                }
            } else {
                LOGGER.warn("There was no achievement for uuid {}", newAchievement.getUuid());
            }
        }

        // Only entries still without a context id are selected, so entries that are already linked
        // stay unchanged; the event key is matched exactly as spelled.
        Query query = Query.select()
                .from(KarmaEntry.class)
                .where("EVENT_KEY = ? AND CONTEXT_ID IS NULL", "recieve-medal-karma-event");

        for (KarmaEntry karmaEntry : activeObjects.find(KarmaEntry.class, query)) {
            KarmaEntryMetadata[] karmaEntryMetadata = karmaEntry.getKarmaEntryMetadata();
            // The medal title is read from the second metadata row, so entries with fewer than two
            // rows are skipped.
            if (karmaEntryMetadata != null && karmaEntryMetadata.length >= 2) {
                String metadata = karmaEntryMetadata[1].getMetadata();
                // An entry whose stored title matches no current medal title stays unlinked. For
                // example, metadata "Gold" links only if some medal's title resolves to "Gold".
                if (medalNameToAchievementUuid.containsKey(metadata)) {
                    karmaEntry.setContextId(medalNameToAchievementUuid.get(metadata));
                    karmaEntry.save();
                }
            }
        }

        return Collections.emptySet();
    }

    /**
     * Uses the custom title property when it has non-blank text and otherwise the translated
     * default title; an empty or whitespace-only value counts as unset.
     */
    public String getMedalTitle(MedalDescription medalDescription) {
        String medalTitleProperty = karmaPropertyManager.getKarmaProperty(medalDescription.getCustomMedalTitleKey());
        return medalTitleProperty == null || medalTitleProperty.isBlank() ? getDefaultMedalTitle(medalDescription) : medalTitleProperty;
    }

    public String getDefaultMedalTitle(MedalDescription medalDescription) {
        return GeneralUtil.getI18n().getText(medalDescription.getMedalTitleKey());
    }

    /**
     * Same rule as the title: a non-blank custom icon property wins over the default icon URL.
     */
    public String getMedalIcon(MedalDescription medalDescription) {
        String badgeIcon = karmaPropertyManager.getKarmaProperty(medalDescription.getCustomMedalIconKey());
        return badgeIcon == null || badgeIcon.isBlank() ? getDefaultMedalIcon(medalDescription) : badgeIcon;
    }

    /**
     * Builds a URL under the application's context path from the medal key. For example, context
     * path "/wiki" and key "gold" give "/wiki/download/resources/…/images/gold.png".
     */
    public String getDefaultMedalIcon(MedalDescription medalDescription) {
        return awardsApplicationService.getContextPath() + "/download/resources/de.communardo.confluence.plugins.karma:karma-overview-ressources/images/" + medalDescription.getKey() + ".png";
    }

    public Integer getNumberOfMedalsPerDay() {
        String karmaProperty = karmaPropertyManager.getKarmaProperty(KARMAPROPERTY_NUMBER_OF_MEDALS_PER_DAY);
        return karmaProperty != null ? Integer.parseInt(karmaProperty) : KARMAPROPERTY_NUMBER_OF_MEDALS_PER_DAY_DEFAULT_VALUE;
    }

    /**
     * Collects the module objects of descriptors whose class is exactly MedalModuleDescriptor, so
     * subclasses are not included. Each collected description is marked active when its descriptor
     * is enabled, which changes the module object itself.
     */
    public List<MedalDescription> getAllAvailableMedals() {
        List<MedalDescription> result = new ArrayList<>();
        Collection<Plugin> plugins = pluginAccessor.getPlugins();

        for (Plugin plugin : plugins) {
            Collection<ModuleDescriptor<?>> moduleDescriptors = plugin.getModuleDescriptors();
            for (ModuleDescriptor<?> moduleDescriptor : moduleDescriptors) {
                if (moduleDescriptor.getClass() == MedalModuleDescriptor.class) {
                    MedalDescription medalDescription = (MedalDescription) moduleDescriptor.getModule();
                    medalDescription.setActive(moduleDescriptor.isEnabled());
                    result.add(medalDescription);
                }
            }
        }

        return result;
    }

    @Override
    public String getPluginKey() {
        return "de.communardo.confluence.plugins.karma";
    }
}
