package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

@SuppressWarnings("all")
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    @Override
    public void dealMsg(CommandParam com) {
        // Returning entries is refused while the adjustment is committed or audited, or when the
        // user lacks read-write data permission. Errors are collected, not thrown.
        if ("returnEntry".equals(com.getOperation())) {
            if (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) ||
                    RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {

                getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录为提交或者审核状态，无法生成分录","RptAdjustOffsetPlugin_64",
                            "fi-bcm-formplugin", new Object[0]));

            }  else {
                if (getDataPerm() != PermEnum.READWRITE.getValue()) {
                    getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录无写入权限，无法生成分录",
                            "RptAdjustOffsetPlugin_65", "fi-bcm-formplugin", new Object[0]));
                } else {
                    addEntryToReport((List<Map<String, Object>>) com.getParam().get(0));
                }

            }
        } else if ("changeOrg".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            String entryOrgId = (String) param.get(0);
            getPageCache().put("entryOrgId", entryOrgId);
            buildOrgCache();
        } else if ("addSelectedTap".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager = (ReportTabManager) param.get(0);
            List<ReportTabInfo> selectedTaps = reportTabManager.getTabs();
            StringBuilder repTemplateIds = new StringBuilder();
            String cacheValue;
            for (ReportTabInfo reportTabInfo : selectedTaps) {
                // Builds ";k1;k2", and the leading separator is cut by substring(1). Tab keys 11
                // and 22 give "11;22". With no tabs the cache is not updated, so earlier values
                // stay.
                repTemplateIds.append(";");
                repTemplateIds.append(reportTabInfo.getTabKey());
            }
            cacheValue = repTemplateIds.toString();
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            String currentTabName = null;
            if (currentTabInfo != null) {
                currentTabName = currentTabInfo.getTabName();
            }
            if (cacheValue.length() > 0) {
                getPageCache().put("repTemplateIds", cacheValue.substring(1));
                getPageCache().put("currentTabName", currentTabName);
            }
        } else if ("closedSpiltScreanModel".equals(com.getOperation())) {
            String spiltPageId = (String) com.getParam().get(0);
            // Only a close of this page's own split-screen partner clears the relation and hides
            // the report panel.
            if (StringUtil.equals(spiltPageId, this.getSpiltScreanPageId())) {
                // 清空分屏模式的页面关系
                this.clearSpiltPageRelation();
                setReportPanel(false);
            }
        }
    }

    /**
     * 添加分录至报表
     * @param entryList 分录列表
     */
    protected void addEntryToReport(List<Map<String, Object>> entryList) {
        Sheet sheet = this.getEffectiveSheet();
        // An empty list inserts no rows and only shows a tip.
        if (!entryList.isEmpty()) {
            Map<String, Integer> indexmap = createOrGetIndexMap();
            // Entries go into consecutive new rows below the selection start, since beginRow moves
            // down by one per entry. A start row of 5 with 3 entries fills rows 6, 7 and 8.
            int beginRow = getSelectorStartRow() + 1; // 从报表选区的下一行开始
            insertSpaceRow(sheet, beginRow, entryList.size());
            List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
            Long entryOrgId = LongUtil.toLong(getPageCache().get("entryOrgId"));
            for (Map<String, Object> rowData : entryList) {

                for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                    String dim = entry.getKey();
                    // The row's own Entity value is ignored. Every row gets the entity from the
                    // page cache entry "entryOrgId" further down.
                    if ("Entity".equalsIgnoreCase(dim)) {
                        continue;
                    }
                    Integer colIndex;
                    // The amount goes to the debit or credit column depending on the account's
                    // drcrdirect. When saving in multiple currencies, the column key gets the
                    // "cvtbefore" prefix, for example "cvtbeforedebit". The row must carry an
                    // Account number that is found in the model's Account dimension.
                    if ("summoney".equals(dim)) {
                        String prefixStr  = isMultiCurrencySave() ? "cvtbefore" : "";
                        //借贷方
                        IDNumberTreeNode accNode = BcmThreadCache.findMemberByNum(getCurModelNumber(), "Account", (String) rowData.get("Account"));
                        colIndex = indexmap
                                .get(prefixStr +(DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index.equals(accNode.getProperty("drcrdirect")) ? "debit" : "credit"));
                    } else {
                        colIndex = indexmap.get(dim);
                    }
                    // Keys with no column in the index map are dropped without notice.
                    if (colIndex != null) {
                        postDataInfoList.add(
                                MapInitHelper.ofCvMap(beginRow, colIndex, entry.getValue()));
                    }
                }

                //设置摘要 - 手工分录
                postDataInfoList.add(
                        MapInitHelper.ofCvMap(beginRow, indexmap.get("description"),
                                ResManager.loadKDString("手工分录", "RptAdjustOffsetPlugin_25",
                                        "fi-bcm-formplugin", new Object[0])));
                //设置核算主体单元格
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("Entity"),entryOrgId));
                beginRow++;
            }
            // Fuzzy query is switched off only while the values are pushed, then the key is
            // removed. Cached area positions are cleared first because the inserted rows shifted
            // everything below beginRow.
            getCtx().addUserObject("isNeedFuzzyQuery", Boolean.FALSE);
            getAreaPositionManger().clear();
            this.handleUpdateMulvalueAfterEvent(postDataInfoList);
            getCtx().getUserObject().removeAll("isNeedFuzzyQuery");
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetPlugin_26",
                            "fi-bcm-formplugin", new Object[0]));
        }
    }


    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    /**
     * Describes a single locked cell: one row and one column starting at the given position.
     */
    private void getlockCell(int rowIndex, int colIndex, List<Map<String, Object>> cells) {
        Map<String, Object> cell = new HashMap<>(16);
        cell.put(SpreadProperties.LockCellMethod.R.k(), rowIndex);
        cell.put(SpreadProperties.LockCellMethod.C.k(), colIndex);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
        cells.add(cell);
    }

    /**
     * 设置选中单元格.
     * @param rc 行数
     */
    @SDKMark
    protected void setSelectCell(int row, int col, int rc, int cc) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(),
                "adjustreport", params);
    }

    /**
     * 在目标行插入多行空行
     * @param sheet     操作的sheet
     * @param rowNumber 目标行号
     * @param insertCount  插入多少行
     */
    @SDKMark
    protected int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        // Each insert is made at the same rowNumber and pushes the previous new row down, so the
        // block fills rowNumber to rowNumber+insertCount-1. For example, rowNumber 6 and
        // insertCount 3 give data [6,6,6] and new rows 6, 7 and 8. The client replays the same
        // repeated indices.
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", Boolean.TRUE);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);

        // Leaves the last inserted row selected, at the selector's start column.
        setSelectCell(rowNumber + insertCount - 1, getSelectorStartCol(), 1, 1);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "adjustreport", map);

        List<Integer> nums = new ArrayList<>(insertCount);
        for (int i = rowNumber; i < rowNumber + insertCount; i++) {
            nums.add(i);
        }
        setF7Cell(nums);
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport",
                rowNumber, 0, insertCount,
                sheet.getMaxColumnCount(), "#FFFFFF", false);
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount,
                sheet.getMaxColumnCount(), "#C0C0C0");
        //设置币种列单元格为锁定单元格
        Integer currIndex = indexMap.get("Currency");
        // Locks the whole Currency column, rows 0 to 3999, for every process except "RAdj".
        // Nothing is locked when the template has no Currency column.
        if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(cel));
        }
        return insertCount;
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        // Previous and next buttons are shown only when more than one adjustment is in the list.
        getView().setVisible(getShowAdjustList().size() > 1, "btn_last", "btn_next");
        // isInitPage stays true for all the initialization steps and is reset at the end.
        isInitPage = true;
        super.afterCreateNewData(e);
        setDefaultValue();
        initPage();
        initCodeRuleData();
        registSpreadShortcutKey();
        setModifyStatus(false);
        ((AdvContainer) this.getControl("advconap")).setCollapse(true);
        selectDefaultCell();
        doAfterSpreadEventHandle();
        isInitPage = false;
    }
    private void selectDefaultCell() {
        // A group number takes priority over an adjust data id, and an id of 0 means none was
        // passed. Only the first matching cell in the groupnum column is marked.
        String groupNum = getFormCustomParam("groupnum", "");
        Long adjustDataId = LongUtil.toLong(getFormCustomParam("adjustdata.id"));
        if ((StringUtils.isNotEmpty(groupNum) || adjustDataId != 0L)) {
            Integer groupNumColIndex = getAreaPositionManger().getColIndexBySign("groupnum");
            List<Cell> cells = getEffectiveSheet().getCol(groupNumColIndex);
            for (Cell cell : cells) {
                if (StringUtils.isNotEmpty(groupNum)) {
                    if (Objects.equals(groupNum,cell.getValue())) {
                        cellMark(cell);
                        return;
                    }
                } else {
                    if (adjustDataId != 0L && cell != null && cell.getUserObject("adjustDataInfo")!= null) {
                        Map info = (Map) cell.getUserObject("adjustDataInfo");
                        if (LongUtil.toLong( info.get("id")).equals(adjustDataId)) {
                            cellMark(cell);
                            return;
                        }
                    }
                }
            }
        }
    }

    private void cellMark(Cell cell) {
        setSelectCell(cell.getRow(), cell.getCol(), 1, 1);
        List<Map<String, Object>> markRedPoints = Collections.singletonList(
                TemplateExtDataAreaUtil.packedCellMap4AllPoint(cell.getRow(), cell.getCol(), true));
        SpreadClientInvoker.invokeMethod(getClientViewProxy(), "setCellTag", "adjustreport", markRedPoints);
        // Stores "row@col", for example "12@3", so clearCellMark can remove the tag later.
        getPageCache().put("linkMarkCell", cell.getRow() + "@" + cell.getCol());
    }

    private void clearCellMark() {
        // Does nothing when no cell is marked.
        if (getPageCache().get("linkMarkCell") != null) {
            String[] split = getPageCache().get("linkMarkCell").split("@");
            int row = Integer.parseInt(split[0]);
            int col = Integer.parseInt(split[1]);
            List<Map<String, Object>> markRedPoints = Collections.singletonList(
                    TemplateExtDataAreaUtil.packedCellMap4AllPoint(row, col, false));
            SpreadClientInvoker.invokeMethod((IClientViewProxy) this.getView().getService(IClientViewProxy.class), "setCellTag", "adjustreport", markRedPoints);
            getPageCache().remove("linkMarkCell");
        }
    }

    private void registSpreadShortcutKey() {
        // The callback names are the same strings as the public methods showAdjustRecomputeLog and
        // showVervsionView, so keep them in step when renaming.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "adjustreport", "showAdjustRecomputeLog",
                "F10", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "adjustreport", "showVervsionView",
                "F9", true, true, true);
    }


    public void showAdjustRecomputeLog() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("bcm_error_log");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCustomParam("model", getModelId());
        listShowParameter.setCaption(ResManager.loadKDString("分录入库日志", "RptAdjustOffsetPlugin_27", "fi-bcm-formplugin", new Object[0]));
        // 按体系过滤
        listShowParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(
                new QFilter("model", "in", getModelId())), "createtime desc"));
        listShowParameter.setShowQuickFilter(true);
        this.getView().showForm(listShowParameter);
    }

    public void showVervsionView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_version_view");
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A mutex lock only produces a tip. The page is not made read-only here.
        tryMutexLock();
    }

    private void tryMutexLock() {
        String mutexLocked = isMutexLocked();
        if (StringUtils.isNotEmpty(mutexLocked)) {
            getView().showTipNotification(mutexLocked);
        }
    }

    /**
     * Opens the entry page for one adjustment record, identified by pkId.
     */
    private class OpenAdjustPage {

        private final Object pkId;

        private OpenAdjustPage(Object pkId) {
            this.pkId = pkId;
        }


        private void openPage() {
            AdjustModel am = getAdjustModel();
            String sProcess = am.getProcess();
            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            //分录录入页面的PageId
            String pageId = getView().getPageId() + pkId;
            if (mainPageView.getView(pageId) == null) {

                String opentype = getOpenTypeByProcess(sProcess);
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_adjustoffset_entry");
                param.setPageId(pageId);
                param.setStatus(OperationStatus.EDIT);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", am.getModelId());
                param.setCustomParam("selectedNodeId", Long.toString(getAdjustModel().getMergeId()));
                param.setCustomParam("process", sProcess);
                param.setCustomParam("multiplecurrency", am.getMultiplecurrency());
                param.setCustomParam("op_scene", getCtx().getScenarioId());
                param.setCustomParam("op_year", getCtx().getFyId());
                param.setCustomParam("op_period", getCtx().getPeriodId());
                // Process and Currency members are filled in only for adjustments created from a
                // check record (non-zero id).
                if(am.getCheckrecordId()!=0){
                    this.setCheckrecordInfo(am);
                }
                am.put("isIncludeLinkage", false);

                int  maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
                param.setCustomParam("maxgroup", maxgroup);
                // The model is serialized after the flags and group index are set, so the child
                // page receives them. Anything put into am after this line is not passed on.
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
                parentView.showForm(param);
                // Pushes the pending show-form action to the parent view so it takes effect.
                getView().sendFormAction(parentView);
            } else {

                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

        private AdjustModel getAdjustModel() {

            AdjustModel am = new AdjustModel();
            DynamicObject  dy = BusinessDataServiceHelper
                    .loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            // A record deleted since the list was shown stops the open with a business exception.
            if (dy == null) {
                throw new KDBizException(ResManager.loadKDString("记录已不存在", "RptAdjustOffsetPlugin_24",
                        "fi-bcm-formplugin", new Object[0]));
            }
            am.loadDynaObj2Model(dy);
            return am;
        }

        /**
         * Matching is case-insensitive. IRpt, CS, DADJ and DEJE open as "rpt", and ADJ, CCADJ,
         * CADJ and EJE open as "adjust". Every other process, including unknown ones, opens as
         * "elim".
         */
        protected String getOpenTypeByProcess(String sProcess) {
            String opentype = "";
            if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS")
                    || sProcess.equalsIgnoreCase("DADJ") || sProcess.equalsIgnoreCase("DEJE")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("ADJ") || sProcess.equalsIgnoreCase("CCADJ")
                    || sProcess.equalsIgnoreCase("CADJ") || sProcess.equalsIgnoreCase("EJE")) {
                opentype = "adjust";
            } else {
                opentype = "elim";
            }
            return opentype;
        }

        public void setCheckrecordInfo(AdjustModel am){
            List<CommDimensionEntry> commDimensionEntries =  am.getCommDimensionEntries();
            for(CommDimensionEntry entry:commDimensionEntries){
                // The Process entry is always overwritten with the member whose number equals the
                // model's process.
                if("Process".equals(entry.getDimension().getNumber())){
                    DynamicObject memberDy =QueryDimensionServiceHelper
                            .getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
                    Member member = new Member();
                    member.setId(memberDy.getLong("id"));
                    member.setName(memberDy.getString("name"));
                    member.setNumber(memberDy.getString("number"));
                    entry.setMember(member);
                }
                else if("Currency".equals(entry.getDimension().getNumber())){
                    // Only an empty currency is filled. The org's currency for the merge node,
                    // year and period is looked up by number within this model.
                    if(entry.getMember()==null){//没有币种信息要获取币种维度信息
                        // 根据核算主体时间查询得到币种
                        DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(am.getMergeId()), Long.valueOf(am.getYearId()), Long.valueOf(am.getPeriodId()));
                        DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
                                new QFilter("number", "=", currency.getString("currency.number")).and("model", "=", Long.valueOf(am.getModelId())).toArray());
                        Member member = new Member();
                        member.setId(currencyDim.getLong("id"));
                        member.setName(currencyDim.getString("name"));
                        member.setNumber(currencyDim.getString("number"));
                        entry.setMember(member);
                    }
                }
            }
            am.put("isAdjustOnlyView","true");
            am.put("isIncludeLinkage","false");
        }
    }
}
