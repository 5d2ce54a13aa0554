// Stand-in for the platform's DynamicObjectUtils (kd.bos.org.utils): copies data objects.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /** Copies every property of src that target also has, except the primary key. */
    public static void copy(DynamicObject src, DynamicObject target) {
        String pk = src.getDataEntityType().getPrimaryKey() == null ? "id" : src.getDataEntityType().getPrimaryKey().getName();
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            if (!p.getName().equals(pk) && target.getDataEntityType().getProperties().containsKey(p.getName())) {
                target.set(p.getName(), src.get(p.getName()));
            }
        }
    }
}
