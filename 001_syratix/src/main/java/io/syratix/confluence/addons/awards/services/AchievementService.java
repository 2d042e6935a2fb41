/*
 * Manages achievement records stored through ActiveObjects and turns them into the REST
 * Achievement object. Add, update and delete first check that the user on the current thread is an
 * admin; otherwise they log and return null or nothing. Add and update pass the input through
 * sanitize and write inside a transaction. Reads build a WHERE clause and its parameter list side
 * by side, then map each entity through convert, which also parses the metadata JSON that
 * getMetaDataJson writes.
 */
package io.syratix.confluence.addons.awards.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;

import io.syratix.confluence.addons.awards.AchievementType;
import io.syratix.confluence.addons.awards.ao.AchievementEntity;
import io.syratix.confluence.addons.awards.ao.BadgeEntry;
import io.syratix.confluence.addons.awards.ao.MedalDao;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;
import io.syratix.confluence.addons.awards.rest.pojo.AchievementMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AchievementService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AchievementService.class);

    private final ActiveObjects activeObjects;
    private final UserManager userManager;

    @Inject
    public AchievementService(@ComponentImport ActiveObjects activeObjects, @ComponentImport UserManager userManager) {
        this.activeObjects = activeObjects;
        this.userManager = userManager;
    }

    /**
     * Stores a new achievement under a freshly generated random UUID and ignores any UUID on the
     * input. Returns null for a non-admin or for a name that is null or blank after trimming.
     * Otherwise it returns the stored entity converted back. The type must be non-null, because
     * its toString is what gets stored.
     */
    public Achievement addAchievement(Achievement achievement) {
        // getKey is called on the thread-local user with no null check, so this needs an
        // authenticated user.
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!userManager.isAdmin(confluenceUser.getKey())) {
            LOGGER.warn("User {} tried to create a category without the needed permission.", confluenceUser.getName());
            return null;
        }

        Achievement sanitizedAchievement = sanitize(achievement);

        if (sanitizedAchievement.getName() == null || sanitizedAchievement.getName().trim().length() == 0) {
            LOGGER.warn("Name may not be empty.");
            return null;
        }

        return convert(activeObjects.executeInTransaction(() -> {
            // METADATA receives the JSON from getMetaDataJson, which is an empty string when there
            // is no metadata.
            AchievementEntity achievementEntity = activeObjects.create(AchievementEntity.class,
                new DBParam("UUID", UUID.randomUUID().toString()),
                new DBParam("NAME", sanitizedAchievement.getName()),
                new DBParam("TYPE", sanitizedAchievement.getType().toString()),
                new DBParam("DESCRIPTION", sanitizedAchievement.getDescription()),
                new DBParam("ENABLED", sanitizedAchievement.isEnabled()),
                new DBParam("METADATA", getMetaDataJson(sanitizedAchievement.getMetaData()))
            );
            LOGGER.debug("AchievementEntity created: {}", achievementEntity.getUuid());
            achievementEntity.save();
            return achievementEntity;
        }));
    }

    /**
     * Overwrites every editable column of the achievement found by the input's UUID and never
     * changes the UUID itself. Returns null for a non-admin, a blank name or an unknown UUID; the
     * last case comes back as null because convert maps a null entity to null.
     */
    public Achievement updateAchievement(Achievement achievement) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!userManager.isAdmin(confluenceUser.getKey())) {
            LOGGER.warn("User {} tried to create a category without the needed permission.", confluenceUser.getName());
            return null;
        }

        Achievement sanitizedAchievement = sanitize(achievement);

        if (achievement.getName() == null || achievement.getName().trim().length() == 0) {
            LOGGER.warn("Name may not be empty.");
            return null;
        }

        return convert(activeObjects.executeInTransaction(() -> {
            AchievementEntity achievementEntity = getAchievementEntity(sanitizedAchievement.getUuid());
            if (achievementEntity == null) {
                LOGGER.warn("There was no achievement for uuid {}", sanitizedAchievement.getUuid());
                return null;
            }

            achievementEntity.setName(sanitizedAchievement.getName());
            achievementEntity.setType(sanitizedAchievement.getType().toString());
            achievementEntity.setDescription(sanitizedAchievement.getDescription());
            achievementEntity.setEnabled(sanitizedAchievement.isEnabled());
            achievementEntity.setMetaData(getMetaDataJson(sanitizedAchievement.getMetaData()));
            achievementEntity.save();
            return achievementEntity;
        }));
    }

    /**
     * Removes the achievement and its medal and badge rows in one transaction. A non-admin or a
     * null UUID is logged and ignored. An unknown UUID deletes nothing but still logs the debug
     * message.
     */
    public void deleteAchievement(String uuid) {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!userManager.isAdmin(confluenceUser.getKey())) {
            LOGGER.warn("User {} tried to delete a achievement without the needed permission.", confluenceUser.getName());
            return;
        }

        if (uuid == null) {
            LOGGER.warn("Achievement uuid is null");
            return;
        }

        // The round trip through UUID gives the canonical lower-case form. A string that is not a
        // UUID makes it throw IllegalArgumentException before any database work starts.
        String sanitizedUuid = UUID.fromString(uuid).toString();

        activeObjects.executeInTransaction(() -> {
            AchievementEntity achievementEntity = getAchievementEntity(sanitizedUuid);
            if (achievementEntity != null) {

                // Medal and badge rows are found by the achievement's numeric ID, not its UUID.
                // They are deleted before the achievement so none is left pointing at a removed
                // ID.
                MedalDao[] medalDaos = activeObjects.find(MedalDao.class, Query.select()
                    .where("ACHIEVEMENT_ID = ?", achievementEntity.getID()));
                if (medalDaos.length != 0) {
                    for (MedalDao medalDao : medalDaos) {
                        activeObjects.delete(medalDao);
                    }
                }

                BadgeEntry[] badges = activeObjects.find(BadgeEntry.class, Query.select()
                    .where("ACHIEVEMENT_ID = ?", achievementEntity.getID()));
                if (badges.length != 0) {
                    for (BadgeEntry badge : badges) {
                        activeObjects.delete(badge);
                    }
                }

                activeObjects.delete(achievementEntity);
            }
            return null;
        });

        LOGGER.debug("Achievement deleted: {}", uuid);
    }

    /**
     * Matches the UUID string exactly, without the normalisation deleteAchievement applies. When
     * includeDisabled is false, a disabled achievement counts as not found. Only the first match
     * is converted.
     */
    public Achievement getAchievement(String uuid, boolean includeDisabled) {
        List<Object> parameters = new ArrayList<>();
        String clause = "UUID = ? ";
        parameters.add(uuid);
        if (!includeDisabled) {
            clause += " AND ENABLED = ? ";
            parameters.add(true);
        }

        AchievementEntity[] achievementEntities = activeObjects.find(AchievementEntity.class,
            Query.select()
                .where(clause, parameters.toArray())
        );

        return achievementEntities.length == 0 ? null : convert(achievementEntities[0]);
    }

    public List<Achievement> getActiveAchievements(AchievementType type) {
        return getAchievements(false, type, null);
    }

    /**
     * Starts from an always-true condition so each optional filter can be appended with AND, and
     * adds each parameter in the same order as its placeholder. Example: includeDisabled false,
     * type MEDAL and term " gold " give conditions on ENABLED, TYPE and NAME LIKE with parameters
     * true, MEDAL and "%gold%". A null type, or one other than MEDAL or BADGE, adds no type
     * filter. A null or blank term adds no name filter.
     */
    public List<Achievement> getAchievements(boolean includeDisabled, AchievementType type, String term) {
        List<Object> parameters = new ArrayList<>();
        String clause = " 1=1 ";

        if (!includeDisabled) {
            clause += " AND ENABLED = ? ";
            parameters.add(true);
        }

        if (type != null) {
            if (AchievementType.MEDAL.equals(type)) {
                clause += " AND TYPE = ? ";
                parameters.add(AchievementType.MEDAL);
            } else if (AchievementType.BADGE.equals(type)) {
                clause += " AND TYPE = ? ";
                parameters.add(AchievementType.BADGE);
            }
        }

        if (term != null && !term.trim().isEmpty()) {
            clause += " AND NAME LIKE ? ";
            parameters.add("%" + term.trim() + "%");
        }

        AchievementEntity[] achievementEntities = activeObjects.find(AchievementEntity.class,
            Query.select().where(clause, parameters.toArray())
        );

        return Arrays.stream(achievementEntities).map(AchievementService::convert).collect(Collectors.toList());
    }

    /**
     * Serialises with a new ObjectMapper. Null metadata or a serialisation error gives an empty
     * string, which convert reads as no metadata.
     */
    private String getMetaDataJson(AchievementMetaData achievementMetaData) {
        String metaData = "";
        if (achievementMetaData != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                metaData = mapper.writeValueAsString(achievementMetaData);
            } catch (JsonProcessingException e) {
                LOGGER.error("Error on converting achievement meta data to json.", e);
            }
        }
        return metaData;
    }

    /**
     * Returns the first entity with exactly this UUID, enabled or not, or null when there is none.
     * Update and delete use it inside their transactions.
     */
    public AchievementEntity getAchievementEntity(String uuid) {
        Query query = Query.select().where("UUID = ?", uuid);
        AchievementEntity[] achievementEntities = activeObjects.find(AchievementEntity.class, query);
        return achievementEntities.length == 0 ? null : achievementEntities[0];
    }

    /**
     * Static so it can serve as a method reference in streams. A stored type of null falls back to
     * BADGE, while an unknown type name makes valueOf throw IllegalArgumentException.
     */
    public static Achievement convert(AchievementEntity achievementEntity) {
        if (achievementEntity == null) {
            return null;
        }

        Achievement achievement = new Achievement();
        achievement.setUuid(achievementEntity.getUuid());
        if (achievementEntity.getType() == null) {
            achievement.setType(AchievementType.BADGE);
        } else {
            achievement.setType(AchievementType.valueOf(achievementEntity.getType()));
        }
        achievement.setEnabled(achievementEntity.isEnabled());
        achievement.setName(achievementEntity.getName());
        achievement.setDescription(achievementEntity.getDescription());
        // Null or empty metadata leaves the Achievement's metadata unset. Any parse failure is
        // logged and also leaves it unset instead of failing the conversion.
        if (achievementEntity.getMetaData() != null && !achievementEntity.getMetaData().isEmpty()) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                achievement.setMetaData(mapper.readValue(achievementEntity.getMetaData(), AchievementMetaData.class));
            } catch (InvalidTypeIdException e) {
                // Older stored metadata lacks the type property; add it and read again
                if (!achievementEntity.getMetaData().contains(AchievementMetaData.class.getName())) {
                    // The retry is skipped when the JSON already names the metadata class, so such
                    // JSON that still fails leaves the metadata unset.
                    try {
                        // Reading into a plain map lets the "@class" key be inserted; the map is
                        // then written out again and read as AchievementMetaData.
                        Map<String, Object> result = mapper.readValue(achievementEntity.getMetaData(), HashMap.class);
                        result.put("@class", AchievementMetaData.class.getName());
                        achievement.setMetaData(mapper.readValue(mapper.writeValueAsString(result), AchievementMetaData.class));
                    } catch (JsonProcessingException e2) {
                        LOGGER.error("Error on converting json to achievement meta data", e);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Error on converting json to achievement meta data", e);
            }
        }

        return achievement;
    }

    /**
     * Returns a new object, so the caller's achievement is not changed. The name is trimmed but
     * stays null when null, and the description is trimmed with null becoming an empty string.
     * Metadata is shared by reference.
     */
    private static Achievement sanitize(Achievement achievement) {
        Achievement sanitized = new Achievement();
        sanitized.setType(achievement.getType());
        sanitized.setUuid(achievement.getUuid());
        sanitized.setEnabled(achievement.isEnabled());
        sanitized.setName(StringUtils.trim(achievement.getName()));
        sanitized.setDescription(StringUtils.trimToEmpty(achievement.getDescription()));
        sanitized.setMetaData(achievement.getMetaData());
        return sanitized;
    }

}
