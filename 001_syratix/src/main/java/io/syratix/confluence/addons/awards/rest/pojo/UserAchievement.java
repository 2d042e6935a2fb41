/*
 * Immutable pair of an achievement with a counter and a progress percentage, all fixed at
 * construction.
 */
package io.syratix.confluence.addons.awards.rest.pojo;

public class UserAchievement {
    private Achievement achievement;
    private double progressPercentage;
    private int counter;

    /**
     * Note the argument order: counter comes before progressPercentage.
     */
    public UserAchievement(Achievement achievement, int counter, double progressPercentage) {
        this.achievement = achievement;
        this.counter = counter;
        this.progressPercentage = progressPercentage;
    }

    public Achievement getAchievement() {
        return achievement;
    }

    public double getProgressPercentage() {
        return progressPercentage;
    }

    public int getCounter() {
        return counter;
    }
}
