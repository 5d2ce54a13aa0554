/*
 * Drives a query-analysis form whose behaviour depends on the solution type, which is cached in
 * the page cache under "solutiontype". For any type other than "1", building, refreshing,
 * exporting and listener setup all go to the parent multi-dimensional plugin. For type "1",
 * buildAllData disables most tools and starts a realtime background job with the model id and the
 * serialized solution. The job's reply comes back through closedCallBack under action id "task".
 * There the reply is deserialized, its cached rows are split into row and column header members
 * plus a value key per cell, and buildData lays out headers, sizes, styles and values in the
 * "report" spreadsheet. itemClick and initSpreadListener read the cached type that buildAllData
 * writes.
 */
package kd.fi.bcm.formplugin.analytics;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.analytics.vo.AnalysisTaskResult;
import kd.fi.bcm.formplugin.analytics.vo.MultQueryRowColMem;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 查询分析插件，方案类型为 1 时按拓展维查询
 */
public class QueryAnalysisPlugin extends MultiDimQueryAnalysisPlugin {

    /**
     * Shared by every instance; buildAllData and closedCallBack use it to log an exception before
     * they show its message to the user.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, QueryAnalysisPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the parent's listeners and these two buttons are registered here; itemClick in this
        // class branches only on refresh and export, so clicks on these two reach the parent.
        addClickListeners("btn_save_as", "btn_save_new");
    }

    @Override
    public void dealMsg(CommandParam com) {
        List<Object> param = com.getParam();
        // Only a message with at least two parameters whose second is "1" is handled here, and it
        // carries the serialized solution as its first parameter. The solution is cached, the
        // stored spreadsheet model is cleared so no stale layout remains, and everything is
        // rebuilt. If the serial is empty, nothing happens and the parent is not called either.
        if (CollectionUtils.isNotEmpty(param) && param.size() > 1 && "1".equals(param.get(1))) {
            String solutionSerial = (String) com.getParam().get(0);
            if (StringUtils.isNotEmpty(solutionSerial)) {
                AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
                clearSpreadModel();
                buildAllData();
            }
        } else {
            super.dealMsg(com);
        }
    }

    @Override
    protected void buildAllData() {
        // The cached type is written before the branch, so itemClick and initSpreadListener see
        // the type of the solution just built.
        DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
        // 缓存方案类型
        getView().getPageCache().put("solutiontype", so.getString("solutiontype"));
        // For other types the parent builds the sheet, and this branch then shows filterperm again
        // and re-enables the same tools that the type "1" branch disables. Switching from a type
        // "1" solution back to another type therefore restores them.
        if (!"1".equals(so.get("solutiontype"))) {
            // 以前的多维类型
            super.buildAllData();
            getView().setVisible(true, "filterperm");
            showToolBtn(getModelId());
            getView().setEnable(true, "btn_packandunfold", "btn_hidenodata", "btn_display", "btn_linkdata", "btn_dataunit", "btn_analysishelper", "filteragg", "filternodatamember", "btn_restore");
        } else {
            getPageCache().put("queryData", "queryData");
            showLoading();
            try {
                // Menus are hidden and the data-saving, permission-filter and member-navigation
                // tools are disabled, because the extended query result has no cube cells behind
                // it.
                hideAllMenu(getModelId());
                // 清空表格消息栏,查询方案名称
                clearReportBarMsg();
                String solutionname = so.getString("solutionname");
                getView().getModel().setValue("solutionname", solutionname);
                getView().setVisible(false, "btn_savedata", "filterperm");
                getView().setEnable(false, "btn_packandunfold", "btn_hidenodata", "btn_display", "btn_linkdata", "btn_dataunit", "btn_analysishelper", "filteragg", "filternodatamember", "btn_restore");
                // Sets the hide-empty-members filter to true, matching a result that only holds
                // rows the job returned.
                getView().getModel().setValue("filternodatamember", true);
                Map<String, Object> params = new HashMap<>(16);
                params.put("modelId", this.getModelId());
                // The job reads the serialized solution from the page cache entry
                // "solution_serial", so that entry must be filled before this runs.
                params.put("solution", this.getPageCache().get("solution_serial"));
                // Returns as soon as the job form is dispatched, so the finally block hides the
                // loading mask right away. The result is processed later in closedCallBack, which
                // shows its own mask.
                createTask(params, "task");
            } catch (Exception e) {
                log.error(e);
                getView().showErrorNotification(e.getMessage());
            } finally {
                hideLoading();
            }
        }
    }

    /**
     * Each call gets a fresh random job id, so repeated queries never share a job. The task class
     * is named by a string and runs with the current language and user. Its reply comes back under
     * the given callback id.
     */
    private void createTask(Map<String, Object> params, String closeCallBackId) {

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("拓展维查询分析", "ExtDimDesignerControlPlugin_6", "fi-bcm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.analytics.AnalysisTask");
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());

        CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackId);

        dispatch(jobInfo, getView(), closeCallBack);
    }

    /**
     * Wraps the job for the client job form, which cannot be moved to the background and has a
     * timeout value of 3600. The job form's parent page is set to this view's page, and closing it
     * fires the given callback on this plugin.
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {

        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(false);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Null until buildAllData has run, so before that the export branch never matches and the
        // click goes to the parent.
        String type = getView().getPageCache().get("solutiontype");

        // Refresh reads the solution type fresh from the service instead of the cache. It sends a
        // btn_ok command that names the designer form matching the type: the dimension designer,
        // or the extended-dimension designer for type "1".
        if ("btn_refresh".equals(itemKey)) {
            DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
            if (!"1".equals(so.get("solutiontype"))) {
                CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "btn_ok");
                sendMsg(getView(), commandParam);
            } else {
                CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsextdesign", "btn_ok");
                sendMsg(getView(), commandParam);
            }
        } else if ("btn_export".equals(itemKey) && "1".equals(type)) {
            // 导出
            Map<String, Object> map2 = new HashMap<>(16);
            // Export is handled here only for type "1". It exports the "report" sheet to Excel
            // under a localized file name and writes an export operation log.
            map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(),
                    ResManager.loadKDString("即席分析", "MultiDimQueryAnalysisPlugin_2", "fi-bcm-formplugin", new Object[0]));
            SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "report", map2);
            writeMultiLangLog(
                    new OpNameMultiLangEnumBridge("导出", "MultiDimQueryAnalysisPlugin_3", "fi-bcm-formplugin", "export"),
                    new OPDescMultiLangEnumBridge("导出成功", "MultiDimQueryAnalysisPlugin_4", "fi-bcm-formplugin", null));
        } else {
            super.itemClick(evt);
        }
    }

    /**
     * 后台线程完成后
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The parent runs first, so callbacks with other action ids, such as the designer's, are
        // still handled there.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object retureData = closedCallBackEvent.getReturnData();
        // Only the background job's reply is handled, and only when it is a Map holding a
        // non-empty serialized TaskInfo under "taskinfo".
        if ("task".equals(actionId) && retureData instanceof Map) {
            String taskInfoStr = (String) ((Map) retureData).get("taskinfo");
            if (StringUtils.isNotEmpty(taskInfoStr)) {
                showLoading();
                try {
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    String data = taskInfo.getData();
                    // With no job data, the method returns without touching the sheet; the finally
                    // block still hides the loading mask.
                    if (!StringUtils.isNotEmpty(data)) {
                        return;
                    }
                    JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                    // When the job reports failure, the sheet is emptied and the job's own message
                    // is shown.
                    if (!dataObj.getBoolean("success")) {
                        buildEmptySheet();
                        getView().showErrorNotification(dataObj.getString("message"));
                        return;
                    }
                    // Sets the thread-local flag after the success check but before the result
                    // checks, so it is set even when no rows follow.
                    ThreadCache.put("buildAllData", true);
                    Object resultStr = dataObj.get("result");
                    if (resultStr == null || StringUtils.isEmpty(resultStr.toString())) {
                        return;
                    }
                    // The result travels as a serialized string inside the JSON, and the rows
                    // themselves are held in a dataset cache named by the result's cache id.
                    AnalysisTaskResult result = (AnalysisTaskResult) ObjectSerialUtil.deSerializedBytes(resultStr.toString());

                    List<List<MultQueryRowColMem>> rowMems = new ArrayList<>(16);
                    List<List<MultQueryRowColMem>> colMems = new ArrayList<>(16);
                    List<String> rowSelects = new ArrayList<>(16);
                    List<String> colSelects = new ArrayList<>(16);
                    Map<String, Object> datas = new HashMap<>(16);

                    String cacheId = result.getCacheId();
                    if (StringUtils.isEmpty(cacheId)) {
                        buildEmptySheet();
                        return;
                    }
                    List<Row> rows = DataSetUtil.getAllData(cacheId);
                    if (CollectionUtils.isEmpty(rows)) {
                        buildEmptySheet();
                        getView().showTipNotification(ResManager.loadKDString("本次查询无拓展数据，请切换方案或修改查询条件后重试。", "MultiDimQueryAnalysisPlugin_68", "fi-bcm-formplugin",
                                new Object[0]));
                        return;
                    }

                    List<String> fieldList = result.getFieldList();
                    Map<String, String> colsFieldMapped = result.getColsFieldMapped();
                    Map<String, String> dimsFieldMapped = result.getDimsFieldMapped();

                    List<String> rowDimSelects = result.getRowDimSelects();
                    List<String> rowExtSelects = result.getRowExtSelects();
                    List<String> colDimSelects = result.getColDimSelects();
                    List<String> fmoneyNums = result.getFmoneyNums();
                    List<String> colExtSelects = result.getColExtSelects();
                    boolean fmoneyInPage = result.isFmoneyInPage();

                    // Each array holds the positions in fieldList of the matching selected
                    // numbers, in the same order. If any number cannot be found, collectIndex
                    // throws, and the catch below shows an empty sheet with the message.
                    Integer[] rowDimSelectIndexs = collectIndex(rowDimSelects, colsFieldMapped, dimsFieldMapped, fieldList);
                    Integer[] rowExtSelectIndexs = collectIndex(rowExtSelects, colsFieldMapped, dimsFieldMapped, fieldList);
                    Integer[] colDimSelectIndexs = collectIndex(colDimSelects, colsFieldMapped, dimsFieldMapped, fieldList);
                    Integer[] colExtSelectIndexs = collectIndex(colExtSelects, colsFieldMapped, dimsFieldMapped, fieldList);
                    Integer[] fmoneySelectIndexs = collectIndex(fmoneyNums, colsFieldMapped, dimsFieldMapped, fieldList);
                    // Dimension selects come before extended selects, the same order in which the
                    // collect methods add members. Header member j therefore pairs with select j
                    // in buildRowCol.
                    rowSelects.addAll(rowDimSelects);
                    rowSelects.addAll(rowExtSelects);
                    colSelects.addAll(colDimSelects);
                    colSelects.addAll(colExtSelects);
                    // The model number is used as the cube for the member-name lookups in
                    // collectRowColDimMem.
                    String cube = MemberReader.findModelNumberById(getModelId());
                    if (CollectionUtils.isNotEmpty(fieldList) && CollectionUtils.isNotEmpty(rows)) {
                        for (Row row : rows) {
                            // The key joins the row dimension, row extended, column dimension and
                            // column extended values in that order. For example, row values "A"
                            // and "x" with column value "B" give the key "AxB", so two rows with
                            // equal values share one key.
                            StringBuilder sb = new StringBuilder();
                            List<MultQueryRowColMem> rowMem = new ArrayList<>(16);
                            List<MultQueryRowColMem> colMem = new ArrayList<>(16);
                            collectRowColDimMem(rowDimSelects, rowDimSelectIndexs, cube, row, sb, rowMem);
                            collectRowColExtMem(rowExtSelects, rowExtSelectIndexs, row, sb, rowMem);
                            collectRowColDimMem(colDimSelects, colDimSelectIndexs, cube, row, sb, colMem);
                            collectRowColExtMem(colExtSelects, colExtSelectIndexs, row, sb, colMem);
                            if (CollectionUtils.isNotEmpty(rowMem)) {
                                rowMems.add(rowMem);
                            }
                            if (CollectionUtils.isNotEmpty(colMem)) {
                                colMems.add(colMem);
                            }
                            String key = sb.toString();
                            // When the amount fields are not on the page, one value per amount
                            // number is stored under the key with that number appended. For
                            // example, with "AxB" and amount numbers F1 and F2, the keys are
                            // "AxBF1" and "AxBF2".
                            if (!fmoneyInPage) {
                                for (int i = 0; i < fmoneySelectIndexs.length; i++) {
                                    datas.put(key + fmoneyNums.get(i), row.get(fmoneySelectIndexs[i]));
                                }
                                continue;
                            }
                            // When the amount is on the page, only the first amount field is read,
                            // stored under the bare key.
                            datas.put(key, row.get(fmoneySelectIndexs[0]));
                        }
                        // When amounts go on the row axis and no row members exist, one empty
                        // member list is added so each amount still gets a row. The column case
                        // below does the same for amounts on the column axis.
                        if (result.isFmoneyInRow() && CollectionUtils.isEmpty(rowMems)) {
                            rowMems.add(new ArrayList<>(8));
                        }
                        if (!result.isFmoneyInRow() && !fmoneyInPage && CollectionUtils.isEmpty(colMems)) {
                            colMems.add(new ArrayList<>(8));
                        }
                        // LinkedHashSet drops repeated header lists and keeps the order of first
                        // appearance. List equality compares the members with their equals method.
                        Set<List<MultQueryRowColMem>> colSet = new LinkedHashSet<>(colMems);
                        Set<List<MultQueryRowColMem>> rowSet = new LinkedHashSet<>(rowMems);
                        buildData(getModelId(), new ArrayList<>(rowSet), new ArrayList<>(colSet), fmoneyNums, fmoneyInPage, result.isFmoneyInRow(), datas, rowSelects, colSelects,
                                result.isResourceOrgInCol(), result.isResourceOrgInRow());
                        // The sheet is named after the solution name in the job reply, then the
                        // sheet cells are cut to the built sheet.
                        SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "report", dataObj.getString("solutionname"));
                        MultiDimQAStyleService.cutSheetCell(getClientViewProxy(), "report", getEffectiveSheet());
                        return;
                    }
                    // Reached only when fieldList is empty.
                    buildEmptySheet();
                } catch (Exception e) {
                    log.error(e);
                    buildEmptySheet();
                    getView().showErrorNotification(e.getMessage());
                } finally {
                    hideLoading();
                }
            }
        }
    }

    /**
     * Sets an empty cell-name text on the report's status bar, so no text from an earlier query
     * remains.
     */
    private void clearReportBarMsg() {
        StatusBarModel statusBarModel = new StatusBarModel();
        String msg = "";
        statusBarModel.setCellNameStr(msg);
        SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "report", statusBarModel);

    }

    /**
     * Clears the server-side sheet, pushes a 0 by 0 spreadsheet to the client, cuts cells to
     * match, and clears the stored spreadsheet model. Server and client then agree on an empty
     * state.
     */
    private void buildEmptySheet() {
        Sheet sheet = getEffectiveSheet();
        sheet.clear();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report",
                MultiDimQAStyleService.getInitSpreadJson(0, 0));
        MultiDimQAStyleService.cutSheetCell(getClientViewProxy(), "report", getEffectiveSheet());
        clearSpreadModel();
    }

    /**
     * For each extended field, the raw row value is appended to the key and a non-dimension member
     * is recorded. StringBuilder.append turns a null value into the text "null" in the key.
     */
    private void collectRowColExtMem(List<String> extSelects, Integer[] extSelectIndexs, Row row, StringBuilder sb, List<MultQueryRowColMem> colMem) {
        for (int i = 0; i < extSelectIndexs.length; i++) {
            Object rowValue = row.get(extSelectIndexs[i]);
            sb.append(rowValue);
            MultQueryRowColMem mem = new MultQueryRowColMem();
            String number = extSelects.get(i);
            mem.setNumber(number);
            mem.setValue(rowValue);
            mem.setIsDim(false);
            colMem.add(mem);
        }
    }

    /**
     * Dimension values are cast to String and appended to the key. Each member keeps the selected
     * dimension number as its number, and its display name comes from a member lookup in the cube.
     */
    private void collectRowColDimMem(List<String> rowSelects, Integer[] dimSelectIndexs, String cube, Row row, StringBuilder sb, List<MultQueryRowColMem> rowMem) {
        for (int i = 0; i < dimSelectIndexs.length; i++) {
            String memNum = (String) row.get(dimSelectIndexs[i]);
            sb.append(memNum);
            MultQueryRowColMem mem = new MultQueryRowColMem();
            String dimNumber = rowSelects.get(i);
            mem.setNumber(dimNumber);
            mem.setValue(memNum);
            // Entity and org members are looked up under the "Entity" dimension, but only the
            // lookup uses that name; the member keeps the original number.
            if ("entity".equals(dimNumber) || "org".equals(dimNumber)) {
                dimNumber = "Entity";
            }
            IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, dimNumber, memNum);
            mem.setName(memberByNumber.getName());
            mem.setIsDim(true);
            rowMem.add(mem);
        }
    }

    /**
     * Each number is matched in this order: the column-field mapping, then the dimension-field
     * mapping, then the number itself as a field name. Numbers in ExtDataUtil.fixDims are
     * lower-cased first. For example, if "Entity" is in fixDims it becomes "entity", and if the
     * column mapping gives a field at position 2 of fieldList, 2 is added. The first number that
     * matches nothing throws "维度不存在".
     */
    private Integer[] collectIndex(List<String> nums, Map<String, String> colsFieldMapped, Map<String, String> dimsFieldMapped, List<String> fieldList) {
        List<Integer> indexs = new ArrayList<>(16);
        for (String num : nums) {
            if (ExtDataUtil.fixDims.contains(num)) {
                num = num.toLowerCase();
            }
            int indexOf = fieldList.indexOf(colsFieldMapped.get(num));
            if (indexOf != -1) {
                indexs.add(indexOf);
                continue;
            }
            int index = fieldList.indexOf(dimsFieldMapped.get(num));
            if (index != -1) {
                indexs.add(index);
                continue;
            }
            int ind = fieldList.indexOf(num);
            if (ind != -1) {
                indexs.add(ind);
                continue;
            }
            throw new KDBizException(ResManager.loadKDString("维度不存在", "ExtDimDesignerControlPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        return indexs.toArray(new Integer[0]);
    }

    /**
     * Lays out the row and column headers, sizes and styles the spreadsheet in one batch, then
     * fills the values.
     */
    private void buildData(long modelId, List<List<MultQueryRowColMem>> rowMems, List<List<MultQueryRowColMem>> colMems, List<String> fmoneyNums,
                           boolean moneyInPage, boolean moneyInRow, Map<String, Object> datas, List<String> rowSelects, List<String> colSelects,
                           boolean orgInCol, boolean orgInRow) {
        Sheet sheet = getEffectiveSheet();
        sheet.clear();
        // With no amount numbers (unless amounts are on the page), or with no row or column
        // members, a 0 by 0 spreadsheet is pushed and the stored model is cleared.
        if ((!moneyInPage && CollectionUtils.isEmpty(fmoneyNums)) || CollectionUtils.isEmpty(rowMems) || CollectionUtils.isEmpty(colMems)) {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report",
                    MultiDimQAStyleService.getInitSpreadJson(0, 0));
            clearSpreadModel();
            return;
        }
        // Amounts go on the column axis only when they are on neither the page nor the row axis.
        boolean moneyInCol = !moneyInPage && !moneyInRow;

        // Header width is the member count of the first list, plus one slot for the amount when it
        // sits on this axis. For example, two row dimensions with amounts in rows give three
        // header columns.
        int rowDimSize = CollectionUtils.isEmpty(rowMems) ? 0 : rowMems.get(0).size();
        rowDimSize = moneyInRow ? rowDimSize + 1 : rowDimSize;

        int colDimSize = CollectionUtils.isEmpty(colMems) ? 0 : colMems.get(0).size();
        colDimSize = moneyInCol ? colDimSize + 1 : colDimSize;

        // 构造表头域
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Names of the amount fields are loaded from bcm_structofextend for this model. fmoneys is
        // a HashMap, so the amount order in the headers follows its key set, not fmoneyNums.
        qFilter.and("number", "in", fmoneyNums);
        DynamicObjectCollection fmoneyDys = QueryServiceHelper.query("bcm_structofextend", "name,id,number", qFilter.toArray());
        Map<String, MultQueryRowColMem> fmoneys = new HashMap<>(16);
        for (DynamicObject fmoneyDy : fmoneyDys) {
            MultQueryRowColMem<Object> values = new MultQueryRowColMem<>();
            String number = fmoneyDy.getString("number");
            values.setNumber(number);
            values.setName(fmoneyDy.getString("name"));
            values.setIsFmoney(true);
            fmoneys.put(number, values);
        }
        // Row headers start below the column header rows, and column headers start to the right of
        // the row header columns.
        buildRowCol(rowMems, rowSelects, sheet, colDimSize, true, moneyInRow, fmoneys, orgInRow);
        buildRowCol(colMems, colSelects, sheet, rowDimSize, false, moneyInCol, fmoneys, orgInCol);
        int fmoneySize = fmoneys.size();
        // An axis that carries amounts repeats each member list once per amount. For example,
        // three row lists with two amounts give six data rows, and the sheet then has 6 plus
        // colDimSize rows.
        int romMemsSize = moneyInRow ? rowMems.size() * fmoneySize : rowMems.size();
        int colMemsSize = moneyInCol ? colMems.size() * fmoneySize : colMems.size();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report",
                MultiDimQAStyleService.getInitSpreadJson(romMemsSize + colDimSize, colMemsSize + rowDimSize));
        // 清除单元格样式
        MultiDimQAStyleService.resetSpreadStyle(getClientViewProxy(), sheet, "report");
        MultiDimQAStyleService.setRowColHeaderValue4ext(sheet, getModel().getValue("showtype").toString(), getClientViewProxy(), "report");
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        // Batch mode queues the following calls until startToInvoke sends them together.
        invoker.setBatch(true);
        // Column header rows are 34 high and data rows are 18 high.
        MultiDimQAStyleService.setRowsHeight(invoker, 0, colDimSize, 34);
        MultiDimQAStyleService.setRowsHeight(invoker, colDimSize, romMemsSize + colDimSize, 18);
        // Merges the top-left corner where the row and column header blocks meet.
        invoker.setSpan(0, 0, colDimSize, rowDimSize);
        MultiDimQAStyleService.setColumnWidth(invoker, sheet, rowDimSize);
        // Locks the row header block across all rows, then the column header block across the data
        // columns.
        MultiDimQAStyleService.lockTableHead(invoker, 0, 0, romMemsSize + colDimSize, rowDimSize);
        MultiDimQAStyleService.lockTableHead(invoker, 0, rowDimSize, colDimSize, colMemsSize);
        MultiDimQAStyleService.setTableHeadStyle4ext(invoker, sheet, true);
        invoker.startToInvoke();
        // Values are loaded only after the batched layout is sent, so they land on the sized
        // sheet.
        loadData(sheet, rowDimSize, colDimSize, datas);
    }

    private void loadData(Sheet sheet, int rowDimSize, int colDimSize, Map<String, Object> datas) {
        // Locks the data area, from the end of the header blocks to the sheet's header extents.
        // The values are then mapped to cells by the helper, styled, and the spreadsheet model is
        // cached.
        new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(colDimSize, rowDimSize, sheet.getMaxRowHeaderSize() - colDimSize,
                sheet.getMaxColHeaderSize() - rowDimSize);
        List<Map<String, Object>> cellValues = MDQADataQueryHelper.updateCellValues4ext(datas, sheet);
        MultiDimQAStyleService.setSpreadStyleForCellValue(getClientViewProxy(), "report", sheet, cellValues);
        cacheSpreadModel();
    }

    /**
     * Fills one header axis. Each position holds the members of one list and, when amounts sit on
     * this axis, one amount member, with its number also stored under "fmoney".
     */
    private void buildRowCol(List<List<MultQueryRowColMem>> mems, List<String> selects, Sheet sheet, int otherRowColDimSize, boolean isRow, boolean withFmoney,
                             Map<String, MultQueryRowColMem> fmoneys, boolean withOrg) {
        Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        // The header is cleared before rebuilding, so positions from an earlier layout do not
        // remain.
        header.clear();

        int fmoneySize = 0;
        int memsSize = mems.size();
        List<String> fmoneyNums = new ArrayList<>(16);
        // With amounts, the position count is the list count times the amount count. If fmoneys is
        // empty, the count is 0 and the axis gets no positions.
        if (withFmoney) {
            fmoneySize = fmoneys.size();
            memsSize = memsSize * fmoneySize;
            fmoneyNums.addAll(fmoneys.keySet());
            header.setFmoneyNums(fmoneyNums);
        }

        header.setWithOrg(withOrg);
        header.setDimNums(selects);

        header.setWithFmoney(withFmoney);
        for (int i = 0; i < memsSize; i++) {
            // Each list is repeated once per amount. For example, with two amounts, positions 0 to
            // 3 use lists 0, 0, 1, 1 with amounts first, second, first, second.
            int index = withFmoney && fmoneySize != 0 ? i / fmoneySize : i;
            List<MultQueryRowColMem> rowObjs = mems.get(index);

            // The position is shifted by the size of the other axis's header, so headers start
            // after it.
            HeadObject headObject = header.get(otherRowColDimSize + i, true);
            for (int j = 0; j < rowObjs.size(); j++) {
                // The j-th select pairs with the j-th member, which relies on the
                // dimension-then-extended order used when the members were collected.
                headObject.addMember(selects.get(j), rowObjs.get(j));
            }
            if (withFmoney) {
                String fmoneyNum = fmoneyNums.get(i % fmoneySize);
                headObject.addMember(fmoneyNum, fmoneys.get(fmoneyNum));
                headObject.put("fmoney", fmoneyNum);
            }
        }
    }

    @Override
    protected void showDimDesigner() {
        // For type "1", the extended-dimension designer is opened in the "designer" container with
        // callback id "dimcfgcallback". Its page id is stored in the cache under "designer", and
        // the page dimensions are hidden.
        DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
        if (!"1".equals(solution.get("solutiontype"))) {
            super.showDimDesigner();
        } else {
            // An open POV child form is closed first, and sendFormAction passes that close to the
            // client.
            if (getPageCache().get("POV") != null) {
                String pageId = getPageCache().get("POV");
                IFormView childFormView = getView().getMainView().getView(pageId);
                childFormView.close();
                getView().sendFormAction(childFormView);
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCustomParam("modelNumber", getModelNumber());
            showParameter.setFormId("bcm_analyticsextdesign");
            showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("designer");
            String pageId = getPageIdAndCache(getPageCache(), "bcm_analyticsextdesign");
            showParameter.setPageId(pageId);
            showParameter.setCaption(ResManager.loadKDString("查询设计器", "MultiDimQueryAnalysisPlugin_13", "fi-bcm-formplugin", new Object[0]));
            getView().setVisible(Boolean.TRUE, "designerpanel");
            getView().showForm(showParameter);
            getPageCache().put("designer", pageId);
            hidePageDim();
        }
    }

    @Override
    protected void initSpreadListener() {
        // ObjectUtils.equals treats a missing cached type as not "1", so the parent's spreadsheet
        // listeners are set up in that case.
        if (!ObjectUtils.equals("1", getView().getPageCache().get("solutiontype"))) {
            super.initSpreadListener();
        }
    }


}
