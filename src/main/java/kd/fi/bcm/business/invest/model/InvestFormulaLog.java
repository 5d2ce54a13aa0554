/*
 * Keeps one log context per thread. createLogPoint replaces any earlier context of the thread, and
 * addDetailLogMsg appends only while a context exists. removeLogPoint clears the context, then
 * writes one row per collected message to the entity chosen by the log type.
 */
package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;

/**
 * 投资公式取数日志：取数前在当前线程建日志点，取数中记下失败的公式，移除日志点时写入日志实体
 */
public class InvestFormulaLog {

    /**
     * Per-thread slot, so removeLogPoint must run on the same thread that created the point for
     * its messages to be written and the slot cleared.
     */
    private static final ThreadLocal<InvestFormulaLog> POINT = new ThreadLocal<>();

    private final String logType;
    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long orgId;
    private final long templateId;
    private final List<String> detailLogMsgList = new ArrayList<>(4);

    private InvestFormulaLog(String logType, long modelId, long scenarioId, long yearId, long periodId, long orgId, long templateId) {
        this.logType = logType;
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
        this.templateId = templateId;
    }

    public static void createLogPoint(String logType, long modelId, long scenarioId, long yearId, long periodId, long orgId, long templateId) {
        POINT.set(new InvestFormulaLog(logType, modelId, scenarioId, yearId, periodId, orgId, templateId));
    }

    /** 记一条失败信息（没有日志点时不记） */
    public static void addDetailLogMsg(String msg) {
        InvestFormulaLog log = POINT.get();
        if (log != null) {
            log.detailLogMsgList.add(msg);
        }
    }

    /** 当前日志点记下的失败信息 */
    public static List<String> getDetailLogMsgList() {
        InvestFormulaLog log = POINT.get();
        // Without a point a fresh empty list is returned; with one, the live list is returned, so
        // additions made through it are saved as well.
        return log == null ? new ArrayList<>(0) : log.detailLogMsgList;
    }

    /** 写入记下的失败信息并移除日志点 */
    public static void removeLogPoint() {
        InvestFormulaLog log = POINT.get();
        // The slot is cleared before the early return and before saving, so the thread's context
        // is gone even when nothing is written or the save throws.
        POINT.remove();
        if (log == null || log.detailLogMsgList.isEmpty()) {
            return;
        }
        InvFormulaLogTypeEnum type = InvFormulaLogTypeEnum.getEnumByNumber(log.logType);
        // An unknown log type number falls back to the InvSheetFormulaLog entity, while each row
        // still stores the original logType string.
        String entity = (type == null ? InvFormulaLogTypeEnum.InvSheetFormulaLog : type).getLogEntity();
        List<DynamicObject> rows = new ArrayList<>(log.detailLogMsgList.size());
        // One timestamp is used for every row of this flush.
        Date now = new Date();
        for (String msg : log.detailLogMsgList) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("logtype", log.logType);
            row.set("model", log.modelId);
            row.set("scenario", log.scenarioId);
            row.set("year", log.yearId);
            row.set("period", log.periodId);
            row.set("org", log.orgId);
            row.set("template", log.templateId);
            row.set("message", msg);
            row.set("createtime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
