/*
 * Offers the five score-leader change events (day, week, month, year and overall). A parameter
 * matches whenever its event is one the user ticked, with no further condition.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.input.AwardsEventInput;

public class ScoreLeaderEventInput extends AwardsEventInput {

	public ScoreLeaderEventInput() {
		super(new AwardsEvent[]{
				AwardsEvent.SCORE_LEADER_DAY_CHANGED, AwardsEvent.SCORE_LEADER_WEEK_CHANGED,
				AwardsEvent.SCORE_LEADER_MONTH_CHANGED, AwardsEvent.SCORE_LEADER_YEAR_CHANGED,
				AwardsEvent.SCORE_LEADER_OVERALL_CHANGED});
	}
}
