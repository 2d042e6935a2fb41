package io.syratix.atlassian.sdk.internal.service;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Metadata stored as JSON in the content property read by {@link SyratixMetadataService}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyratixMetadata {

    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
