// Stand-in for the platform's BusinessDataWriter (kd.bos.data): saves and deletes objects in the stand-in database.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.StandInOrm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    public static Object[] save(IDataEntityType type, Object[] objs) {
        return SaveServiceHelper.save(type, objs);
    }

    public static void update(IDataEntityType type, Object[] objs) {
        SaveServiceHelper.update(type, objs);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        StandInOrm.delete((DynamicObjectType) type, pks);
    }

    public static void delete(IDataEntityType type, QFilter[] filters) {
        StandInOrm.delete(type.getName(), filters);
    }

    public static void delete(String entityName, QFilter[] filters) {
        StandInOrm.delete(entityName, filters);
    }
}
