/*
 * Output type that carries the UUID of an achievement; the field is marked for the form scheme
 * configuration and is filled in through the achievements autocomplete REST path.
 */
package io.syratix.confluence.addons.awards.rest.pojo.output;

import io.syratix.atlassian.sdk.auiforms.annotation.Autocomplete;
import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

public class AchievementOutput extends Output {

    @Autocomplete(restPath = "syratix-awards/1.0/achievements/autocomplete", type = Autocomplete.Type.CUSTOM)
    @SchemeConfig
    private String achievementUuid;

    public String getAchievementUuid() {
        return achievementUuid;
    }

    public void setAchievementUuid(String achievementUuid) {
        this.achievementUuid = achievementUuid;
    }

}
