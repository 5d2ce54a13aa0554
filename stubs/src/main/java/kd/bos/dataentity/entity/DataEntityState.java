// Stand-in for the platform's DataEntityState (kd.bos.dataentity.entity): whether an object came from the database.
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {

    private boolean fromDatabase;
    private boolean removedItems;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }
}
