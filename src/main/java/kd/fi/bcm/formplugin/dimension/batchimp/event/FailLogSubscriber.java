/*
 * When a member import fails, the rows that were waiting for that member as their control
 * organisation are taken out of the registry. Each of them is then written to the current thread's
 * import log at the row's start index.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;

/**
 * 成员引入失败时，把受其影响的行记入本次引入的日志：等待该控股组织的成员行已导入，但控股组织未能回写
 */
public class FailLogSubscriber {

    /**
     * 当前线程所做引入的日志（保存每批前设置）
     */
    public static final ThreadLocal<ImportLogger> importLogger = new ThreadLocal<>();

    private FailLogSubscriber() {
    }

    public static void onImportFail(ImportFinishEvent event) {
        ImportLogger logger = importLogger.get();
        // The waiting rows are removed even when no logger is set for this thread, and in that
        // case they are not logged.
        for (ImportBillData bill : CtrlOrgImportSuccessSubscriber.onCtrlOrgFailed(event.getModelId(), event.getDimensionId(), event.getNumber())) {
            if (logger != null) {
                logger.log(bill.getStartIndex(), ImportMsgUtils.dependCtrlOrgFail());
            }
        }
    }
}
