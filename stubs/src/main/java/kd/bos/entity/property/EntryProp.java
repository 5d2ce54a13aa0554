// Stand-in for the platform's EntryProp (kd.bos.entity.property): the rows of an entry, kept in the entry's table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public IDataEntityProperty getProperty(String name) {
        return getItemType().getProperty(name);
    }
}
