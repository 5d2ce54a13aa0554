/*
 * Runs batch adjustment operations against an operation log and opens the log list. excuteInThread
 * creates a log sized by the runnable's count, runs it on the calling thread, turns a runtime
 * failure into a log error and finishes the log. createAdjustOperRecord only builds a log from the
 * four context ids. openAdjustOperLog shows the model's log list for one operation type.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 分录批量操作的执行与操作日志页面
 */
public class AdjustOperationThreadHelper {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AdjustOperationThreadHelper.class);

    private AdjustOperationThreadHelper() {
    }

    /**
     * 执行一次批量操作并记操作日志：操作抛出的异常记为日志的失败信息，不再抛出(日志页面显示)。
     * 操作在调用线程中一次执行完(本地的作业调度也是这样)，之后打开的日志页面即显示完成的记录
     */
    public static AdjRecordLog excuteInThread(AdjustOperTypeEnum operType, Map<String, Object> f7Map, OperationRunable runable) {
        AdjRecordLog recordLog = new AdjRecordLog(operType, f7Map, runable.getCount());
        try {
            runable.run(f7Map, recordLog);
        } catch (RuntimeException e) {
            log.error(operType.getName() + " failed", e);
            recordLog.addError(operType.getName(), e.getMessage());
        } finally {
            // finish runs on success and on failure alike, so any log returned here has been
            // finished.
            recordLog.finish();
        }
        return recordLog;
    }

    /** 新建一次操作的日志(执行中)，处理 count 条 */
    public static AdjRecordLog createAdjustOperRecord(AdjustOperTypeEnum operType, long modelId, long scenarioId, long yearId,
            long periodId, int count) {
        // Uses the same keys as the f7Map that openAdjustOperLog reads the model id from.
        Map<String, Object> f7Map = new java.util.HashMap<>(4);
        f7Map.put("model", modelId);
        f7Map.put("scenario", scenarioId);
        f7Map.put("year", yearId);
        f7Map.put("period", periodId);
        return new AdjRecordLog(operType, f7Map, count);
    }

    /** 打开体系下该操作的日志列表 */
    public static void openAdjustOperLog(IFormView view, AdjustOperTypeEnum operType, Map<String, Object> f7Map, CloseCallBack closeCallBack) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bcm_adjustoperlog", false);
        parameter.setFormId("bcm_adjustoperlog");
        // The list is limited to this model and operation code. The same code is passed as a
        // custom parameter, and the operation name becomes the caption of the modal list.
        parameter.getListFilterParameter().setFilter(new QFilter("model", "=", LongUtil.toLong(f7Map.get("model")))
                .and("opertype", "=", operType.getOperation()));
        parameter.setCustomParam("opertype", operType.getOperation());
        parameter.setCaption(operType.getName());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Without a callback, none is set, so closing the list calls back nothing.
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(parameter);
    }
}
