// Stand-in for the platform's DeleteServiceHelper (kd.bos.servicehelper.operation): deletes rows (and their entries) from the stand-in database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.StandInOrm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return StandInOrm.delete(entityName, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return StandInOrm.delete((DynamicObjectType) type, pks);
    }

    public static int delete(IDataEntityType type, QFilter[] filters) {
        return StandInOrm.delete(type.getName(), filters);
    }

    /**
     * The option is ignored, and every key is reported as a success because no validators or
     * operation plug-ins run here, unlike the platform's delete operation, which runs them and can
     * report failed rows.
     */
    public static OperationResult deleteOperate(String entityName, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        StandInOrm.delete(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName), pks);
        result.setBillCount(pks.length);
        for (Object pk : pks) {
            result.addSuccessPkId(pk);
        }
        return result;
    }

    public static OperationResult deleteOperate(String entityName, Object[] pks) {
        return deleteOperate(entityName, pks, OperateOption.create());
    }
}
