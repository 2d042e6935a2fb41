/*
 * Form describing a processor: a hidden id, an on/off switch, a required name, a description and a
 * nested metadata object with inputs and outputs. The SchemeConfig annotations decide how each
 * field is rendered, and the validation annotations decide which saves are rejected.
 */
package io.syratix.confluence.addons.awards.rest.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class", defaultImpl = Processor.class)
public class Processor extends Form {
    @SchemeConfig(variant = SchemeConfig.Variant.HIDDEN)
    private String uuid = "";

    @SchemeConfig
    private boolean enabled = true;

    @NotNull
    @Size(min = 1, message = "io.syratix.atlassian.sdk.auiforms.response.field.error.NotEmpty")
    @SchemeConfig
    private String name = "";

    @SchemeConfig(variant = SchemeConfig.Variant.TEXTAREA)
    private String description = "";

    @Valid
    @SchemeConfig
    private ProcessorMetaData metaData;

    public Processor() {
        super(Processor.class.getName());
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * An empty metadata object is created on first access, so callers can chain
     * getMetaData().getInputs() without a null check. A null passed to setMetaData is replaced
     * again on the next read.
     */
    public ProcessorMetaData getMetaData() {
        if (metaData == null) {
            metaData = new ProcessorMetaData();
        }
        return this.metaData;
    }

    public void setMetaData(ProcessorMetaData metaData) {
        this.metaData = metaData;
    }
}
