package io.syratix.confluence.addons.awards.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.syratix.confluence.addons.awards.ao.KarmaProperty;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

/**
 * Key/value store backed by the KarmaProperty Active Objects table.
 */
@Named
public class KarmaPropertyManager {
    private final ActiveObjects ao;

    @Inject
    public KarmaPropertyManager(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Get the {@link io.syratix.confluence.addons.awards.ao.KarmaProperty}
     *
     * @param key The key to search for
     * @return The value of the property
     */
    public String getKarmaProperty(final String key) {
        return ao.executeInTransaction(() -> {
            KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class,
                    Query.select().where("KEY = ?", key)
            );

            // Returns null when no row has the key. If several rows share a key, the value of the
            // first one found is used.
            return karmaProperties.length > 0 ? karmaProperties[0].getValue() : null;
        });
    }

    /**
     * Get the {@link KarmaProperty}
     *
     * @param key The key of the property
     * @return The KarmaProperty object if found
     */
    private KarmaProperty getInternalKarmaProperty(final String key) {
        // Runs no transaction of its own, so callers must already be inside one, as
        // setKarmaProperty is.
        KarmaProperty[] karmaProperties = ao.find(KarmaProperty.class,
                Query.select().where("KEY = ?", key)
        );

        return karmaProperties.length > 0 ? karmaProperties[0] : null;
    }

    /**
     * Sets the {@link KarmaProperty} for a given key
     *
     * @param key The key to set/create
     * @param value The value to set
     */
    public void setKarmaProperty(final String key, final String value) {
        ao.executeInTransaction(() -> {
            // Lookup and create run in the same transaction, so this either updates the existing
            // row for the key or inserts a new one.
            KarmaProperty karmaProperty = getInternalKarmaProperty(key);
            if (karmaProperty == null) {
                karmaProperty = ao.create(KarmaProperty.class);
            }

            // The key is set on existing rows too. This matters for newly created rows, which
            // start without one.
            karmaProperty.setKey(key);
            karmaProperty.setValue(value);
            karmaProperty.save();

            return null;
        });
    }
}
