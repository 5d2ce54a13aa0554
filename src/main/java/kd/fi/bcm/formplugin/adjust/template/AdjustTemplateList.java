/*
 * Backs the adjustment template list page, bound to the "bcm_adjusttemplate" entity.
 * afterCreateNewData picks a model, caches its id under KEY_MODEL_ID, sets the consolidation
 * scheme and embeds the "bcm_orgtree" child form in "splitpanelap". Every list load and refresh
 * goes through getFilter, which limits rows to the current model and, for non-admins, hides
 * templates the user has no permission for. Tree clicks, model or scheme changes, deletions and
 * the edit tab closing all end in a list or tree refresh. Deleting asks for confirmation first,
 * then removes templates and their data rows in one transaction and writes one log entry per
 * template.
 */
package kd.fi.bcm.formplugin.adjust.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.module.OrgTreePlugin;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.AdjustTemplateModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class AdjustTemplateList extends AbstractBaseListPlugin implements MainPage, TreeNodeClickListener, HyperLinkClickListener {

    /**
     * Receives errors from hyperLinkClick, which are logged here and not rethrown.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AdjustTemplateList.class);
    /**
     * Page cache key under which treeNodeClick stores the id of the clicked org node.
     */
    private static final String orgidcache = "orgidcache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList bl = this.getControl("billlistap");
        // Row hyperlinks open the edit page through hyperLinkClick.
        bl.addHyperClickListener(this);
        // Every list query gets getFilter appended, so model and permission limits apply even to
        // loads this plugin does not start.
        bl.addSetFilterListener(this::setFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId;
        // The model from the caller is used only when both the "model" and "cslscheme" params are
        // present and the user may open this page for that model. Otherwise the saved user
        // selection is used. The "model" param must be a Long, or the cast fails.
        if (this.getView().getFormShowParameter().getCustomParam("model") != null && this.getView().getFormShowParameter().getCustomParam("cslscheme") != null && BcmFunPermissionHelper.isHasModelFuncPermToPage((Long) this.getView().getFormShowParameter().getCustomParam("model"), getView().getEntityId())) {
            modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
            this.getModel().setValue("cslscheme", this.getView().getFormShowParameter().getCustomParam("cslscheme"));
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        }

        // An id of "0" counts as no model, just like an empty one.
        if (StringUtils.isNotEmpty(modelId) && !modelId.equals("0")) {
            this.getModel().setValue("model", modelId);
            // The cached id lets propertyChanged spot a real model change and restore the old
            // value when the selection is cleared.
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            this.initCslschemeValue(modelId, false);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("splitpanelap");
            formShowParameter.setFormId("bcm_orgtree");
            formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_orgtree"));
            formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
            formShowParameter.setCustomParam("allsubordinate", "hide");
            // The scheme field must hold a value by this point, because its id is read straight
            // away to filter the org tree.
            DynamicObject obj = (DynamicObject) this.getModel().getValue("cslscheme");
            OrgTreePlugin.setOrgModuleFilterParam(formShowParameter, obj.getLong("id"), null, null);
            // Ties the child page's treeview_org node clicks and allsubordinate changes to this
            // plugin, keyed by the child page id.
            addListener(this.getPageCache(), formShowParameter.getPageId(), "treeview_org", "treeNodeClick");
            addListener(this.getPageCache(), formShowParameter.getPageId(), "allsubordinate", "propertyChanged");
            this.getView().showForm(formShowParameter);
            refreshBillList();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有可用体系。", "AdjustTemplateList_0", "fi-bcm-formplugin", new Object[0]));
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList bl = this.getControl("billlistap");
        switch (key) {
            case "btn_refresh":
                refreshBillList();
                break;
            case "btn_delete":
                // Stops the confirm dialog from opening when no rows are selected.
                if (bl.getSelectedRows().isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。",
                            "AdjustTemplateList_1", "fi-bcm-formplugin", new Object[0]));
                } else {
                    // The callback id must match the check in confirmCallBack, or the deletion
                    // never runs.
                    this.getView().showConfirm(ResManager.loadKDString("确认是否删除？",
                            "AdjustTemplateList_2", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("callbackid_del_confirm", this));
                }

                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        // Only a "Yes" answer to the delete prompt deletes. Any other callback or answer does
        // nothing.
        if ("callbackid_del_confirm".equals(key) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            deleteSelectRows();
        }
    }

    private void deleteSelectRows() {
        BillList bl = this.getControl("billlistap");
        List<Object> ids = new ArrayList(10);
        bl.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
        // Both deletes share one transaction handle. The try-with-resources block closes it, which
        // commits unless it was marked for rollback.
        try (TXHandle tx = TX.required("bcm_adjusttemplate_save")) {
            try {
                QFilter qf = new QFilter("id", "in", ids);
                // Number and name are read before deleting, because the log entries below need
                // them after the rows are gone.
                DynamicObjectCollection templateColl = QueryServiceHelper.query(
                        "bcm_adjusttemplate", "number,name", qf.toArray());
                DeleteServiceHelper.delete("bcm_adjusttemplate", qf.toArray());
                // Data rows are linked to their template through adjusttmpid, so they are removed
                // along with the templates.
                DeleteServiceHelper.delete("bcm_adjusttemplatedata", new QFilter("adjusttmpid", "in", ids).toArray());
                this.getView().showSuccessNotification(OpItemEnum.DELETE.getName() + ResultStatusEnum.SUCCESS.getName());
                for(DynamicObject tpl : templateColl){
                    String number = tpl.getString("number");
                    String name = tpl.getString("name");
                    OpNameMultiLangEnumBridge opName = OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DELETE.getMultiLangEnumBridge(), OpItemEnum.DELETE.getCode());
                    OPDescMultiLangEnumBridge opdesc = new OPDescMultiLangEnumBridge(
                            "%1$s %2$s，%3$s", "AdjustTemplateList_14", "fi-bcm-formplugin",
                            OPDescMultiLangEnumBridge.genBridgeArgs(number, name, OpItemEnum.DELETE.getName() + ResultStatusEnum.SUCCESS.getName()));
                    this.writeMultiLangLog(opName,opdesc);
                }
            } catch (Throwable ex) {
                // Marking rollback before rethrowing undoes both deletes when either delete or any
                // logging step fails.
                tx.markRollback();
                throw ex;
            }
        }
        // Runs only after the transaction has closed, so the list reloads the committed state.
        refreshBillList();
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionid = closedCallBackEvent.getActionId();
        // The check comes down to actionid equal to "refresh", the callback id that openEditPage
        // gives to the edit tab.
        if (!"addnew".equals(actionid) && "refresh".equals(actionid)) {
            refreshBillList();
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        evt.getSource();
        // Stores the node id as text, then reloads the list.
        this.getPageCache().put(orgidcache, evt.getNodeId().toString());
        refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "model":
                String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
                // A cleared model selection is refused by writing the cached id back into the
                // field.
                if (modelId == null) {
                    this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
                } else if (!modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                    this.getPageCache().put("KEY_MODEL_ID", modelId);
                    this.refreshBillList();
                    initCslschemeValue(modelId, true);
                    String cslid = UserSelectUtil.getF7SelectId(getView(), "cslscheme");
                    // The tree is rebuilt after initCslschemeValue, so it uses the scheme value
                    // set there. An empty scheme is passed as null.
                    refreshTree(Long.parseLong(modelId), cslid == null ? null : Long.parseLong(cslid));
                }
                break;
            case "cslscheme":
                // The new scheme value may be null when the field is cleared. It is saved either
                // way.
                saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
                String modelIdd = UserSelectUtil.getF7SelectId(getView(), "model");
                if (modelIdd != null) {
                    // A cleared scheme rebuilds the tree with no scheme filter.
                    if (e.getChangeSet()[0].getNewValue() == null) {
                        refreshTree(Long.parseLong(modelIdd), null);
                    } else {
                        String csl = UserSelectUtil.getF7SelectId(getView(), "cslscheme");
                        refreshTree(Long.parseLong(modelIdd), csl == null ? null : Long.parseLong(csl));
                    }
                }

                break;
            default:
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillList bl = (BillList) hyperLinkClickEvent.getSource();
        // Loads the full template for the focused row, including its data and spreadjson fields,
        // which openEditPage needs.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(bl.getFocusRowPkId(), "bcm_adjusttemplate");
        Object number = obj.get("number");
        Object name = obj.get("name");
        // Opening the page is logged as a successful lookup. Any exception is logged as a failed
        // lookup and written to the logger, so the click never throws.
        try{
            openEditPage(obj);
            this.writeMultiLangLog(OpItemEnum.LOOKUP.getOpMultiLangEnumBridge(),new OPDescMultiLangEnumBridge("%1$s %2$s 查看成功。",
                    "AdjustTemplateList_15", "fi-bcm-formplugin",new String[] { number + "", name + "" }) );

        }catch(Exception e){
            this.writeMultiLangLog(OpItemEnum.LOOKUP.getOpMultiLangEnumBridge(),new OPDescMultiLangEnumBridge("%1$s %2$s 查看失败。",
                    "AdjustTemplateList_16", "fi-bcm-formplugin",new String[] { number + "", name + "" }) );
            logger.error(e);
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(this.getFilter());
    }

    private void openEditPage(DynamicObject obj) {
        // Runs before serialization, so whatever it changes on obj is carried into the
        // "adjusttmp_model" param.
        AdjustTemplateModelUtil.setDefaultCommonAndSpreadDim(obj, getModelId());
        FormShowParameter fs = new FormShowParameter();
        //打开常用分录页面
        fs.setFormId("bcm_adjustoffset_common");
        fs.setCustomParam("adjusttmp_model", ObjectSerialUtil.toSerializedToDynaObj(obj));
        fs.setCustomParam("KEY_MODEL_ID", getModelId());
        fs.setCustomParam("model", getModelId());
        fs.setCustomParam("maxgroup", 0);
        // The stored "data" and "spreadjson" strings are passed to the edit page as "entrysheet"
        // and "adjust_model".
        fs.setCustomParam("entrysheet", obj.getString("data"));
        fs.setCustomParam("adjust_model", obj.getString("spreadjson"));

        fs.setCaption(String.format(ResManager.loadKDString("编辑常用分录%s", "AdjustTemplateList_10", "fi-bcm-formplugin", new Object[0]), obj.getString("name")));
        // When the tab closes, closedCallBack receives "refresh" and reloads the list.
        fs.setCloseCallBack(new CloseCallBack(this, "refresh"));
        fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fs);
    }


    private void refreshBillList() {
        BillList bl = this.getControl("billlistap");
        // The filter is set again so the current model and permissions apply. Selection is cleared
        // so rows picked before the refresh cannot be deleted later.
        bl.getFilterParameter().setFilter(getFilter());
        bl.clearSelection();
        bl.refresh();
    }

    public QFilter getFilter() {
        // getModelId() must parse as a long, or Long.valueOf throws before any filter is built.
        QFilter qf = new QFilter("model", "=", Long.valueOf(getModelId()));
        if(!PermissionServiceImpl.getInstance(getModelId()).isAdmin()){
            // For a non-admin user, template ids in the NOPERM bucket of the permission map are
            // excluded. For example, if that bucket holds templates 5 and 9, the filter becomes
            // model equal to the current model and id not in (5, 9).
            qf.and("id","not in",PermClassEntityHelper.getPermissionMapBatch("bcm_adjusttemplate", getModelId()+"", getUserId()+"").get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
        }
        return qf;
    }

    public void refreshTree(Long modelId, Long cslid) {
        // The last two arguments are passed as null.
        OrgTreePlugin.refreshTree(this, this.getView(), modelId, cslid, null, null);
    }
}
