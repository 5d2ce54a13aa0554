package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.access.NoPermAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * 多维报告表导出
 *
 */
public class ReportMultiExportService implements Serializable {

    protected DynamicObject process;
    protected DynamicObject scene;
    protected boolean isJQExport = false;
    protected boolean isExportINI = false;
    protected HashMap<String, List<FloatAreaInfo>> nexusMap = new HashMap<>(16);
    protected boolean isReport = false; //判断当前是否为报告模式下的导出
    protected String floatdispay = "1"; // 模板浮动顺序
    protected Set<String> dataCells = new HashSet<>(16);

    int viewDataunit = 0;// 当前页面选择的数据单位
    int tmpDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    int scale = 2;// 保留小数位数
    long modelId = 0L;

    DynamicObject cyObj_view = null;

    /**
     * 按浮动区域重排数据表的行/列，返回被删除的浮动行/列索引
     * @param dataTable
     * @param sheet
     */
    protected Map<String, List<String>> floatSpreadJson(JSONObject dataTable,JSONObject sheet) {
        // 是否有浮动区域,过滤到结果表时
        Object serialStr = ThreadCache.get("floatarea");
        Map<String, List<String>> deleteDatas = new HashMap<String, List<String>>(16);
        if (null == serialStr) {
            return deleteDatas;
        }
        List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) serialStr;
        // For column floats the table is transposed in place, so the loop below treats columns as
        // rows; line 210 transposes it back.
        dataTable = transposeTable(dataTable, floatAreas);
        // Insertion order is the output row order, so an ordered map is required; rows are added
        // with ascending indexes.
        JSONObject copydataTable = new JSONObject(new LinkedHashMap<>(2000));
        int anti_lastEndIndex = 0;
        int lastEndIndex = 0;
        int newFloatSize = 0;
        //保证按区域行列布局升序插值
        floatAreas.sort((o1, o2) -> {
            RangeModel r1 = new RangeModel(o1.getOriginalDynaRange());

            RangeModel r2 = new RangeModel(o2.getOriginalDynaRange());
            if (o1.isCol()) {
                if (r2.getX_start() - r1.getX_end() > 0) {
                    return -1;
                } else if (r2.getX_start() - r1.getX_end() < 0) {
                    return 1;
                }
                return 0;
            } else {
                if (r2.getY_start() - r1.getY_end() > 0) {
                    return -1;
                } else if (r2.getY_start() - r1.getY_end() < 0) {
                    return 1;
                }
                return 0;
            }
        });
        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            if (floatArea.isHasFloat()) {
                List<String> deleteData = new ArrayList<>(16);
                for (Integer index : floatArea.getDeledata()) {
                    deleteData.add(String.valueOf(index));
                }
                // Deleted indexes accumulate per axis across areas, so each dealDeleteData call
                // also clears indexes gathered from earlier areas.
                String key = floatArea.isCol() ? "c" : "r";
                if (deleteDatas.get(key) != null) {
                    deleteDatas.get(key).addAll(deleteData);
                } else {
                    deleteDatas.put(key, deleteData);
                }
                dealDeleteData(dataTable, deleteDatas);

                int needFloatSize = floatArea.getRowMapSize();
                // An area that floated to no rows only contributes its deletions; no rows are
                // inserted for it.
                if (needFloatSize < 1) {
                    continue;
                }
            }
            int float_oriendIndex = floatArea.getOriginalendIndex_report();
            int float_oristartIndex = floatArea.getOriginalStartIndex_report();
            // Template size of the area, e.g. start 5 and end 7 give 3 rows.
            int rptFloatSize = float_oriendIndex - float_oristartIndex + 1;
            // 复制浮动区域中当前行/列的浮动模板区,为了浮动偏移后解决空行问题
            // 如果浮动行/列是模板行,还要特殊处理
            JSONObject copyRow = dataTable.getJSONObject(String.valueOf(float_oriendIndex - newFloatSize));
            if (copyRow == null) {
                copyRow = dataTable.getJSONObject(String.valueOf(float_oristartIndex - newFloatSize));
                if (copyRow == null) {
                    // No row to clone: the deletions collected so far are returned and the table
                    // is not rebuilt.
                    return deleteDatas;
                }
            }
            // Serialised once and parsed again for each inserted row, so every inserted row is an
            // independent object.
            String copyRowJson = copyRow.toJSONString();
            int fixIndex = 0; //用于处理模板行之间连续的正常行
            int lastati_row = 0;
            for (Map.Entry<String, Object> row : dataTable.entrySet()) {
                int anti_row = Integer.parseInt(row.getKey());
                //正常行
                int diff_sum = anti_row - lastati_row - 1 > 0 ? anti_row - lastati_row - 1 : 0;
                lastati_row = anti_row;
                // Copies the normal rows between the previous area's end and this area's start.
                // Row 0 is also copied while no area has been handled yet.
                if ((anti_row < (float_oristartIndex - newFloatSize) && anti_row > anti_lastEndIndex) || ((anti_row == 0) && (anti_lastEndIndex == 0))) {
                    copydataTable.put(String.valueOf(lastEndIndex + fixIndex + diff_sum), row.getValue());
                    fixIndex = fixIndex + 1 + diff_sum;
                } else if (anti_row == (float_oristartIndex - newFloatSize)) {
                    fixIndex += diff_sum;
                    int index = lastEndIndex + fixIndex;
                    // Emits floatSize rows starting at the area's start row, whatever the template
                    // size was.
                    for (int i = 0; i < floatArea.getFloatSize(); i++) {
                        if (anti_row < (float_oristartIndex - newFloatSize) || anti_row > (float_oriendIndex - newFloatSize)) {
                            // 插入的行不是模板行,直接插入克隆的模板行
                            JSONObject value = JSONObject.parseObject(copyRowJson, Feature.OrderedField);
                            copydataTable.put(String.valueOf(index), value);
                        } else {
                            // 插入的 anti_row 行是模板行时
                            if (dataTable.get(anti_row) == null) {
                                // 原始坐标不存在，向前找上一个存在的数据行
                                Integer j = anti_row;
                                // Walks back to the nearest existing row and clones it, so a
                                // missing template row is not left empty.
                                while (j >= 0) {
                                    if (dataTable.get(j) != null) {
                                        copydataTable.put(String.valueOf(index), JSONObject.parseObject(dataTable.get(j).toString(), Feature.OrderedField));
                                        break;
                                    }
                                    j--;
                                }
                            } else {
                                // 存在的直接插入
                                copydataTable.put(String.valueOf(index), dataTable.get(anti_row));
                            }
                            anti_row++;
                        }
                        index++;
                    }
                }
            }
            // Running growth of all areas so far, e.g. a 3-row template floated to 10 rows adds 7.
            newFloatSize += floatArea.getFloatSize() - rptFloatSize;
            anti_lastEndIndex = floatArea.getDynaEndindex() - newFloatSize;
            // Next output position: the normal rows written before this area plus its floated
            // rows.
            lastEndIndex += fixIndex + floatArea.getFloatSize();
        }

        // 合并区域
        FixRangeAdjustService fservice = new FixRangeAdjustService(floatAreas);
        Object spansObj = sheet.get("spans");
        // Merged cell spans in the sheet are shifted to match the floated areas.
        fservice.doAdjust(spansObj);
        //更新完浮动区后续正常行
        int endFixIndex = 0;
        int lastati_row = 0;
        for (Map.Entry<String, Object> row : dataTable.entrySet()) {
            int anti_row = Integer.parseInt(row.getKey());
            //正常行
            int diff_sum = anti_row - lastati_row - 1 > 0 ? anti_row - lastati_row - 1 : 0;
            lastati_row = anti_row;
            // Rows up to the last area's end were already written; only the rows after it are
            // appended here.
            if (anti_row <= anti_lastEndIndex && anti_lastEndIndex != 0) {
                continue;
            }
            copydataTable.put(String.valueOf(lastEndIndex + endFixIndex + diff_sum), JSONObject.parseObject(row.getValue().toString(), Feature.OrderedField));
            endFixIndex = endFixIndex + 1 + diff_sum;
        }
        copydataTable = transposeTable(copydataTable, floatAreas);
        // The result is written back into the caller's dataTable object rather than returned as a
        // new table.
        dataTable.clear();
        dataTable.putAll(copydataTable);
        return deleteDatas;
    }

    /**
     * 删除浮动隐藏列、行
     *
     * @param dataTable
     * @param deleteData
     */
    private static void dealDeleteData(JSONObject dataTable, Map<String, List<String>> deleteData) {
        // Only the "value" key is removed, so the cell's other properties stay. Indexes are
        // compared as strings. When both axes are present, only "r" is handled.
        if (deleteData == null || deleteData.isEmpty()) {
            return;
        } else if (deleteData.containsKey("r")) {
            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                if (deleteData.get("r").contains(rowEntry.getKey())) {
                    for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                        ((JSONObject) cellEntry.getValue()).remove("value");
                    }
                }
            }
        } else if (deleteData.containsKey("c")) {
            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                    if (deleteData.get("c").contains(cellEntry.getKey())) {
                        ((JSONObject) cellEntry.getValue()).remove("value");
                    }
                }
            }
        }
    }

    private JSONObject transposeTable(JSONObject dataTable, List<AutoFloatLogicImpl.FloatArea> areas) {
        // Transposes only when the first area is a column float; otherwise the same table is
        // returned unchanged.
        if (areas == null || areas.isEmpty() || !areas.get(0).isCol()) {
            return dataTable;
        }
        JSONObject transPoseTable = new JSONObject(new LinkedHashMap<>(2000));
        for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
            for (Map.Entry<String, Object> colEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                Object o = transPoseTable.get(colEntry.getKey());
                if (o != null) {
                    ((JSONObject) o).put(rowEntry.getKey(), colEntry.getValue());
                } else {
                    JSONObject transPoseRowTable = new JSONObject(new LinkedHashMap<>(2000));
                    transPoseRowTable.put(rowEntry.getKey(), colEntry.getValue());
                    transPoseTable.put(colEntry.getKey(), transPoseRowTable);
                }
            }
        }
        ArrayList<String> keys = new ArrayList<>(16);
        keys.addAll(transPoseTable.keySet());
        // Keys are sorted numerically because the transposed map holds them in first-seen order. A
        // non-numeric key throws NumberFormatException.
        keys.sort(Comparator.comparing(Integer::valueOf));
        JSONObject sortdataTable = new JSONObject(true);
        for (String key : keys) {
            sortdataTable.put(key, transPoseTable.get(key));
        }
        dataTable.clear();
        // Filled in place, so the returned object is the argument itself.
        dataTable.putAll(sortdataTable);
        return dataTable;
    }


    protected void writeJson(JSONObject allSheetObj,OutputStream out, int index) throws IOException{}

    String cube = null;//存储当前报表的cube
    protected boolean hasTopSort =false;
    protected Pair<List<Map<String,Object>>,List<Map<String,Object>>> getOlapValue(SpreadManager spreadModel, TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report, SheetInfo sheetInfo){
        return getOlapValue(spreadModel,temp,currenctfp,currentOrg,report,sheetInfo,null);
    }

    List<String> needChangeUnitCells_print = new ArrayList<>(16);
    protected Pair<List<Map<String,Object>>,List<Map<String,Object>>> getOlapValue(SpreadManager spreadModel, TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg,
                                                                                   DynamicObject report, SheetInfo sheetInfo,DynamicObject curreport){
        tmpDataunit = viewDataunit;
        // With unit mode 1 the unit comes from sheet 0 of the model; otherwise the view's
        // selection is used as is.
        if(getViewDataunit() ==1 ){//弹框显示
            tmpDataunit = (int)spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            if(isKeepSomeSetting()){
                if(curreport!=null){
                    SpreadManager old;
                    // With an empty saved data string the unit is read from a freshly built model.
                    if(curreport.getString("data").isEmpty()){
                        old = getSpreadModel(temp, currentOrg, currenctfp);
                    }else {
                        old = JsonSerializerUtil.toSpreadManager(curreport.getString("data"));
                    }
                    tmpDataunit = (int)old.getBook().getSheet(0).getUserObject("dataunit");
                }
            }
            // Divisor is ten to the power of the unit, e.g. unit 4 gives 10000.
            divisor = BigDecimal.valueOf(Math.pow(10,tmpDataunit));
        }
        initSceneDy();
        AutoFloatWithoutViewHandle impl = autoFloat(currentOrg.getLong("id"), currentOrg.getString("number"),spreadModel,temp,currenctfp);

        List<Map<String,Object>> clearValues = clearMdDataDomainValue(spreadModel);//数据域
        CellDimFilterUtil.cellDimFilterBuild(spreadModel);//数据域字段过滤
        //刷新数据
        ReportDataRefleshService refleshService = new ReportDataRefleshService();
        refleshService.reflesh(spreadModel,cube,getOrgRelaMembSupplier(currentOrg.getLong("id"),currentOrg.getString("number")),
                new PeriodRelaMembSupplier(cube, currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"),scene.getString("number")));

        // Rows and columns without data are removed unless the model config isClearNoDataRC is on.
        // The same check guards the second removal after the formulas.
        if(!ConfigServiceHelper.getBoolParam(modelId,"isClearNoDataRC")) {
            impl.clearNoDataRC(spreadModel);//去除spreadmodel中多余的设置的模板行列
        }
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);

        QueryStatusCommandInfo queryInfo = new QueryStatusCommandInfo(cube);
        addCommonDims(queryInfo, currenctfp, currentOrg);

        BizStatusContext bsCTX = new BizStatusContext(queryInfo);
        NoPermAccess noPermAccess = new NoPermAccess(bsCTX);
        // Cells are encrypted after the refresh, so the values it loaded are covered.
        noPermAccess.encryptedSpreadModel(spreadModel);

        final String cyNum_view = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"),
                process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
        ICalContext ctx = new CalContext(cube, currentOrg.getString("number"),
                currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), scene.getString("number"), cyNum_view);
        ctx.setProperty("templateId",temp.getId());
        initRptInfoFormulaV2Model(effectiveSheet,ctx);
        if(!ConfigServiceHelper.getBoolParam(modelId,"isClearNoDataRC")) {
            TemplateFloatUtil.clearNoDataRC(spreadModel);//去除spreadmodel中多余的设置的模板行列
        }
        ReportFormulaUtil.copyExcel(spreadModel,null,null);

        AutoFloatUtil.reGenerateSeqCol(spreadModel);//重新生成序号列
        // Only this subtype clears zero values, and only when CM015 is enabled.
        if(this instanceof NewReportMultiExportService) {
            clearZeroValue_CM015(effectiveSheet);
        }
        // Size is read after the floating, the clearing and the sequence column rebuild, so it
        // matches the final sheet.
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
        Pair<List<Map<String,Object>>,List<Map<String,Object>>> pair = createClientValuesConfig(temp, spreadModel, currenctfp.getFy(),currenctfp.getPeriod(), report, currentOrg);
        //查看单元格是否需要单位转换,传入的刷新后的spread，因为过滤进行了浮动，原坐标是对不上的
        Set<String> needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);

        //导出保存的数据
        List<Map<String,Object>> cellValues = null;
       // Print uses the sheet's current values (true); export passes false.
       if(this instanceof NewReportMultiPrintService){//打印默认导出当前表值
            cellValues = effectiveSheet.createClientValues_All(true);
       }else {
           cellValues = effectiveSheet.createClientValues_All(false);
       }
        cellValues.addAll(pair.p1);
        clearValues.addAll(pair.p2);
        //单位转换
        if(scale==-1){ //按科目配置
            Map<String,Integer> needAccountUnitCells = getNeedAccountChangeUnitCells(effectiveSheet);
            needChangeUnitCells.removeAll(needAccountUnitCells.keySet());
            dealDataUnit(cellValues,needAccountUnitCells);
        }
        dealDataUnit(cellValues,needChangeUnitCells);
        if(this instanceof NewReportMultiPrintService){
            // Collected across calls and never cleared in this method.
            needChangeUnitCells_print.addAll(needChangeUnitCells);
        }


        if(isJQExport){
            if(isExportINI && !nexusMap.containsKey(sheetInfo.getSheetName())){
                addNexusData(currentOrg.getString("number"), sheetInfo.getSheetName(),spreadModel);
            }
            Set<String> enumCells = new HashSet<>(16);
            buildCellDataTypeSet(spreadModel, effectiveSheet, enumCells,dataCells);
            dealDataUnit4JQ(cellValues, enumCells);
        }
        return Pair.onePair(clearValues,cellValues);
    }

    private void addCommonDims(QueryStatusCommandInfo queryInfo, FYPeriodPair fypair, DynamicObject orgObj) {
        queryInfo.addCommonDims(DimTypesEnum.ENTITY.getNumber(), orgObj.getLong("id"), orgObj.getString("number"));
        initSceneDy();
        queryInfo.addCommonDims(DimTypesEnum.SCENARIO.getNumber(), scene.getLong("id"), scene.getString("number"));
        queryInfo.addCommonDims(DimTypesEnum.YEAR.getNumber(), fypair.getFy().getLong("id"), fypair.getFy().getString("number"));
        queryInfo.addCommonDims(DimTypesEnum.PERIOD.getNumber(), fypair.getPeriod().getLong("id"), fypair.getPeriod().getString("number"));
    }

    private String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    /**
     * 根据报告或模板获取实例控制器
     * @param temp
     * @param currenctfp
     * @param currentOrg
     * @param report
     * @return
     */
    protected SpreadManager getSpreadManager(TemplateModel temp,FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report){
        // Cleared before each build so a supplier cached earlier on this thread is not reused for
        // this model.
        ThreadCache.remove("alreadydeserperiodsupplier");
        SpreadManager spreadModel;
        if (report != null && StringUtils.isNotEmpty(report.getString("data"))) {
            spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
            for(PositionInfo ps: spreadModel.getAreaManager().getPostionInfoSet()) {
                for(BasePointInfo basePoint : ps.getBasePoints()) {
                    if(!basePoint.getTopSettingOrder().isEmpty()) {
                        hasTopSort = false;
                        break;
                    }
                }
            }
            // Saved report data is kept only in float order mode "3" without top sorting; its
            // filter is then rebuilt for this org and period. Otherwise the model is rebuilt from
            // the template.
            if(!hasTopSort && ("3").equals(floatdispay)){
                isReport = true;
                spreadModel.setFilter(null);
                initSpreadFilter(spreadModel, temp, currentOrg, currenctfp);
            }else {
                spreadModel = getSpreadModel(temp,currentOrg,currenctfp);
            }
        } else {
            isReport = false;
            spreadModel = getSpreadModel(temp,currentOrg,currenctfp);
        }
        return spreadModel;
    }

    //去掉重新查数后无数据单元格变0
    private void clearZeroValue_CM015(Sheet effectiveSheet) {
        if(ConfigServiceHelper.getBoolParam(getModelId(),ConfigEnum.CM015.getNumber())){
            effectiveSheet.iteratorCells(
                    cell -> {
                        Variant v = cell.getVariant();
                        // compareTo treats any scale of zero (0, 0.00) as zero, which equals would
                        // not.
                        if(v.getValue() instanceof BigDecimal && ((BigDecimal) v.getValue()).compareTo(BigDecimal.ZERO)==0){
                            cell.setValue(null);
                        }
                    }
            );
        }
    }

    private void addNexusData(String number, String sheetName, SpreadManager spreadModel) {
        Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
        List<FloatAreaInfo> floatAreaInfos = new ArrayList<>();
        //获取区域信息,计算行列数
        for (PositionInfo positionInfo: postionInfoSet) {
            // Areas with extend info add one range each; other areas add one range per base point.
            if(positionInfo.getExtendInfo()!= null){ //序时簿
                String dynaRange = positionInfo.getAreaRange();
                String originalDynaRange = positionInfo.getOriginalAreaRange();
                floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
            }else {
                for (BasePointInfo basePointInfo: positionInfo.getBasePoints()
                ) {
                    String dynaRange = basePointInfo.getDynaRange();
                    String originalDynaRange = basePointInfo.getOriginalDynaRange();
                    floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
                }
            }
        }
        Collections.sort(floatAreaInfos);
        // Keyed by org number and sheet name; the list is sorted by FloatAreaInfo's natural order.
        nexusMap.put(number+"|"+sheetName, floatAreaInfos);
    }
}
