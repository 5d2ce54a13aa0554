/*
 * Collects log lines for one log context and writes them as a single record. logCopy and
 * logReCalculate append formatted lines. saveLogs joins them with newlines, stamps the operation
 * code, current user and time, saves the record, then empties the buffer so the instance can
 * collect the next batch.
 */
package kd.fi.bcm.business.invest.relation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 持股关系操作日志（bcm_invrelationlog）：先记下各条内容，再按操作类型保存为一条日志
 */
public class InvRelationLogService {

    /**
     * 操作类型
     */
    public enum OperationEnum {
        DISPATCH_COPY("dispatch_copy"),
        DISPATCH_CALCULATE("dispatch_calculate");

        private final String code;

        OperationEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private final InvRelationLogContext context;
    /**
     * Buffer shared by the log methods; only saveLogs empties it.
     */
    private final List<String> contents = new ArrayList<>(4);

    /**
     * Private, so instances come only from logWithoutStaticChange.
     */
    private InvRelationLogService(InvRelationLogContext context) {
        this.context = context;
    }

    /**
     * 不记录静态持股变化的日志服务
     */
    public static InvRelationLogService logWithoutStaticChange(InvRelationLogContext context) {
        return new InvRelationLogService(context);
    }

    /**
     * 记下复制参数（按键排序）
     */
    public void logCopy(Map<String, Object> copyParam) {
        // Copying into a TreeMap orders the keys, so the text does not depend on the caller's map
        // order; {b=1, a=2} prints as {a=2, b=1}.
        contents.add(String.format(ResManager.loadKDString("复制持股关系：%s", "InvRelationLogService_0", "fi-bcm-business"),
                new TreeMap<>(copyParam)));
    }

    public void logReCalculate(boolean staticStock, boolean dynamicStock, int calcType, int calcRange, boolean supportRule) {
        contents.add(String.format(ResManager.loadKDString("重算持股：静态%1$s，动态%2$s，计算方式%3$s，计算范围%4$s，执行规则%5$s",
                "InvRelationLogService_1", "fi-bcm-business"), staticStock, dynamicStock, calcType, calcRange, supportRule));
    }

    public void saveLogs(OperationEnum operation) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationlog");
        log.set("model", context.getModelId());
        log.set("scenario", context.getScenarioId());
        log.set("year", context.getYearId());
        log.set("period", context.getPeriodId());
        log.set("org", context.getOrgId());
        log.set("operation", operation.getCode());
        // With no logged lines the content is an empty string, yet a record is still saved.
        log.set("content", String.join("\n", contents));
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
        // Clearing happens only after the save returns, so a save that throws leaves the lines in
        // place.
        contents.clear();
    }
}
