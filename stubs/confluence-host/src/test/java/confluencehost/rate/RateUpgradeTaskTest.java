// Stand-in for Confluence (the host), tests: the rate plugin's upgrade task on ratings of an older version.
package confluencehost.rate;

import static org.junit.Assert.assertEquals;

import com.atlassian.activeobjects.external.ActiveObjects;

import confluencehost.Database;
import confluencehost.Host;
import confluencehost.HostConfig;
import confluencehost.services.HostUserAccessor;

import io.syratix.confluence.addons.rate.ao.RatingEntity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * R15: the rating table of an older version holds user names only. At start the host runs the
 * upgrade task, which gives each row the key of its user.
 */
public class RateUpgradeTaskTest {
    /** The rate plugin's table prefix: AO_ and the last 6 hex digits of the MD5 of its key. */
    private static final String RATING_TABLE = "AO_825718_RATING";

    @Test
    public void userNamesBecomeUserKeysAtStart() throws Exception {
        File data = Files.createTempDirectory("rate-upgrade").toFile();
        String jdbcUrl = new HostConfig(0, data).getJdbcUrl();
        try (Connection connection = Database.connect(jdbcUrl); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE " + RATING_TABLE + " (ID INTEGER AUTO_INCREMENT PRIMARY KEY, "
                    + "CONTENT_ID BIGINT DEFAULT 0 NOT NULL, USERNAME VARCHAR(255), RATING INTEGER DEFAULT 0, "
                    + "ANONYMOUS_USER BOOLEAN, ACTIVE BOOLEAN, LAST_MODIFICATION BIGINT DEFAULT 0)");
            statement.execute("INSERT INTO " + RATING_TABLE + " (CONTENT_ID, USERNAME, RATING, ANONYMOUS_USER, ACTIVE) VALUES "
                    + "(10, 'user1', 80, FALSE, TRUE), (10, 'user2', 40, FALSE, TRUE), (11, 'user1', 60, FALSE, FALSE), "
                    + "(10, 'visitor-7', 20, TRUE, TRUE), (10, 'left-the-company', 100, FALSE, TRUE)");
        }

        Host host = Host.start(0, data);
        try {
            HostUserAccessor users = host.getHostContext().getBean(HostUserAccessor.class);
            Map<Integer, String> keys = new HashMap<>();
            for (RatingEntity rating : host.getPlugin("io.syratix.confluence.addons.rate").getBean(ActiveObjects.class).find(RatingEntity.class)) {
                keys.put(rating.getID(), rating.getUserKey());
            }
            assertEquals(5, keys.size());
            assertEquals(users.getUserByName("user1").getKey().getStringValue(), keys.get(1));
            assertEquals(users.getUserByName("user2").getKey().getStringValue(), keys.get(2));
            assertEquals(keys.get(1), keys.get(3));
            // An anonymous rating keeps its name as key; a user who no longer exists keeps none.
            assertEquals("visitor-7", keys.get(4));
            assertEquals(null, keys.get(5));
        } finally {
            host.stop();
            try (Stream<Path> files = Files.walk(data.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }
}
