// Stand-in for Confluence (the host): Bandana, the key-value settings store, kept in the H2 database.
package confluencehost.services;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;

import confluencehost.Database;
import confluencehost.HostConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.inject.Inject;
import javax.inject.Named;

/** Values are stored Java-serialised in table HOST_BANDANA, by context (its toString) and key. */
@Named("bandanaManager")
public class HostBandanaManager implements BandanaManager {
    private final String jdbcUrl;

    @Inject
    public HostBandanaManager(HostConfig config) throws SQLException {
        this.jdbcUrl = config.getJdbcUrl();
        try (Connection connection = Database.connect(jdbcUrl); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS HOST_BANDANA (CONTEXT_KEY VARCHAR(255) NOT NULL, "
                    + "BANDANA_KEY VARCHAR(255) NOT NULL, BANDANA_VALUE BLOB, PRIMARY KEY (CONTEXT_KEY, BANDANA_KEY))");
        }
    }

    @Override
    public void setValue(BandanaContext context, String key, Object value) {
        try (Connection connection = Database.connect(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "MERGE INTO HOST_BANDANA (CONTEXT_KEY, BANDANA_KEY, BANDANA_VALUE) KEY (CONTEXT_KEY, BANDANA_KEY) VALUES (?, ?, ?)")) {
            statement.setString(1, context.toString());
            statement.setString(2, key);
            statement.setBytes(3, serialise(value));
            statement.executeUpdate();
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Bandana value " + key + " not stored", e);
        }
    }

    /**
     * Only the given context is searched; Confluence's two-argument getValue also falls back to
     * the parent contexts when the key is missing there.
     */
    @Override
    public Object getValue(BandanaContext context, String key) {
        try (Connection connection = Database.connect(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT BANDANA_VALUE FROM HOST_BANDANA WHERE CONTEXT_KEY = ? AND BANDANA_KEY = ?")) {
            statement.setString(1, context.toString());
            statement.setString(2, key);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? deserialise(result.getBytes(1)) : null;
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Bandana value " + key + " not read", e);
        }
    }

    private static byte[] serialise(Object value) throws IOException {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    private static Object deserialise(byte[] bytes) throws IOException, ClassNotFoundException {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }
}
