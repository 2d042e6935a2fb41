/*
 * Holds a processor's input list and output list for the form builder and for JSON storage. Each
 * RepeatableSchemeConfig names the concrete item classes a user may add: fourteen for inputs and
 * two for outputs. SchemeFactoryTest shows that the first class listed becomes the first option
 * offered.
 */
package io.syratix.confluence.addons.awards.rest.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.syratix.atlassian.sdk.auiforms.annotation.RepeatableSchemeConfig;
import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;
import io.syratix.confluence.addons.awards.rest.pojo.input.Input;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.AchievementEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.DecreaseEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.ScoreLeaderEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.UserEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.AttachmentEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.BlogPostEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.CommentEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.LabelEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.LikeEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.PageEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.PageLinksEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.SearchedEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.SecurityEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.confluence.SpaceEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.output.AchievementOutput;
import io.syratix.confluence.addons.awards.rest.pojo.output.Output;
import io.syratix.confluence.addons.awards.rest.pojo.output.PointOutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public class ProcessorMetaData implements Serializable {

    /**
     * All inputs must be valid for the outputs to run.
     */
    @RepeatableSchemeConfig(classes = {
            AttachmentEventInput.class, BlogPostEventInput.class, CommentEventInput.class, LabelEventInput.class,
            LikeEventInput.class, PageEventInput.class, PageLinksEventInput.class, SearchedEventInput.class,
            SecurityEventInput.class, SpaceEventInput.class, AchievementEventInput.class, DecreaseEventInput.class,
            ScoreLeaderEventInput.class, UserEventInput.class})
    @SchemeConfig
    private List<Input> inputs = new ArrayList<>();

    /**
     * New output items can be only PointOutput or AchievementOutput.
     */
    @RepeatableSchemeConfig(classes = {PointOutput.class, AchievementOutput.class})
    @SchemeConfig
    private List<Output> outputs = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so adding to it, as the tests do, changes this object
     * directly.
     */
    public List<Input> getInputs() {
        return inputs;
    }

    /**
     * Replaces the list reference and stores null as given; only the field initializer supplies an
     * empty list.
     */
    public void setInputs(List<Input> inputs) {
        this.inputs = inputs;
    }

    /**
     * This is also the live list. SchemeFactoryTest builds each item's scheme from its runtime
     * class, so a PointOutput item yields a "points" field.
     */
    public List<Output> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<Output> outputs) {
        this.outputs = outputs;
    }
}
