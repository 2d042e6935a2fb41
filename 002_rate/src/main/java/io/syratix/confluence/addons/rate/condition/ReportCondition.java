/*
 * Web-item condition that shows report entries only to users with global statistic permission. It
 * ignores the context, takes the current remote user's key from the user manager, and leaves the
 * decision to StatisticService.
 */
package io.syratix.confluence.addons.rate.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.sal.api.user.UserKey;

import io.syratix.confluence.addons.rate.service.ConfluenceServices;
import io.syratix.confluence.addons.rate.service.StatisticService;

public class ReportCondition extends BaseConfluenceCondition {

    private StatisticService statisticService;
    private final ConfluenceServices services;

    public ReportCondition(StatisticService statisticService, ConfluenceServices services) {
        this.statisticService = statisticService;
        this.services = services;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        // For an anonymous request the key may be null, and how that is treated is up to
        // hasGlobalStatisticPermissions.
        UserKey userKey = services.getUserManager().getRemoteUserKey();
        return statisticService.hasGlobalStatisticPermissions(userKey);
    }
}
