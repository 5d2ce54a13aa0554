/*
 * Lists analytics schemes for one model and lets the user apply, edit or delete them. The form
 * opens only when a non-zero model id arrives as a custom parameter, and afterCreateNewData copies
 * that id into the "model" field. setFilter reads that field, falling back to the parameter, and
 * shows only the schemes the current user may view; changing the field clears the selection and
 * refreshes the list. A hyperlink opens the scheme editor modally, and its "scheme_save" callback
 * writes the returned values to the focused row inside one transaction. The OK button or a
 * double-click returns the single selected scheme id to the parent and closes the form; close
 * returns only the button key.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.DataQueryAnalyticsHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

public class DataAnalyticsSchemeListPlugin extends AbstractBaseListPlugin {

    /**
     * Key of the scheme list control; every handler reads selection and focus from this control.
     */
    protected final static String BILLLIST_AP = "billlistap";
    protected final static String BTN_OK = "btnok";
    protected final static String BTN_DEL = "delete";
    protected final static String BTN_CLO = "close";


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registers these keys so that click() receives them and dispatches on the same constants.
        this.addClickListeners(BTN_OK, BTN_DEL, BTN_CLO);
    }
    @Override
    public void bcmPreOpen(PreOpenFormEventArgs arg) {
        super.bcmPreOpen(arg);
        FormShowParameter parameter = (FormShowParameter) (arg.getSource());
        long modelId = LongUtil.toLong(parameter.getCustomParam("model"));
        // A zero model id cancels opening and shows the message that the user has no model
        // permission.
        if(modelId == 0) {
           arg.setCancel(true);
           arg.setCancelMessage(ResManager.loadKDString("无任何报表体系权限，请联系体系管理员。",  "UserSelectUtil_0", "fi-bcm-formplugin",
                                                        new Object[0]));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        //体系
        if ("model".equals(key) && StringUtils.isNotEmpty("model") && getControl("model") != null) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl("model")).getQFilters();
            // The field may have no filters, so a new list is started instead of appending to
            // null.
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            ListFilterParameter filterParameter = new ListFilterParameter(qFilterList, null);
            showParameter.setListFilterParameter(filterParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 体系
        getModel().setValue("model", getView().getFormShowParameter().getCustomParam("model"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs arg) {
        super.propertyChanged(arg);
        String name = arg.getProperty().getName();
        //体系
        if ("model".equals(name)) {
            // Clearing first means rows picked under the previous model cannot be applied or
            // deleted; the refresh then runs setFilter again with the new model.
            BillList billList = getControl(BILLLIST_AP);
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            applayScheme(key);
        } else if (BTN_DEL.equals(key)) {
            deleteScheme();
        } else if (BTN_CLO.equals(key)) {
            closeView(key);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        // 跳转方案编辑界面
        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
        if (modelDy == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        BillList  billList = getControl(BILLLIST_AP);
        // The scheme id is taken from the list's focused row, and setDyValues reads that same
        // focus again after the editor closes.
        long schemeId = (long)billList.getFocusRowPkId();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_analyticsscheme");
        param.setCustomParam("model", modelDy.getLong("id"));
        param.setCustomParam("schemeId", schemeId);
        param.setCustomParam("sign","list");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "scheme_save" is the one closedCallBack checks before saving the returned
        // values.
        param.setCloseCallBack(new CloseCallBack(this, "scheme_save"));
        getView().showForm(param);
        // Cancels the list's default link handling so that only the modal editor opens.
        evt.setCancel(Boolean.TRUE);
    }

    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        // 体系过滤，有体系查看权限的方案
        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
        // With the field empty, the model id comes from the opening parameter, which is unboxed to
        // long.
        long modelId = modelDy != null ? modelDy.getLong("id") : (long) getView().getFormShowParameter().getCustomParam("model");
        Set<Long> havePermSchemeIds = DataQueryAnalyticsHelper.getHavePermSchemeIds(modelId, RequestContext.get().getCurrUserId());
        // Keeps only the ids returned by the permission helper for this model and the current
        // user.
        QFilter qf = new QFilter("id", "in", havePermSchemeIds);
        e.getQFilters().add(qf);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // 保存回调
        if ("scheme_save".equals(actionId)) {
            Object returnData = evt.getReturnData();
            // Null return data means the editor closed without saving, so nothing is written and
            // no message appears.
            if (returnData != null) {
                setDyValues((Map<String, Object>) returnData);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataAnalyticsSchemeListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        applayScheme(BTN_OK);
    }

    private void setDyValues(Map<String, Object> returnData) {
        // 更新值
        BillList  billList = getControl(BILLLIST_AP);
        // Depends on the focus staying on the edited row while the modal editor is open.
        long focusRowPkId = (long) billList.getFocusRowPkId();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusRowPkId, "bcm_analyticsscheme_base");
        // If the record cannot be loaded, nothing is saved and the list is not refreshed.
        if (scheme == null) {
            return;
        }
        scheme.set("name", returnData.get("name"));
        scheme.set("description", returnData.get("description"));
        scheme.set("permrange", returnData.get("permrange"));
        // Records the current user and time as the last modifier, in addition to the edited
        // fields.
        scheme.set("modifier", RequestContext.get().getUserId());
        scheme.set("modifytime", TimeServiceHelper.now());
        // The scheme save and the permission class save share one transaction; any throwable marks
        // it for rollback and is rethrown, so neither change is kept on its own.
        try(TXHandle tx = TX.required()){
            try {
                Object[] result = SaveServiceHelper.save(new DynamicObject[]{scheme});
                Object permclass = returnData.get("permclass");
                if (permclass != null) {
                    // The permission class is keyed by the saved record's primary key and the
                    // current model id, and is skipped when the editor returned none.
                    PermClassEntityHelper.savePermClass("bcm_analyticsscheme_base", ((DynamicObject)result[0]).getPkValue(), getModelId(), permclass);
                }
            } catch (Throwable e){
                tx.markRollback();
                throw e;
            }
        }
        // Refreshes only after the transaction block has closed, so the list shows the committed
        // values.
        billList.refresh();
    }

    // 删除方案
    private void deleteScheme() {
        BillList billList = getControl(BILLLIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案。", "DataAnalyticsSchemeListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Collecting into a set makes repeated primary keys count only once.
        Set<Long> schemeIds = selectedRows.stream().map(x->(Long)x.getPrimaryKeyValue()).collect(Collectors.toSet());
        // Batch write-permission check; only ids mapped to true are deleted, and the rest are
        // skipped without error.
        Map<Long, Boolean> results = DataQueryAnalyticsHelper.isHavePermOfBatchSchemeOfWrite(schemeIds, getModelId(), RequestContext.get().getCurrUserId());
        Set<Long> hasPermsSchemeIds = new HashSet<>(10);
        results.forEach((k, v) -> {
            if (v) {
                hasPermsSchemeIds.add(k);
            }
        });
        if (hasPermsSchemeIds.size() > 0) {
            QFilter qf = new QFilter("id", "in", hasPermsSchemeIds);
            // The numbers are read before the delete because the rows no longer exist afterwards.
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_analyticsscheme_base", "number",
                    qf.toArray());
            DeleteServiceHelper.delete("bcm_analyticsscheme_base", qf.toArray());
            billList.setClearSelection(Boolean.TRUE);
            billList.refresh();
            // Joins the deleted numbers for the log, for example "S01,S02"; set order decides the
            // sequence.
            String numStr = String.join(",",
                    (Iterable<String>) dys.stream().map(x -> x.getString("number")).collect(Collectors.toSet()));
            writeMultiLangLog(new OpNameMultiLangEnumBridge("删除方案", "DataQueryAnalyticsPlugin_11", "fi-bcm-formplugin", "delete scheme"),
                              new OPDescMultiLangEnumBridge("删除%s方案成功", "DataQueryAnalyticsPlugin_12", "fi-bcm-formplugin", numStr));
        }
        String msg = ResManager.loadKDString("删除成功。", "DataAnalyticsSchemeListPlugin_2", "fi-bcm-formplugin", new Object[0]);
        // Compares selected and permitted counts: with 3 selected and 2 permitted, 2 are deleted
        // and the "filtered" message appears. With none permitted, nothing is deleted and this
        // message still appears.
        if (schemeIds.size() != hasPermsSchemeIds.size()) {
            msg = ResManager.loadKDString("删除成功，已过滤掉无权方案。", "DataAnalyticsSchemeListPlugin_5", "fi-bcm-formplugin", new Object[0]);
        }
        getView().showSuccessNotification(msg);
    }

    // 应用方案
    private void applayScheme(String key) {
        BillList billList = getControl(BILLLIST_AP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Applying needs exactly one selected row; no selection and more than one selection each
        // stop with their own tip.
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要应用的方案。", "DataAnalyticsSchemeListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单行。", "DataAnalyticsSchemeListPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        long schemeId = (long) selectedRows.get(0).getPrimaryKeyValue();
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put("schemeId", schemeId);
        // The type is the button key, so the OK button and a double-click both send "btnok" with
        // the scheme id.
        returnData.put("type", key);
        // The data is handed to the parent before close, so the parent's close callback receives
        // it.
        getView().returnDataToParent(returnData);
        getView().close();
    }

    private void closeView(String key) {
        Map<String, Object> returnData = new HashMap<>(16);
        // Only the type is returned, with no schemeId, which tells the parent that nothing was
        // applied.
        returnData.put("type", key);
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
