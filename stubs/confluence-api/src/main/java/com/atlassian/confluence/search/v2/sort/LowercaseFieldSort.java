// Stand-in for Confluence's API: sorts results by the lower-cased value of an index field.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.search.v2.SearchSort;

public class LowercaseFieldSort implements SearchSort {
    private final String fieldName;
    private final Order order;

    public LowercaseFieldSort(String fieldName, Order order) {
        this.fieldName = fieldName;
        this.order = order;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public Order getOrder() {
        return order;
    }
}
