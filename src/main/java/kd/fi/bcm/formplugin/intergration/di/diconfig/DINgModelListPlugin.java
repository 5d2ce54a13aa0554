/*
 * Runs the list page for DI model configurations. The toolbar delete first checks that the user
 * has some permitted model. It then refuses if any selected config is referenced by an integration
 * scheme; otherwise it deletes the selected rows and refreshes. Modify requires exactly one
 * selected row. Configs on the current account's data center are also checked for scheme
 * references before editing. New only needs the permission check. A child form closed with action
 * id "refreshBillList1" reloads the list.
 */
package kd.fi.bcm.formplugin.intergration.di.diconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * DI模型配置列表插件
 */
public class DINgModelListPlugin extends AbstractBaseListPlugin {
    /**
     * Key of the list control used by the refresh, delete and modify handlers.
     */
    private static final String ctl_billlistap = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads fresh rows when the list page is created.
        refreshBillList();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only "refreshBillList1" triggers a reload. Any other action id does nothing.
        switch (actionId) {
        case "refreshBillList1":
            refreshBillList();
            break;
        default:
        }
    }

    private void refreshBillList() {
        BillList billList = (BillList) this.getControl(ctl_billlistap);
        billList.refresh();
        // The selection is cleared after reloading, so rows that no longer exist do not stay
        // selected.
        billList.clearSelection();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_delete".equals(evt.getItemKey())) {
            // Throws before anything is read if the user has no permitted models, so nothing is
            // deleted.
            checkPermByCur();
            // 1、检查是否有数据中有引用
            BillList billList = (BillList) this.getControl(ctl_billlistap);
            List<ListSelectedRow> selectedRow = billList.getSelectedRows();
            List<Long> ids = new ArrayList<>();
            // Collects the primary keys of all selected rows. These are the config ids matched
            // against scheme references and then deleted.
            selectedRow.forEach(e -> {
                ids.add((Long) e.getPrimaryKeyValue());
            });
            QFilter qfId = new QFilter("modelconfig", "in", ids);
            DynamicObject[] exists =
                    BusinessDataServiceHelper.load("bcm_isscheme", "name", new QFilter[] {qfId});
            // Every referencing scheme is listed, each followed by ";". For example, "S1;S2;" is
            // inserted into the message, and nothing is deleted.
            if (exists.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject dynamicObject : exists) {
                    sb.append(dynamicObject.getString("name")).append(";");
                }
                this.getView().showMessage(String.format(
                        ResManager.loadKDString("您选择的源体系已经被以下集成方案引用，不可删除:%s。", "DINgModelListPlugin_4",
                                "fi-bcm-formplugin", new Object[0]),
                        sb.toString()));
                return;
            }
            // The filter is reused for the config ids themselves. Connection tags are read before
            // deletion, since the rows are gone afterwards.
            qfId=new QFilter("id","in",ids);
            DynamicObject[] load=BusinessDataServiceHelper.load("di_isngmodel",
                    "connecttag",new QFilter[] {qfId});
            StringBuilder connecttag = new StringBuilder();
            for (DynamicObject dynamicObject : load) {
                connecttag.append(dynamicObject.getString("connecttag")).append(";");
            }
            // 删除检查通过，删除选中数据
            DeleteServiceHelper.delete("di_isngmodel", new QFilter[] {qfId});
            if (connecttag.length() > 100) {
                connecttag.substring(0, 100);
            }
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeSheetMappingListPlugin_27",
                            "fi-bcm-formplugin", new Object[0]));
            // Reloads so the deleted rows disappear from the list.
            billList.refresh();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        BillList billList = (BillList) this.getControl(ctl_billlistap);
        List<ListSelectedRow> selectedRow = billList.getSelectedRows();
        if (source instanceof Modify) {
            checkPermByCur();
            // Zero or several selected rows cancel the edit.
            if (selectedRow.size() != 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只能选择一条数据。", "DINgModelListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Exactly one row is selected at this point.
            Long id = (Long) selectedRow.get(0).getPrimaryKeyValue();
            DynamicObject nomodel = BusinessDataServiceHelper.loadSingle(id, "di_isngmodel");
            String accountId = RequestContext.get().getAccountId();
            // Configs whose data center is not the current account skip the reference check, so
            // the edit proceeds without it.
            if (!accountId.equals(nomodel.getString("datacenter"))) {
                return;
            }
            // Any scheme whose modelconfig is this id blocks editing. The scheme names are joined
            // with ";" in the message.
            QFilter qfId = new QFilter("modelconfig", "=", id);
            DynamicObject[] exists =
                    BusinessDataServiceHelper.load("bcm_isscheme", "name", new QFilter[] {qfId});
            if (exists.length > 0) {
                List<String> names = Arrays.stream(exists).map(x -> x.getString("name")).collect(Collectors.toList());
                this.getView().showMessage(String.format(
                        ResManager.loadKDString("当前源体系已被以下集成方案引用，不可修改：%s。", "DINgModelListPlugin_1",
                                "fi-bcm-formplugin", new Object[0]),
                        String.join(";", names)));
                e.setCancel(true);
            }
        } else if (source instanceof New) {
            checkPermByCur();
        }
    }

    private void checkPermByCur() {
        // 当前用户没有可用模型时不允许操作
        Set<Long> modelids = MemberPermHelper.getLimitedModelListByUser();
        if (modelids.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_17",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }
}
