/*
 * Writes one bcm_errorlog row per call and saves it at once, stamped with the current request user
 * and the time.
 */
package kd.fi.bcm.business.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务日志：把一次操作的明细(标题+内容)记入 bcm_errorlog，供排查
 */
public class ErrorLogServiceHelper {

    private ErrorLogServiceHelper() {
    }

    public static void saveErrorLog(long modelId, String title, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_errorlog");
        log.set("model", modelId);
        log.set("title", title);
        log.set("content", content);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
