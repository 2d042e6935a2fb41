/*
 * Lists the two achievement kinds, BADGE and MEDAL.
 */
package io.syratix.confluence.addons.awards;

public enum AchievementType {
    BADGE,
    MEDAL
}
