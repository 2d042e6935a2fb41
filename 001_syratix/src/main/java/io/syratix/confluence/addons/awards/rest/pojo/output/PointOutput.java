/*
 * Output type carrying a number of points for scheme configuration; as a boxed Integer it stays
 * null until set.
 */
package io.syratix.confluence.addons.awards.rest.pojo.output;

import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

public class PointOutput extends Output {

    @SchemeConfig
    private Integer points;

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

}
