// Stand-in for Confluence's API: a time zone wrapping java.util.TimeZone.
package com.atlassian.confluence.core;

public class TimeZone {
    private final java.util.TimeZone wrappedTimeZone;

    private TimeZone(java.util.TimeZone wrappedTimeZone) {
        this.wrappedTimeZone = wrappedTimeZone;
    }

    /** The zone with this id; the JVM default zone for a null id. */
    public static TimeZone getInstance(String id) {
        return new TimeZone(id == null ? java.util.TimeZone.getDefault() : java.util.TimeZone.getTimeZone(id));
    }

    public String getID() {
        return wrappedTimeZone.getID();
    }

    public java.util.TimeZone getWrappedTimeZone() {
        return wrappedTimeZone;
    }
}
