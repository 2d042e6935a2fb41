/*
 * Searches the index for content of the enabled types (pages, blog posts) and narrows the hits by
 * space, title and permission filters. Each hit becomes a StatisticItem that carries per-category
 * ratings and feedback. Results come back one page at a time, together with the total hit count
 * that callers use to decide whether to fetch another page. Resetting runs the same search in
 * pages of 500 and clears ratings on each hit in a space the current user administers. Who may see
 * and reset statistics depends on the add-on settings, site admin status and a configurable list
 * of groups.
 */
package io.syratix.confluence.addons.rate.service;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.SiteSearchPermissionsQueryFactory;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentPermissionsQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.MultiTextFieldQuery;
import com.atlassian.confluence.search.v2.sort.LowercaseFieldSort;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;

import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.rest.pojo.StatisticItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class StatisticService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticService.class);

    private final FeedbackService feedbackService;

    private final PermissionManager permissionManager;

    private final CategoryService categoryService;

    private final SearchManager searchManager;

    private final PersistenceService persistenceService;

    private final RatingService ratingService;

    private final I18nResolver i18nResolver;

    private final AccessModeService accessModeService;

    private final ConfluenceServices services;

    private final SiteSearchPermissionsQueryFactory siteSearchPermissionsQueryFactory;

    @Inject
    public StatisticService(CategoryService categoryService, FeedbackService feedbackService, PersistenceService persistenceService,
            RatingService ratingService, @ComponentImport SearchManager searchManager, @ComponentImport PermissionManager permissionManager,
            I18nResolver i18nResolver, AccessModeService accessModeService, ConfluenceServices services,
            @ComponentImport SiteSearchPermissionsQueryFactory siteSearchPermissionsQueryFactory) {
        this.feedbackService = feedbackService;
        this.permissionManager = permissionManager;
        this.categoryService = categoryService;
        this.searchManager = searchManager;
        this.persistenceService = persistenceService;
        this.ratingService = ratingService;
        this.i18nResolver = i18nResolver;
        this.accessModeService = accessModeService;
        this.services = services;
        this.siteSearchPermissionsQueryFactory = siteSearchPermissionsQueryFactory;
    }

    /**
     * The filters are joined with AND one after another, starting from the content type query.
     * Only the exact string "desc" switches to descending order; any other value, null included,
     * keeps ascending. The method returns null when the search manager rejects the query, so
     * callers must check for that.
     */
    public StatisticResults getStatisticResults(Set<String> spaceKeys, String title, int offset, int limit, String order, String orderBy) {
        SearchQuery query = getContentTypeQuery();

        if (spaceKeys != null && !spaceKeys.isEmpty()) {
            query = BooleanQuery.andQuery(query, new InSpaceQuery(spaceKeys));
        }


        // The title must match either the term as given or the term with a trailing wildcard, so
        // "Rel" also finds titles with terms that begin with Rel, such as Release.
        if (StringUtils.isNotBlank(title)) {
            // add title query
            query = BooleanQuery.andQuery(query, BooleanQuery
                    .orQuery(new MultiTextFieldQuery(title, "title"),
                             new MultiTextFieldQuery(title + "*", "title")));
        }

        SearchSort.Order searchOrder = SearchSort.Order.ASCENDING;

        if (order != null && order.equals("desc")) {
            searchOrder = SearchSort.Order.DESCENDING;
        }

        SearchSort sort = new TitleSort(searchOrder);

        // Without orderBy the hits are sorted by title. With it, orderBy is used as an index field
        // name and sorted case-insensitively, except that "spaceName" is mapped to the spacekey
        // field, so sorting by space name actually sorts by space key.
        if (orderBy != null) {
            orderBy = "spaceName".equals(orderBy) ? "spacekey" : orderBy;
            sort = new LowercaseFieldSort(orderBy, searchOrder);
        }

        try {
            List<StatisticItem> statisticItems = new ArrayList<StatisticItem>();
            int recordsTotal = 0;

            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            // Users with global statistic permissions are filtered by their own content
            // permissions. Everyone else, including anonymous requests, gets the site search
            // permissions filter from the factory.
            if (user != null && hasGlobalStatisticPermissions(user.getKey())) {
                query = BooleanQuery.andQuery(query, ContentPermissionsQuery.builder().user(user).build());
            } else {
                query = BooleanQuery.andQuery(query, siteSearchPermissionsQueryFactory.create());
            }

            for (SearchResults searchResults : search(query, sort, offset, limit)) {
                // This is the total count reported by the search, not the size of this page: with
                // 1200 matches and limit 500, the page holds 500 items but recordsTotal is 1200.
                recordsTotal = searchResults.getUnfilteredResultsCount();

                for (SearchResult searchResult : searchResults.getAll()) {
                    // The category list is loaded again for each hit and passed to the item along
                    // with the rating and feedback services.
                    statisticItems.add(new StatisticItem(searchResult, categoryService.getCategories(true), ratingService, feedbackService));
                }
            }
            return new StatisticResults(statisticItems, recordsTotal);
        } catch (InvalidSearchException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Convenience overload that returns the first 500 hits in ascending title order.
     */
    public StatisticResults getStatisticResults(Set<String> spaceKeys, String title) {
        return getStatisticResults(spaceKeys, title, 0, 500, null, null);
    }

    /**
     * In read-only mode the caller gets a ReadOnlyException with a localized message, while a user
     * without reset rights gets a silent no-op. Only the first page is requested here; the private
     * overload walks through the rest.
     */
    public void resetStatistic(Set<String> spaceKeys, String title) {
        if (accessModeService.isReadOnlyAccessModeEnabled()) {
            throw new ReadOnlyException(this.i18nResolver.getText("io.syratix.confluence.addons.rate.read.only.mode.statistic.reset.banner.message"));
        }
        if (!canReset()) {
            return;
        }
        resetStatistic(spaceKeys, title, 0, 500);
    }

    private void resetStatistic(Set<String> spaceKeys, String title, int offset, int limit) {
        StatisticResults statisticResults = getStatisticResults(spaceKeys, title, offset, limit, null, null);
        // A rejected search gives no results, so nothing is reset.
        if (statisticResults == null) {
            return;
        }

        for (StatisticItem statisticItem : statisticResults.getData()) {
            Space space = services.getSpaceManager().getSpace(statisticItem.getSpaceKey());

            // Even a user allowed by canReset only clears content in spaces where they hold
            // ADMINISTER permission; all other hits are skipped.
            if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, space)) {
                // The content id from the index is looked up in the page manager, and hits whose
                // content no longer exists are skipped.
                ContentEntityObject contentEntityObject = services.getPageManager().getById(statisticItem.getContentId());

                if (contentEntityObject != null) {
                    ratingService.resetContentStatistic(contentEntityObject, new ArrayList<>());
                }
            }
        }

        // Moves on to the next page while the total exceeds offset plus 500. With 1200 matches the
        // calls run at offsets 0, 500 and 1000, and the last call stops because 1200 is not above
        // 1500.
        if (statisticResults.getRecordsTotal() > (offset + 500)) {
            resetStatistic(spaceKeys, title, offset + limit, limit);
        }
    }

    /**
     * Runs exactly one paged search and wraps it in a list, so the caller's loop sees a single
     * result set.
     */
    private List<SearchResults> search(SearchQuery query, SearchSort sort, int offset, int limit) throws InvalidSearchException {
        List<SearchResults> allSearchResults = new ArrayList<SearchResults>();

        SearchResults  searchResults = searchManager.search(new ContentSearch(query, sort, offset, limit));

        allSearchResults.add(searchResults);

        return allSearchResults;
    }

    /**
     * Builds the type filter from the settings: both types give an OR of page and blog post, a
     * single type gives an OR around just that one, and neither gives null.
     */
    private SearchQuery getContentTypeQuery() {
        Settings settings = persistenceService.getSettings();

        if (settings.isPageEnabled() && settings.isBlogpostEnabled()) {
            return BooleanQuery.orQuery(new ContentTypeQuery(ContentTypeEnum.PAGE), new ContentTypeQuery(ContentTypeEnum.BLOG));
        } else if (settings.isPageEnabled()) {
            return BooleanQuery.orQuery(new ContentTypeQuery(ContentTypeEnum.PAGE));
        } else if (settings.isBlogpostEnabled()) {
            return BooleanQuery.orQuery(new ContentTypeQuery(ContentTypeEnum.BLOG));
        } else {
            return null;
        }
    }

    /**
     * Resetting needs the resettable setting plus either site admin rights, or the option that
     * lets statistic groups reset combined with membership in one of those groups.
     */
    public boolean canReset() {
        Settings settings = persistenceService.getSettings();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return settings.isResettableSpaceStatistic()
            && (services.getUserManager().isAdmin(user.getKey()) || settings.isStatisticUserGroupsCanReset() && hasGlobalStatisticPermissions(user.getKey()));
    }

    /**
     * A null key fails and site admins always pass. Otherwise the settings value is split on
     * commas, each entry is trimmed, and the user passes at the first group they belong to;
     * "stats-team, managers" checks stats-team and managers. A null or blank setting returns
     * false.
     */
    public boolean hasGlobalStatisticPermissions(UserKey userKey) {
        if (userKey == null) {
            return false;
        }
        if (services.getUserManager().isAdmin(userKey)) {
            return true;
        }

        String statisticUserGroup = persistenceService.getSettings().getStatisticUserGroups();

        // a group is defined as comma separated list
        if (statisticUserGroup != null && !statisticUserGroup.isBlank()) {
            Set<String> statisticUserGroups = new HashSet<>(Arrays.asList(statisticUserGroup.split(",")));

            for (String userGroup : statisticUserGroups) {
                if (services.getUserManager().isUserInGroup(userKey, userGroup.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

}
