/*
 * Web-item condition that offers the reset-statistics item only when the settings enable
 * resettable statistics and the instance is in read-write access mode.
 */
package io.syratix.confluence.addons.rate.condition;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.PersistenceService;

public class ResetContentStatisticCondition extends BaseConfluenceCondition {
    private final PersistenceService persistenceService;
    private AccessModeService accessModeService;

    public ResetContentStatisticCondition(PersistenceService persistenceService, AccessModeService accessModeService) {
        this.persistenceService = persistenceService;
        this.accessModeService = accessModeService;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        Settings settings = persistenceService.getSettings();
        // Because the settings check runs first, the access-mode lookup is skipped when resetting
        // is disabled. In read-only mode the item is hidden even when resetting is enabled.
        return settings.isResettableContentStatistic() && AccessMode.READ_WRITE.equals(accessModeService.getAccessMode());
    }

    /**
     * This setter replaces the access mode service injected through the constructor.
     */
    public void setAccessModeService(AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }
}
