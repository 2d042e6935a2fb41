/*
 * Offers only the achievement-added event, and narrows matching further to the achievement types
 * the user ticked.
 */
package io.syratix.confluence.addons.awards.rest.pojo.input.events;

import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;
import io.syratix.confluence.addons.awards.AchievementType;
import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.rest.pojo.input.AwardsEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.AchievementProcessorParameter;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;

import java.util.Arrays;

public class AchievementEventInput extends AwardsEventInput {

	/**
	 * Holds the ticked achievement types. A null or empty array makes isValid always false.
	 */
	@SchemeConfig(variant = SchemeConfig.Variant.CHECKBOX)
	private AchievementType[] types;

	public AchievementEventInput() {
		super(new AwardsEvent[]{AwardsEvent.ACHIEVEMENT_ADDED});
	}

	/**
	 * The parent check runs first. The instanceof test must come before the lambda, because the
	 * lambda casts the parameter to AchievementProcessorParameter. The result is true when the
	 * achievement's type equals any ticked type; for example, ticked {A, B} with an achievement of
	 * type B gives true.
	 */
	@Override
	public boolean isValid(ProcessorParameter processorParameter) {
		if (!super.isValid(processorParameter) || !(processorParameter instanceof AchievementProcessorParameter) ||
				this.types == null || this.types.length <= 0) {
			return false;
		}
		return Arrays.stream(this.types)
				.anyMatch(type -> type.equals(((AchievementProcessorParameter) processorParameter).getAchievement().getType()));
	}

	public AchievementType[] getTypes() {
		return this.types;
	}

	public void setTypes(AchievementType[] types) {
		this.types = types;
	}
}
