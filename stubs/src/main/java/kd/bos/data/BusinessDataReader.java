// Stand-in for the platform's BusinessDataReader (kd.bos.data): loads whole objects by key from the stand-in database.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.StandInOrm;

public class BusinessDataReader {

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return StandInOrm.load((DynamicObjectType) type, pks);
    }

    /**
     * In this stub, loadReferenceData has no effect and the call is the same as the two-argument
     * load.
     */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type, boolean loadReferenceData) {
        return load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        DynamicObject[] objs = load(new Object[] { pk }, type);
        return objs.length == 0 ? null : objs[0];
    }
}
