/*
 * Active Objects entity in the Achievement table with UUID, name, enabled, description, type and
 * metadata columns. Each getter and setter is bound to a column constant, so a pair sharing a
 * constant reads and writes the same column. The uuid index covers getUuid for lookups by UUID.
 */
package io.syratix.confluence.addons.awards.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Indexes({@Index(name = "uuid", methodNames = {"getUuid"})})
@Table("Achievement")
public interface AchievementEntity extends Entity {

    String COLUMN_UUID = "UUID";
    String COLUMN_NAME = "NAME";
    String COLUMN_ENABLED = "ENABLED";
    String COLUMN_DESCRIPTION = "DESCRIPTION";
    String COLUMN_TYPE = "TYPE";
    String COLUMN_METADATA = "METADATA";

    @Mutator(COLUMN_UUID)
    void setUuid(String uuid);

    @Mutator(COLUMN_NAME)
    void setName(String name);

    @Mutator(COLUMN_ENABLED)
    void setEnabled(boolean enabled);

    // Caps stored descriptions at 450 characters.
    @StringLength(450)
    @Mutator(COLUMN_DESCRIPTION)
    void setDescription(String description);

    @Mutator(COLUMN_TYPE)
    void setType(String type);

    // A length of -1 leaves the metadata column unbounded.
    @StringLength(-1)
    @Mutator(COLUMN_METADATA)
    void setMetaData(String metaData);

    @Accessor(COLUMN_UUID)
    String getUuid();

    @Accessor(COLUMN_NAME)
    String getName();

    @Accessor(COLUMN_DESCRIPTION)
    String getDescription();

    @Accessor(COLUMN_ENABLED)
    boolean isEnabled();

    @Accessor(COLUMN_TYPE)
    String getType();

    @Accessor(COLUMN_METADATA)
    String getMetaData();
}
