/*
 * Value type for a main entity name plus an optional entry name, round-tripped through the
 * identifier "main#entry".
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Objects;

/**
 * @title: EntityName
 * @description: 体系迁移的实体名：单据实体名，分录时再加分录名；标识（文件名）为“单据实体名#分录名”
 *
 */
public class EntityName {

    private static final String ENTRY_SEPARATOR = "#";

    private final String mainEntityName;
    private final String entryName;

    public EntityName(String mainEntityName) {
        // An empty entry name marks the main entity itself.
        this(mainEntityName, "");
    }

    public EntityName(String mainEntityName, String entryName) {
        this.mainEntityName = mainEntityName;
        // Null is normalized to "", so isBillEntry, equals and hashCode never meet a null entry
        // name.
        this.entryName = entryName == null ? "" : entryName;
    }

    /**
     * 由标识还原实体名，见 buildIdentifier
     */
    public static EntityName parseFrom(String identifier) {
        // Splits at the first "#": "a#b#c" gives main "a" and entry "b#c"; "a" gives entry "".
        // "a#" also gives entry "", so it comes back as "a".
        int index = identifier.indexOf(ENTRY_SEPARATOR);
        if (index < 0) {
            return new EntityName(identifier);
        }
        return new EntityName(identifier.substring(0, index), identifier.substring(index + ENTRY_SEPARATOR.length()));
    }

    public String buildIdentifier() {
        // For example, ("bcm_x", "entry") gives "bcm_x#entry", and ("bcm_x", "") gives "bcm_x".
        return isBillEntry() ? mainEntityName + ENTRY_SEPARATOR + entryName : mainEntityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public String getEntryName() {
        return entryName;
    }

    /**
     * 是否单据分录
     */
    public boolean isBillEntry() {
        return !entryName.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityName)) {
            return false;
        }
        EntityName other = (EntityName) o;
        return mainEntityName.equals(other.mainEntityName) && entryName.equals(other.entryName);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so EntityName works as a HashMap key, as in
        // PKExchanger.
        return Objects.hash(mainEntityName, entryName);
    }

    @Override
    public String toString() {
        // Log lines in PKExchanger and RecordLocator print an EntityName through this identifier.
        return buildIdentifier();
    }
}
