/*
 * Serializable holder for a list of rows plus total and filtered counts, read field by field
 * through JAXB. The list constructor sets both counts to the same total, and addData appends rows
 * without changing either count.
 */
package io.syratix.confluence.addons.rate.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class DataTables<T> implements Serializable {

    private int recordsTotal;
    private int recordsFiltered;
    private final List<T> data = new ArrayList<>();

    public DataTables() {
        // no-op
    }

    public DataTables(List<T> data, int recordsTotal) {
        this.data.addAll(data);
        this.recordsTotal = recordsTotal;
        this.recordsFiltered = recordsTotal;
    }

    public void addData(final List<T> data) {
        this.data.addAll(data);
    }

    public int getRecordsTotal() { return this.recordsTotal; }

    public int getRecordsFiltered() { return this.recordsFiltered; }

    public List<T> getData() { return this.data; }

}
