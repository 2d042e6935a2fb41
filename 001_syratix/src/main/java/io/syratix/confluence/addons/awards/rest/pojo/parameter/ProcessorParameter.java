/*
 * Carries what a processor needs for one run: the awards event, an optional Confluence event, a
 * hash, a context ID and extra string parameters, all fixed at construction. The user profile and
 * time zone are the only mutable parts and start unset. A caller fills them in through their
 * setters before a processor reads them.
 */
package io.syratix.confluence.addons.awards.rest.pojo.parameter;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.event.events.ConfluenceEvent;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.KarmaUserProfile;

public class ProcessorParameter {

    /**
     * Used by the constructors that take no hash and by AchievementProcessorParameter.
     */
    public static final int DEFAULT_EVENT_HASH = 0;

    private final AwardsEvent awardsEvent;
    private final ConfluenceEvent confluenceEvent;
    private KarmaUserProfile karmaUserProfile;
    private TimeZone karmaUserTimezone;
    private final String contextId;
    private final int eventHash;
    private final String[] parameters;

    /**
     * The shorter constructors all delegate with an empty context ID and no extra parameters, so
     * getParameters returns an empty array, not null.
     */
    public ProcessorParameter(AwardsEvent awardsEvent) {
        this(awardsEvent, null, DEFAULT_EVENT_HASH, "");
    }

    public ProcessorParameter(AwardsEvent awardsEvent, ConfluenceEvent confluenceEvent) {
        this(awardsEvent, confluenceEvent, DEFAULT_EVENT_HASH, "");
    }

    public ProcessorParameter(AwardsEvent awardsEvent, ConfluenceEvent confluenceEvent, int eventHash) {
        this(awardsEvent, confluenceEvent, eventHash, "");
    }

    /**
     * The varargs array is kept as passed, so a caller that hands in its own array shares it with
     * this object.
     */
    public ProcessorParameter(AwardsEvent awardsEvent, ConfluenceEvent confluenceEvent, int eventHash, String contextId, String... parameters) {
        this.awardsEvent = awardsEvent;
        this.confluenceEvent = confluenceEvent;
        this.eventHash = eventHash;
        this.contextId = contextId;
        this.parameters = parameters;
        this.karmaUserProfile = null;
    }

    public String getContextId() {
        return contextId;
    }

    public String setContextId() {
        return contextId;
    }

    public int getEventHash() {
        return eventHash;
    }

    public ConfluenceEvent getConfluenceEvent() {
        return confluenceEvent;
    }

    public AwardsEvent getAwardsEvent() {
        return awardsEvent;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setKarmaUserProfile(KarmaUserProfile karmaUserProfile) {
        this.karmaUserProfile = karmaUserProfile;
    }

    public KarmaUserProfile getKarmaUserProfile() {
        return karmaUserProfile;
    }

    public TimeZone getKarmaUserTimezone() {
        return karmaUserTimezone;
    }

    public void setKarmaUserTimezone(TimeZone karmaUserTimezone) {
        this.karmaUserTimezone = karmaUserTimezone;
    }

}
