/*
 * Stores and reads processor definitions in ActiveObjects ProcessorEntity rows: a UUID, a name, a
 * description, an enabled flag, and metadata kept as a JSON string. The add, update, bulk-enable
 * and delete methods require the current thread's Confluence user to be an admin. When that check
 * fails they log a warning and return null or nothing. Writes run inside ActiveObjects
 * transactions and work on a sanitized copy of the incoming Processor. Reads turn entities into
 * Processor objects, and Jackson turns the metadata JSON back into ProcessorMetaData. The event
 * lookup is how ProcessorRunner finds the enabled processors that react to an event.
 */
package io.syratix.confluence.addons.awards.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.ao.ProcessorEntity;
import io.syratix.confluence.addons.awards.rest.pojo.Processor;
import io.syratix.confluence.addons.awards.rest.pojo.ProcessorMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ProcessorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessorService.class);

    private final ActiveObjects activeObjects;
    private final UserManager userManager;

    @Inject
    public ProcessorService(@ComponentImport final ActiveObjects activeObjects,
                            @ComponentImport final UserManager userManager) {
        this.activeObjects = activeObjects;
        this.userManager = userManager;
    }

    /**
     * Creates a processor and returns its stored form, or null if the user is not an admin or the
     * trimmed name is empty. A new random UUID is always generated, so any UUID on the input is
     * ignored.
     */
    public Processor addProcessor(final Processor processor) {
        // The user comes from the request thread, so this method expects an authenticated request
        // context.
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!userManager.isAdmin(confluenceUser.getKey())) {
            LOGGER.warn("User {} tried to create a category without the needed permission.", confluenceUser.getName());
            return null;
        }

        final Processor sanitizedProcessor = sanitize(processor);
        // The name is checked after trimming. For example, "  " becomes "" and is rejected, while
        // " Badges " is stored as "Badges".
        if (sanitizedProcessor.getName() != null && sanitizedProcessor.getName().trim().length() != 0) {
            return convert(activeObjects.executeInTransaction(() -> {

                // Missing metadata is stored as "", and a serialization failure is also stored as
                // "", which convert then treats as having no metadata.
                ProcessorEntity processorEntity = activeObjects.create(ProcessorEntity.class,
                        new DBParam("UUID", UUID.randomUUID().toString()),
                        new DBParam("NAME", sanitizedProcessor.getName()),
                        new DBParam("DESCRIPTION", sanitizedProcessor.getDescription()),
                        new DBParam("ENABLED", sanitizedProcessor.isEnabled()),
                        new DBParam("METADATA", getMetaDataJson(sanitizedProcessor.getMetaData())));

                LOGGER.debug("ProcessorEntity created: {}", processorEntity.getUuid());
                processorEntity.save();
                return processorEntity;
            }));
        } else {
            LOGGER.warn("Name may not be empty.");
            return null;
        }
    }


    /**
     * Overwrites the name, description, enabled flag and metadata of the processor with the given
     * UUID. It returns null if the user is not an admin, the name is blank, or no row has that
     * UUID; in that last case convert receives null.
     */
    public Processor updateProcessor(final Processor processor) {
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!userManager.isAdmin(confluenceUser.getKey())) {
            LOGGER.warn("User {} tried to create a category without the needed permission.", confluenceUser.getName());
            return null;
        }

        final Processor sanitizedProcessor = sanitize(processor);
        if (sanitizedProcessor.getName() != null && sanitizedProcessor.getName().trim().length() != 0) {
            return convert(activeObjects.executeInTransaction(() -> {
                 ProcessorEntity processorEntity = getProcessorEntity(sanitizedProcessor.getUuid());
                if (processorEntity == null) {
                    LOGGER.warn("There was no processor for uuid {}", sanitizedProcessor.getUuid());
                    return null;
                } else {
                    processorEntity.setName(sanitizedProcessor.getName());
                    processorEntity.setDescription(sanitizedProcessor.getDescription());
                    processorEntity.setEnabled(sanitizedProcessor.isEnabled());
                    processorEntity.setMetaData(getMetaDataJson(sanitizedProcessor.getMetaData()));
                    processorEntity.save();
                }
                return processorEntity;
            }));
        } else {
            LOGGER.warn("Name may not be empty.");
            return null;
        }
    }

    /**
     * Sets the enabled state of all processors whose state differs from the given status.
     */
    public void updateProcessors(final boolean status) {
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!userManager.isAdmin(confluenceUser.getKey())) {
            LOGGER.warn("User {} tried to create a category without the needed permission.", confluenceUser.getName());
            return;
        }

        activeObjects.executeInTransaction(() -> {
            // Only rows whose flag differs are loaded and saved. For example, with status true,
            // only the disabled processors are changed.
            ProcessorEntity[] processorEntities = activeObjects.find(ProcessorEntity.class, Query.select().where("ENABLED != ?", status));
            Arrays.stream(processorEntities).forEach(processorEntity -> {
                processorEntity.setEnabled(status);
                processorEntity.save();
            });
            return null;
        });
    }

    /**
     * Deletes by UUID after the admin check; a null UUID is only logged.
     */
    public void deleteProcessor(final String uuid) {
        final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        if (!userManager.isAdmin(confluenceUser.getKey())) {
            LOGGER.warn("User {} tried to delete a processor without the needed permission.", confluenceUser.getName());
            return;
        }

        if (uuid == null) {
            LOGGER.warn("Processor uuid is null");
            return;
        }

        // Parsing normalizes the UUID to lower-case canonical form. A malformed string throws
        // IllegalArgumentException before the transaction starts.
        final String sanitizedUuid = UUID.fromString(uuid).toString();
        activeObjects.executeInTransaction(() -> {
            final ProcessorEntity processorEntity = getProcessorEntity(sanitizedUuid);
            if (processorEntity != null) {
                activeObjects.delete(processorEntity);
            }
            return null;
        });

        // This debug line is written even when no row matched the UUID.
        LOGGER.debug("Processor deleted: {}", uuid);
    }

    /**
     * Despite the plural name, this returns a single processor: the first row with the UUID,
     * ordered by name, or null when none matches. No transaction and no admin check are used.
     */
    public Processor getProcessors(final String uuid) {
        final Query query = Query.select().where("UUID = ? ", uuid).order("NAME");
        final ProcessorEntity[] processorEntities = activeObjects.find(ProcessorEntity.class, query);
        return processorEntities.length == 0 ? null : convert(processorEntities[0]);
    }

    /**
     * Returns only the enabled processors, sorted by name.
     */
    public List<Processor> getActiveProcessor() {
        return getProcessors(false);
    }

    /**
     * Always returns a list, empty when no rows match, sorted by name.
     */
    public List<Processor> getProcessors(final boolean includeDisabled) {
        return activeObjects.executeInTransaction(() -> {
            final Query query = Query.select().order("NAME");
            if (!includeDisabled) {
                // The enabled filter is added to the same Query that was already ordered by name.
                query.where("ENABLED = ?", Boolean.TRUE);
            }

            final ProcessorEntity[] processorEntities = activeObjects.find(ProcessorEntity.class, query);
            return processorEntities.length == 0 ? new ArrayList<>() : Arrays.stream(processorEntities).map(ProcessorService::convert).collect(Collectors.toList());
        });
    }

    public List<Processor> getProcessors(final AwardsEvent event) {
        return activeObjects.executeInTransaction(() -> {
            // The event name is matched in quotes anywhere in the metadata JSON. DECREASE, for
            // example, gives the pattern %"DECREASE"%. Any enabled processor whose JSON contains
            // that quoted string is therefore returned, in whichever field the string appears.
            final Query query = Query.select().where("METADATA LIKE ? AND ENABLED = ?", "%\"" + event.name() + "\"%", Boolean.TRUE);

            final ProcessorEntity[] processorEntities = activeObjects.find(ProcessorEntity.class, query);
            return processorEntities.length == 0 ? new ArrayList<>() : Arrays.stream(processorEntities).map(ProcessorService::convert).collect(Collectors.toList());
        });
    }

    /**
     * Serializes metadata with a new ObjectMapper on each call. Null metadata and serialization
     * errors both yield "".
     */
    private String getMetaDataJson(final ProcessorMetaData processorMetaData) {
        if (processorMetaData != null) {
            ObjectMapper mapper = new ObjectMapper();
            String result = "";
            try {
                result = mapper.writeValueAsString(processorMetaData);
            } catch (JsonProcessingException e) {
                LOGGER.error("Error on converting achievement meta data to json.", e);
            }
            return result;
        } else return "";
    }

    /**
     * Returns the first entity with an exact UUID match, or null; there is no admin check and no
     * transaction of its own.
     */
    public ProcessorEntity getProcessorEntity(String uuid) {
        final Query query = Query.select().where("UUID = ?", uuid);
        final ProcessorEntity[] prozessorEntities = activeObjects.find(ProcessorEntity.class, query);
        return prozessorEntities.length == 0 ? null : prozessorEntities[0];
    }

    /**
     * Maps an entity to a Processor and returns null for a null entity. This static method is used
     * both as a stream mapper and on transaction results.
     */
    public static Processor convert(final ProcessorEntity processorEntity) {
        if (processorEntity == null) {
            return null;
        }

        final Processor processor = new Processor();
        processor.setUuid(processorEntity.getUuid());
        processor.setEnabled(processorEntity.isEnabled());
        processor.setName(processorEntity.getName());
        processor.setDescription(processorEntity.getDescription());

        // Null or empty metadata leaves the processor's metadata unset.
        if (processorEntity.getMetaData() != null && !processorEntity.getMetaData().isEmpty()) {
            final ObjectMapper mapper = new ObjectMapper();
            try {
                processor.setMetaData(mapper.readValue(processorEntity.getMetaData(), ProcessorMetaData.class));
            } catch (IOException e) {
                // If the JSON cannot be parsed, the error is logged and the processor is still
                // returned, with its metadata unset.
                LOGGER.error("Error on converting json to achievement meta data", e);
            }
        }
        return processor;
    }

    /**
     * Builds a new Processor so the caller's object is not modified. The name is trimmed (a null
     * name stays null) and a null description becomes "".
     */
    private static Processor sanitize(final Processor processor) {
        final Processor sanitized = new Processor();
        sanitized.setUuid(processor.getUuid());
        sanitized.setEnabled(processor.isEnabled());
        sanitized.setName(StringUtils.trim(processor.getName()));
        sanitized.setDescription(StringUtils.trimToEmpty(processor.getDescription()));
        sanitized.setMetaData(processor.getMetaData());
        return sanitized;
    }

}
