/*
 * Carries one page of a paged list to a view: the page's elements, the page size, the current page
 * number and the total page count. The four values are set independently; nothing here derives one
 * from another or checks that they agree.
 */
package io.syratix.confluence.addons.awards.util;

import java.util.List;

/**
 * One page of elements. The page elements stay null until they are set.
 *
 * @param <T> type of the elements
 */
public class Pager<T> {

    private int elementsPerPage;
    private List<T> pageElements;
    private int currentPage;
    private int pageCount;

    public int getElementsPerPage() {
        return elementsPerPage;
    }

    public void setElementsPerPage(final int elementsPerPage) {
        this.elementsPerPage = elementsPerPage;
    }

    public List<T> getPageElements() {
        return pageElements;
    }

    public void setPageElements(final List<T> pageElements) {
        this.pageElements = pageElements;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(final int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(final int pageCount) {
        this.pageCount = pageCount;
    }
}
