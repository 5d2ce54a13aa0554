/*
 * Builds unsaved bcm_datapermlog rows and saves a batch of them. Each row records the model, the
 * permission object, the operation and the target user, and is stamped with the current request
 * user and the time. batchInsertDataPermLog saves the given list in a single call.
 */
package kd.fi.bcm.business.log;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据权限控制日志(bcm_datapermlog)：谁在什么体系给哪个用户分配了哪个权限类
 */
public class DataPermLogHelper {

    private DataPermLogHelper() {
    }

    /**
     * @param permType 权限对象类型，"3" 为权限类
     */
    public static DynamicObject newDataPermControlLog(long modelId, String permType, String permObject, String operateName,
                                                      String userNumber, String userName, String bizAppId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datapermlog");
        log.set("model", modelId);
        log.set("permtype", permType);
        log.set("permobject", permObject);
        log.set("operatename", operateName);
        log.set("usernumber", userNumber);
        log.set("username", userName);
        log.set("bizappid", bizAppId);
        // The operator is the logged-in user making the change, which differs from userNumber, the
        // user the permission is given to.
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
        return log;
    }

    public static void batchInsertDataPermLog(List<DynamicObject> logs) {
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
