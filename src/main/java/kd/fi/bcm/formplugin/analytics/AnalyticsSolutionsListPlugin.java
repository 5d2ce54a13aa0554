/*
 * Lists the analytics solutions of one model in the "solutionslist" entry grid and lets the user
 * pick one to hand back to the parent view, delete selected ones, or open one for editing. The
 * model id arrives as the "model" custom parameter, is written to the model and page cache on
 * creation, and drives every reload. buildAllData queries bcm_analyticssoluentry with scope and
 * permission filters and hands the rows to setSoluListInfo, which rewrites the grid. Deletion runs
 * click, askDeleteSolution, a Yes/No confirm, confirmCallBack, deleteSolution and then a reload,
 * while the edit form reloads the list through the "refreshList" close callback.
 */
package kd.fi.bcm.formplugin.analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.AnalyticsSolutionScopeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

public class AnalyticsSolutionsListPlugin extends AbstractBaseListPlugin {

    /**
     * Written to only by propertyChanged, which logs errors here instead of rethrowing them.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AnalyticsSolutionsListPlugin.class);

    /**
     * Page cache key under which afterCreateNewData stores the model id string.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";


    /**
     * Keys of the three buttons registered in registerListener; BTN_DELETE also serves as the
     * callback id of the delete confirmation.
     */
    private static final String BTN_CANCEL = "btn_cancel";

    private static final String BTN_CHANGE = "btn_change";

    private static final String BTN_DELETE = "btn_delete";

    /**
     * Loads the localized label keyed AnalyticsSolutionsListPlugin_1 from the fi-bcm-formplugin
     * resources.
     */
    private String getOperationStstusDelete() {
        return ResManager.loadKDString("删除", "AnalyticsSolutionsListPlugin_1",
                "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "AnalyticsSolutionsListPlugin_2",
                "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusDeleteCase() {
        return ResManager.loadKDString("删除方案", "AnalyticsSolutionsListPlugin_3",
                "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        EntryGrid eg = getView().getControl("solutionslist");
        // Routes hyperlink clicks in the grid's cells to hyperLinkClick.
        eg.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_CANCEL, BTN_CHANGE, BTN_DELETE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // toString() throws NullPointerException when the form is opened without a "model"
        // parameter.
        String modelId = getView().getFormShowParameter().getCustomParam("model").toString();
        // The model is set between beginInit and endInit and marked unchanged, so that seeding it
        // is not treated as a user edit.
        getModel().beginInit();
        getModel().setValue("model", modelId);
        this.getPageCache().put(modelCacheKey, modelId);
        getModel().setDataChanged(false);
        getModel().endInit();
        
        // Must run after the model is set, because buildAllData reads the "model" field and only
        // shows a tip when it is empty.
        this.buildAllData();
    }

    /**
     * Toolbar item clicks registered in initialize lead to no action here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The three key checks are independent, so exactly one branch matches a given button.
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_CANCEL.equals(key)) {
            getView().close();
        }
        if (BTN_CHANGE.equals(key)) {
            EntryGrid eg = getView().getControl("solutionslist");
            int[] selectRows = eg.getSelectRows();
            // Exactly one selected row is required; zero or several rows show a tip instead.
            if (selectRows.length == 1) {
                // Stops silently when the selected index is past the end of the entry rows, e.g.
                // index 3 with only 3 rows.
                if((getModel().getEntryEntity("solutionslist")!=null)&&(getModel().getEntryEntity("solutionslist").size()<=selectRows[0])) {
                    return;
                }
                DynamicObject selectRowObj = (DynamicObject)getModel().getEntryEntity("solutionslist").get(selectRows[0]);
                DynamicObject md = (DynamicObject)this.getModel().getValue("model");
                // The parent receives the model id and number, the solution id through
                // returnDataToParent, and the serialized solution as "solutionSerial" before this
                // view closes.
                getView().getParentView().getFormShowParameter().setCustomParam("model", md.get("id"));
                getView().getParentView().getFormShowParameter().setCustomParam("modelNumber", md.get("number"));
                getView().returnDataToParent(selectRowObj.getLong("id"));
                DynamicObject solution = BusinessDataServiceHelper.loadSingle(selectRowObj.getLong("id"), "bcm_analyticssoluentry");
                getView().getParentView().getFormShowParameter().setCustomParam("solutionSerial",toByteSerialized(solution));
                getView().close();
            }
            else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个方案。", "AnalyticsSolutionsListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        }
        if(BTN_DELETE.equals(key)){
            // The delete permission is checked for the current model and app before any
            // confirmation is shown.
            QueryAnalysisPermHelper.checkItemPerm(getModelId(),key,getBizAppId());
            askDeleteSolution();
        }
    }

    private void askDeleteSolution(){
        EntryGrid eg = getView().getControl("solutionslist");
        int[] selectRows = eg.getSelectRows();
        if(selectRows.length > 0){
            // The callback id lets confirmCallBack tell this confirmation apart from others.
            ConfirmCallBackListener  confirmCallBacks = new ConfirmCallBackListener(BTN_DELETE);
            this.getView().showConfirm(ResManager.loadKDString("确认要删除选中的方案吗？", "AnalyticsSolutionsListPlugin_5", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        }
        else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案。", "AnalyticsSolutionsListPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }


    }

    private void deleteSolution(){
        EntryGrid eg = getView().getControl("solutionslist");
        // The selection is re-read when the user confirms, not taken from the moment the button
        // was clicked.
        int[] selectRows = eg.getSelectRows();
        DynamicObjectCollection solutionslist = getModel().getEntryEntity("solutionslist");
        List<DynamicObject> dyos = new ArrayList<>(16);
        // beforeDeleteData fills dyos with the rows that may be deleted and returns tip text for
        // any it left out.
        String tips = QueryAnalysisPermHelper.beforeDeleteData(getPageCache(), selectRows, solutionslist, getModelId(), dyos);
        // The number of selected rows is compared later with the number actually deleted, to
        // choose between the partial and the full success message.
        int selectRow = selectRows.length;
        if (StringUtils.isNotEmpty(tips)) {
            getView().showTipNotification(tips);
        }
        if (dyos.isEmpty()) {
            return;
        }
        Long currentUseSolutionId = (Long) getView().getFormShowParameter().getCustomParam("solutionId");
        // Defaulting to 0 keeps the comparison of id with currentUseSolutionId below from unboxing
        // a null Long, which would throw.
        if (currentUseSolutionId == null) {
            currentUseSolutionId = 0L;
        }
        Set<Long> ids= new HashSet<>(dyos.size());
        List<DynamicObject> deleteDyos = new ArrayList<>(dyos.size());
        for(DynamicObject obj : dyos){
            long id = obj.getLong("id");
            String solutionName = obj.getString("solutionname");
            // The solution currently in use by the caller is skipped with a tip rather than
            // deleted.
            if (id == currentUseSolutionId) {
                getView().showTipNotification(ResManager.loadKDString("不可删除当前使用的方案。", "AnalyticsSolutionsListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                continue;
            }
            // The default solution is recognized only by its name matching the localized text
            // AnalyticsSolutionsListPlugin_8.
            if(solutionName.equals(ResManager.loadKDString("默认方案", "AnalyticsSolutionsListPlugin_8", "fi-bcm-formplugin", new Object[0]))){
                getView().showTipNotification(ResManager.loadKDString("不可删除默认方案。", "AnalyticsSolutionsListPlugin_9", "fi-bcm-formplugin", new Object[0]));
                continue;
            }
            ids.add(id);
            deleteDyos.add(obj);
        }

        // Example: 3 rows are selected, beforeDeleteData keeps all 3, and one is in use, so 2 ids
        // are deleted; since 2 ≠ 3, the partial-permission tip is shown instead of the success
        // message.
        if(!ids.isEmpty()){
            // All remaining ids are deleted in one filtered call, then one log entry is written
            // per deleted row.
            DeleteServiceHelper.delete( "bcm_analyticssoluentry",new QFilter("id", "in", ids).toArray());
            writeDelLog(deleteDyos);
            if(ids.size() != selectRow){
                this.getView().showTipNotification(ResManager.loadKDString("执行完成，仅删除了有修改权限的方案。", "AnalyticsSolutionsListPlugin_13", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalyticsSolutionsListPlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
            buildAllData();
        }

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the delete confirmation deletes anything; a No answer or other
        // callback ids pass through.
        if(BTN_DELETE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            deleteSolution();
        }
    }

    private void writeDelLog(Collection<DynamicObject> delDoc){
        // 记录操作日志
        for(DynamicObject dy: delDoc){
            // The name is logged in the current locale's value of the multilingual field.
            String solutionName = dy.getLocaleString("solutionname").getLocaleValue();
            writeMultiLangLog(new OpNameMultiLangEnumBridge(
                            "删除方案",
                            "AnalyticsSolutionsListPlugin_3",
                            "fi-bcm-formplugin", "delete solution"),
                    new OPDescMultiLangEnumBridge(
                            "%s 删除成功", "AnalyticsSolutionsListPlugin_14", "fi-bcm-formplugin",
                            new String[]{
                                    solutionName
                            })
                    );
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // "refreshList" is the action id that hyperLinkClick sets on the edit form, so closing
        // that form reloads the grid.
        if (closedCallBackEvent.getActionId().equals("refreshList")) {
            this.buildAllData();
        }
    }

    /**
     * Builds the filter: the model id, scope or creator for non-managers, no turnstatus "2", and
     * no solutiontype "1" unless the model enables isSupportXDataQuery. The rows are sorted by
     * newest update first.
     */
    private void buildAllData() {
        DynamicObject md = (DynamicObject)this.getModel().getValue("model");
        if (md == null) {
            this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "AnalyticsSolutionsListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        } else {
            QFilter qf = new QFilter("model", "=", md.get("id"));
            if (!MemberPermHelper.isModelManager(getModelId())) {
                // Gives model AND (scope in the shared scopes OR created by the current user), so
                // non-managers also see their own private solutions.
                qf.and(new QFilter("scope", "in", AnalyticsSolutionScopeEnum.getScopValues()).or(new QFilter("createuserid", "=", getUserId())));
            }
            qf.and(new QFilter("turnstatus", "!=", "2"));
            boolean isSupportXDataQuery = ConfigServiceHelper.getBoolParam(LongUtil.toLong(getModelId()), "isSupportXDataQuery");
            if (!isSupportXDataQuery){
                qf.and("solutiontype","!=","1");
            }
            QFilter[] memberFilters = new QFilter[]{qf};
            DynamicObjectCollection soluList = QueryServiceHelper.query("bcm_analyticssoluentry", "id,solutionnumber,solutionname,createuserid,createtime,updateuserid,updatetime,scope,explanation,solutiontype,extmodel.id", memberFilters,"updatetime desc");
            setSoluListInfo(soluList);
        }
    }

    /**
     * First drops rows the user may not see, then resolves the creator and updater names with a
     * single user query, fills one TableValueSetter row per solution, and replaces every grid row
     * with them.
     */
    private void setSoluListInfo(DynamicObjectCollection soluList) {
        TableValueSetter values = new TableValueSetter( new String[0]);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        setFilterByPermClass(soluList);
        // The set removes duplicates, so a solution created and updated by the same user adds one
        // id.
        Set<Long> idSet = new HashSet<>(16);
        //收集各方案的创建用户和最后操作用户的id
        for(DynamicObject obj : soluList){
            idSet.add(obj.getLong("createuserid"));
            idSet.add(obj.getLong("updateuserid"));
        }
        //查询收集到的id的用户名
        DynamicObjectCollection userList = QueryServiceHelper.query("bos_user", "id, name", (new QFilter("id", "in", idSet)).toArray());
        //装入map缓存
        Map<Long,String> idNameMap = new HashMap<>(16);
        userList.forEach(e-> idNameMap.put(e.getLong("id") , e.getString("name")));
        for(int i = 0; i<soluList.size(); i++){
            DynamicObject obj = (DynamicObject) soluList.get(i);
            values.set("solutionname", obj.getString("solutionname"), i);
            values.set("solutionnumber", obj.getString("solutionnumber"), i);
            // The stored scope is parsed as an int and shown as its enum display name; a
            // non-numeric value would throw NumberFormatException.
            values.set("scope", AnalyticsSolutionScopeEnum.getNameByKey(Integer.parseInt(obj.get("scope").toString())), i);
            values.set("explanation", obj.get("explanation"), i);
            // A user id with no bos_user row leaves the name cell null.
            values.set("lastusername", idNameMap.get(obj.getLong("updateuserid")), i);
            values.set("lasttime", sdf.format(obj.get("updatetime")), i);
            values.set("username", idNameMap.get(obj.getLong("createuserid")), i);
            values.set("createtime", sdf.format(obj.get("createtime")), i);
            values.set("id", obj.getString("id"), i);
            String solutiontype = obj.getString("solutiontype");
            values.set("solutiontype", solutiontype, i);
            // The extension model is filled only for rows of solutiontype "1".
            if("1".equals(solutiontype)){
                values.set("extmodel", obj.getString("extmodel.id"), i);
            }
        }
        // Old rows are removed first so the grid holds only the current query result.
        getModel().deleteEntryData("solutionslist");
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow( "solutionslist", values);
        // The grid returns to page 1 only when there are rows to show.
        if (!soluList.isEmpty()) {
            EntryGrid entryGrid = this.getControl("solutionslist");
            entryGrid.setPageIndex(1);
        }
        this.getView().updateView("solutionslist");
    }

    private void setFilterByPermClass(DynamicObjectCollection solutionList){
        // Model managers see every queried solution, so the permission-class lookup is skipped for
        // them.
        if(MemberPermHelper.isModelManager(getModelId())){
            return;
        }

        // The permission cache for this entity and model is refreshed in the page cache before the
        // ids with NO permission are read.
        PermClassCache.cacheNewPermission(getPageCache(), "bcm_analyticssoluentry", Long.toString(getModelId()));
        List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), "bcm_analyticssoluentry", DataTypeEnum.NO);

        Iterator<DynamicObject> solutionIterator = solutionList.iterator();
        while (solutionIterator.hasNext()){
            DynamicObject aSolution = solutionIterator.next();
            if(noPerms.contains(aSolution.getLong("id"))){
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // collection is being walked.
                solutionIterator.remove();
            }
        }
    }

    /**
     * Opens bcm_saveothersolution modally in edit status for the clicked row's solution, passing
     * the model and solution ids; closing it triggers the "refreshList" reload.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        DynamicObject obj = (DynamicObject)this.getModel().getEntryEntity("solutionslist").get(e.getRowIndex());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("solutionId", obj.getLong("id"));
        showParameter.setFormId("bcm_saveothersolution");
        showParameter.setCaption(ResManager.loadKDString("方案基本信息", "AnalyticsSolutionsListPlugin_12", "fi-bcm-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshList"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e); 
        try {
            // Only the first change is checked. Clearing the field writes back the old object's
            // id, so the field cannot be left empty, while any new value reloads the list.
            if (e.getChangeSet()[0].getNewValue() == null) {
                DynamicObject obj = (DynamicObject)e.getChangeSet()[0].getOldValue();
                this.getModel().setValue(e.getProperty().toString(), obj.getLong("id"));
            } else {
                this.buildAllData();
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so a failed reload leaves the grid as it was.
            log.error("property change error", ex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only delegates to the base class and adds no filter to the F7 selection.
        super.beforeF7Select(beforeF7SelectEvent);

    }
}
