/*
 * Runs the task record list for the chosen model (体系) and turns its toolbar buttons into service
 * calls. Start, stop, reset and delete all first require a selection with no record under a
 * read-only permission class, then apply their own status rule before calling
 * TaskRecordServiceHelper. Every change ends in refreshBillList, which filters the list by model
 * and hides records the user has no permission on. Starting records flagged isforceclose first
 * opens an end-time dialog, and its close callback finishes the start. Delete waits for a confirm
 * box before removing the records and their schedules.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.enums.TaskRecordStartModeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskPermHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskScheduleHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务记录列表
 */
public class TaskRecordListPlugin extends AbstractBaseListPlugin {
    
    /**
     * Toolbar item keys matched in itemClick; BTN_NEW and BTN_START are also reused as
     * close-callback action ids, so closedCallBack can tell which dialog returned.
     */
    private static final String BTN_NEW = "btn_new";
    private static final String BTN_START = "btn_start";
    private static final String BTN_STOP = "btn_stop";
    private static final String BTN_RESET = "btn_reset";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_REFRESH = "btn_refresh";
    
    /**
     * MODEL is the model field key; changing it reloads the list, and its value feeds the list
     * filter and permission checks.
     */
    private static final String BILLLISTAP = "billlistap";
    private static final String MODEL = "model";
    
    @Override
    public void initialize() {
        super.initialize();
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The provider lambda calls getModelId() each time the list asks for a provider, so it
        // uses the model selected at that moment rather than at registration.
        createListDataProviderListener();
        BillList billList = getControl(BILLLISTAP);
        // A hyperlink click on a row opens that record's detail form.
        billList.addHyperClickListener(this::hyperLinkClick);
    }
    
    private void createListDataProviderListener(){
        BillList billList = getControl(BILLLISTAP);
        billList.addCreateListDataProviderListener(args -> {
            args.setListDataProvider(new TaskRecordListProvider(getModelId(),false));
        });
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The provider listener is registered again here, and again in confirmCallBack and
        // closedCallBack, before the list is refreshed.
        createListDataProviderListener();
        refreshBillByUserSelect(new ArrayList<>(),true);
        refreshBillList();
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case BTN_NEW:
                createNewTaskRecord(itemKey);
                break;
            case BTN_START:
                startTaskRecord();
                break;
            case BTN_STOP:
                stopTaskRecord();
                break;
            case BTN_RESET:
                resetTaskRecord();
                break;
            case BTN_REFRESH:
                refreshBillList();
                break;
            case BTN_DELETE:
                // Delete needs a selection, no read-only record, and every selected record in
                // SUSPEND status; only then is a confirm box shown, whose answer comes back to
                // confirmCallBack under the id BTN_DELETE.
                if(checkSelectRows() && validatePerm(getSelectRows())){
                    if(!validateStatusReverse(Arrays.asList(getSelectTaskRecords()),TaskReocrdStatusEnum.SUSPEND)){
                        return;
                    }
                    getView().showConfirm(ResManager.loadKDString("确认要删除选中的实例吗？", "TaskRecordListPlugin_3", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(BTN_DELETE, this));
                }
                break;
            default:
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        createListDataProviderListener();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case BTN_DELETE:
                // Only a Yes answer deletes; any other way of closing the box leaves the records
                // and the list untouched.
                if (MessageBoxResult.Yes.name().equals(messageBoxClosedEvent.getResultValue())) {
                    deleteTaskRecord();
                    refreshBillList();
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        createListDataProviderListener();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case BTN_NEW:
                // The creation wizard is refreshed after regardless of its return data, so a
                // cancelled wizard just reloads the same rows.
                refreshBillList();
                break;
            // Return from the end-time dialog opened by startTaskRecord. The selection is reloaded
            // here, so it must still match the rows that were checked. A null return (the dialog
            // closed without confirming) leaves the records as they were.
            case BTN_START:
                DynamicObject[] records = getSelectTaskRecords();
                if(null != closedCallBackEvent.getReturnData()){
                    modifyTaskRecordEndTime(records, (Map<String, Object>) closedCallBackEvent.getReturnData());
                    modifyTaskRecordStatus(TaskReocrdStatusEnum.RUNNING,records);
                }
                break;
            default:
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case MODEL:
                // 重新刷数据列表
                refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * With no model selected the id stays 0, so the filter model = 0 is applied; the permission
     * exclusion is added only when LongUtil.isvalidLong accepts the id.
     */
    private void refreshBillList() {
        Long modelId=0L;
        if(null!= getValue(MODEL)){
            modelId = getModelId();
        }
        // The model id is cached as a string under KEY_MODEL_ID, "0" when no model is chosen.
        getPageCache().put("KEY_MODEL_ID",modelId.toString());
        BillList billList = getControl(BILLLISTAP);
        // Selection is cleared before the new filter so later actions cannot act on rows from the
        // previous model or filter.
        billList.clearSelection();
        FilterParameter fp = new FilterParameter();
        fp.getQFilters().add(new QFilter("model", "=", modelId));
        if(LongUtil.isvalidLong(modelId)){
            // Records for which TaskPermHelper reports DataTypeEnum.NO permission are left out of
            // the list entirely.
            fp.getQFilters().add(new QFilter("id", "not in", TaskPermHelper.getPerm(modelId,"bcm_taskrecord",new DataTypeEnum[]{DataTypeEnum.NO})));
        }
        billList.setQueryFilterParameter(fp);
        billList.refresh();
    }

    /**
     * Opens the creation wizard modally with the model id; its close callback carries actionId
     * (BTN_NEW), which makes closedCallBack refresh the list.
     */
    private void createNewTaskRecord(String actionId){
        if(!validateModel()){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setFormId("bcm_createtaskrecord_new");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this,actionId));
        formShowParameter.setCaption(ResManager.loadKDString("创建任务向导","TaskRecordListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }
    
    private boolean checkSelectRows(){
        return checkSelectRows(false);
    }
    
    /**
     * With single set, exactly one row is required; this class only calls it with false, so any
     * non-empty selection passes.
     */
    private boolean checkSelectRows(boolean single){
        BillList billList = getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.size()==0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录。", "TaskRecordListPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }else if(single && selectedRows.size()>1){
            getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "TaskRecordListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    
    private Set<Long> getSelectRows(){
        Set<Long> selectIds = new HashSet<>();
        BillList billList = getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        for (ListSelectedRow row : selectedRows) {
            // Primary keys are cast to Long, and duplicates collapse in the set.
            selectIds.add((Long) row.getPrimaryKeyValue());
        }
        return selectIds;
    }

    /**
     * Start rejects the whole selection if any record is RUNNING or COMPLETE. If some records have
     * isforceclose set, the end-time dialog opens and nothing changes until it returns; e.g. three
     * selected with one flagged, all three are set RUNNING only in closedCallBack. With none
     * flagged they are set RUNNING at once.
     */
    private void startTaskRecord(){
        if(checkSelectRows() && validatePerm(getSelectRows())){
            DynamicObject[] records = getSelectTaskRecords();
            DynamicObject dyn = Arrays.asList(records).stream().filter(e -> Objects.equals(TaskReocrdStatusEnum.RUNNING.getValue(),e.getString("status")) || Objects.equals(TaskReocrdStatusEnum.COMPLETE.getValue(),e.getString("status") )).findFirst().orElseGet(() -> null);
            if(null != dyn){
                getView().showTipNotification(ResManager.loadKDString("选择的实例中存在已开始的实例，请重新选择。", "TaskRecordListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<DynamicObject> needModifyEndTimes =needModifyEndTime(Arrays.asList(records));
            if(CollectionUtils.isNotEmpty(needModifyEndTimes)){
                openEndTimePage(needModifyEndTimes);
            }else{
                modifyTaskRecordStatus(TaskReocrdStatusEnum.RUNNING,records);
            }
        }
    }
    
    /**
     * Opens the record's detail form modally in EDIT status, passing the model id and the record
     * id.
     */
    private void getTaskRecordDetail(Long taskRecordId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId("bcm_viewtaskrecord");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("taskRecordId", taskRecordId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("任务详情", "TaskRecordListPlugin_9", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Stop rejects the selection if any record is already SUSPEND, otherwise sets all of them to
     * SUSPEND.
     */
    private void stopTaskRecord() {
        if(checkSelectRows() && validatePerm(getSelectRows())){
            DynamicObject[] records = getSelectTaskRecords();
            if(!validateStatus(Arrays.asList(records),TaskReocrdStatusEnum.SUSPEND)){
                return;
            }
            modifyTaskRecordStatus(TaskReocrdStatusEnum.SUSPEND,records);
        }
    }
    
    /**
     * Reset requires every selected record to be SUSPEND; the selection is read again for the
     * service call, then the list is refreshed.
     */
    private void resetTaskRecord() {
        if(checkSelectRows() && validatePerm(getSelectRows())){
            DynamicObject[] records = getSelectTaskRecords();
            if(!validateStatusReverse(Arrays.asList(records),TaskReocrdStatusEnum.SUSPEND)){
                return;
            }
            TaskRecordServiceHelper.resetTaskRecord(getSelectRows());
            refreshBillList();
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskRecordListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
    }
    
    private void deleteTaskRecord() {
        // The service returns the schedule ids of the deleted records, and those schedules are
        // removed next; this relies on the selection still being present after the confirm box.
        Set<String> scheduleIds = TaskRecordServiceHelper.deleteTaskRecord(getSelectRows());
        //删除调度
        TaskScheduleHelper.deleteSchedule(scheduleIds);
        refreshBillList();
        getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskRecordListPlugin_5", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Shared by start and stop: writes the new status, reloads the list and shows the success
     * notice.
     */
    private void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
        TaskRecordServiceHelper.modifyTaskRecordStatus(statusEnum,records);
        refreshBillList();
        getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskRecordListPlugin_5", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Only records with isforceclose get the dialog's end time. Ones that already have a
     * scheduleid are gathered for one batch update; ones without get a new schedule only when the
     * end time is non-null, and its id is written onto the record. The same objects are then
     * passed to modifyTaskRecordStatus, so the new endtime and scheduleid travel with them.
     */
    private void modifyTaskRecordEndTime(DynamicObject[] records, Map<String, Object> returnData) {
        Date endTime = (Date) returnData.get("endtime");
        List<DynamicObject> needModifyEndTimes = needModifyEndTime(Arrays.asList(records));
        //修改调度时间
        List<String> updateScheduleIds = new ArrayList<>(needModifyEndTimes.size());
        for (DynamicObject e : needModifyEndTimes) {
            e.set("endtime", endTime);
            String scheduleId = e.getString("scheduleid");
            if(StringUtils.isNotEmpty(scheduleId)){
                updateScheduleIds.add(scheduleId);
            }else{
                //尚无调度且结束时间不为空时，创建调度
                if (null != endTime ) {
                    scheduleId = TaskScheduleHelper.createSchedule(e.getLong("id"),null,endTime);
                    e.set("scheduleid",scheduleId);
                    TaskScheduleHelper.addSchedule(scheduleId);
                }
            }
        }
        // Called even when the id list is empty, e.g. when every flagged record lacked a schedule.
        TaskScheduleHelper.updateTaskRecordEndTime(updateScheduleIds,endTime);
    }

    private DynamicObject[] getSelectTaskRecords() {
        return TaskRecordServiceHelper.loadTaskRecords(getSelectRows());
    }
    
    private boolean validateModel(){
        if(Objects.isNull(getValue(MODEL))){
            getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。", "TaskTemplateListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private List<DynamicObject> needModifyEndTime(List<DynamicObject> records) {
        // isforceclose decides which records need an end time, both when opening the dialog and
        // when applying its result.
        return records.stream().filter(e -> e.getBoolean("isforceclose")).collect(Collectors.toList());
    }

    /**
     * Returns false if any record has the given status; the tip text always names the suspended
     * state, so the message fits only SUSPEND callers.
     */
    private boolean validateStatus(List<DynamicObject> records, TaskReocrdStatusEnum statusEnum) {
        DynamicObject dyn = records.stream().filter(e -> Objects.equals(statusEnum.getValue(), e.getString("status"))).findFirst().orElseGet(() -> null);
        if(null != dyn){
            getView().showTipNotification(String.format(ResManager.loadKDString("选择的实例中存在“暂挂”状态，请重新选择。", "TaskRecordListPlugin_10", "fi-bcm-formplugin", new Object[0])));
            return false;
        }
        return true;
    }

    private boolean validateStatusReverse(List<DynamicObject> records, TaskReocrdStatusEnum statusEnum) {
        // Returns false if any record does not have the given status, i.e. all must match.
        DynamicObject dyn = records.stream().filter(e -> !Objects.equals(statusEnum.getValue(), e.getString("status"))).findFirst().orElseGet(() -> null);
        if(null != dyn){
            getView().showTipNotification(String.format(ResManager.loadKDString("选择的数据的状态必须是“暂挂”，请重新选择。", "TaskRecordListPlugin_4", "fi-bcm-formplugin", new Object[0])));
            return false;
        }
        return true;
    }

    private void openEndTimePage(List<DynamicObject> needModifyEndTimes) {
        // The end time is prefilled only when exactly one row is selected and its end time is
        // still in the future; a past end time, or several rows, leaves the dialog empty.
        Date endTime = getSelectRows().size()==1 ? needModifyEndTimes.get(0).getDate("endtime"): null;
        endTime = (null!= endTime && endTime.getTime() > System.currentTimeMillis()) ? endTime : null;

        // Only schedule-plan records with a begin time are kept, sorted newest first, so index 0
        // is the latest start the dialog must respect.
        List<Pair<Long, Date>> beginTimeList = needModifyEndTimes.stream().filter(e -> Objects.equals(TaskRecordStartModeEnum.SCHEDULE_PLAN.getValue(), e.getString("startmode")) && null != e.getDate("begintime")).map(e -> Pair.onePair(e.getLong("id"), e.getDate("begintime"))).collect(Collectors.toList());
        beginTimeList.sort((o1, o2) -> Long.compare(o2.p2.getTime(),o1.p2.getTime()));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_taskrecord_endtime");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if(null != endTime){
            formShowParameter.setCustomParam("endtime",endTime);
        }
        if(CollectionUtils.isNotEmpty(beginTimeList)){
            //设置最大开始时间
            formShowParameter.setCustomParam("maxBeginTime",beginTimeList.get(0).p2);
            //设置开始时间最大的任务实例名称
            formShowParameter.setCustomParam("taskRecordName",TaskRecordModel.dynObjToTaskRecordModel(beginTimeList.get(0).p1).getTaskTemplateModel().getName());
        }
        // BTN_START as the action id routes the dialog's return to the start branch of
        // closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this,BTN_START));
        this.getView().showForm(formShowParameter);
    }

    private boolean validatePerm(Set<Long> ids) {
        // Ids bound to a read-only permission class; one selected id in this set rejects the whole
        // action.
        Set<Long> onlyRead = TaskPermHelper.getPerm(getModelId(), "bcm_taskrecord", new DataTypeEnum[]{DataTypeEnum.READ});
        Long exist = ids.stream().filter(e -> onlyRead.contains(e)).findFirst().orElseGet(() -> null);
        if (null != exist) {
            getView().showTipNotification(ResManager.loadKDString("选择的实例中存在绑定了“只读”权限类的实例，请重新选择。", "TaskRecordListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    public void hyperLinkClick(HyperLinkClickEvent e){
        BillList billList = (BillList) e.getSource();
        // The focused row's primary key is cast to Long before the detail form opens.
        Object taskRecordId = billList.getFocusRowPkId();
        // 切换到详情的view
        getTaskRecordDetail((Long) taskRecordId);
    }

}
