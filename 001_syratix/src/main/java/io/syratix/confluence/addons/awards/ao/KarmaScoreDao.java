/*
 * Active Objects row in KarmaScore holding one KarmaUser's scores as ints for day, week, month,
 * year and overall, plus last-updated and last-event times as longs and a rescore flag. Each
 * period is its own column, so adding a period needs a new getter and setter pair.
 */
package io.syratix.confluence.addons.awards.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("KarmaScore")
public interface KarmaScoreDao extends Entity {

    public void setKarmaUser(final KarmaUser karmaUser);

    public KarmaUser getKarmaUser();

    public int getDayScore();

    public void setDayScore(final int dayScore);

    public int getWeekScore();

    public void setWeekScore(final int weekScore);

    public int getMonthScore();

    public void setMonthScore(final int monthScore);

    public int getYearScore();

    public void setYearScore(final int yearScore);

    public int getOverallScore();

    public void setOverallScore(final int overallScore);

    public long getLastUpdated();

    public void setLastUpdated(final long lastUpdated);

    public long getLastEventDate();

    public void setLastEventDate(final long lastEventDate);

    public void setRescore(final boolean rescore);

    public boolean getRescore();

}
