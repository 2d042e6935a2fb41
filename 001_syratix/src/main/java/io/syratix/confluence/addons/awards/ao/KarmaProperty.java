/*
 * Active Objects key-value row in KarmaProperty with a string key and value. The constants are key
 * strings. Changing one changes which stored row a lookup by that constant matches, so rows saved
 * under the old string would no longer be found.
 */
package io.syratix.confluence.addons.awards.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("KarmaProperty")
public interface KarmaProperty extends Entity {

    String KEY_DUPLICATE_USER_MIGRATION_DONE = "duplicate.user.migration.done";
    String KEY_KARMAENTRY_NEW_COLUMN_EVENTID_MIGRATION_DONE = "karmaentry.new.column.eventid.migration";
    String KEY_MEDALKARMAENTRY_MIGRATION_DONE = "medalkarmaentry.empty.message.migration";
    String KEY_USERNAME_TO_ID_COLUMN_MIGRATION_DONE = "usermigration.username.to.userid.column";
    String KEY_USERNAME_TO_ID_MIGRATION_DONE = "usermigration.username.to.userid";
    String KEY_INITIAL_USERRANKING_MIGRATION_DONE = "migration.userranking.initialization";
    String USER_ACTIVE_STATE_MIGRATION_TASK = "usermigration.activestate.migration";

    void setKey(String key);
    String getKey();
    void setValue(String value);
    String getValue();
}
