package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.adjust.provider.AdjustDimensionScopeProvider;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

/**
 * 调整抵消
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    /**维度设置后批量加载报表*/
    protected void batchLoadAfterDimSettingSheet(AdjustModel oldAdjustModel, Sheet oldSheet, AdjustModel newAdjustModel) {
        // Common dimension members from the old model, keyed by dimension number. Entity is left
        // out so it is never forced onto rows, and an empty member is stored as 0 rather than
        // null.
        Map<String, Long> oldComMap = new HashMap<>(16);
        // 记录旧模型中除实体外的公共维度成员
        oldAdjustModel.getCommDimensionEntries().stream()
            .filter(entry -> !"Entity".equals(entry.getDimension().getNumber()))
            .forEach(entry -> oldComMap.put(entry.getDimension().getNumber(),
                    entry.getMember() == null ? 0L : entry.getMember().getId()));
        // Snapshot the old sheet's values and effective rows now, because clearSpreadModel() and
        // initPage() below rebuild the sheet from the new model.
        LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, false);
        List<Integer> effectRows = getRealEffectRows();
        // Blank the spread JSON and data so initPage() lays the sheet out from the new model's
        // settings, not the saved layout.
        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        //清空spreadmodel缓存
        clearSpreadModel();
        adjust = newAdjustModel;
        // Take the larger of the old and new row counts so no old row is cut off. For example, 30
        // old rows and 20 new rows give 30.
        int maxRow = Math.max(oldSheet.getMaxRowCount(), getEffectiveSheet().getMaxRowCount());
        getAdjustSheetHandler().setMaxRow(maxRow);
        initPage();
        List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(50);
        Object value = null;
        // Sheet rows are handled 1-based here, matching the keys of oldEntryList.
        for (int row = 1; row <= maxRow; row++) {
            // 判断是否有效区
            boolean isEffectiveRow = effectRows.contains(row);
            String rowStr = Integer.toString(row);
            for (Map.Entry<String, Integer> entry : getAreaPositionManger().createOrGetIndexMap().entrySet()) {
                // Currency is never carried over from the old sheet.
                if ("Currency".equals(entry.getKey())) {
                    continue;
                }
                // 有效区取旧公共维度成员,其余取旧表格中的值
                if (isEffectiveRow && oldComMap.containsKey(entry.getKey())) {
                    value = oldComMap.get(entry.getKey());
                } else {
                    value = oldEntryList.getOrDefault(rowStr, Collections.emptyMap()).get(entry.getKey());
                }
                postDataInfoList.add(MapInitHelper.ofCvMap(row, entry.getValue(), value));
            }
        }
        // The area manager must be bound to the new spread model before the collected values are
        // posted into it.
        getAreaPositionManger().setSpreadManager(getSpreadModel(), true);
        handleUpdateMulvalueAfterEvent(postDataInfoList);
        setColumnVisble();//设置列是否可见
        // Cache the model only after the sheet has been refilled.
        cacheAdjustModel(adjust);
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Cell c = getHeader(args.getC());
        // With no header cell, or a header without dimensions, no lookup is offered.
        if (c == null || CollectionUtils.isEmpty(c.getDimensions()))
            return;
        // Only the header's first dimension drives the lookup.
        String dimNum = ((IDimension) c.getDimensions().get(0)).getNumber();
        String entitysign = (String) c.getUserObject("entitysign");
        QFilter qfilter = AdjustDimensionScopeProvider.getManualDimensionScopeQFilter(getCtx(), getAdjustModel(),
                MemberReader.getDimensionIdByNum(getCtx().getModelId(), dimNum), false, true, qf -> {
                    if ("Currency".equals(dimNum))
                        qf.and("number", "not in", new String[] {"DC", "EC", "PC"});
                    // Account-mapped dimensions are narrowed to the members mapped from the
                    // account on the same row. A null filter adds no limit.
                    if(AccountMemberUtil.dimMapEntityIds.contains(entitysign)){
                        QFilter accountValFilter = getDimMapFilter(dimNum, args.getR());
                        if(accountValFilter!=null)
                            qf.and(accountValFilter);
                    }
                    // Apart from Entity, a dimension that cannot be redirected offers leaf members
                    // only.
                    if(!"Entity".equals(dimNum) && AdjustDimRedirectHelper.isNoSupportRedirct(dimNum))
                        qf.and("isleaf", "=", "1");
                    // The extension hook runs last, so it can add to every built-in condition.
                    dealSpecialDimensionFilter(dimNum,qf);
        });
        // At most 10 members are returned per lookup.
        args.setCountEnd(10); //设置打开f7成员个数
        SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "adjustreport", entitysign, dimNum, args, getModelId(), qfilter,
                MemberReader.findFyMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getYearId())).getNumber(),
                getAdjustModel().getPeriodId() + "",true, getAdjustModel().getScenarioId() + "",
                !(entitysign.equals("bcm_entitymembertree"))
                        || !OrgRelaProcessMembPool.isRelaProcess(adjust.getProcess()));
    }

    /**
     * Extension hook with an empty default. It receives the dimension number and the filter to add
     * conditions to.
     */
    @SDKMark
    protected void dealSpecialDimensionFilter(String dimNum, QFilter filtdetail) {
        //扩展插件
    }

    private void showShareentirySettingTip(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Messages are shown only when the closed page returned an OperationResult. Any other
        // return is ignored.
        if (returnData instanceof OperationResult) {
            OperationResult handleShare = (OperationResult) returnData;
            ShowOperationMsgUtil.showOperationResultMulti(handleShare, "", getView(), null);
        }
    }

    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // The returned value must be a Long adjustment id. The page opens only for a different
        // adjustment than the current one.
        if (returnData != null && ((Long) returnData).longValue() != getAdjustModel().getId()) {
            new OpenAdjustPage(returnData).openPage();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);//基础过滤
        String f7Key = event.getProperty().getName();
        // Catalogs are limited to this model and to catalog type 3 or root-level catalogs.
        if (f7Key.equalsIgnoreCase("templatecatalog")) {
            //模板目录的动态过滤 ，考虑系统管理员权限
            PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
            QFilter model = new QFilter("model", "=", getModelId());
            QFilter type = new QFilter("catalogtype", "=", "3").or("parent.id", "=", 0L);
            boolean isAdmin =
                    MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                            String.valueOf(getModelId()));
            QFilter finalFilters = model.and(type);
            // A user without root permission on the model loses catalogs marked NO or READ, so
            // only writable catalogs remain.
            if (!isAdmin) {
                Set<Long> writePermList =
                        PermClassCache.getPermClassIds(getModelId(), "bcm_templatecatalog", new DataTypeEnum[] { DataTypeEnum.NO, DataTypeEnum.READ });
                finalFilters.and("id", "not in", writePermList);
            }
            event.setCustomQFilters(Collections.singletonList(finalFilters));
        } else if(event.getSource() instanceof BasedataEditSingleMemberF7) {
            BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7) event.getSource();
            event.getCustomQFilters().add(AdjustDimensionScopeProvider
                    .getManualDimensionScopeQFilter(getCtx(), getAdjustModel(), sf7.getDimId(), true, true, qf ->
                            dealSpecialDimensionFilter(sf7.getDimNumber(), qf)));
        }
    }

    /**
     *  单组织基础资料的设置
     */
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key,BasedataEditSingleMemberF7 f7){
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if ("mycompany".equals(f7Key)) {
            f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }
    }

    /**
     * Returns null when the row has no account header, or when the account maps no members for
     * this dimension.
     */
    private QFilter getDimMapFilter(String dimNumber,int row){
        QFilter qFilter = null;
        Cell account = getHeaderBySignAndRow("bcm_accountmembertree", row);
        if(account!=null) {
            UserObject userObject = account.getUserObject();
            Long membid = (Long) userObject.get("membid");
            long modelId = getModelId();
            Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(membid, modelId, null); // 当前单元格所在行科目所有映射维度
            Collection<Long> dimIds = accountDimValMap.get(dimNumber);
            if(dimIds!=null) qFilter = new QFilter("id", "in", dimIds);
        }
        return qFilter;
    }

    /**
     * 标记为已修改
     */
    @Override
    protected void afterF7ValueChanged(Cell newCell) {
        setModifyStatus(true);
    }

    /**
     * Builds the common-dimension panel and caches its "bcm_" keys joined by ';'. For example, two
     * keys give "bcm_a_x;bcm_b_y", and no keys give an empty string.
     */
    private void initPageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        addF7Items((ContainerAp) fieldsetpanelap);
        getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith("bcm_")) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("f7MapFields", sb.toString());
    }

    /**
     * Loads each common dimension's current member into its header F7. Any dimension without a
     * member leaves the advanced panel expanded.
     */
    private void initDefaultFirstMemberFromModel() {
        boolean isContainEmptyDim = false;
        for (CommDimensionEntry e : getAdjustModel().getCommDimensionEntries()) {
            // 跳过实体维度及未启用的往来维度
            if (DimTypesEnum.ENTITY.getNumber().equals(e.getDimension().getNumber())
                || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && !QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId())) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            if (e.getMember() == null) {
                isContainEmptyDim = true;
                continue;
            }
            IDNumberTreeNode tree = MemberReader.findMemberById(getAdjustModel().getModelId(), entityNum, e.getMember().getId());
            DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
            memberDyna.set("id", tree.getBaseTreeNode().getId());
            memberDyna.set("number", tree.getNumber());
            memberDyna.set("name", tree.getName());
            getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
        }
        // Hidden columns that carry a default value show that default in their F7.
        getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            if (colmun.isHidden() && colmun.getDim() != null && colmun.getDefaultValue() != null) {
                String entityNum = DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber());
                IDNumberTreeNode tree = BcmThreadCache.findNodeById(getCurModelNumber(), colmun.getDim().getNumber(),
                        LongUtil.toLong(colmun.getDefaultValue()));
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
                memberDyna.set("id", tree.getBaseTreeNode().getId());
                memberDyna.set("number", tree.getNumber());
                memberDyna.set("name", tree.getName());
                getModel().setValue(sugarF7Key(entityNum, colmun.getDim().getNumber()), memberDyna);
            }
        });
        ((AdvContainer)getControl("advconap1")).setCollapse(!isContainEmptyDim);
    }

    /**
     * Field order in the panel: editable dimensions, then locked and system dimensions, then
     * copies of hidden columns. The F7 key suffix to dimension id map is cached as JSON.
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel) {
        Map<String, Object> f7KeyValueMap = new HashMap<>(getAdjustModel().getCommDimensionEntries().size());
        // 外层维度(用于锁定状态)
        List<String> lockedF7 = AdjustOffsetHelper.getLockedF7(getAdjustModel().getProcess());
        List<ControlAp<?>> lockedItems = new ArrayList<>();
        for (CommDimensionEntry e : getAdjustModel().getCommDimensionEntries()) {
            // Merge nodes are never shown. Intercompany is shown only when it is enabled for the
            // model.
            if ("bcm_mergenode".equals(e.getNumber()) // 过滤合并节点
                || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && !QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId())) {
                continue;
            }
            EntryFieldAp f7Field = buildF7FieldAp(e.getDimension());
            //外层隐藏维度 + 外部锁定维度
            if ("Period".equals(e.getDimension().getNumber()) || "Year".equals(e.getDimension().getNumber())
                    || "Scenario".equals(e.getDimension().getNumber())
                    || "Process".equals(e.getDimension().getNumber())) {
                lockedItems.add(f7Field);
                f7Field.setVisible("");
            } else if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                f7Field.setLock("new,edit,view");
                lockedItems.add(f7Field);
            } else {
                pageviewpanel.getItems().add(f7Field);
            }
            Dimension dim = getCtx().getSctx().getDimensionByNumber(e.getDimension().getNumber());
            if (dim != null) {
                // Dimensions unknown to the scheme context get no entry in the map.
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), dim.getId());
            }
        }
        pageviewpanel.getItems().addAll(lockedItems);
        getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            if (colmun.isHidden() && colmun.getDim() != null) {
                EntryFieldAp f7FieldCopy = buildF7FieldAp(new kd.fi.bcm.business.template.model.Dimension(colmun.getDim(),
                        DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber())));
                f7FieldCopy.setLock("new,edit,view");
                pageviewpanel.getItems().add(f7FieldCopy);
                Dimension dim = getCtx().getSctx().getDimensionByNumber(colmun.getDim().getNumber());
                if (dim != null) {
                    f7KeyValueMap.put(splitDimNumByF7key(f7FieldCopy.getKey()), dim.getId());
                }
            }
        });
        getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));
    }

    /**
     * 构建f7控件
     */
    private EntryFieldAp buildF7FieldAp(kd.fi.bcm.business.template.model.Dimension dim) {
        EntryFieldAp f7Field = new EntryFieldAp();
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dim.getName()));
        // The key must match sugarF7Key, e.g. "bcm_entitymembertree_entity". Locale.ENGLISH keeps
        // the lowercasing independent of the server locale.
        String f7key = (dim.getMemberEntityNumber() + '_' + dim.getNumber()).toLowerCase(Locale.ENGLISH);
        f7Field.setKey(f7key);
        f7Field.setLabelDirection("v");
        f7Field.setField((Field) basedata);
        f7Field.setQuickAddNew(false);
        f7Field.setFieldTextAlign("left");
        f7Field.setAlignSelf("left");
        f7Field.setTextAlign("left");
        f7Field.setFontSize(12);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("1px");
        margin.setRight("0px");
        margin.setLeft("0px");
        margin.setTop("0px");
        style.setMargin(margin);
        f7Field.setStyle(style);
        f7Field.setHidden(isConmmonF7Hidden());
        basedata.setDisplayProp("name,number");
        basedata.setKey(dim.getMemberEntityNumber());

        basedata.setBaseEntityId(dim.getMemberEntityNumber());
        f7Field.setField((Field) basedata);
        // p1 of the user-defined setting decides whether visibility is cleared.
        boolean show = (Boolean) queryUserDefineDimSet(dim.getNumber()).p1;
        if(show) f7Field.setVisible("");
        return f7Field;
    }

    protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum){
        return AdjustmentServiceHelper.getUserDefineDimSet(getAdjustModel().getModelId(), dimNum, getAdjustModel().getPermClass());
    }

    protected boolean isConmmonF7Hidden() {
        return false;
    }

    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // Must produce the same key as buildF7FieldAp, or values set by key miss their field.
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Keeps the text after the last underscore, e.g. "bcm_entitymembertree_entity" gives "entity".
     * A dimension number containing '_' would be cut short.
     */
    private String splitDimNumByF7key(String f7key) {
        return f7key.substring(f7key.lastIndexOf('_') + 1);
    }

    @Override
    protected boolean isUserDefineDimension(String memberEntityNumber){
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }

    public BigDecimal getZoom() {
        String zoom = (String) getView().getFormShowParameter().getCustomParam("zoomChange");
        // Defaults to 1 when no zoom was passed. A non-numeric value throws NumberFormatException.
        return StringUtils.isNotEmpty(zoom) ? new BigDecimal(zoom) : BigDecimal.ONE;
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // Forwards the zoom to the bottom page of the adjust-offset entry.
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "zoomChange", zoomChange);
        sendMsg(getView(), com);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit bdEdit = (BasedataEdit) getControl("templatecatalog");
        // The catalog control may be absent from the form, so the listener is added only when it
        // exists.
        if (bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
        // Paging buttons are wired only on a linked page.
        if (isLinkPage()) {
            addClickListeners("pageup1", "pageup2", "pageup3", "pageup4", "pageup5", "pageup6", "pageup7", "pageup8",
                    "pageup9", "pageup10", "pagedown1", "pagedown2", "pagedown3",
                    "pagedown4", "pagedown5", "pagedown6", "pagedown7", "pagedown8", "pagedown9", "pagedown10");
        }
        BasedataEdit permissionClass = (BasedataEdit) getControl("permclass");
        if (permissionClass != null) {
            PermClassEntityHelper.setPermClassFilter(permissionClass, getModelId());
        }
    }

    @Override
    protected void dealUpdateValue(Cell selectCell) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> cellValues =
                AdjustOffsetHelper.dealCellUpdateValue(getAdjustModel(), selectCell, indexmap, sheet, "adjustreport", getClientViewProxy(),null);
        // Write every derived cell before recalculating amounts, so the totals see the new values.
        cellValues.forEach(cell ->
            getAdjustSheetHandler().setCellValue(cell.get(SpreadProperties.UpdataValueMethod.R.k()), cell.get(SpreadProperties.UpdataValueMethod.C.k()), cell.get(SpreadProperties.UpdataValueMethod.V.k()))
        );
        recalMoneyFromCache();
        // The row is flagged as changed only after its values and amounts are updated.
        addChangeDataSign(selectCell.getRow());
    }

    @Override
    protected void RemoveOrAddRowCol(NotifyEvent e) {
        // Inserting or deleting rows or columns counts as a change and shifts amounts, so totals
        // are recomputed.
        super.RemoveOrAddRowCol(e);
        setModifyStatus(true);
        calMoney();
    }
}
