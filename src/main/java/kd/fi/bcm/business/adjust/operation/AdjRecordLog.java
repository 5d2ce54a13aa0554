/*
 * Wraps one operation log record for a batch run over entries. The constructor saves the record
 * right away, so it exists while the run is still going. addSuccess and addError only change
 * memory. Nothing more reaches storage until finish saves the success count, the joined messages
 * and the final status.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 一次分录批量操作的日志(bcm_adjustoperlog)：操作、维度、处理条数与成功条数、逐条的失败信息(“编码:原因”)；
 * 开始时记为执行中(状态 1)，结束时记为完成(状态 2)
 */
public class AdjRecordLog {

    private final DynamicObject log;
    private int successCount;
    private final List<String> messages = new ArrayList<>(8);

    public AdjRecordLog(AdjustOperTypeEnum operType, Map<String, Object> f7Map, int count) {
        log = BusinessDataServiceHelper.newDynamicObject("bcm_adjustoperlog");
        // Ids arrive in f7Map as plain objects and are converted through LongUtil.toLong.
        log.set("model", LongUtil.toLong(f7Map.get("model")));
        log.set("opertype", operType.getOperation());
        log.set("scenario", LongUtil.toLong(f7Map.get("scenario")));
        log.set("year", LongUtil.toLong(f7Map.get("year")));
        log.set("period", LongUtil.toLong(f7Map.get("period")));
        log.set("count", count);
        log.set("status", "1");
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    public void addSuccess() {
        successCount++;
    }

    public void addError(String number, String message) {
        // For example, addError("ADJ001", "reason") stores "ADJ001:reason".
        messages.add(number + ":" + message);
    }

    public int getSuccessCount() {
        return successCount;
    }

    public List<String> getMessages() {
        return messages;
    }

    public long getId() {
        return log.getLong("id");
    }

    /**
     * Package-private, so only code in this package can close the log. Messages are joined with
     * newlines, so two errors become two lines.
     */
    void finish() {
        log.set("successcount", successCount);
        log.set("message", String.join("\n", messages));
        log.set("status", "2");
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
