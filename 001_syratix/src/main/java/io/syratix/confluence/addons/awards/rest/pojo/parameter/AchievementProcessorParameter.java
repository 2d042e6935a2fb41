/*
 * Adds to the processor parameter the achievement being processed and the set of achievement UUIDs
 * already visited, and passes the achievement's UUID on as the context ID. Constructors that take
 * an achievement record its UUID in that set. Passing one set along to each new parameter lets
 * isProcessed spot an achievement that is reached a second time.
 */
package io.syratix.confluence.addons.awards.rest.pojo.parameter;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.Achievement;

import java.util.HashSet;
import java.util.Set;

public class AchievementProcessorParameter extends ProcessorParameter {

    private Achievement achievement;
    private Set<String> processedAchievementUuids = new HashSet<>();

    /**
     * Without an achievement, the context ID is the empty string from the three-argument parent
     * constructor, the achievement is null and the visited set starts empty.
     */
    public AchievementProcessorParameter(AwardsEvent awardsEvent) {
        super(awardsEvent, null, DEFAULT_EVENT_HASH);
    }

    public AchievementProcessorParameter(AwardsEvent awardsEvent, Achievement achievement, String... parameters) {
        this(awardsEvent, achievement, new HashSet<>(), parameters);
    }

    public AchievementProcessorParameter(AwardsEvent awardsEvent, Achievement achievement, Set<String> processedAchievementUuids, String... parameters) {
        super(awardsEvent, null, DEFAULT_EVENT_HASH, achievement.getUuid(), parameters);
        this.achievement = achievement;
        // The given set is stored, not copied, so the UUID added here is also seen by whoever
        // passed it in. Both the set and the achievement must be non-null.
        this.processedAchievementUuids = processedAchievementUuids;
        processedAchievementUuids.add(achievement.getUuid());
    }

    public boolean isProcessed(Achievement achievement) {
        return processedAchievementUuids.contains(achievement.getUuid());
    }

    public Set<String> getProcessedAchievementUuids() {
        return processedAchievementUuids;
    }

    public Achievement getAchievement() {
        return achievement;
    }

    public void setAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

}
