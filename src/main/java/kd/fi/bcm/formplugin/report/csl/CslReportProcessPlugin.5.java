package kd.fi.bcm.formplugin.report.csl;

import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertStatusHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage{

    /**
     * Narrows schmeIds in place to the schemes whose assignment range matches the report's current
     * entity. An empty list returns at once with no query.
     */
    public void filterSchemeAssignOrg(List<Long> schmeIds) {
        if(schmeIds.isEmpty()) return;
        String selectProperties = "scheme,entity,entity.id,entity.number,property,propertyvalue,range,applytype";
        // Sorting by applytype descending makes the "0" rows of a scheme come after its other
        // rows, so an exclusion for the same entity is applied last and wins over an inclusion.
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties,
                new QFilter("scheme", "in", schmeIds).toArray(), "scheme, applytype desc");
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Set<Long> temp = new HashSet<>();
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if (schemeDyn != null) {
                // With no entity on the row, the range is built from the custom property value and
                // flagged custom. A row without either is skipped.
                Long mId = 0L; String mnumber = null;
                boolean isCustom = false;
                if(entity == null){
                    isCustom = true;
                    DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                    if(ObjectUtils.isEmpty(propertyvalue)){
                        continue;
                    }
                    mId = propertyvalue.getLong("id");
                    mnumber = propertyvalue.getString("number");
                }else {
                    mId = entity.getLong("id");
                    mnumber = entity.getString("number");
                }
                final MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                        RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, Long.valueOf(getModelId()));
                final String applytype = schemeAssign.getString("applytype");
                // Only matched members whose number equals the report entity's number (p2 of the
                // pair) change the result. Applytype "0" removes the scheme and any other value
                // adds it.
                rangItem.matchItems(c -> {
                    if(kd.bos.dataentity.utils.StringUtils.equals(entityPair.p2, c.number)) {
                        if("0".equals(applytype)) {
                            temp.remove(schemeDyn.getLong("id"));
                        } else {
                            temp.add(schemeDyn.getLong("id"));
                        }
                    }
                });
            }
        }
        // The caller's list is overwritten, so its original contents are gone after this call.
        schmeIds.clear();
        schmeIds.addAll(temp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //加报表锁
        BcmDLockUtil.lockOpenReport(getView().getPageId());

        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[]{})));
        // Only the shortcut selector and fields whose names start with "bcm" count as data changes
        // that reload the sheet.
        boolean isChangeData = "shortcut_select".equals(e.getProperty().getName()) ||e.getProperty().getName().startsWith("bcm");
        // The selected cell is captured before super reloads the sheet and restored after it, so
        // the cursor stays on the same row and column.
        if(isChangeData && getSpreadSelector(false) != null) getCurrentReportTabInfo().setSelectCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        super.propertyChanged(e);
        if(isChangeData && (getCurrentReportTabInfo().getSelRow() != -1 && getCurrentReportTabInfo().getSelCol() != -1))
            selectCell(getCurrentReportTabInfo().getSelRow(), getCurrentReportTabInfo().getSelCol());

        //解除报表锁
        BcmDLockUtil.canUnlockOpenReport(getView().getPageId());

        forcePushCache();
        showTipsUpdateTemplate();
        mutexControl();
        getView().hideLoading();
    }

    /**
     * 刷新后值更新到前端
     */
    @Override
    public void updateClientSpreadValues() {
        super.updateClientSpreadValues();
        if (isCsl()) {
            anchor();
        }
    }

    @Override
    public void actionSave() {
        checkPerm("btn_save");
        // When the model check fails, the save is ended here and nothing is written.
        if (checkmodelWhenSave()) {
            endSave();
            return;
        }
        if (isCsl()) {
            // For the consolidation total audit trail, the save goes through the spread JSON event
            // and returns without running super's save. A failure sets isSaveFail and shows the
            // message.
            if (isATTotal4Save()) {
                log.startWatch();
                try {
                    invokeSaveSpreadJsonEvent();
                } catch (Throwable t) {
                    getPageCache().put("isSaveFail", "true");
                    getView().showErrorNotification(t.getMessage());
                    log.error("actionSave------------" + ThrowableHelper.toString(t));
                }
                return;
            }
        }
        super.actionSave();
        if (isCSTE_EntityInput() && checkMergeDataSource()) {
            // When CT is stored dynamically, CSTE data goes straight to IRpt. Otherwise it passes
            // through CT in two steps, and those steps must run in that order.
            if (MemberReader.isDynamicStorageType(getModelNumber(), PresetConstant.PROCESS_DIM, "CT")) {
                runAuditTrailProcess("CSTE", "IRpt");
            } else {
                //CSTE转CT
                runAuditTrailProcess("CSTE","CT");
                //CT转IRpt
                runAuditTrailProcess("CT","IRpt");
            }
            Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
            // The scenario, year and period ids are parsed from their string form. The "Rpt"
            // conversion status is reset after the audit trail runs.
            ConvertStatusHelper.resetConvertStatus(getModelId(), getCurrentOrgId(), Long.parseLong(idMap.get(DimTypesEnum.SCENARIO).toString()), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()), "Rpt");
        }
    }

    @Override
    public void checkAndInitExtFixValue(Cell cell, PositionInfo positionInfo, boolean isExtArea) {
        try {
            // Only extension-area cells with extend info are filled. Every other cell is left
            // alone.
            if (isExtArea && positionInfo != null && positionInfo.getExtendInfo()!=null) {
                String extCol = getSpreadModel().getExtHeadCol2(cell.getRow(), cell.getCol());
                Map<String, Integer> dimNum2Indexs = getSpreadModel().getExtHeadInfoColNum2Indexs(positionInfo);
                List<Map<String, Object>> cellValues = new ArrayList<>();
                List<String> cols = positionInfo.getExtendInfo().getFixValueMap().keySet().stream().collect(Collectors.toList());
                Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, getModelId());
                for (Map.Entry<String, String> col2FixValue : positionInfo.getExtendInfo().getFixValueMap().entrySet()) {
                    // Fills the fixed values into the row's other fixed columns, never the
                    // extension column itself.
                    if (!col2FixValue.getKey().equals(extCol) && dimNum2Indexs.containsKey(col2FixValue.getKey())) {
                        String fixValue = col2FixValue.getValue();
						Cell fixCell = getEffectiveSheet().getCell(cell.getRow(), dimNum2Indexs.get(col2FixValue.getKey()));
						// Writes only to untouched, empty cells of a new extension row (EXTROWPKID
						// 0), so entered or stored values are never overwritten.
						if (fixCell!=null && !fixCell.isChangeVal() && fixCell.getValue() == null && fixCell.getEXTROWPKID()!=null && fixCell.getEXTROWPKID()==0) {
							Variant var = new Variant(fixValue);
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(fixValue)) {
                                DataTypeEnum cellDataType = getCellDataType(fixCell);
                                // A number-type cell needs a numeric value, an enum cell always
                                // rejects the value, and a date cell needs a date. An empty fixed
                                // value skips these checks and is written as is.
                                boolean isInvalid = numExtFields.contains(cellDataType) ? !var.isNumeric() : DataTypeEnum.ENUMTP == cellDataType || (DataTypeEnum.DATETP == cellDataType && !var.isDate());
                                // Members that resolve to multi-select F7 values are also skipped.
                                if (isInvalid || multiF7ValueByExtMems.get(col2FixValue.getKey()) != null) {
                                    continue;
                                }
                            }
                            fixCell.setValue(fixValue);
                            cellValues.add(packedUpdateCellMap(fixCell.getRow(), fixCell.getCol(), fixCell.getValue()));
                        }
                    }
                }
                if (!cellValues.isEmpty()) {
                    // All filled cells go to the client in one batched command.
                    mergeInvokeUpdateValueCommands(cellValues);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so a failed fill never blocks the calling flow.
            log.error(e);
        }
    }

    /**
     * 当前过程是否为CSTE且审计线索为EntityInput
     *
     * @return 是否为CSTE且审计线索为EntityInput
     */
    protected boolean isCSTE_EntityInput() {
        Map<String, String> commonMap = getCommonMemberMap();
        if ("CSTE".equals(commonMap.get("Process")) && "EntityInput".equals(commonMap.get("AuditTrail"))) {
            return true;
        }
        return false;
    }

    @Override
    public void actionSaveSpreadJson(String spreadJson) {
        boolean isSuccess;
        try {
            saveRecord(spreadJson);
            if (isCsl() && isATTotal4Save())
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CslReportProcessPlugin_30", "fi-bcm-formplugin", new Object[] {}));
            if (OlapServiceHelper.checkMeasure(getModelNumber(), FacTabFieldDefEnum.FIELD_LOCK.getField())) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("当前体系已开启了报表上报数据锁定功能，已锁定的维度组合数据不会被保存。",
                                "CslReportProcessPlugin_034_301", "fi-bcm-formplugin", new Object[] {}));
            }
            anchor();
            setModified(false);
            isSuccess = true;
            // Marks this thread's save so later logic can tell that a refresh follows a save.
            ThreadCache.put("save2refresh", 1);
        } catch (Throwable t) {
            getPageCache().put("isSaveFail", "true");
            if (!StringUtils.isEmpty(t.getMessage()))
                getView().showErrorNotification(t.getMessage());
            log.error("actionSave------------" + ThrowableHelper.toString(t));
            isSuccess = false;
        }
        final String selectKey = getPageCache().get("tabkey_selected");
        ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        // The user picked another tab while unsaved changes were pending. On success the new tab
        // is refreshed. On failure the selection goes back to the last tab.
        if (tabInfo != null && selectKey != null && !selectKey.equals(tabInfo.getTabKey())) {
            if (isSuccess) {
                actionRefresh();
            } else {
                String tabkey = getPageCache().get("tabkey_lastselected");
                getPageCache().put("tabkey_selected", tabkey);
                getPageCache().remove("tabkey_lastselected");
                final Tab tab = this.getControl("reporttab");
                // Stops reportTabSelected from handling the tab switch caused by activeTab just
                // below. It removes this flag the first time it sees it.
                getPageCache().put("isNotFireTabSelectListener", "true");
                tab.activeTab(tabkey);
            }
        } else if (isSuccess && !"true".equals(getPageCache().get("is_confirmsave_closetab"))) {
            // notrefresh skips one post-save refresh and is then removed.
            if (getPageCache().get("notrefresh") == null) {
                actionRefresh();
                controlSpreadStyle(null);
            } else {
                getPageCache().remove("notrefresh");
            }
        }
        endSave();
        afterSaveReportData();
        if (isTrueFlagInCache("isClosePageConfirm")) {
            getView().close();
            getPageCache().remove("isClosePageConfirm");
        }

        afterSwitchChangeValue(false);

        String shortcutchangevalues = this.getPageCache().get("shortcutchangevalue");
        if (shortcutchangevalues != null) {
            // Only the first ";" segment of the cached shortcut change is used as the scheme to
            // load.
            String[] value = shortcutchangevalues.split(";");
            loadReportDataSelectScheme(value[0], true);
            this.getPageCache().remove("shortcutchangevalue");
        }
        if (getPageCache().get("afsa_cmp") != null) {
            complete();
            getPageCache().remove("afsa_cmp");
        }
        if (getPageCache().get("isTop") != null) {
            getPageCache().remove("isTop");
        }
    }
    private void saveRecord(String spreadJson) {
        saveReportRecord(spreadJson, null, false);
    }

    /**
     * 我方公司转换重定位 尤其是我方公司有表标志时候 要同时修改表标志 否则表标志作用到默认展示了
     *
     * @param ps        定位点对象
     * @param cell      当前单元格
     * @param sm        报表管理对象
     * @param newmems   重定位后的维度数组
     * @param isDelRC   是否滑动场景删除RC
     * @return 重定位后的维度数组
     */
    @Override
    protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems, boolean isDelRC) {

        final List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(sm.getFilter().getViewPointDomain());
        final List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(sm.getFilter().getPageDomain());
        String cubecatalog = getModelNumber();
        boolean isMoveMC = MDDataHandleService.moveMC2RCFromPV(cubecatalog, viewTuples, pageTuples);
        // Redirection applies only when MyCompany is moved from the page and view into row and
        // column. Otherwise newmems comes back unchanged.
        if (isMoveMC) {
            //维度映射表
            Table<String, String, String> assoMembs = MDDataHandleService.getAssoMembs(cubecatalog);
            // Starts as the filter's entity. It is replaced by the cell's own Entity member when
            // Entity is not a page dimension.
            Recorder<String> orgNum = new Recorder<String>(sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber()));
            //定位默认默认值
            String mcNum = sm.getFilter().getDimMember(DimTypesEnum.MYCOMPANY.getNumber());
            //我方公司是否是表标志
            boolean isMCInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
            //组织是否是表标志
            boolean isOrgInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.ENTITY.getNumber());
            //是否启用根据定位点维度转换我方公司设置
            final boolean isOpen = (Boolean) ThreadCache.get(cubecatalog + ConfigEnum.CM043.getNumber(), () -> ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
            //所有浮动区
            List<RangeModel> rangeModels = ps.getFloatDataArea();
            // Only changed data cells (or cells in a delete-row slide) that may be cleared are
            // redirected. Cells with any temporary member keep newmems.
            if (cell.isMdDataDomain() && (cell.isChangeVal() || isDelRC) && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
                boolean hasTempMember = false;
                if (cell.getMemberFromUserObject() != null) {
                    hasTempMember = cell.getMemberFromUserObject().stream().anyMatch(IDimMember::isTemp);
                }
                if (!hasTempMember) {
                    if (cell.hasReactMember() || isOpen) {
                        List<String> arrs = new ArrayList<>();
                        //我方公司维度 下标
                        int mcIndex = -1;
                        if (cell.getMemberFromUserObject() != null) {
                            for (IDimMember m : cell.getMemberFromUserObject()) {
                                if (m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())) {
                                    // mcIndex is the position the MyCompany member will take in
                                    // arrs. It stays -1 if the cell has no MyCompany member.
                                    mcIndex = arrs.size();
                                }
                                if (!isOrgInPV && m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber()))
                                    orgNum.setRecord(m.getNumber());
                                // Members other than MyCompany are swapped for their mapped value
                                // when the mapping table holds a non-empty one.
                                if (!m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber()) && assoMembs.contains(m.getDimension().getNumber(), m.getNumber())
                                        && org.apache.commons.lang3.StringUtils.isNotEmpty(assoMembs.get(m.getDimension().getNumber(), m.getNumber()))) {
                                    arrs.add(assoMembs.get(m.getDimension().getNumber(), m.getNumber()));
                                } else {
                                    arrs.add(m.getNumber());
                                }
                            }
                        }
                        // With the CM043 switch off, arrs holds only the mapped members. All
                        // MyCompany handling below needs the switch on.
                        if (isOpen) {
                            //整个单元格来源我方公司维度
                            if (PositionInfo.isInArea(rangeModels, cell)) {
                                //如果表标志存在我方公司
                                if (isMCInPV) {
                                    //如果我方公司的维度映射是我方公司，没维度映射，取basepoin更新设置
                                    if ("MyCompany".equals(mcNum)) {
                                        // In a floating area, the base point's auto-convert
                                        // setting decides MyCompany. MCNone is used as is, the
                                        // related-entity variable takes the working entity, and
                                        // any other value keeps the page's MyCompany.
                                        BasePointInfo basePoint = ps.getBasePoint(cell);
                                        String bpCovertNum = MDDataHandleService.getMCConvertNum(basePoint.getMyCompanyAutoConvent(), cubecatalog);
                                        if (bpCovertNum.equals("MCNone")) {
                                            //行列取我方公司
                                            arrs.add(bpCovertNum);
                                        } else if (bpCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                            //关联组织，取工作组织
                                            arrs.add(orgNum.getRecord());
                                        } else {
                                            //取表标志上的我方公司
                                            arrs.add(mcNum);
                                        }
                                    } else {
                                        //取表标志上的我方公司
                                        arrs.add(mcNum);
                                    }

                                } else {
                                    //还原浮动区定位上MyCompany的值 到 Entity的值
                                    BasePointInfo basePoint = ps.getBasePoint(cell);
                                    // A hidden, floated MyCompany line whose number comes from
                                    // Entity is given back the entity's number.
                                    if (basePoint != null) {
                                        BasePointInnerLineInfo mcLine = basePoint.getBasePointInnerLineInfo().stream()
                                                .filter(l -> "MyCompany".equals(l.getDimension().getNumber())).findFirst().orElse(null);
                                        if (mcIndex != -1  && mcLine != null && mcLine.isFloated() && mcLine.isIshide() && "Entity".equals(mcLine.getNumberfrom())) {
                                            arrs.set(mcIndex, orgNum.getRecord());
                                        }
                                    }
                                }
                            } else {
                                if (isMCInPV) {
                                    if ("MyCompany".equals(mcNum)) {
                                        //从维度映射取转换值
                                        String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
                                        if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                            //行列取关联组织
                                            arrs.add(orgNum.getRecord());
                                        } else if (dimCovertNum.equals(SystemVarsEnum.CURRENT.getNumber())) {
                                            //取表标志上的我方公司
                                            arrs.add(mcNum);
                                        } else {
                                            //行列取我方公司
                                            arrs.add(dimCovertNum);
                                        }
                                    } else {
                                        //取表标志上的我方公司
                                        arrs.add(mcNum);
                                    }
                                } else {
                                    // Outside a floating area, a MyCompany row or column member is
                                    // replaced only when the mapping for MyCompany points to the
                                    // related-entity variable.
                                    if (mcIndex != -1  && "MyCompany".equals(arrs.get(mcIndex))) {
                                        //还原行列
                                        //从维度映射取转换值
                                        String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
                                        if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                            //行列取关联组织
                                            arrs.set(mcIndex, orgNum.getRecord());
                                        }
                                    }
                                }
                            }
                        }
                        newmems = arrs;
                    }
                }
            }
        }
        return newmems;
    }

    @Override
    protected BizRuleExecParam getBizRuleExecParam() {
        AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
        // No business rules run when the period is locked, the entity is archived or committed in
        // the flow, or the report is committed or complete.
        if (checkPeriodCanNotSave() || orgCommit2Archive.isStageArchive || orgCommit2Archive.isFlowArchive ||orgCommit2Archive.isFlowCommit
                ||(getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status()) || getCurrentReportStatus().equals(ReportStatusEnum.COMPLETE.status()))) {
            return null;
        }
        //左树无主体数据填报重写
        if (noEntity()) return null;
        BizRuleExecParam p = super.getBizRuleExecParam();
        if (isCsl() && isATTotal() && p != null) {
            // Totals on the consolidation audit trail also pass CWP as an extra audit-trail
            // parameter.
            p.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"CWP"});
        }
        return p;
    }

    /**
     * Runs the tab selection logic again for the tab already open.
     */
    public void selectCurAgain(){
        final Tab tab = this.getControl("reporttab");
        TabSelectEvent evt = new TabSelectEvent(tab, getCurrentReportTabInfo().getTabKey());
        reportTabSelected(evt);
    }

    /**
     * 页签选中事件
     *
     * @param evt 页签选中事件参数
     */
    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        try {
            BcmDLockUtil.lockOpenReport(getView().getPageId());

            // This flag marks a tab switch made on purpose after a failed save. It is consumed
            // once, and the finally block still releases the lock.
            if (isTrueFlagInCache("isNotFireTabSelectListener")) {
                getPageCache().remove("isNotFireTabSelectListener");
                return;
            }
            // With unsaved edits the switch is held back. The target key is cached and the answer
            // to "change_confirm" finishes the switch.
            if (isCanSave() && isModified() && !isView() && getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType() && isHasPerm()) {
                getPageCache().put("readytoselect", evt.getTabKey());
                showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[]{}), "change_confirm");
            } else {
                checkRep = true;
                super.reportTabSelected(evt);
                if (isCsl()) {
                    // Records the tab just left so that a failed save in actionSaveSpreadJson can
                    // switch back to it.
                    getPageCache().put("tabkey_lastselected", getPageCache().get("tabkey_selected"));
                }
                mutexControl();
            }
        } catch (Exception e) {
            // Any failure is rethrown as a business exception carrying the first cause's message.
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
        } finally {
            BcmDLockUtil.canUnlockOpenReport(getView().getPageId());
        }
    }
}
