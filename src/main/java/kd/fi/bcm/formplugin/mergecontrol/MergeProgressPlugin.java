/*
 * Shows one-key merge progress records for a model in a list, filtered by scenario, year, period
 * and the status checkboxes, with a panel and progress bar for one record. On open, custom
 * parameters fill the model and dimension fields. The list is then refreshed and its first row
 * selected. A row click or each progress-bar tick reloads that record and updates the bar, labels
 * and counts. Stopping re-checks which selected records have fstatus "1", marks them terminating,
 * sets their abort flag and logs each one. The page cache keeps the model id and F7 ids, and the
 * application cache keeps the last percentage shown per record.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.OrgUtils;

/**
 * Implements ProgresssListener so the progress bar control calls onProgress on every tick.
 */
public class MergeProgressPlugin extends AbstractBaseListPlugin implements ProgresssListener {
    /**
     * The three dimension fields whose F7 pickers initialize limits to leaf members.
     */
    private List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    /**
     * Page-cache key for the JSON map of field key to selected member id written by setF7CacheKey.
     */
    private static final String f7CACHEKEY = "f7Cache";
    private static final String BILL_LIST_AP = "billlistap";
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("mergeprogressbar");
        // Registering this plugin on the bar is what routes its polling ticks into onProgress.
        ProgressBar progressbarap = this.getControl("progressbarap");
        progressbarap.addProgressListener(this);
        // Each key in dimKeys is mapped to the LEAF type, and the whole map is handed to the base
        // class F7 setup.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opening parameter is cast to Long and stored in the page cache as its decimal text.
        Long modelId =(Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID",String.valueOf(modelId));
        this.getModel().setValue("model",modelId);
        this.getModel().setValue("scenario",this.getView().getFormShowParameter().getCustomParam("scenario"));
        this.getModel().setValue("year",this.getView().getFormShowParameter().getCustomParam("year"));
        this.getModel().setValue("period",this.getView().getFormShowParameter().getCustomParam("period"));
        // Runs after the four fields are set so the cache holds the ids the form was opened with.
        setF7CacheKey();
        // The list is filtered first; only when no row ends up selected does the mergeProgressId
        // parameter decide which record the panel shows.
        refreshBillList();
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().isEmpty()) {
            Long mergeProgressId = (Long)this.getFormCustomParam("mergeProgressId");
            if (mergeProgressId != null) {
                dealProgressInfo(mergeProgressId, true, null);
            }
        }
    }

    @Override
    public long getModelId() {
        // Every list refresh and every provider page goes through this, so an empty model stops
        // them with a business exception.
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空。", "MergeProgressPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        return modelObj.getLong("id");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Close, refresh and stop buttons, all dispatched in click.
        this.addClickListeners("progclose", "progrefresh", "progstop");
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.addListRowClickListener(this);
        // After each bind the first row is selected, and a custom provider is installed so the
        // list shows readable organisation names.
        billList.addAfterBindDataListener(this::afterBindData);
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Year and period are read once, when the provider is created, and reused for every page
        // it loads.
        DynamicObject year = (DynamicObject) this.getValue("year");
        DynamicObject period = (DynamicObject) this.getValue("period");
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection cols = super.getData(start, limit);
                // An empty page skips the name lookup; otherwise orgid names are replaced using
                // the model, year and period ids, with 0 for an empty year or period.
                if (!cols.isEmpty()) {
                    OrgUtils.changeOrgName2Dy(MergeProgressPlugin.this.getModelId(), year == null ? 0L : (long) year.getLong("id"), period == null ? 0L : period.getLong("id"), cols, "orgid", false);
                }
                return cols;
            }
        });
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Selecting row 0 after every bind keeps a record available for the panel and for progress
        // ticks.
        billList.selectRows(0);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        if (!billList.getSelectedRows().isEmpty()) {
            // Only the first selected row counts; isClick true means a failed record also opens
            // its error log.
            long progressId = (long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
            this.dealProgressInfo(progressId, true, null);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        switch (key) {
            case "progclose":
                this.getView().close();
                break;
            // Same fallback as on open: when the refreshed list has no selection, the record
            // passed in as mergeProgressId is shown instead.
            case "progrefresh":
                this.refreshBillList();
                if (billList.getSelectedRows().isEmpty()) {
                    Long mergeProgressId = (Long)this.getFormCustomParam("mergeProgressId");
                    if (mergeProgressId != null) {
                        this.dealProgressInfo(mergeProgressId, true, null);
                    }
                }
                break;
            case "progstop":
                // The permission check runs before the selection is even examined.
                this.doCheckPermission("bcm_mergeoperationlog", "3=RYT098KPS9");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择要终止的记录。", "MergeProgressPlugin_3", "fi-bcm-formplugin", new Object[0]));
                } else {
                    // Only the selected rows that the query finds with fstatus "1" are kept; if
                    // none remain, a tip is shown and no confirmation is asked.
                    List<Long> ids = this.getRunRecorderIds(selectedRows);
                    if (ids.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择运行中状态的记录。", "MergeProgressPlugin_4", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }

                    // The answer comes back to confirmCallBack under the id action_taskstop.
                    this.getView().showConfirm(ResManager.loadKDString("确定要终止运行中的智能合并进程吗?", "MergeProgressPlugin_5", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_taskstop", this));
                }
        }

    }

    /**
     * Collects the selected primary keys and queries the progress records among them whose fstatus
     * is "1", returning only their ids; for example three selected rows with one such record give
     * a one-element list.
     */
    protected List<Long> getRunRecorderIds(ListSelectedRowCollection selectedRows) {
        List<Object> ids = (List)selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObjectCollection dos = MergeProgressHelper.queryProgress("id,fstatus", (new QFBuilder()).add("id", "in", ids).add("fstatus", "=", "1"));
        return (List)dos.stream().map((d) -> {
            return d.getLong("id");
        }).collect(Collectors.toList());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A scenario change clears period; a model change clears scenario, year and period. Any
        // other property, such as a status checkbox, only triggers the refresh below.
        String propertyName = e.getProperty().getName();
        if ("scenario".equals(propertyName)) {
            this.getModel().getDataEntity().set("period", null);
        }else if("model".equals(propertyName)){
            this.getModel().getDataEntity().set("scenario", null);
            this.getModel().getDataEntity().set("year",null);
            this.getModel().getDataEntity().set("period",null);
        }
        refreshBillList();
        this.getView().updateView();
    }
    
    /**
     * Fields left empty are omitted from the map, so the JSON holds between zero and four entries.
     */
    private void setF7CacheKey() {
    	Map<String, Object> f7KeyMap = new HashMap<>(16);
    	setSingleF7CacheKey(f7KeyMap, "model");
    	setSingleF7CacheKey(f7KeyMap, "year");
    	setSingleF7CacheKey(f7KeyMap, "scenario");
    	setSingleF7CacheKey(f7KeyMap, "period");
    	getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
    }
    
    private void setSingleF7CacheKey(Map<String, Object> f7KeyMap, String key) {
    	// Puts the member id under the field key only when the field has a value.
    	if(this.getModel().getValue(key) != null) {
        	DynamicObject yearObj = (DynamicObject)this.getModel().getValue(key);
        	f7KeyMap.put(key, yearObj.getLong("id"));
    	}
    }

    private void refreshBillList() {
        // Processing and terminating records are always listed; success, failed and stopped codes
        // are added only when their checkboxes are ticked.
        List<String> showstatus = new ArrayList();
        showstatus.add(ProgressStatusEnum.PROCESSING.getCode());
        showstatus.add(ProgressStatusEnum.TERMING.getCode());
        if ((Boolean)this.getModel().getValue("showsuccess")) {
            showstatus.add(ProgressStatusEnum.SUCCESS.getCode());
        }

        if ((Boolean)this.getModel().getValue("showfailed")) {
            showstatus.add(ProgressStatusEnum.FAIL.getCode());
        }

        if ((Boolean)this.getModel().getValue("showstoped")) {
            showstatus.add(ProgressStatusEnum.TERMINATION.getCode());
        }

        this.refreshBillList(showstatus);
    }

    /**
     * Builds the whole list filter from scratch on each call: model, optional scenario, year and
     * period, organisation permission, status set and the one-key merge task type. It then
     * replaces the list filter, reloads and selects the first row.
     */
    private void refreshBillList(List<String> showstatus) {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        long modelId = this.getModelId();
        QFilter filter = new QFilter("issueid", "=", modelId);
        DynamicObject scen;
        if (this.getModel().getValue("scenario") != null) {
            scen = (DynamicObject)this.getModel().getValue("scenario");
            filter.and("scenarioid", "=", scen.getLong("id"));
        }

        DynamicObject yearObj;
        if (this.getModel().getValue("year") != null) {
            yearObj = (DynamicObject)this.getModel().getValue("year");
            filter.and("yearid", "=", yearObj.getLong("id"));
        }

        DynamicObject periodObj;
        if (this.getModel().getValue("period") != null) {
            periodObj = (DynamicObject)this.getModel().getValue("period");
            filter.and("periodid", "=", periodObj.getLong("id"));
        }
        // The entity dimension id of the model is needed so the permission service can limit orgid
        // to members the user may read or write.
        long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
        filter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId, "bcm_entitymembertree", "orgid"));
        filter.and("fstatus", "in", showstatus);
        filter.and("fstatus", "in", showstatus);
        filter.and("tasktype","=",MergeTaskTypeEnum.OneKeyMerge.getCode());
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.refresh();
        billList.selectRows(0);
    }
    /**
     * Loads one progress record and updates the bar and labels for it. isClick is true for row
     * clicks, opening and refresh; it is false for ticks, where evt carries the result back to the
     * bar.
     */
    private void dealProgressInfo(Long progressId, boolean isClick, ProgressEvent evt) {
        ProgressBar bar = (ProgressBar)this.getControl("progressbarap");
        QFilter qcs = new QFilter("id", "=", progressId);
        QFilter[] memberFilters = new QFilter[]{qcs};
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "", memberFilters);
        // The organisation name is resolved with the record's own model, year and period rather
        // than the form fields.
        OrgUtils.changeOrgName2Dy((long)obj.getLong("issueid.id"), (long)obj.getLong("yearid.id"), (long)obj.getLong("periodid.id"), Collections.singletonList(obj), "orgid", false);
        String status = obj.getString("fstatus");
        int orgleafcount = obj.getInt("orgleafcount");
        int orgsubcount = obj.getInt("orgsubcount");
        String leafText = String.format(ResManager.loadKDString("参与合并的单体组织 %d 家", "MergeProgressPlugin_6", "fi-bcm-formplugin", new Object[0]), orgleafcount);
        String subText = String.format(ResManager.loadKDString("参与合并的合并节点 %d 个", "MergeProgressPlugin_7", "fi-bcm-formplugin", new Object[0]), orgsubcount);
        // Any status not matched below keeps 0 percent and the default text from
        // MergeProgressPlugin_10.
        int percent = 0;
        String progressStr = ResManager.loadKDString("无任务", "MergeProgressPlugin_10", "fi-bcm-formplugin", new Object[0]);

        if (ProgressStatusEnum.PROCESSING.getCode().equals(status)) {
            // p1 is the finished leaf count and p2 the finished merge-node count.
            Pair<Integer, Integer> pair = MergeProgressHelper.getFinishedCount(progressId);
            int leafFinishedCount = (Integer)pair.p1;
            int subFinishedCount = (Integer)pair.p2;
            // -1 means the finished counts are unavailable; treat everything as processed
            if ((Integer)pair.p1 == -1) {
                leafFinishedCount = orgleafcount;
                subFinishedCount = orgsubcount;
            }

            leafText = String.format(ResManager.loadKDString("参与合并的单体组织 %1$s 家，已处理 %2$s 家", "MergeProgressPlugin_22", "fi-bcm-formplugin", new Object[0]), orgleafcount, leafFinishedCount);
            subText = String.format(ResManager.loadKDString("参与合并的合并节点 %1$s 个，已处理 %2$s 个", "MergeProgressPlugin_23", "fi-bcm-formplugin", new Object[0]), orgsubcount, subFinishedCount);
            // Leaf and merge-node counts are weighted equally. For example 8 + 2 = 10 in total and
            // 5 + 1 = 6 finished gives 60; integer division truncates, so 2 of 3 gives 66.
            int totalCount = orgleafcount + orgsubcount;
            int finishCount = leafFinishedCount + subFinishedCount;
            if (totalCount != 0) {
                percent = finishCount * 100 / totalCount;
            } else {
                percent = finishCount * 100;
            }

            // keep the displayed percentage from going backwards
            Integer lastPercent = (Integer)AppCacheServiceHelper.get("processPercent" + progressId, Integer.class);
            // For example, a cached 70 and a new 60 show 70, and 70 is stored again.
            if (lastPercent != null && lastPercent > percent) {
                percent = lastPercent;
            }

            AppCacheServiceHelper.put("processPercent" + progressId, percent);
            progressStr = String.format(ResManager.loadKDString("进度 %s%%", "MergeProgressPlugin_11", "fi-bcm-formplugin", new Object[0]), percent);
            // The bar keeps polling while the record is processing.
            bar.start();
        } else if (ProgressStatusEnum.FAIL.getCode().equals(status)) {
            progressStr = ResManager.loadKDString("合并失败", "MergeProgressPlugin_12", "fi-bcm-formplugin", new Object[0]);
            // On a tick, a finished record narrows the list to that record and stops the bar,
            // ending the polling. A click leaves the bar and list as they are.
            if (!isClick) {
                this.refreshById(progressId);
                bar.stop();
            }
        } else if (ProgressStatusEnum.SUCCESS.getCode().equals(status)) {
            percent = 100;
            progressStr = ResManager.loadKDString("完成", "MergeProgressPlugin_14", "fi-bcm-formplugin", new Object[0]);
            if (!isClick) {
                this.refreshById(progressId);
                bar.stop();
            }
        } else if (ProgressStatusEnum.TERMING.getCode().equals(status)) {
            // A terminating record shows its status text at 0 percent and does not change the
            // bar's running state.
            progressStr = ProgressStatusEnum.TERMING.getText();
        } else if (ProgressStatusEnum.TERMINATION.getCode().equals(status)) {
            progressStr = ResManager.loadKDString("已终止", "MergeProgressPlugin_16", "fi-bcm-formplugin", new Object[0]);
            if (!isClick) {
                this.refreshById(progressId);
                bar.stop();
            }
        }

        // A tick returns the value through the event; otherwise the bar is set directly.
        if (evt != null) {
            evt.setProgress(percent);
            evt.setText(progressStr);
        } else {
            bar.setPercent(percent, progressStr);
        }

        this.showProgressInfo(obj, leafText, subText);
        // The error form opens only on a click, so ticks do not reopen it again and again.
        if (isClick && ProgressStatusEnum.FAIL.getCode().equals(status)) {
            this.showErrorMessage(obj);
        }

    }

    private void refreshById(Long progressId) {
        // The list filter is replaced by the id alone, dropping the model and status conditions
        // until the next refreshBillList.
        BillList billList = (BillList)this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(new QFilter("id", "=", progressId));
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    private void showErrorMessage(DynamicObject obj) {
        // Opens bcm_showmessage modally and passes the record's failedlog text as the message
        // parameter.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_showmessage");
        param.setCaption(ResManager.loadKDString("合并已完成，存在异常信息。", "MergeProgressPlugin_13", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("message", obj.getString("failedlog"));
        this.getView().showForm(param);
    }

    private void showProgressInfo(DynamicObject obj, String leafCount, String orgsubcount) {
        // Begin time is formatted unconditionally. End time and cost stay empty strings while
        // endtime is null.
        Date beginTime = obj.getDate("begintime");
        Date endTime = obj.getDate("endtime");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ((Label)this.getControl("orgnameright")).setText(obj.getString("orgid.name"));
        ((Label)this.getControl("leafcount")).setText(leafCount);
        ((Label)this.getControl("subcount")).setText(orgsubcount);
        ((Label)this.getControl("begintime")).setText(String.format(ResManager.loadKDString("开始时间：%s", "MergeProgressPlugin_17", "fi-bcm-formplugin", new Object[0]), sdf.format(beginTime)));
        String costTimeStr = "";
        String entTimeStr = "";
        if (endTime != null) {
            costTimeStr = DateUtils.dealCostTime(beginTime, endTime);
            entTimeStr = sdf.format(endTime);
        }

        ((Label)this.getControl("endtime")).setText(String.format(ResManager.loadKDString("结束时间：%s", "MergeProgressPlugin_21", "fi-bcm-formplugin", new Object[0]), entTimeStr));
        ((Label)this.getControl("costtime")).setText(String.format(ResManager.loadKDString("耗时：%s", "MergeProgressPlugin_24", "fi-bcm-formplugin", new Object[0]), costTimeStr));
    }

    /**
     * Reacts only to ticks from progressbarap. The mergeProgressId parameter takes precedence over
     * the selected row, and with neither, nothing is updated.
     */
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control)progressEvent.getSource();
        if ("progressbarap".equals(control.getKey())) {
            try {
                Long mergeProgressId = (Long)this.getFormCustomParam("mergeProgressId");
                if (mergeProgressId != null) {
                    this.dealProgressInfo(mergeProgressId, false, progressEvent);
                } else {
                    BillList billList = this.getView().getControl(BILL_LIST_AP);
                    if (!billList.getSelectedRows().isEmpty()) {
                        long progressId = (long)billList.getSelectedRows().get(0).getPrimaryKeyValue();
                        this.dealProgressInfo(progressId, false, progressEvent);
                    }
                }
            } catch (Exception e) {
                this.log.error("show process error:", e);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on the stop confirmation answered with Yes.
        if ("action_taskstop".equals(messageBoxClosedEvent.getCallBackId()) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            BillList billList = (BillList)this.getControl(BILL_LIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Both queries run again at confirm time, so records that left fstatus "1" after the
            // prompt are neither stopped nor logged.
            DynamicObjectCollection selectInfo = this.getSelectInfo(selectedRows);
            List<Long> ids = this.getRunRecorderIds(selectedRows);
            if (!ids.isEmpty()) {
                // The status is set to the terminating code before the abort flag is raised for
                // the same ids.
                MergeProgressHelper.updateStatus(ProgressStatusEnum.TERMING.getCode(), ids);
                AbortThreadHelper.setMergerProcessAbortFlag(ids);
                for (DynamicObject dyn : selectInfo) {
                    // One log entry per record, built from the organisation number, name and stop
                    // operation name.
                    String opDescription = String.format("%s %s%s", dyn.getString("orgid.number"), dyn.getString("orgid.name"), OpItemEnum.OPERATION_STOP.getName());
                    this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.OPERATION_STOP.getMultiLangEnumBridge(), "Stop"), OPDescMultiLangEnumBridge.genUnTransBridge(opDescription));
                }
            }

            // Reapplies the full filter, replacing any single-record filter set by refreshById.
            this.refreshBillList();
        }

    }

    /**
     * Uses the same id and fstatus "1" filter as getRunRecorderIds, but returns the organisation
     * name and number for the log text.
     */
    protected DynamicObjectCollection getSelectInfo(ListSelectedRowCollection selectedRows) {
        List<Object> ids = (List)selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        return MergeProgressHelper.queryProgress("id,orgid.name,orgid.number", (new QFBuilder()).add("id", "in", ids).add("fstatus", "=", "1"));
    }
}
