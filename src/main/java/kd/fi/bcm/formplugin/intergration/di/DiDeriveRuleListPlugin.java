/*
 * Drives the list page for special transformation rules (entity di_deriverule), scoped to the
 * chosen model, the chosen scheme and the catalog node id kept in the page cache under
 * focusnodeid. Toolbar clicks pass the shared model validation before they run an action: open the
 * add or edit form, delete after a confirmation, open the import dialog, export the selected rows
 * to Excel, or enable and disable rules. Each path that changes data, and each child form closing,
 * ends in refreshBillList, which reloads the rows, clears the selection and sets the write buttons
 * from the scheme write permission. Changing the model clears the scheme, and the scheme picker is
 * limited to schemes of that model that the user may see.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleExportImp;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description 特殊转换规则 列表页面插件
 */
public class DiDeriveRuleListPlugin extends DIAbstractListPlugin implements HyperLinkClickListener {
    private static final String ctl_treeviewap = "treeviewap";
    private static final String ctl_billlistap = "billlistap";

    /**
     * Model field keys; propertyChanged switches on these names, and beforeF7Select filters the
     * picker bound to the scheme key.
     */
    private static final String ctl_discheme = "scheme";
    private static final String ctl_model = "model";

    @Override
    public void initialize() {
        super.initialize();
        initContainer();
    }

    private void initContainer() {
        FilterContainer fc = getControl("filtercontainerap");
        fc.setBillFormId("di_deriverule");
        fc.setTitle(new LocaleString(ResManager.loadKDString("特殊转换规则列表", "DiDeriveRuleListPlugin_6", "fi-bcm-formplugin", new Object[0])));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bdEdit = this.getControl(ctl_discheme);
        if (bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshBillByUserSelect(Collections.emptyList(), false);
        // 如果存在参数，刷新列表
        if (getModel().getValue(ctl_model) != null && getModel().getValue(ctl_discheme) != null) {
            refreshBillList();
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 开启列过滤和排序
        args.getListColumns().forEach(e -> {
            e.setColumnFilter(true);
            e.setColumnOrder(true);
        });
    }

    /**
     * Runs the shared control property checks on the model; if a message comes back, it is shown
     * as a tip and the caller must stop.
     */
    public boolean validate() {
        Optional<String> showTipMesg = ControlPropValidateUtil.validateData(getModel());
        if (showTipMesg.isPresent()) {
            this.getView().showTipNotification(showTipMesg.get());
            return false;
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!validate()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case "btn_addnew":
                actionAddNew(null);
                break;
            case "btn_delete":
                actionDelete();
                break;
            case "btn_import":
                importRules();
                break;
            case "btn_export":
                exportRules();
                break;
            case "btn_enable":
                actionStatus(Boolean.TRUE);
                break;
            case "btn_disable":
                actionStatus(Boolean.FALSE);
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            default:
                break;
        }
    }

    // 导入
    private void importRules() {
        if (getModel().getValue(ctl_discheme) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "DiDeriveRuleListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The scheme field holds a DynamicObject, so id and name are read from it rather than from
        // a plain key.
        Long schemeId = ((DynamicObject) getModel().getValue(ctl_discheme)).getLong("id");
        String schemeName = ((DynamicObject) getModel().getValue(ctl_discheme)).getString("name");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_deriveruleimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", ResManager.loadKDString("特殊转换规则导入失败。", "DiDeriveRuleListPlugin_13", "fi-bcm-formplugin", new Object[0]));
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("schemeName", schemeName);
        showParameter.setCustomParam("modelNumber", MemberReader.findModelNumberById(getModelId()));
        showParameter.setCloseCallBack(new CloseCallBack(this, "importCloseCallBack"));
        this.getView().showForm(showParameter);
    }

    // 导出
    private void exportRules() {
        if (validateSelected()) {
            Long schemeid = ((DynamicObject) getModel().getValue(ctl_discheme)).getLong("id");
            String schemeName = ((DynamicObject) getModel().getValue(ctl_discheme)).getString("name");
            BillList billList = this.getView().getControl(ctl_billlistap);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // 导出
            IDIExportService exportService = new DIDeriveRuleExportImp();
            XSSFWorkbook workbook = exportService.exportData(schemeid, rows.getPrimaryKeyValues());
            try {
                String url = ImportAndExportUtil.writeFile(workbook, String.format(ResManager.loadKDString("%1$s_特殊转换规则导出", "DiDeriveRuleListPlugin_14", "fi-bcm-formplugin", new Object[0]), schemeName));
                downloadFile(url, "di_derive_rule_list", "1G2FW/G3YIL8");
            } catch (IOException e) {
                log.error(e.getMessage());
                throw new KDBizException(ResManager.loadKDString("导出失败。", "DiDeriveRuleListPlugin_15", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Clears the selection after the reload so that later delete, export or status actions cannot
     * use ids from before the refresh.
     */
    public void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        billList.refresh();
        billList.clearSelection();
        // view 和 edit权限控制
        checkAndSetWritePermission();
    }

    /**
     * Shared by add (null id) and edit (row id); the focused catalog id, the cached model id and
     * the scheme go to the edit form, which opens in a new main tab and triggers refreshBill when
     * it closes.
     */
    private void actionAddNew(Long deriveRuleId) {
        String catalogId = getPageCache().get("focusnodeid");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("di_deriverule_edit");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("templatecatalog", LongUtil.toLong(catalogId));
        formShowParameter.setCustomParam("scheme", getSchemeId());
        formShowParameter.setCustomParam("deriveRuleId", deriveRuleId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Status rule: null id with write permission gives ADDNEW, an id with write permission
        // gives EDIT, and no write permission gives VIEW in both cases.
        Boolean flag = DIIntegrationUtil.isWriteSchemePerm(getSchemeId(), getModelId());
        if (deriveRuleId == null && flag) {
            formShowParameter.setStatus(OperationStatus.ADDNEW);
        } else if (deriveRuleId != null && flag) {
            formShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        formShowParameter.setCaption(String.format(ResManager.loadKDString("特殊规则%s", "DiDeriveRuleListPlugin_7", "fi-bcm-formplugin", new Object[0]), deriveRuleId == null ? OpItemEnum.ADD.getName() : OpItemEnum.BTN_EDIT.getName()));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "refreshBill"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns true for one or more selected rows; otherwise it shows a tip for 1500 ms and returns
     * false.
     */
    private boolean validateSelected() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows != null && rows.size() >= 1) {
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的记录。", "DiDeriveRuleListPlugin_8", "fi-bcm-formplugin", new Object[0]), 1500);
        return false;
    }

    /**
     * 删除
     */
    public void actionDelete() {
        if (validateSelected()) {
            this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "ISSchemeListPlugin_32", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delete_confirm", this));
        }
    }

    /**
     * 启用禁用
     *
     * @param enable
     *            true=>启用状态; false=>禁用状态;
     */
    public void actionStatus(boolean enable) {
        if (validateSelected()) {
            BillList billList = this.getControl("billlistap");
            QFilter qf = new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues());
            DynamicObject[] docs = BusinessDataServiceHelper.load("di_deriverule", "id,number,status,modifier,modifytime", qf.toArray());
            List<DynamicObject> updates = new ArrayList<>(docs.length);
            for (DynamicObject doc : docs) {
                if ((doc.getBoolean("status") ^ enable)) {
                    // Status is written as the string "1" or "0" for enabled or disabled.
                    doc.set("status", enable ? "1" : "0");
                    updates.add(doc);
                }
            }
            OpItemEnum opItemEnum = enable ? OpItemEnum.ENABLE : OpItemEnum.DISABLE;
            // If every selected rule already has the target status, a tip names the operation and
            // nothing is saved.
            if (updates.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("无可%s的数据。", "DiDeriveRuleListPlugin_9", "fi-bcm-formplugin", new Object[0]), opItemEnum.getName()));
                return;
            }
            // Save and success log share one required transaction; on any failure the failure log
            // is written, the transaction is marked for rollback and the error is rethrown with
            // its message.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
                    writeOperationLog(opItemEnum.getName(), DynUtils.joinString(",", "number", updates), null, ResultStatusEnum.SUCCESS.getName());
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "DiDeriveRuleListPlugin_11", "fi-bcm-formplugin", new Object[0]), opItemEnum.getName()));
                    refreshBillList();
                } catch (Exception e) {
                    writeOperationLog(opItemEnum.getName(), DynUtils.joinString(",", "number", updates), null, ResultStatusEnum.FAIL.getName());
                    log.error(e);
                    tx.markRollback();
                    throw new KDBizException(ResManager.loadKDString("特殊规则转换启用或禁用失败原因：%s。", "DiDeriveRuleListPlugin_10", "fi-bcm-formplugin", e.getMessage()));
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        String catalogId = getPageCache().get("focusnodeid");
        QFilter qFilter = new QFilter("scheme", "=", getSchemeId());
        qFilter.and("templatecatalog", "=", LongUtil.toLong(catalogId));
        e.getQFilters().add(qFilter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "deletecatalog_confirm":
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    deletecatalog();
                }
                break;
            case "delete_confirm":
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    deleteConfirm();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("refreshBill".equals(actionId)) {
            refreshBillList();
        } else if ("importCloseCallBack".equals(actionId)) {
            refreshBillList();
        }
    }

    public String deletecatalog() {
        return null;
    }

    /**
     * Queries the selected ids again and refuses the whole deletion if any of those rules is
     * enabled, naming their numbers joined by commas.
     */
    public void deleteConfirm() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] ids = rows.getPrimaryKeyValues();
        QFilter qf = new QFilter("id", "in", ids);
        DynamicObjectCollection query = QueryServiceHelper.query("di_deriverule", "id,name,number,status", qf.toArray());
        List<String> collect = query.stream().filter(e -> e.getBoolean("status")).map(e -> e.getString("number")).collect(Collectors.toList());
        if (!collect.isEmpty()) {
            this.getView().showTipNotification(String
                    .format(ResManager.loadKDString("记录“%s”已启用，无法删除。", "DiDeriveRuleListPlugin_1", "fi-bcm-formplugin", new Object[0]), String.join(",", collect)));
            return;
        }
        // Ids are turned into Long through toString, so both numeric and string primary keys
        // convert.
        List<Long> idlist = new ArrayList<>(10);
        for (Object id : ids) {
            idlist.add(Long.valueOf(id.toString()));
        }
        // Delete and per-row logs run in one transaction; on failure every selected row gets a
        // failure log, the transaction rolls back and a business exception carries the cause.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("di_deriverule"), idlist.toArray(new Long[0]));
                rows.forEach(r -> writeOperationLog(OpItemEnum.DELETE.getName(), r.getNumber(), r.getName(), ResManager.loadKDString("删除成功。", "DiDeriveRuleListPlugin_2", "fi-bcm-formplugin", new Object[0])));
            } catch (Exception e) {
                rows.forEach(r -> writeOperationLog(OpItemEnum.DELETE.getName(), r.getNumber(), r.getName(), ResManager.loadKDString("删除失败。", "DiDeriveRuleListPlugin_3", "fi-bcm-formplugin", new Object[0])));
                tx.markRollback();
                log.error(e);
                throw new KDBizException(String.format(ResManager.loadKDString("特殊转换规则删除失败原因：%s。", "DiDeriveRuleListPlugin_4", "fi-bcm-formplugin", new Object[0]), e));
            }
        }
        // Refresh and the success message come only after the transaction block finishes without
        // an exception.
        refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();

        if (ctl_discheme.equals(key)) {
            if (getModelId() == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter qf = new QFilter("model", "=", getModelId()).and("templatecatalog.type", "=", "2").and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        switch (key) {
            case ctl_model:
            	// 判断两次选择的模型是否一致
                if (newValue != null && !newValue.getPkValue().equals(oldValue == null ? null : oldValue.getPkValue())) {
                	// 清空方案并刷新列表
                    getModel().setValue(ctl_discheme, (Object) null);
                    propertyChangedDimUse(ctl_model, newValue, false, false);
                    propertyChangedModelUse(Collections.emptyList());
                    refreshBillList();
                }
                break;
            case ctl_discheme:
                // Without a model only a tip is shown; the list is still refreshed in every scheme
                // change case.
                if (getModelId() == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
                } else if (newValue != null && !newValue.getPkValue().equals(oldValue == null ? null : oldValue.getPkValue())) {
                    propertyChangedUse(ctl_discheme, newValue, false, false);
                }
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        BillList list = (BillList) this.getControl("billlistap");
        actionAddNew((Long) list.getFocusRowPkId());
    }

    // 按方案写权限启用或禁用操作按钮
    private Boolean checkAndSetWritePermission() {

        if (getModel().getValue(ctl_model) != null && getModel().getValue(ctl_discheme) != null) {
            Long modelId = getModelId();
            Long schemeId = getSchemeId();
            Boolean hasWritePermission = DIIntegrationUtil.isWriteSchemePerm(schemeId, modelId);
            this.getView().setEnable(hasWritePermission, "btn_addnew", "btn_delete", "btn_import", "btn_enable", "btn_disable", "ctl_billlistap");
            return hasWritePermission;
        }
        return false;
    }

}
