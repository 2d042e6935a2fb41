/*
 * DataTables result typed to StatisticItem rows; both constructors forward to DataTables, one
 * empty and one with data and total count.
 */
package io.syratix.confluence.addons.rate.service;

import io.syratix.confluence.addons.rate.rest.pojo.StatisticItem;
import io.syratix.confluence.addons.rate.util.DataTables;

import java.util.List;

public class StatisticResults extends DataTables<StatisticItem> {

  public StatisticResults() {
    super();
  }

  public StatisticResults(List<StatisticItem> data, int recordsTotal) {
    super(data, recordsTotal);
  }
}
