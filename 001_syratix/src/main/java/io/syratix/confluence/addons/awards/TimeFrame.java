/*
 * Maps each scoring period, from DAY through OVERALL, to the AwardsEvent that marks a change of
 * score leader in that period, one event per constant.
 */
package io.syratix.confluence.addons.awards;

public enum TimeFrame {
    DAY(AwardsEvent.SCORE_LEADER_DAY_CHANGED),
    WEEK(AwardsEvent.SCORE_LEADER_WEEK_CHANGED),
    MONTH(AwardsEvent.SCORE_LEADER_MONTH_CHANGED),
    YEAR(AwardsEvent.SCORE_LEADER_YEAR_CHANGED),
    OVERALL(AwardsEvent.SCORE_LEADER_OVERALL_CHANGED);

    private final AwardsEvent awardsEvent;

    TimeFrame(final AwardsEvent awardsEvent) {
        this.awardsEvent = awardsEvent;
    }

    public AwardsEvent getAwardsEvent() {
        return awardsEvent;
    }
}
