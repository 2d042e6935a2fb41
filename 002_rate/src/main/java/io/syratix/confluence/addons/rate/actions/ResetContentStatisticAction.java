/*
 * Web action that clears the rating statistics of its bound page. It returns "success" only when
 * the current user holds edit permission on that page, and "error" otherwise. The page arrives
 * through the PageAware setter before execute runs.
 */
package io.syratix.confluence.addons.rate.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import io.syratix.confluence.addons.rate.service.RatingService;

import java.util.ArrayList;

public class ResetContentStatisticAction extends ConfluenceActionSupport implements PageAware {
    private AbstractPage page;
    private RatingService ratingService;

    public ResetContentStatisticAction(RatingService ratingService) {
        this.ratingService = ratingService;
    }

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    /**
     * The framework requires neither a page nor its latest version, though view permission is
     * still required. Edit permission is checked separately in execute.
     */
    @Override
    public boolean isPageRequired() {
        return false;
    }

    @Override
    public boolean isLatestVersionRequired() {
        return false;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    public String execute() {
        if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
            ratingService.resetContentStatistic(page, new ArrayList<>());
            return "success";
        }
        return "error";
    }
}
