/*
 * Form holding the daily medal quota; the field carries SchemeConfig and starts at
 * DEFAULT_MEDAL_QUOTA_PER_DAY, which is 2, until it is set.
 */
package io.syratix.confluence.addons.awards.forms;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

public class AchievementSettings extends Form {
	public static final int DEFAULT_MEDAL_QUOTA_PER_DAY = 2;
	@SchemeConfig
	private Integer medalQuotaPerDay = DEFAULT_MEDAL_QUOTA_PER_DAY;

	public AchievementSettings() {
		// Registers the form under this class's fully qualified name.
		super(AchievementSettings.class.getName());
	}

	public Integer getMedalQuotaPerDay() {
		return medalQuotaPerDay;
	}

	public void setMedalQuotaPerDay(Integer medalQuotaPerDay) {
		this.medalQuotaPerDay = medalQuotaPerDay;
	}
}
