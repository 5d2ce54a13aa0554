package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.IDimMember;

public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {
	private static final List<String> CAN_ADJUST_PROCESS = Arrays.asList("EIRpt","ERpt","IRpt","Rpt");
	private static final List<String> CANNOT_ADJUST_CHANGETYPE = Collections.singletonList("BFLY");

    private String processCell(int row, int col, boolean isOpenForm, Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap) {
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        if(!cell.isMdDataDomain()){
            return buildExceptionMsg(isOpenForm,ResManager.loadKDString("所选单元格无有效维度组合。", "AbstractMultiReportPlugin_189", "fi-bcm-formplugin"));
        }
        DataTypeEnum cellDataType = this.getCellDataType(cell, true);
        if(cellDataType != DataTypeEnum.DEFAULT && cellDataType != DataTypeEnum.CURRENCY && cellDataType != DataTypeEnum.UNCURRENCY){
            return buildExceptionMsg(isOpenForm,ResManager.loadKDString("所选单元格无有效数据分析。", "AbstractMultiReportPlugin_3145", "fi-bcm-formplugin"));
        }

        // The position key is built column first, then row. A valid cell returns "", so a
        // non-empty result always means rejection.
        selectedCellsInfoMap.put(ExcelUtils.xy2Pos(col, row), getCellDimMemberMap(cell,false));
        return "";
    }

    /**
     * When opening the form, the message is thrown and aborts the caller; otherwise it is returned
     * for the caller to collect.
     */
    private String buildExceptionMsg(boolean isOpenForm, String exceptionMsg) {
        if (isOpenForm) {
            throw new KDBizException(exceptionMsg);
        } else {
            return exceptionMsg;
        }
    }

    /**
     * Cells with identical dimension maps collapse to the first one in iteration order. The linked
     * map keeps the original selection order.
     */
    private Map<String, Map<String, String>> getDuplicateRemovalSelectCellsInfoMap(Map<String, Map<String, String>> selectedCellsInfoMap) {
        Map<String, Map<String, String>> selectedCellsInfoMapDuplicate = Maps.newLinkedHashMapWithExpectedSize(3);
        for (Map.Entry<String, Map<String, String>> mapE : selectedCellsInfoMap.entrySet()) {
            if (!selectedCellsInfoMapDuplicate.containsValue(mapE.getValue())) {
                selectedCellsInfoMapDuplicate.put(mapE.getKey(), mapE.getValue());
            }
        }
        return selectedCellsInfoMapDuplicate;
    }

    /**
     * Common members are written first, so a dimension the cell also carries takes the cell's
     * member. A cell with no member list adds nothing.
     */
    private void generateCellAllDimInfo(Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap, Cell cell) {
        List<IDimMember> memberList = cell.getMemberFromUserObject();
        if (memberList != null) {
            Map<String, String> dimValueMap = Maps.newLinkedHashMapWithExpectedSize(16);
            dimValueMap.putAll(commonMemberMap);
            for (IDimMember dimMember : memberList) {
                String dimNumber = dimMember.getDimension().getNumber();
                String number = dimMember.getNumber();
                dimValueMap.put(dimNumber, number);
            }
            selectedCellsInfoMap.put(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), dimValueMap);
        }
    }

    @Override
    protected void checkAndSendMsgToAnalysisHelper() {
        this.openAnalysisHelperView(true);
    }

    public void lockCalculate() {
        this.checkPerm("lockcalculate");
        SelectCell selectCell = this.getSelectCell();
        List<Cell> selectCellWithFormulaWithoutLock = selectCell.getSelectCellWithFormulaWithoutLock();
        // The extension-area message appears only when nothing lockable and nothing else is
        // selected. Otherwise, a null list means no unlocked formula cell was found.
        if (selectCell.getExtSelectCell() != null && selectCellWithFormulaWithoutLock == null && selectCell.getSelectOtherCell() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("拓展数据区域不支持该操作。", "AbstractMultiReportPlugin_240", "fi-bcm-formplugin"));
        } else if(selectCellWithFormulaWithoutLock == null){
            this.getView().showTipNotification(ResManager.loadKDString("无可锁定公式取数的单元格。", "AbstractMultiReportPlugin_241", "fi-bcm-formplugin"));
        } else {
            StringBuilder sb = new StringBuilder();
            int size = selectCellWithFormulaWithoutLock.size();
            // No separator follows the last cell, e.g. two cells give "A1|B2".
            int flag = size - 1;
            for (int i = 0; i < size; i++) {
                Cell cell = selectCellWithFormulaWithoutLock.get(i);
                cell.setUserObject("lockFormula", true);
                sb.append(cell.getExcelAxis());
                if(i != flag){
                    sb.append("|");
                }
            }

            // The spread model is cached after the flags change so the lock state outlives this
            // request.
            this.cacheSpreadModel();
            this.setReportStausBar(null);
            this.getView().showSuccessNotification(ResManager.loadKDString("锁定成功。", "AbstractMultiReportPlugin_243", "fi-bcm-formplugin"));

            this.saveOpLog(
                    new OpNameMultiLangEnumBridge("公式取数锁定", "AbstractMultiReportPlugin_245", "fi-bcm-formplugin", "dataCollectLock"),
                    new MultiLangEnumBridge("%1$s,%2$s,%3$s,%4$s 锁定单元格:%5$s", "CslReportProcessPlugin_31", "fi-bcm-formplugin"),
                    sb.toString());
        }
    }

    public void unLockCalculate() {
        this.checkPerm("unlockcalculate");
        SelectCell lockFormulaCell = this.getLockFormulaCell();
        List<Cell> lockFormulaCells = lockFormulaCell.getLockFormulaCell();
        if (lockFormulaCells == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无可解锁公式取数的单元格。", "AbstractMultiReportPlugin_242", "fi-bcm-formplugin"));
        } else {
            StringBuilder sb = new StringBuilder();
            int size = lockFormulaCells.size();
            int flag = size - 1;
            for (int i = 0; i < size; i++) {
                Cell cell = lockFormulaCells.get(i);
                cell.removeUserObject("lockFormula");
                sb.append(cell.getExcelAxis());
                if(i != flag){
                    sb.append("|");
                }
            }

            this.cacheSpreadModel();
            this.setReportStausBar(null);
            this.getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "AbstractMultiReportPlugin_244", "fi-bcm-formplugin"));

            this.saveOpLog(
                    new OpNameMultiLangEnumBridge("公式取数解锁", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin", "dataCollectUnLock"),
                    new MultiLangEnumBridge("%1$s,%2$s,%3$s,%4$s 解锁单元格:%5$s", "CslReportProcessPlugin_32", "fi-bcm-formplugin"),
                    sb.toString());
        }
    }

    private void saveOpLog(OpNameMultiLangEnumBridge opBridge, MultiLangEnumBridge opDescBridge, String sb) {
        Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
        String yearNum = (String) commonNumParams.get(DimTypesEnum.YEAR);
        String periodNum = (String) commonNumParams.get(DimTypesEnum.PERIOD);
        String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        // The array order fills %1 to %5 of the log text: year, period, entity, template name,
        // cell list.
        this.writeMultiLangLog(opBridge, new OPDescMultiLangEnumBridge(opDescBridge, new String[]{yearNum, periodNum, orgNum, this.template.getName(), sb}));
    }

    public void tableAdjust() {
        Map<String, Object> selectColNumAndExtModelNum = new HashMap<>(8);
        SpreadSelector selector = getSpreadSelector();
        int startCol = selector.getStartCol();
        int endCol = selector.getEndCol();
        int startRow = selector.getStartRow();
        int endRow = selector.getEndRow();
        boolean isOne = startCol == endCol && startRow == endRow;

        // Both bounds are inclusive. When a single cell is selected and the check returns true,
        // the method ends here. In a range, the cell is flagged "canTableAdjust" = "1" and the
        // scan continues.
        for (int i = startRow; i < endRow + 1; ++i) {
            for (int j = startCol; j < endCol + 1; ++j) {
                Cell cell = getEffectiveSheet().getCell(i, j);
                if (checkAndTipCellLock(cell, isOne, true)){
                    if(isOne){
                        return;
                    }
                    cell.setUserObject("canTableAdjust", "1");
                }
            }
        }
        List<String> sortPVDim = new ArrayList<>(16);
        Map<String, String> commonMemberMap = new HashMap<>(16);
        // Page members come before viewpoint members, and sortPVDim keeps that order for the form.
        // If a dimension number repeats, the later member wins in commonMemberMap.
        List<IDimMember> commonMemberList = this.getSpreadModel().getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember mem : commonMemberList) {
            String dimNum = mem.getDimension().getNumber();
            sortPVDim.add(dimNum);
            commonMemberMap.put(dimNum, mem.getNumber());
        }
        // True only when the MyCompany dimension's member is the "MyCompany" member itself.
        boolean isMyCompany = commonMemberMap.containsKey("MyCompany") && "MyCompany".equals(commonMemberMap.get("MyCompany"));
        Pair<List<Map<String, String>>, List<Map<String, String>>> result = getSelectCellDim(selectColNumAndExtModelNum, isMyCompany);
        // Selections with rows in both result lists are rejected outright, before any further
        // check.
        if(!result.p1.isEmpty() && !result.p2.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("目前我方组织成员在页面维不支持固定区域和浮动区域同时执行快捷表式调整。", "AbstractMultiReportPlugin_253", "fi-bcm-formplugin"));
            return;
        }
        List<Map<String, String>> selectDimCell = result.p2;
        boolean isExtCell = !selectColNumAndExtModelNum.isEmpty();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", getModelId());
        // 获取调整项
        Long adjeId = MemberReader.findMemberByNumber(getModelNumber(), "AuditTrail", "ADJE").getId();
        qfBuilder.add("parent","=", adjeId);
        qfBuilder.add("datasource","=", DataSourceEnum.TABLEADJUSTMENT.index);
        if(!QueryServiceHelper.exists("bcm_audittrialmembertree", qfBuilder.toArray())){
            this.getView().showErrorNotification(ResManager.loadKDString("缺失数据来源为表式调整的审计线索成员，不可表式调整。", "AbstractMultiReportPlugin_260", "fi-bcm-formplugin"));
            return;
        }
        // MyCompany is dropped from the common members so each cell's own MyCompany value is used.
        // Because mixed selections were rejected above, selectDimCell is empty before these rows
        // are added.
        if(!result.p1.isEmpty()){ // 处理行或列存在我方组织成员的情况；;情况：处理公共维中我方组织维有值的情况
            commonMemberMap.remove("MyCompany");
            selectDimCell.addAll(result.p1);
        }
        // 处理行、列、页面、视点、拓展维中我方组织维成员与关联成员替换的情况
        HashMap<String, String> originCommonMemberMap = new HashMap<>(16);
        originCommonMemberMap.putAll(commonMemberMap);
        String cube = getModelNumber();
        Table<String, String, String> allAssoMembers = (Table<String, String, String>) ThreadCache.get("assoMembInModel" + cube, () -> AssoStorageMemUtil.getAllAssoMembers(cube));
        //  有数据进行成员替换
        if(!selectDimCell.isEmpty()){
            for(Map.Entry<String,String> entry : commonMemberMap.entrySet()){
                String dim = entry.getKey();
                String member = entry.getValue();
                if(allAssoMembers.contains(entry.getKey(), member)){
                    String assoMember = allAssoMembers.get(dim, member);
                    // Unlike the per-cell loop below, the "$Cur"/"$ECur" handling here applies
                    // only when the MyCompany member is literally "MyCompany". Other MyCompany
                    // members take their associated member as it is.
                    if(DimTypesEnum.MYCOMPANY.getNumber().equals(dim) && "MyCompany".equals(member)){
                        if("$Cur".equals(assoMember)){
                            assoMember = member;
                        } else if("$ECur".equals(assoMember) && commonMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())){
                            assoMember = commonMemberMap.get(DimTypesEnum.ENTITY.getNumber());
                        }
                    }
                    entry.setValue(assoMember);
                }
            }
        }
        // A dimension missing from the page/viewpoint map is treated as lying on rows or columns.
        // Such dimensions are checked per cell inside yearAndPeriodAndProcessCheck rather than
        // here.
        boolean yearOnRowCol = !commonMemberMap.containsKey("Year");
        boolean periodOnRowCol = !commonMemberMap.containsKey("Period");
        boolean prossOnRowCol = !commonMemberMap.containsKey("Process");
        // Only a common Process member must be one of EIRpt, ERpt, IRpt or Rpt. A Process on rows
        // or columns is left to the per-cell filter below.
        if(!prossOnRowCol && !CAN_ADJUST_PROCESS.contains(commonMemberMap.get("Process"))){
            this.getView().showErrorNotification(ResManager.loadKDString("过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_261", "fi-bcm-formplugin"));
            return;
        }
        // This check uses the map after association replacement. When ChangeType is not a common
        // dimension, get returns null and the check passes.
        if(CANNOT_ADJUST_CHANGETYPE.contains(commonMemberMap.get("ChangeType"))){
           this.getView().showErrorNotification(ResManager.loadKDString("变动类型是“BFLY”，不可“表式调整”。", "AbstractMultiReportPlugin_232", "fi-bcm-formplugin"));
            return;
        }
        Table<String, String, String> dimMemNum2Name = HashBasedTable.create();
        Map<DimTypesEnum, Object> commonParamNumber = getCurrentReportCommonParam("number");
        Set<String> processMems = new HashSet<>(16);
        // The && chain short-circuits. For extension cells the storability and date checks are
        // skipped. With a single cell selected, the called checks may throw instead of returning
        // false.
        selectDimCell = selectDimCell.stream()// 校验年、期间、过程及维度组合的可存储性
                .filter(e -> yearAndPeriodAndProcessCheck(yearOnRowCol, periodOnRowCol, prossOnRowCol, commonParamNumber, e, isOne, processMems)
                        &&(isExtCell || checkRolColMemCanSave(cube, allAssoMembers, e, dimMemNum2Name, commonMemberMap, isOne))
                        && (isExtCell || dateTypeCheck(e, commonMemberMap, isOne))) // 拓展数据不做日期类型校验
                .collect(Collectors.toList());

        // 深度复制,避免成员替换后影响另一个参数传递
        List<Map<String, String>> originSelectDimCell = (List<Map<String, String>>)
                ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(selectDimCell));
        // Replacement rewrites these maps in place, which is why the deep copy above is taken
        // first. The form gets the replaced rows as "selectDimCell" and the unreplaced rows as
        // "oriSelectDimCell".
        for (Map<String, String> dimCell : selectDimCell) {
            for (Map.Entry<String, String> dim2mem : dimCell.entrySet()) {
                String dimNum = dim2mem.getKey();
                if("cellvalue".equals(dimNum)){
                    continue;
                }
                String memNum = dim2mem.getValue();
                // A member with no association entry keeps its own number. A "MyCompany" member
                // that maps to "$Cur" also keeps its own number. One that maps to "$ECur" takes
                // the common Entity member, but only when Entity is a page or viewpoint dimension;
                // otherwise the literal "$ECur" is stored.
                String assoMember = allAssoMembers.contains(dimNum, memNum) ? allAssoMembers.get(dimNum, memNum) : memNum;
                if ("MyCompany".equals(dimNum)) {
                    if ("$Cur".equals(assoMember)) {// 关联为$Cur时沿用原成员
                        assoMember = memNum;
                    } else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey("Entity")) {// 关联为$ECur时沿用公共组织
                        assoMember = commonMemberMap.get("Entity");
                    }
                }
                dim2mem.setValue(assoMember);
            }
        }

        if (selectDimCell.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有可执行表式调整的数据记录，请重新选择单元格。", "AbstractMultiReportPlugin_233", "fi-bcm-formplugin"));
        } else {
            // The currency adjustment is applied to both maps so the replaced and original members
            // stay comparable.
            dealCurrencyByProcess(commonMemberMap);
            dealCurrencyByProcess(originCommonMemberMap);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCustomParam("cube", cube);
            showParameter.setCustomParam("selectDimCell", selectDimCell);
            showParameter.setCustomParam("oriSelectDimCell", originSelectDimCell);
            showParameter.setCustomParam("commonMember", commonMemberMap);
            showParameter.setCustomParam("oriCommonMember", originCommonMemberMap);
            // Tables and lists are passed as serialized bytes; plain maps and lists of maps are
            // passed directly.
            showParameter.setCustomParam("dimMemNum2Name", ObjectSerialUtil.toByteSerialized(dimMemNum2Name));
            showParameter.setCustomParam("orgId", getCurrentOrgInfo().p1);
            showParameter.setCustomParam("sortPVDim", ObjectSerialUtil.toByteSerialized(sortPVDim));
            String yearNum = (String) commonParamNumber.get(DimTypesEnum.YEAR);
            String periodNum = (String) commonParamNumber.get(DimTypesEnum.PERIOD);
            String orgNum = (String) commonParamNumber.get(DimTypesEnum.ENTITY);
            String templateNumber = this.template.getNumber();
            showParameter.setCustomParam("year", yearNum);
            showParameter.setCustomParam("period", periodNum);
            showParameter.setCustomParam("entity", orgNum);
            showParameter.setCustomParam("template", templateNumber);
            // 区分不同的数据模型进行表式调整
            if (!isExtCell) {
                showParameter.setFormId("bcm_tableadjustment");
                // Each branch registers its callback under its own form id, so the close handler
                // can tell the two forms apart.
                showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tableadjustment"));
            } else {
                showParameter.setFormId("bcm_tableadjustment_exten");
                showParameter.setCustomParam("extModelNumber", selectColNumAndExtModelNum.get("extModelNumber"));
                showParameter.setCustomParam("selects", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("selects")));
                showParameter.setCustomParam("extGroupr", selectColNumAndExtModelNum.get("extGroupr"));
                // Column order for the extension form is the key order of the first row. The list
                // is non-empty here, so get(0) is reached only with data.
                List<String> sortExtCols = selectDimCell.get(0).entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
                showParameter.setCustomParam("sortCol", ObjectSerialUtil.toByteSerialized(sortExtCols));
                showParameter.setCustomParam("floatDimNums", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("floatDimNums")));
                showParameter.setCustomParam("extcols", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("extcols")));
                // An organisation without a parent sends an empty parentOrgNum.
                IDNumberTreeNode treeNode = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", (Long)getRealOrgInfo().p1);
                String parentOrgNum = "";
                if (treeNode.getParent() != null) {
                    parentOrgNum = treeNode.getParent().getNumber();
                }
                showParameter.setCustomParam("parentOrgNum", parentOrgNum);
                showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tableadjustment_exten"));
            }

            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    // 表式调整行列维度组合校验：任一成员不可存储则返回false，只选一个单元格时直接提示异常
    private static Boolean checkRolColMemCanSave(String cube, Table<String, String, String> allAssoMembers, Map<String, String> e, Table<String, String, String> dimMemNum2Name, Map<String, String> commonMemberMap, boolean isOne) {
        // An empty combination counts as storable. The loop stops at the first unstorable member,
        // and with a single cell it throws instead of returning false.
        Boolean canSave = true;
        for (Map.Entry<String, String> dim2mem : e.entrySet()){
            canSave = checkDimMemCanSave(cube, allAssoMembers, dim2mem, dimMemNum2Name, commonMemberMap);
            if (isOne && !canSave) {
                throw new KDBizException(ResManager.loadKDString("所选单元格的维度组合不是可存储的，不可表式调整。", "AbstractMultiReportPlugin_256", "fi-bcm-formplugin"));
            }
            if(!canSave){
                break;
            }
        }
        return canSave;
    }
}
