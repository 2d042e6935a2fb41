package io.syratix.confluence.addons.awards;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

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
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

/**
 * The awards entities on a fresh in-memory H2 database, with the column names the code's raw SQL
 * uses. Each instance has its own database.
 */
public final class H2ActiveObjects implements ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final EntityManager entityManager;

    public H2ActiveObjects() {
        try {
            entityManager = EntityManagerBuilder.url("jdbc:h2:mem:awards-test" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1")
                    .username("sa").password("").none()
                    .tableNameConverter(new AtlassianTableNameConverter(name -> "AO_TEST00_" + name))
                    .fieldNameConverter(new AtlassianFieldNameConverter())
                    .build();
            entityManager.migrate(AchievementEntity.class, BadgeEntry.class, KarmaEntry.class, KarmaEntryMetadata.class,
                    KarmaHistoryEntry.class, KarmaProperty.class, KarmaScoreDao.class, KarmaUser.class, MedalDao.class,
                    ProcessorEntity.class);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void dispose() {
        entityManager.getProvider().dispose();
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        try {
            return entityManager.get(type, key);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        try {
            return entityManager.find(type, criteria, parameters);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        try {
            return entityManager.deleteWithSQL(type, criteria, parameters);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each statement commits by itself. */
    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
