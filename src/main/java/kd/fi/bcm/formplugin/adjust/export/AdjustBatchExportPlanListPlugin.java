/*
 * Backs the list of adjustment batch export plans. The list shows only plans of the current model
 * that the current user created or whose applyscope is "2", and marks the user's default plan.
 * Clicking a plan name returns its id to the parent view and closes this one. The default button
 * replaces the user's bcm_adjustuserconfig record for the model. The delete button only asks for
 * confirmation; confirmCallBack then deletes, reading the selection again, so the selected row
 * must stay the same between the two steps.
 */
package kd.fi.bcm.formplugin.adjust.export;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 批量导出方案管理界面
 */
public class AdjustBatchExportPlanListPlugin extends AbstractBaseListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        // The same filter is set here and added again in setFilter, so the model and user
        // restriction also holds after each list reload.
        BillList billList = this.getControl("billlistap");
        billList.setFilter(getBillListFilter());
        billList.addSetFilterListener(this::setFilter);
        billList.addBeforePackageDataListener(this::beforePackageData);
        billList.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the custom parameter KEY_MODEL_ID and is kept as a string in the
        // page cache under the same key.
        Long modelId = LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_delete", "btn_default");
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        // Looks up the current user's default-plan record for this model; queryOne gives null when
        // the user has none, and then no row is flagged.
        DynamicObject config = QueryServiceHelper.queryOne("bcm_adjustuserconfig", "id,adjustexportplan.id",
                new QFilter[]{new QFilter("user", "=", LongUtil.toLong(RequestContext.get().getUserId())),
                        new QFilter("model", "=", getModelId())});
        if (config != null) {
            // Only the first page row whose id equals the configured plan id gets defaultflag; the
            // flag is set on the page data here and is not saved.
            Optional<DynamicObject> optional = pageData.stream().filter(r -> r.get("id").equals(config.getLong("adjustexportplan.id"))).findFirst();
            optional.ifPresent(dy -> dy.set("defaultflag", true));
        }
    }

    /**
     * Only clicks on the name field act; the focused row's primary key is the plan id.
     */
    private void hyperLinkClick(HyperLinkClickEvent evt){
        String fieldName = evt.getFieldName();
        BillList billList = (BillList) evt.getSource();
        Object id = billList.getFocusRowPkId();
        if ("name".equals(fieldName)) {
            // If another session has deleted the plan since the list loaded, the list is refreshed
            // before the error, so the stale row disappears.
            if (!QueryServiceHelper.exists("bcm_adjustexportplan", id)) {
                billList.refresh();
                throw new KDBizException(ResManager.loadKDString("所选数据已被删除，请重新选择方案。",
                        "AdjustBatchExportPlugin_39", "fi-bcm-formplugin"));
            }
            // The parent receives the id as a string under the key "id".
            Map<String, String> m = new HashMap<>(16);
            m.put("id", id.toString());
            this.getView().returnDataToParent(m);
            this.getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) (evt.getSource())).getKey();
        if ("btn_delete".equals(key)) {
            deletePlan();
        }
        else if("btn_default".equals(key)){
            setDefaultPlan();
        }
    }

    /**
     * Only the first selected row is used even when several are selected.
     */
    private void setDefaultPlan(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择要处理的方案。",
                    "AdjustBatchExportPlugin_40", "fi-bcm-formplugin"));
        }
        Object id = selectedRows.get(0).getPrimaryKeyValue();
        if (QueryServiceHelper.exists("bcm_adjustexportplan", id)) {
            Long userId = LongUtil.toLong(RequestContext.get().getUserId());
            // The name is read only so the operation log can name the plan.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_adjustexportplan", "id,name",
                    new QFilter[]{new QFilter("id", "=", id)});
            // Deletes the user's existing record for this model before inserting a new one, so
            // each user and model keeps at most one default plan.
            DeleteServiceHelper.delete("bcm_adjustuserconfig",
                    new QFilter[]{new QFilter("user", "=", userId),
                    new QFilter("model", "=", getModelId())});
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bcm_adjustuserconfig");
            config.set("user", userId);
            config.set("adjustexportplan", selectedRows.get(0).getPrimaryKeyValue());
            config.set("model", getModelId());
            SaveServiceHelper.save(new DynamicObject[]{config});
            writeLogWithEntityNumber("bcm_adjustexportplan",
                    new OpNameMultiLangEnumBridge("设置默认方案",
                            "AdjustBatchExportPlugin_41", "fi-bcm-formplugin",
                            "set default scheme"),
                    new OPDescMultiLangEnumBridge("%s设置为默认方案成功。",
                            "AdjustBatchExportPlugin_42", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(dynamicObject.getString("name"))));
            billList.refresh();
        } else {
            billList.refresh();
            throw new KDBizException(ResManager.loadKDString("所选数据已被删除，请重新选择方案。",
                    "AdjustBatchExportPlugin_39", "fi-bcm-formplugin"));
        }
    }

    /**
     * Checks only that the first selected plan still exists and asks for confirmation; the delete
     * itself happens in confirmCallBack under the callback id "callbackid_del_confirm".
     */
    private void deletePlan(){
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先选择要处理的方案。",
                    "AdjustBatchExportPlugin_40", "fi-bcm-formplugin"));
        }
        if (QueryServiceHelper.exists("bcm_adjustexportplan", selectedRows.get(0).getPrimaryKeyValue())) {
            this.getView().showConfirm(ResManager.loadKDString(
                    "确认是否删除？", "CheckTmplListPlugin_22",
                    "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("callbackid_del_confirm", this));
        } else {
            billList.refresh();
            throw new KDBizException(ResManager.loadKDString("所选数据已被删除，请重新选择方案。",
                    "AdjustBatchExportPlugin_39", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Any other callback id or any answer other than Yes leaves the data untouched.
        if ("callbackid_del_confirm".equals(callBackId)
                && MessageBoxResult.Yes.equals(mbce.getResult())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The selection is read again at callback time, so the plan deleted is whatever row is
            // first selected when the dialog closes.
            Long id = LongUtil.toLong(selectedRows.get(0).getPrimaryKeyValue());
            // The name is read before the delete because the log message needs it afterwards.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_adjustexportplan", "id,name",
                    new QFilter[]{new QFilter("id", "=", id)});
            DeleteServiceHelper.delete("bcm_adjustexportplan",
                    new QFilter[]{new QFilter("id", "=", id)});
            // Also removes every user's default record that points at the deleted plan, so no
            // default refers to a plan that no longer exists.
            DeleteServiceHelper.delete("bcm_adjustuserconfig",
                    new QFilter[]{new QFilter("adjustexportplan", "=", id)});
            String msg = ResManager.loadKDString("删除成功。", "RptAdjustdListPlugin_52", "fi-bcm-formplugin");
            this.getView().showSuccessNotification(msg);
            writeLogWithEntityNumber("bcm_adjustexportplan",
                    OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DELETE.getMultiLangEnumBridge(),
                            "delete"),
                    new OPDescMultiLangEnumBridge("%s删除成功。", "RptAdjustdListPlugin_140",
                            "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(dynamicObject.getString("name"))));
            billList.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();
        // When the event has no filter list, nothing is added.
        if (qFilters != null) {
            qFilters.add(getBillListFilter());
        }
    }

    /**
     * Builds model = M AND (creator = U OR applyscope = "2"); the or is applied to filter2 before
     * filter2 is and-ed in, which keeps that grouping. With model M and user U, a plan of model M
     * created by another user shows when its applyscope is "2" and not when it is "1"; a plan of
     * any other model never shows.
     */
    private QFilter getBillListFilter(){
        QFilter filter1 = new QFilter("model", "=", getModelId());
        QFilter filter2 = new QFilter("creator", "=", LongUtil.toLong(RequestContext.get().getUserId()));
        filter2.or("applyscope", "=", "2");
        filter1.and(filter2);
        return filter1;
    }
}
