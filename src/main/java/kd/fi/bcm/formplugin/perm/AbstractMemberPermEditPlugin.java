/*
 * Base class for member-permission list forms that adds an export button. Clicking "btn_export"
 * first checks the admin right on the bcm_memberperm_view page, then hands the bill list to
 * FormUtils.clickCheckBillListSelect with yesExport as the action. A Yes to the confirmation
 * prompt, handled in confirmCallBack, exports every row of the list. yesExport exports the chosen
 * records and writes an operation log for success or failure.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 成员权限列表引出的抽象类
 */
public abstract class AbstractMemberPermEditPlugin extends AbstractBaseFormPlugin {

    private static final String EXPORT_PAGE_MEM_PERM_CONFIRM = "export_page_mem_perm_confirm";
    protected static final String BILL_LIST_AP = "billlistap";


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_export".equals(key)) {
            // On the bcm_memberperm_view page only model administrators may export; anyone else
            // gets the no-permission tip and nothing more runs.
            if (Objects.equals(getView().getEntityId(), "bcm_memberperm_view")) {
                if(!PermissionServiceImpl.getInstance(getModelId()).isAdmin()){
                    getView().showTipNotification(getNoPermTip());
                    return;
                }
            }
            // The confirm text counts all rows now in the list. The helper also receives the
            // empty-list tip, the callback id that confirmCallBack checks, and yesExport as the
            // action to run.
            FormUtils.clickCheckBillListSelect(this.getPlugin(), getView(), BILL_LIST_AP,
                    ResManager.loadKDString("暂无数据可以引出。", "AbstractMemberPermEditPlugin_1", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("当前操作将导出%s张单据，确定是否导出？", "AbstractMemberPermEditPlugin_2", "fi-bcm-formplugin", new Object[0]), ((BillList) getControl(BILL_LIST_AP)).getCurrentListAllRowCollection().size()), EXPORT_PAGE_MEM_PERM_CONFIRM,
                    this::yesExport);
        }
    }

    /**
     * 二级确认弹框回调函数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mBCE) {
        super.confirmCallBack(mBCE);
        String callBackId = mBCE.getCallBackId();
        // A null callback id shows a tip instead of exporting.
        if (Objects.isNull(callBackId)) {
            getView().showTipNotification(ResManager.loadKDString("确认是否执行页面不存在。", "AbstractMemberPermEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
        } else if (EXPORT_PAGE_MEM_PERM_CONFIRM.equals(callBackId) && mBCE.getResult().equals(MessageBoxResult.Yes)) {
            // On Yes, every row of the current list is exported, not only the selected ones.
            BillList billList = (BillList) getControl(BILL_LIST_AP);
            yesExport(billList.getCurrentListAllRowCollection());
        }
    }

    protected void yesExport(ListSelectedRowCollection rows) {
        // The export filter keeps only records of the current model whose id is among the given
        // primary keys; an empty row set yields an empty id list.
        QFBuilder filter = new QFBuilder("model", "=", getModelId());
        List<Object> ids = Lists.newArrayListWithExpectedSize(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        filter.add("id", "in", ids);
        // The timestamp carries month, day, hour, minute and second but no year, and it is
        // appended to the export title.
        String time = DateTimeUtils.format(TimeServiceHelper.now(), "MMddhhmmss");
        try {
            this.exportData("bcm_memberperm", filter.toArray(), String.format(ResManager.loadKDString("引出数据_成员分配权限导出模板_%s", "AbstractMemberPermEditPlugin_4", "fi-bcm-formplugin", new Object[0]), time), "bcm_memberperm_IMPT_S", "bcm_memberperm_view", "1G2FW/G3YIL8");
            // The success log is written only after exportData returns without throwing.
            writeOperationLog(getOperationExport(), getOperationSuccess());
        } catch (Exception e) {
            // Any exception is logged as a failure and its message shown; nothing is rethrown.
            writeOperationLog(getOperationExport(), getOperationFail());
            getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：“%s”。", "AbstractMemberPermEditPlugin_5", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Localized operation name used for both log entries.
     */
    private static OpNameMultiLangEnumBridge getOperationExport() {
        return new OpNameMultiLangEnumBridge("导出", "AbstractMemberPermEditPlugin_6", "fi-bcm-formplugin", "export");
    }

    protected static String getOperationSuccess() {
        return ResManager.loadKDString("成功", "AbstractMemberPermEditPlugin_7", "fi-bcm-formplugin", new Object[0]);
    }

    protected static String getOperationFail() {
        return ResManager.loadKDString("失败", "AbstractMemberPermEditPlugin_8", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * These protected static tip helpers let subclasses reuse the same localized texts.
     */
    protected static String getNoPermTip() {
        return ResManager.loadKDString("您没有此操作权限。", "AbstractMemberPermEditPlugin_10", "fi-bcm-formplugin", new Object[0]);
    }
    protected static String getNoGrantTip() {
        return ResManager.loadKDString("您没有操作权限，请检查“分配权”相关配置。", "AbstractMemberPermEditPlugin_9", "fi-bcm-formplugin", new Object[0]);
    }
}
