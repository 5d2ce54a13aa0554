// Stand-in for the platform's EntryType (kd.bos.entity): the row type of an entry, kept in its own table linked to the owner.
package kd.bos.entity;

public class EntryType extends EntityType {

    private String parentColumn = "fid";

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** The column holding the owner's key. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
}
