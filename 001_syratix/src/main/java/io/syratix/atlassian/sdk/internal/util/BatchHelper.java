/*
 * Walks the results of an Active Objects query in pages of 500 rows and passes each page to a
 * callback inside its own transaction. process fetches one page, runs the callback on it, then
 * calls itself with the offset moved past that page. It stops when a fetch returns null or no
 * rows. processEach wraps a per-entity callback so that it runs through process.
 */
package io.syratix.atlassian.sdk.internal.util;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.function.BiConsumer;

import net.java.ao.Entity;
import net.java.ao.Query;

public class BatchHelper {

    public static <T extends Entity> void process(final ActiveObjects ao, final Query query, final Class<T> aoEntityType, final BiConsumer<ActiveObjects,T[]> batchFunction, int offset, boolean keepOffset) {

        // When keepOffset is false, every call, recursive ones included, reads from offset 0, so
        // the walk ends only once the query matches no rows at all.
        offset = keepOffset ? offset : 0;

        // With keepOffset true and 1200 matching rows, pages start at 0, 500 and 1000, and the
        // fetch at 1200 comes back empty.
        final T[] chunk = ao.find(aoEntityType, query.offset(offset).limit(500));
        if (chunk == null || chunk.length == 0) {
            return;
        }

        ao.executeInTransaction(() -> {
            batchFunction.accept(ao, chunk);
            return null;
        });

        process(ao, query, aoEntityType, batchFunction, offset + chunk.length, keepOffset);
    }

    public static <T extends Entity> void processEach(final ActiveObjects ao, final Query query, final Class<T> aoEntityType, final BiConsumer<ActiveObjects,T> batchFunction, int offset, boolean keepOffset) {

        process(ao, query, aoEntityType, (AO, AOEntities) -> {
            for (final T AOEntity : AOEntities) {
                batchFunction.accept(ao, AOEntity);
            }
        }, offset, keepOffset);
    }
}
