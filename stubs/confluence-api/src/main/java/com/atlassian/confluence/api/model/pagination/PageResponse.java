// Stand-in for Confluence's API: one page of results (iterate it; e.g. `list::iterator`).
package com.atlassian.confluence.api.model.pagination;

public interface PageResponse<T> extends Iterable<T> {
}
