/*
 * List plugin for role-permission assignment records that adds import and export and disables row
 * double-click. Export goes through FormUtils.clickCheckBillListSelect with a confirmation that
 * states the row count. A Yes in confirmCallBack exports every row of the list through yesExport.
 * Import starts the common import operation with BcmPermRolePermImport and an "importdataback"
 * close callback. Each export writes a success or failure operation log.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class BcmPermRolePermListPlugin extends AbstractBaseListPlugin {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String EXPORT_PAGE_PERM_ROLE_PERM_CONFIRM = "export_page_perm_role_perm_confirm";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The "tblnamehistory" control is hidden on every data bind.
        this.getView().setVisible(Boolean.FALSE, "tblnamehistory");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base itemClick is not invoked here, so toolbar items other than these two do nothing
        // in this plugin.
        String key = evt.getItemKey();
        switch (key) {
            case "btn_export":
                String billListAp = "billlistap";
                // The confirm text counts all rows in the current list. The helper receives the
                // empty-list tip, the callback id checked in confirmCallBack, and yesExport as the
                // action.
                FormUtils.clickCheckBillListSelect(this.getPlugin(), getView(), billListAp,
                        ResManager.loadKDString("暂无数据可以引出。", "BcmPermRolePermListPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]), String.format(ResManager.loadKDString("当前操作将导出%s张单据，确定是否导出？", "BcmPermRolePermListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]), getCurrentListAllRowCollection().size()), EXPORT_PAGE_PERM_ROLE_PERM_CONFIRM,
                        this::yesExport);
                break;
            case "btn_import":
                importPermRolePerm();
                break;
            default:
                break;
        }
    }

    /**
     * Overridden with an empty body so the base double-click handling does not run.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 双击行不做处理
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // A null callback id shows a tip instead of exporting.
        if (Objects.isNull(callBackId)) {
            this.getView().showTipNotification(ResManager.loadKDString("确认是否执行页面不存在。", "BcmPermRolePermListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
        } else if (EXPORT_PAGE_PERM_ROLE_PERM_CONFIRM.equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
              // On Yes, all rows of the current list are exported, not only the selected ones.
              this.yesExport(getCurrentListAllRowCollection());
        }
    }


    private void importPermRolePerm() {
        CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
        // The application type comes from the current business app id. It is passed to the import
        // together with the model id, the view and a localized list name.
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
        //执行导入逻辑
        String listName = ResManager.loadKDString("角色权限分配记录", "BcmPermRolePermListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]);
        AbsCommonImport.invokeOperation("bcm_perm_roleperm", "kd.fi.bcm.formplugin.perm.BcmPermRolePermImport", closeCallBack, getModelId(), typeEnum, this.getView(), listName);
    }

    private void yesExport(ListSelectedRowCollection rows) {
        List<Object> ids = Lists.newArrayListWithExpectedSize(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }

        // Export is limited to the given ids and to records whose role permission belongs to the
        // CM application's number. Listed records of other applications are left out.
        QFBuilder rPQFB = new QFBuilder("id", "in", ids);
        rPQFB.add("roleperm.bizapp.number", "=", ApplicationTypeEnum.CM.getAppnum());
        // The timestamp has no year part and is appended to the export title.
        String time = DateTimeUtils.format(TimeServiceHelper.now(), "MMddhhmmss");
        try {
            this.exportData("bcm_perm_roleperm", rPQFB.toArray(), String.format(ResManager.loadKDString("引出数据_通用角色功能权限模板_%s", "BcmPermRolePermListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]), time), "bcm_perm_roleperm_IMPT_S", "bcm_perm_roleperm", "47150e89000000ac");
            // The success log is written only after exportData returns without throwing.
            writeOperationLog(getOperationExport(), ResManager.loadKDString("成功", "BcmPermRolePermListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
        } catch (Exception e) {
            // Any exception is logged as a failure and its message shown; nothing is rethrown.
            writeOperationLog(getOperationExport(), ResManager.loadKDString("失败", "BcmPermRolePermListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
            getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：“%s”。", "BcmPermRolePermListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]), e.getMessage()));
        }
    }

    /**
     * Localized operation name used in both log entries.
     */
    private String getOperationExport() {
        return ResManager.loadKDString("导出", "BcmPermRolePermListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]);
    }

}
