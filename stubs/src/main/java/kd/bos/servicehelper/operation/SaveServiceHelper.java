// Stand-in for the platform's SaveServiceHelper (kd.bos.servicehelper.operation): writes objects to the stand-in database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.StandInOrm;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objs) {
        return StandInOrm.save(objs);
    }

    public static DynamicObject[] save(DynamicObject[] objs, OperateOption option) {
        return StandInOrm.save(objs);
    }

    public static Object[] save(IDataEntityType type, Object[] objs) {
        return StandInOrm.save(asObjects(objs));
    }

    public static void update(DynamicObject obj) {
        StandInOrm.save(new DynamicObject[] { obj });
    }

    public static void update(DynamicObject[] objs) {
        StandInOrm.save(objs);
    }

    public static void update(DynamicObject[] objs, OperateOption option) {
        StandInOrm.save(objs);
    }

    public static void update(IDataEntityType type, Object[] objs) {
        StandInOrm.save(asObjects(objs));
    }

    /** Saves and reports the saved keys (the stand-in runs no validators). */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        StandInOrm.save(objs);
        result.setBillCount(objs.length);
        for (DynamicObject o : objs) {
            result.addSuccessPkId(o.getPkValue());
        }
        return result;
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] objs) {
        return saveOperate(entityName, objs, OperateOption.create());
    }

    /** The stand-in keeps no entity cache. */
    public static void clearDataEntityCache(String entityName) {
    }

    static DynamicObject[] asObjects(Object[] objs) {
        DynamicObject[] out = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            out[i] = (DynamicObject) objs[i];
        }
        return out;
    }
}
