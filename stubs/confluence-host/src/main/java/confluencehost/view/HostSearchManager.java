// Stand-in for Confluence (the host): runs content searches over the host's index.
package confluencehost.view;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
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
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.user.User;

import confluencehost.view.HostContentIndex.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Queries: BooleanQuery (all must, no mustNot, and one should when there is no must; a null query
 * matches nothing), ContentTypeQuery, InSpaceQuery, MultiTextFieldQuery (every word of the text is a
 * word of one of the fields; a trailing "*" makes the last word a prefix), ContentPermissionsQuery and
 * the site search permission query (PermissionManager VIEW). Sorts: TitleSort and LowercaseFieldSort
 * compare the lower-cased text (a missing field first), ties in content id order; no sort keeps
 * content id order. A negative start or a limit below 1 is an invalid search.
 */
@Named("searchManager")
public class HostSearchManager implements SearchManager {
    private final HostContentIndex index;
    private final PermissionManager permissionManager;
    private final SpaceManager spaceManager;

    @Inject
    public HostSearchManager(HostContentIndex index, PermissionManager permissionManager, SpaceManager spaceManager) {
        this.index = index;
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
    }

    @Override
    public SearchResults search(ContentSearch search) throws InvalidSearchException {
        if (search.getStartOffset() < 0 || search.getLimit() < 1) {
            throw new InvalidSearchException("Invalid start " + search.getStartOffset() + " or limit " + search.getLimit());
        }
        List<Entry> matches = new ArrayList<>();
        for (Entry entry : index.getEntries()) {
            if (matches(search.getQuery(), entry)) {
                matches.add(entry);
            }
        }
        matches.sort(comparator(search.getSort()));
        List<SearchResult> page = new ArrayList<>();
        for (int i = search.getStartOffset(); i < matches.size() && page.size() < search.getLimit(); i++) {
            Entry entry = matches.get(i);
            String spaceKey = entry.fields.get("spacekey");
            Space space = spaceKey == null ? null : spaceManager.getSpace(spaceKey);
            page.add(new SearchResult(entry.content.getId(), entry.content.getType(), entry.content.getDisplayTitle(),
                    entry.content.getUrlPath(), spaceKey, space == null ? null : space.getName()));
        }
        return new SearchResults(page, matches.size());
    }

    private boolean matches(SearchQuery query, Entry entry) throws InvalidSearchException {
        if (query instanceof BooleanQuery) {
            BooleanQuery booleanQuery = (BooleanQuery) query;
            for (SearchQuery must : booleanQuery.getMustQueries()) {
                if (!matches(must, entry)) {
                    return false;
                }
            }
            for (SearchQuery mustNot : booleanQuery.getMustNotQueries()) {
                if (matches(mustNot, entry)) {
                    return false;
                }
            }
            if (!booleanQuery.getMustQueries().isEmpty() || booleanQuery.getShouldQueries().isEmpty()) {
                return true;
            }
            for (SearchQuery should : booleanQuery.getShouldQueries()) {
                if (matches(should, entry)) {
                    return true;
                }
            }
            return false;
        } else if (query instanceof ContentTypeQuery) {
            for (ContentTypeEnum type : ((ContentTypeQuery) query).getContentTypes()) {
                if (type.getRepresentation().equals(entry.content.getType())) {
                    return true;
                }
            }
            return false;
        } else if (query instanceof InSpaceQuery) {
            return ((InSpaceQuery) query).getSpaceKeys().contains(entry.fields.get("spacekey"));
        } else if (query instanceof MultiTextFieldQuery) {
            MultiTextFieldQuery textQuery = (MultiTextFieldQuery) query;
            for (String field : textQuery.getFields()) {
                if (textMatches(textQuery.getQuery(), entry.fields.get(field))) {
                    return true;
                }
            }
            return false;
        } else if (query instanceof ContentPermissionsQuery) {
            return mayView(((ContentPermissionsQuery) query).getUser(), entry);
        } else if (query instanceof HostSiteSearchPermissionsQueryFactory.ViewableQuery) {
            return mayView(((HostSiteSearchPermissionsQueryFactory.ViewableQuery) query).user, entry);
        } else if (query == null) {
            return false;
        }
        // Any other query type is refused here, while Confluence's search also runs many more,
        // such as date range and label queries.
        throw new InvalidSearchException("The host cannot run a " + query.getClass().getSimpleName());
    }

    private boolean mayView(User user, Entry entry) {
        return permissionManager.hasPermission(user, Permission.VIEW, entry.content);
    }

    /**
     * Words match only exactly after lower-casing; Confluence's index analyzer also stems words,
     * so a plural can find its singular there but not here.
     */
    private static boolean textMatches(String query, String value) {
        List<String> words = words(query);
        if (value == null || words.isEmpty()) {
            return false;
        }
        boolean prefix = query.trim().endsWith("*");
        List<String> valueWords = words(value);
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            boolean lastPrefix = prefix && i == words.size() - 1;
            if (valueWords.stream().noneMatch(each -> lastPrefix ? each.startsWith(word) : each.equals(word))) {
                return false;
            }
        }
        return true;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.removeIf(String::isEmpty);
        return words;
    }

    private static Comparator<Entry> comparator(SearchSort sort) {
        Comparator<Entry> byId = Comparator.comparingLong(entry -> entry.content.getId());
        if (sort == null) {
            // With no sort, matches keep content id order; Confluence's Lucene search ranks them
            // by relevance score instead.
            return byId;
        }
        String field = sort instanceof TitleSort ? "title" : ((LowercaseFieldSort) sort).getFieldName();
        Comparator<Entry> byField = Comparator.comparing(entry -> {
            String value = entry.fields.get(field);
            return value == null ? "" : value.toLowerCase(Locale.ROOT);
        });
        if (sort.getOrder() == SearchSort.Order.DESCENDING) {
            byField = byField.reversed();
        }
        return byField.thenComparing(byId);
    }
}
