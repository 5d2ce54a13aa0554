/*
 * Base for batch operations on selected entries: a subclass names its operation type and handles
 * one entry in excuteSingle. excute(AdjRecordLog) loads all selected entries at once, walks the
 * ids in their given order, and records a success or an error per entry in the log. excute() runs
 * that loop in the calling thread, using a log loaded through AdjLogHolder or built from the
 * context. asynexcute hands the loop to AdjustOperationThreadHelper. getOperationResult turns the
 * log's messages into an OperationResult.
 */
package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 选中分录的批量操作：在操作线程中逐条处理并记操作日志；单条分录以 KDBizException 说明失败原因(记为“编码:原因”)
 */
public abstract class AbstractAdjustOperation {

    /**
     * Not final, so setActx can replace the context; the model, scenario, year and period ids for
     * the log are read from it when a run starts.
     */
    protected AdjustOperationContext actx;
    protected final List<Long> adjustIds;

    protected AbstractAdjustOperation(AdjustOperationContext actx, List<Long> adjustIds) {
        this.actx = actx;
        this.adjustIds = adjustIds;
    }

    /**
     * Convenience constructor that wraps the four ids into a new context.
     */
    protected AbstractAdjustOperation(long modelId, long scenarioId, long yearId, long periodId, List<Long> adjustIds) {
        this(new AdjustOperationContext(modelId, scenarioId, yearId, periodId), adjustIds);
    }

    public void setActx(AdjustOperationContext actx) {
        this.actx = actx;
    }

    protected abstract AdjustOperTypeEnum getOperType();

    /** 处理一条分录；失败时抛出 KDBizException */
    protected abstract void excuteSingle(DynamicObject adjust);

    /** 依次处理选中的分录(已不存在的记为失败) */
    protected void excute(AdjRecordLog log) {
        // Loads all entries in one batch. Ids that no longer exist are missing from the map and
        // are logged as errors under the id itself, since there is no number to use.
        Map<Long, DynamicObject> adjusts = loadAdjusts(adjustIds);
        for (Long id : adjustIds) {
            DynamicObject adjust = adjusts.get(id);
            if (adjust == null) {
                log.addError(String.valueOf(id), "分录已不存在。");
                continue;
            }
            try {
                excuteSingle(adjust);
                log.addSuccess();
            } catch (KDBizException e) {
                log.addError(adjust.getString("number"), e.getMessage());
            }
        }
    }

    /**
     * Log that excute() writes to; null until it is loaded through AdjLogHolder or created by
     * excute().
     */
    private AdjRecordLog adjLog;

    /** 调用方自己建的操作日志(AdjustOperationThreadHelper.createAdjustOperRecord)，没有时执行时新建 */
    public AdjLogHolder getAdjLog() {
        // Each call returns a new inner holder, but every holder reads and writes this operation's
        // same adjLog field.
        return new AdjLogHolder();
    }

    /** 在调用线程中执行(写入 getAdjLog 装入的日志)，结果见 getOperationResult */
    public void excute() {
        // Reuses a log loaded earlier. Otherwise it builds one from the context, and the
        // AdjRecordLog constructor saves that record in running state with a count equal to the
        // number of selected ids.
        if (adjLog == null) {
            Map<String, Object> f7Map = new HashMap<>(4);
            f7Map.put("model", actx.getModelId());
            f7Map.put("scenario", actx.getScenarioId());
            f7Map.put("year", actx.getYearId());
            f7Map.put("period", actx.getPeriodId());
            adjLog = new AdjRecordLog(getOperType(), f7Map, adjustIds.size());
        }
        excute(adjLog);
    }

    /** 执行结果：成功条数，逐条的失败信息 */
    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        kd.bos.entity.operate.result.OperationResult result = new kd.bos.entity.operate.result.OperationResult();
        // The bill count is the number of selected ids, including ids that no longer exist.
        result.setBillCount(adjustIds.size());
        if (adjLog != null) {
            for (String message : adjLog.getMessages()) {
                result.addErrorInfo(new kd.bos.entity.operate.result.OperateErrorInfo("", message, "Error", null));
            }
        }
        // Success means no error messages: with 5 ids and one failure, success is false. When
        // adjLog is null there are no messages, so the result counts as a success.
        result.setSuccess(adjLog == null || adjLog.getMessages().isEmpty());
        return result;
    }

    /** 操作日志的装入与结束 */
    public class AdjLogHolder {

        public void loadRecord(AdjRecordLog record) {
            adjLog = record;
        }

        /**
         * Does nothing when no log was loaded or created; otherwise it writes the final counts and
         * messages.
         */
        public void endLog() {
            if (adjLog != null) {
                adjLog.finish();
            }
        }
    }

    /** 执行操作(写操作日志)，返回日志 */
    public AdjRecordLog asynexcute() {
        // Uses the same context ids as excute(). The loop writes to the log passed in by the
        // helper, not to adjLog.
        Map<String, Object> f7Map = new HashMap<>(4);
        f7Map.put("model", actx.getModelId());
        f7Map.put("scenario", actx.getScenarioId());
        f7Map.put("year", actx.getYearId());
        f7Map.put("period", actx.getPeriodId());
        return AdjustOperationThreadHelper.excuteInThread(getOperType(), f7Map, new OperationRunable() {
            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                excute(log);
            }

            @Override
            public int getCount() {
                // The count given to the helper is the number of selected ids.
                return adjustIds.size();
            }
        });
    }

    /** 分录头，按 id */
    protected static Map<Long, DynamicObject> loadAdjusts(List<Long> ids) {
        // Keyed by id in the order load returns them; ids that are not found are simply absent.
        Map<Long, DynamicObject> map = new LinkedHashMap<>(ids.size());
        for (DynamicObject dy : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"))) {
            map.put(dy.getLong("id"), dy);
        }
        return map;
    }

    /** 分录的明细行 */
    protected static DynamicObject[] loadData(long adjustId) {
        // Rows are chosen by their entry id, and their keys are sorted by showseq with no limit
        // (-1) before the full rows are loaded.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjustdata",
                new QFilter[]{new QFilter("adjust", "=", adjustId)}, "showseq", -1);
        return BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjustdata"));
    }

    /** 由该分录生成的联动分录 id */
    protected static List<Long> linkageIds(long adjustId) {
        // Entries whose linkagelinksource points at the given entry; the list is empty when there
        // are none.
        List<Long> ids = new ArrayList<>(2);
        QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter[]{new QFilter("linkagelinksource", "=", adjustId)}, null, -1)
                .forEach(id -> ids.add((Long) id));
        return ids;
    }

    /** 借方合计、贷方合计 */
    protected static BigDecimal[] sumDebitCredit(DynamicObject[] data) {
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (DynamicObject row : data) {
            // Null amounts count as zero. For example, rows with debit 100/null and credit
            // null/100 give {100, 100}.
            debit = debit.add(row.getBigDecimal("debit") == null ? BigDecimal.ZERO : row.getBigDecimal("debit"));
            credit = credit.add(row.getBigDecimal("credit") == null ? BigDecimal.ZERO : row.getBigDecimal("credit"));
        }
        return new BigDecimal[]{debit, credit};
    }

    protected static boolean isStatus(DynamicObject adjust, RptAdjustStatusEnum... statuses) {
        for (RptAdjustStatusEnum status : statuses) {
            // Compares the stored status string with each given status code; when no statuses are
            // passed, the result is false.
            if (status.status().equals(adjust.getString("status"))) {
                return true;
            }
        }
        return false;
    }

    /** 体系内未用过的编码：原编码-1、原编码-2…… */
    protected static String nextNumber(long modelId, String number) {
        // Tries suffixes from 1 upward within the model, one existence query per try. For example,
        // if A-1 exists but A-2 does not, the result is A-2.
        for (int i = 1; ; i++) {
            String candidate = number + "-" + i;
            if (!QueryServiceHelper.exists("bcm_rptadjust",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", candidate)})) {
                return candidate;
            }
        }
    }

    /**
     * 复制分录(头与明细行)到财年、期间，新分录为暂存状态；返回新分录(已保存)
     */
    protected static DynamicObject copyAdjust(DynamicObject source, long yearId, long periodId, String number) {
        // The header is saved before the rows because each cloned row takes the copy's id as its
        // adjust value.
        DynamicObject copy = (DynamicObject) OrmUtils.clone(source, true, true);
        copy.set("number", number);
        copy.set("year", yearId);
        copy.set("period", periodId);
        copy.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        SaveServiceHelper.save(new DynamicObject[]{copy});
        // Rows are read by the source entry's id, so they come from storage rather than from the
        // in-memory source.
        DynamicObject[] data = loadData(source.getLong("id"));
        List<DynamicObject> rows = new ArrayList<>(data.length);
        for (DynamicObject row : data) {
            DynamicObject newRow = (DynamicObject) OrmUtils.clone(row, true, true);
            newRow.set("adjust", copy.getLong("id"));
            newRow.set("year", yearId);
            newRow.set("period", periodId);
            rows.add(newRow);
        }
        // All cloned rows are saved together in one call after the header.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return copy;
    }
}
