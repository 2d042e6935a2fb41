/*
 * Test helper that hands out a HostActiveObjects over a new in-memory H2 database with the ten
 * awards entity classes registered. A counter keeps the database names distinct, so two callers
 * never see each other's rows.
 */
package io.syratix.confluence.addons.awards;

import confluencehost.HostActiveObjects;

import io.syratix.confluence.addons.awards.ao.AchievementEntity;
import io.syratix.confluence.addons.awards.ao.BadgeEntry;
import io.syratix.confluence.addons.awards.ao.KarmaEntry;
import io.syratix.confluence.addons.awards.ao.KarmaEntryMetadata;
import io.syratix.confluence.addons.awards.ao.KarmaHistoryEntry;
import io.syratix.confluence.addons.awards.ao.KarmaProperty;
import io.syratix.confluence.addons.awards.ao.KarmaScoreDao;
import io.syratix.confluence.addons.awards.ao.KarmaUser;
import io.syratix.confluence.addons.awards.ao.MedalDao;
import io.syratix.confluence.addons.awards.ao.ProcessorEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The awards entities on a fresh in-memory H2 database, through the host's ActiveObjects, with the
 * column names the code's raw SQL uses. Each call makes its own database.
 */
public final class H2ActiveObjects {
    /**
     * incrementAndGet is atomic, so the names awards-test1, awards-test2 and so on never repeat
     * within one JVM, even across threads.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    /**
     * Private, so the static factory is the only entry point.
     */
    private H2ActiveObjects() {
    }

    public static HostActiveObjects create() {
        try {
            // DB_CLOSE_DELAY=-1 keeps an H2 in-memory database alive until the JVM ends, instead
            // of dropping it when its last connection closes.
            return HostActiveObjects.create("jdbc:h2:mem:awards-test" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1",
                    "de.communardo.confluence.plugins.karma",
                    List.<Class<?>>of(AchievementEntity.class, BadgeEntry.class, KarmaEntry.class, KarmaEntryMetadata.class,
                            KarmaHistoryEntry.class, KarmaProperty.class, KarmaScoreDao.class, KarmaUser.class,
                            MedalDao.class, ProcessorEntity.class));
        } catch (SQLException e) {
            // SQLException is a checked exception, so it is rethrown unchecked to keep create()
            // free of a throws clause.
            throw new IllegalStateException(e);
        }
    }
}
