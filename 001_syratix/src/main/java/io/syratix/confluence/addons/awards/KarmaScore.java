/*
 * Pairs a fixed user profile with an integer score that setScore can change after construction.
 */
package io.syratix.confluence.addons.awards;

public class KarmaScore {

    private final KarmaUserProfile karmaUserProfile;
    private int score;

    public KarmaScore(final KarmaUserProfile karmaUserProfile, final int score) {
        this.karmaUserProfile = karmaUserProfile;
        this.score = score;
    }

    public KarmaUserProfile getKarmaUserProfile() {
        return karmaUserProfile;
    }

    public int getScore() {
        return score;
    }

    public void setScore(final int score) {
        this.score = score;
    }
}
