/*
 * Serves the /processor REST endpoints and the form-controller hooks for processors, passing every
 * create, update, delete and list call to the ProcessorService and serializing results to JSON
 * with the inherited MAPPER. Saves return 412 when the service gives back no processor or one
 * without a uuid. Form rendering starts with the base class's schemes. getSchemeOfForm then finds
 * the metaData entity scheme and pairs each child of its repeatable inputs and outputs with the
 * list element at the same position. modifyScheme sets labels and descriptions from i18n keys
 * built from the element's class name. For inputs it also fills in the option lists for supported
 * events or time frames.
 */
package io.syratix.confluence.addons.awards.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.atlassian.sdk.auiforms.Form;
import io.syratix.atlassian.sdk.auiforms.annotation.SchemeConfig;
import io.syratix.atlassian.sdk.auiforms.rest.entities.EntityScheme;
import io.syratix.atlassian.sdk.auiforms.rest.entities.FieldOptionScheme;
import io.syratix.atlassian.sdk.auiforms.rest.entities.FieldScheme;
import io.syratix.atlassian.sdk.auiforms.rest.entities.RepeatableScheme;
import io.syratix.atlassian.sdk.auiforms.rest.entities.Scheme;
import io.syratix.atlassian.sdk.auiforms.rest.entities.controller.FormController;
import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.TimeFrame;
import io.syratix.confluence.addons.awards.rest.pojo.Processor;
import io.syratix.confluence.addons.awards.rest.pojo.ProcessorMetaData;
import io.syratix.confluence.addons.awards.rest.pojo.input.AwardsEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.input.Input;
import io.syratix.confluence.addons.awards.rest.pojo.input.events.ScoreLeaderEventInput;
import io.syratix.confluence.addons.awards.rest.pojo.output.Output;
import io.syratix.confluence.addons.awards.services.ProcessorService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/processor")
@Produces({MediaType.APPLICATION_JSON})
public class ProcessorResource extends FormController {
    // Compared against scheme.getName() to find the metaData entity scheme, its repeatable inputs
    // and outputs lists, and the events and timeFrames fields inside one input.
    public static final String NAME_META_DATA_INPUTS_EVENTS = "metaData[inputs][][events][]";
    public static final String NAME_META_DATA_INPUTS_TIMEFRAMES = "metaData[inputs][][timeFrames][]";
    public static final String NAME_META_DATA = "metaData";
    public static final String NAME_META_DATA_INPUTS = "metaData[inputs]";
    public static final String NAME_META_DATA_OUTPUTS = "metaData[outputs]";
    private final ProcessorService processorService;

    // Processor.class given to the base controller is the form type it builds schemes for; the
    // resolver and user manager are imported from the host through ComponentImport.
    public ProcessorResource(ProcessorService processorService, @ComponentImport I18nResolver i18nResolver, @ComponentImport UserManager userManager) {
        super(i18nResolver, userManager, Processor.class);
        this.processorService = processorService;
    }

    // The service returns the stored processor, and buildProcessorResponse turns a null result or
    // one without a uuid into 412 instead of 200.
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addProcessor(Processor processor) {
        Processor newProcessor = processorService.addProcessor(processor);
        return buildProcessorResponse(newProcessor);
    }

    // Same response rules as addProcessor; the saved copy from the service is serialized, not the
    // request body.
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateProcessor(Processor processor) {
        Processor updatedProcessor = processorService.updateProcessor(processor);
        return buildProcessorResponse(updatedProcessor);
    }

    // Answers 200 once the service call returns without throwing; nothing from the service is
    // checked.
    @DELETE
    @Path("/{uuid}")
    public Response deleteProcessor(@PathParam("uuid") String uuid) {
        processorService.deleteProcessor(uuid);
        return Response.ok().build();
    }

    // The flag is handed to updateProcessors as is; a missing status query parameter binds as
    // false because the parameter is a primitive boolean.
    @PUT
    @Path("/status")
    public Response updateProcessorsStatus(@QueryParam("status") boolean status) {
        processorService.updateProcessors(status);
        return Response.ok().build();
    }

    @GET
    public Response getProcessor(@QueryParam("includeDisabled") Boolean includeDisabled) {
        List<Processor> processors = processorService.getProcessors(includeDisabled != null && includeDisabled);
        if (processors != null) {
            try {
                return Response.ok(MAPPER.writeValueAsString(processors)).build();
            } catch (Exception e) {
                return Response.serverError().build();
            }
        }
        return Response.serverError().build();
    }

    private Response buildProcessorResponse(Processor processor) {
        // A processor the service refused to save is null
        if (processor == null || processor.getUuid() == null) {
            // An empty uuid string is not null, so only a null uuid takes this 412 branch; the
            // body is empty.
            return Response.status(Response.Status.PRECONDITION_FAILED).entity(null).build();
        } else {
            try {
                // Serialization happens here rather than by the JAX-RS provider, so an IOException
                // can be caught and turned into a 500 after printing the stack trace.
                String responseBody = MAPPER.writeValueAsString(processor);
                return Response.ok(responseBody).build();
            } catch (IOException e) {
                e.printStackTrace();
                return Response.serverError().build();
            }
        }

    }

    // The id is ignored; every form handled here is a Processor.
    @Override
    public Class<? extends Form> getFormClass(String id) {
        return Processor.class;
    }

    @Override
    public Form getForm(String id) {
        // A null, empty or whitespace-only id such as "  " yields a fresh unsaved Processor; any
        // other id is looked up through the service.
        if (id != null && !id.trim().isEmpty()) {
            return processorService.getProcessors(id);
        } else
            return new Processor();
    }

    @Override
    public Form saveForm(Form form) {
        if (form instanceof Processor) {
            Processor processor = (Processor) form;
            // Chooses update or insert by uuid: "abc" updates, while null, "" or "  " adds a new
            // processor. A form that is not a Processor is not saved and null is returned.
            if (processor.getUuid() != null && !"".equals(processor.getUuid().trim())) {
                return processorService.updateProcessor(processor);
            } else {
                return processorService.addProcessor(processor);
            }
        } else
            return null;
    }

    @Override
    public List<Scheme> getSchemeOfForm(Form form) {
        // The base schemes are adjusted in place; only a Processor with non-null metadata gets the
        // extra labels and options.
        List<Scheme> schemes = super.getSchemeOfForm(form);
        if (form instanceof Processor) {
            Processor processor = (Processor) form;
            ProcessorMetaData metaData = processor.getMetaData();

            if (metaData != null) {
                List<Input> inputs = metaData.getInputs();
                List<Output> outputs = metaData.getOutputs();

                schemes.stream().forEach(scheme -> {
                    if (NAME_META_DATA.equals(scheme.getName()) && Scheme.Type.ENTITY.equals(scheme.getType())) {
                        EntityScheme metaDataEntityScheme = (EntityScheme) scheme;

                        metaDataEntityScheme.getSchemes().stream().forEach(metaDataScheme -> {
                            if (Scheme.Type.REPEATABLE.equals(metaDataScheme.getType())) {
                                if (NAME_META_DATA_INPUTS.equals(metaDataScheme.getName())) {
                                    // An AtomicInteger serves as the counter because a lambda can
                                    // only capture effectively final locals. The n-th child scheme
                                    // is paired with inputs.get(n), so the child schemes must not
                                    // outnumber the inputs, or get throws
                                    // IndexOutOfBoundsException.
                                    AtomicInteger index = new AtomicInteger();
                                    RepeatableScheme inputsEntityScheme = (RepeatableScheme) metaDataScheme;
                                    inputsEntityScheme.getSchemes().forEach(metaDataInputScheme -> modifyScheme(metaDataInputScheme, inputs.get(index.getAndIncrement())));


                                } else if (NAME_META_DATA_OUTPUTS.equals(metaDataScheme.getName())) {
                                    // Same positional pairing for outputs: the third child scheme
                                    // receives outputs.get(2).
                                    AtomicInteger index = new AtomicInteger();
                                    RepeatableScheme outputRepeatableScheme = (RepeatableScheme) metaDataScheme;
                                    outputRepeatableScheme.getSchemes().forEach(metaDataOutputScheme -> modifyScheme(metaDataOutputScheme, outputs.get(index.getAndIncrement())));
                                }
                            }

                        });

                    }
                });
            }

        }
        return schemes;
    }

    @Override
    public Scheme getScheme(String i18nPrefix, String namePrefix, Class<?> schemeClass, Object entity) {
        // The base builds the scheme for one entity; the same label and option changes are then
        // applied to it.
        Scheme scheme = super.getScheme(i18nPrefix, namePrefix, schemeClass, entity);
        modifyScheme(scheme, entity);
        return scheme;
    }

    private void modifyScheme(Scheme scheme, Object entity) {
        // A null scheme or entity is left untouched. Inputs get labels and option lists, while
        // outputs only get labels and descriptions.
        if (scheme != null && entity != null) {
            if (entity instanceof Input) {
                // For an entity of class ScoreLeaderEventInput, the label key becomes the prefix,
                // then "metaData[inputs].option.ScoreLeaderEventInput", then ".label".
                setI18nKeys(entity, scheme, "io.syratix.confluence.addons.awards.rest.pojo.Processor.fields." + NAME_META_DATA_INPUTS + ".option.");
                setInputScheme(entity, scheme);
            } else if (entity instanceof Output) {
                setI18nKeys(entity, scheme, "io.syratix.confluence.addons.awards.rest.pojo.Processor.fields." + NAME_META_DATA_OUTPUTS + ".option.");
            }
        }
    }

    private void setInputScheme(Object entity, Scheme scheme) {
        // The events branch needs an entity scheme and an AwardsEventInput. The time-frame branch
        // runs whenever that test fails, and it casts the scheme to EntityScheme without checking
        // its type.
        if (scheme.getType().equals(Scheme.Type.ENTITY) && entity instanceof AwardsEventInput) {
            ((EntityScheme) scheme).getSchemes().forEach(entityScheme -> {
                if (NAME_META_DATA_INPUTS_EVENTS.equals(entityScheme.getName())) {
                    AwardsEvent[] awardsEvents = ((AwardsEventInput) entity).getSupportedEvents();
                    List<FieldOptionScheme> options = new ArrayList<>();
                    for (AwardsEvent awardsEvent : awardsEvents) {
                        // Each option shows the resolved label for the event constant, and its
                        // submitted value is the constant's name().
                        FieldOptionScheme value = new FieldOptionScheme(i18nResolver.getText("io.syratix.confluence.addons.awards.event." + awardsEvent.name() + ".label"), awardsEvent.name());
                        options.add(value);
                    }
                    entityScheme.addFieldParameters("options", options);
                }
            });
        } else if (entity instanceof ScoreLeaderEventInput) {
            // Only the first field named for timeFrames is changed; if none exists the scheme
            // stays as built.
            Optional<Scheme> schemeOptional = ((EntityScheme) scheme).getSchemes().stream().filter(inputScheme -> NAME_META_DATA_INPUTS_TIMEFRAMES.equals(inputScheme.getName())).findFirst();
            if (schemeOptional.isPresent()) {
                TimeFrame[] timeFrames = TimeFrame.values();
                List<FieldOptionScheme> options = new ArrayList<>();
                for (TimeFrame timeFrame : timeFrames) {
                    // All TimeFrame constants are offered. The i18n key uses the constant's
                    // toString(), while the option value uses name().
                    FieldOptionScheme value = new FieldOptionScheme(i18nResolver.getText("io.syratix.confluence.addons.awards.timeframe." + timeFrame + ".label"), timeFrame.name());
                    options.add(value);
                }
                FieldScheme eventConditionScheme = (FieldScheme) schemeOptional.get();
                eventConditionScheme.addFieldParameters("options", options);
                // The variant is the lowercased enum name, so CHECKBOX becomes "checkbox".
                eventConditionScheme.setVariant(SchemeConfig.Variant.CHECKBOX.name().toLowerCase());
            }
        }
    }

    private void setI18nKeys(Object entity, Scheme scheme, String i18nKeyPrefix) {
        // The simple class name completes the key, so each Input or Output subclass needs its own
        // label and description entries.
        i18nKeyPrefix += entity.getClass().getSimpleName();
        scheme.setLabel(i18nResolver.getText(i18nKeyPrefix + ".label"));
        scheme.setDescription(i18nResolver.getText(i18nKeyPrefix + ".description"));
    }

}
