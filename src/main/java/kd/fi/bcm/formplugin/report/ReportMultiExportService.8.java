package kd.fi.bcm.formplugin.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class ReportMultiExportService implements Serializable {
    protected DynamicObject scene;

    protected String floatdispay = "1";

    int tmpDataunit = 0;

    protected FileContext fileContext = new FileContext();

    boolean isCsl = true;

    long modelId = 0;

    DynamicObject cyObj_view = null;

    String cube = null;

    protected TempReportInfo tempReportInfo;

    public List<String> doExport_Excels() {
        List<String> fileIds = new ArrayList<>(16);
        return fileIds;
    }

    public List<String> zipFiles(String fileNm) {
        List<String> zipIds = new ArrayList<>(16);
        return zipIds;
    }

    /**
     * Deserializes the template's report data into a new SpreadManager on each call, then applies
     * the org and period filter to it.
     */
    public SpreadManager getSpreadModel(TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        initSpreadFilter(spm, temp, orgDy, currenctfp);
        return spm;
    }


    protected AutoFloatWithoutViewHandle autoFloat(long orgId, String orgNum, SpreadManager sm,
                                                   TemplateModel templateModel, FYPeriodPair currenctfp) {
        ExtReportViewHandle viewHandle = new ExtReportViewHandle();

        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        AutoFloatUtil.clearOldSeqInfo(sm);

        ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, sm, templateModel,
                viewHandle);
        AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);
        impl.setModelId(modelId);
        // Nothing here resets the flag, so once any area has extend info it stays set on
        // fileContext for later calls.
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                fileContext.isFloat = true;
                break;
            }
        }
        // "0" is name, "1" (the field default) is number, "2" is name and number, and "4" is
        // simple name. Any other value, including "3", gives null. Both handles must receive the
        // same pattern.
        if ("0".equals(floatdispay)) {
            impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
            modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
        } else if ("1".equals(floatdispay)) {
            impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
            modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
        } else if ("2".equals(floatdispay)) {
            impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
            modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
        } else if ("4".equals(floatdispay)) {
            impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
            modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
        } else {
            impl.setFloatDisplayPattern(null);
            modelHandle.setFloatDisplayPattern(null);
        }
        impl.setRelaMembSupplier(getOrgRelaMembSupplier(orgId, orgNum));

        impl.setPeriodSupplier((IRelaMembSupplier) new PeriodRelaMembSupplier(cube,
                currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"),
                scene.getString("number")));
        impl.setSceneNumber(getScene_view().getString("number"));
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            // 嗅探浮动属性
            if (positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty()) {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {

                    fileContext.isFloat = true;

                    // The float direction is recorded statically on AutoFloatWithoutViewHandle,
                    // once per base point, not on impl.
                    AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
                }
            }
        }
        // Requires tempReportInfo to hold an org object for orgId. A missing entry throws
        // NullPointerException.
        impl.setOrgSchemeId(tempReportInfo.getId2OrgDys().get(orgId).getLong("cslscheme.id"));
        // 将浮动处理也拆出去
        if (ConfigServiceHelper.getBoolParam(modelId, "isextfloatsplit")) {
            modelHandle.autoLoadExtReport(sm, getOrgRelaMembSupplier(orgId, orgNum), null);
        }
        else {
            impl.setExtModelHandle(modelHandle);
        }

        impl.autoFloat(isCsl, orgNum);
        return impl;
    }

    /**
     * Rewrites the CurrentPeriod and LastPeriod placeholder members on both axes of every area in
     * place.
     */
    public Boolean initCellPeriod(SpreadManager spreadModel, final String currentPeriod) {
        // Cached per thread under a key built from the period number, so each period's predecessor
        // is looked up once per thread.
        String lastPeriod = (String) ThreadCache.get(currentPeriod + "'s lastperiod", () -> {
            Optional<String> opt = PeriodUtils.getLastPeriod(cube, currentPeriod, false);
            if (opt.isPresent()) {
                return opt.get();
            }
            return null;
        });
        // With no previous period, LastPeriod placeholders resolve to the current period itself.
        if (lastPeriod == null) {
            lastPeriod = currentPeriod;
        }
        // Becomes true only when the current period is the model's first period and at least one
        // LastPeriod placeholder exists on either axis.
        Boolean isExistJanLastPeirod = Boolean.FALSE;// 是否存在1月份的上期情
        Boolean isFirstPeriod = PeriodUtils.isFirstPeriod(getModelNumber(), currentPeriod);
        Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager().iterator();
        while (it.hasNext()) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
            Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
            if (value.v != null) {
                for (IDimension d : value.v.getDimensions()) {
                    if (d.getNumber().equals("Period")) {
                        for (IDimMember m : d.getMembers()) {
                            if (m != null && m.getNumber().equals("CurrentPeriod")) {
                                m.setNumber(currentPeriod);
                            } else if (m != null && m.getNumber().equals("LastPeriod")) {
                                if (!isExistJanLastPeirod && isFirstPeriod) {
                                    isExistJanLastPeirod = Boolean.TRUE;
                                }
                                m.setNumber(lastPeriod);
                            }
                        }
                    }
                }
            }
            if (value.k != null) {
                for (IDimension d : value.k.getDimensions()) {
                    if (d.getNumber().equals("Period")) {
                        for (IDimMember m : d.getMembers()) {
                            if (m != null && m.getNumber().equals("CurrentPeriod")) {
                                m.setNumber(currentPeriod);
                            } else if (m != null && m.getNumber().equals("LastPeriod")) {
                                if (!isExistJanLastPeirod && isFirstPeriod) {
                                    isExistJanLastPeirod = Boolean.TRUE;
                                }
                                m.setNumber(lastPeriod);
                            }
                        }
                    }
                }
            }
        }
        return isExistJanLastPeirod;
    }

    /**
     * Same placeholder rewrite as initCellPeriod, for CurrentYear and LastYear. No flag is
     * returned.
     */
    public void initCellYear(SpreadManager spreadModel, final String currentYear) {
        // The key suffix differs from the period cache key, so a year and a period with the same
        // number never share an entry.
        String lastYear = (String) ThreadCache.get(currentYear + "'s last year", () -> {

            Optional<String> opt = PeriodUtils.getLastYear(cube, currentYear);
            if (opt.isPresent()) {
                return opt.get();
            }
            return null;
        });
        if (lastYear == null) {
            lastYear = currentYear;
        }

        Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager().iterator();
        while (it.hasNext()) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
            Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
            if (value.k != null) {
                for (IDimension d : value.k.getDimensions()) {
                    if (d.getNumber().equals("Year")) {
                        for (IDimMember m : d.getMembers()) {
                            if (m != null && m.getNumber().equals("CurrentYear")) {
                                m.setNumber(currentYear);
                            } else if (m != null && m.getNumber().equals("LastYear")) {
                                m.setNumber(lastYear);
                            }
                        }
                    }
                }
            }
            if (value.v != null) {
                for (IDimension d : value.v.getDimensions()) {
                    if (d.getNumber().equals("Year")) {
                        for (IDimMember m : d.getMembers()) {
                            if (m != null && m.getNumber().equals("CurrentYear")) {
                                m.setNumber(currentYear);
                            } else if (m != null && m.getNumber().equals("LastYear")) {
                                m.setNumber(lastYear);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 生成单元格取值与公式配置
     *
     * @param spreadModel
     */
    private Pair<List<Map<String, Object>>, List<Map<String, Object>>> createClientValuesConfig(TemplateModel tmplModel,
                                                                                                SpreadManager spreadModel,
                                                                                                DynamicObject yearObj,
                                                                                                DynamicObject periodObj,
                                                                                                DynamicObject versionObj,
                                                                                                DynamicObject currentOrgObj) {
        // The first list holds display values, the second holds formula or data entries. Each
        // entry is keyed r, c, and v or f.
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        List<Map<String, Object>> cellFValues = new ArrayList<>(10);
        // 收集所有启用横向/纵向浮动的区域
        List<RangeModel> floatRangeModels = new ArrayList<RangeModel>(10);
        if (spreadModel.getAreaManager() != null) {
            for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() == null) {
                    RangeModel posRangeModel = new RangeModel(positionInfo.getAreaRange());
                    // Expects getBasePoints() to be non-null for every area that has no extend
                    // info.
                    for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
                        RangeModel baseRangeModel = new RangeModel(basePoint.getDynaRange());
                        // 横向浮动
                        if (basePoint.isDirectHoriz()) {
                            // A horizontal base point spans its own columns across all rows of the
                            // area. A vertical one spans all of the area's columns across its own
                            // rows. For example, an area with cols 0–5 and rows 0–19 and a
                            // vertical base point on rows 4–6 gives cols 0–5, rows 4–6.
                            floatRangeModels.add(new RangeModel(baseRangeModel.getX_start(), baseRangeModel.getX_end(),
                                    posRangeModel.getY_start(), posRangeModel.getY_end()));
                        }
                        // 纵向浮动
                        else {
                            floatRangeModels.add(new RangeModel(posRangeModel.getX_start(), posRangeModel.getX_end(),
                                    baseRangeModel.getY_start(), baseRangeModel.getY_end()));
                        }
                    }
                }

            }
        }
        // 浮动单元格判定
        Predicate<Cell> testFloatCell = cell -> {
            for (RangeModel rangeModel : floatRangeModels) {
                // Both bounds are inclusive. RangeModel x is compared with the column and y with
                // the row.
                if (cell.getRow() >= rangeModel.getY_start() && cell.getRow() <= rangeModel.getY_end()
                        && cell.getCol() >= rangeModel.getX_start() && cell.getCol() <= rangeModel.getX_end()) {
                    return true;
                }
            }
            return false;
        };
        Sheet sheet = spreadModel.getBook().getSheet(0);
        sheet.iteratorCells(cell -> {
            if (cell.getFormula() != null) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                String cellValue = "";
                // Lowercasing with Locale.ENGLISH keeps the prefix match independent of the
                // default locale. Branches are tried in order and the first match wins, so "acct"
                // anywhere in a formula counts only when no prefix matched.
                if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
                    cellValue = dealRPTFormula(tmplModel, yearObj, periodObj, versionObj, currentOrgObj, cell, cellValue);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.UNIT.getFormlua())) {

                    // Keeps the text between the first five characters and the final character,
                    // then appends a space and the org name. For example, a 12-character formula
                    // yields characters 5 to 10.
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);

                    cellValue = ss + " " + currentOrgObj.getString("name");

                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.DATE.getFormlua())) {

                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + yearObj.getString("name")
                            + periodObj.getString("name");

                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    cellValue = dealCurrencyFormula(yearObj, periodObj, currentOrgObj, cell);

                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).contains("acct")) {
                    // These entries go only to the second list. A value is attached only for
                    // multidimensional data-domain cells.
                    cellFValues.add(e);
                    if (cell.isMdDataDomain()) {
                        e.put("v", cell.getValue());
                    }
                } else if (TempFormulaUtil.checkIsOnlyExcel(cell.getFormula().toLowerCase(Locale.ENGLISH))) {
                    cellFValues.add(e);
                    // The Excel formula is kept as "f" only inside a floating range or when the
                    // model is not saved by dimension. Otherwise the entry carries only r and c.
                    if (testFloatCell.test(cell) || !isSaveByDim()) {
                        e.put("f", cell.getFormula());
                    }
                }

                // Only non-empty display values enter the first list. The acct and Excel branches
                // leave cellValue as "", so they never land here.
                if (!cellValue.isEmpty()) {
                    e.put("v", cellValue);
                    cellValues.add(e);
                }
            }
            // This entry is added even when the same cell already produced one above, so a cell
            // can appear twice in the first list.
            if (cell.getUserObject("onceuse") != null) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("v", null);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                cellValues.add(e);
            }
        });
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = Pair.onePair(cellValues, cellFValues);
        return pair;
    }

    public String dealCurrencyFormula(DynamicObject yearObj, DynamicObject periodObj, DynamicObject currentOrgObj,
                                      Cell cell) {
        // Keeps the text between the first nine characters and the final character. For example, a
        // 15-character formula yields characters 5 through 13 of the formula's tail, starting at
        // index 9 and ending at index 13.
        String ss = cell.getFormula().substring(9, cell.getFormula().length() - 1);

        String curname = cyObj_view.getString("name");
        // Matching is done against localized text. When the view currency is the default-currency
        // label, the org's currency for that year and period is used instead. A matching "人民币" is
        // then shown as "元".
        if (ResManager.loadKDString("默认币", "ReportMultiExportService_2", "fi-bcm-formplugin", new Object[0])
                .equals(curname)) {
            DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(currentOrgObj.getLong("id"),
                    yearObj.getString("number"), periodObj.getLong("id"));
            if (cur != null) {
                curname = cur.getString("name");
            }
        }

        if (ResManager.loadKDString("人民币", "ReportMultiExportService_3", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
            curname = ResManager.loadKDString("元", "ReportMultiExportService_4", "fi-bcm-formplugin", new Object[0]);
        }
        String cellValue = ss+" "+curname;
        return cellValue;
    }

    /**
     * Codes 1 to 10 map to 10^n, for example 4 gives 万 = 10^4. Any other code, including the
     * default 0, returns a single space, not an empty string.
     */
    public String getDataUnitStr() {

        switch (tmpDataunit) {
        case 1:
            return ResManager.loadKDString("十", "ReportMultiExportService_5", "fi-bcm-formplugin", new Object[0]);
        case 2:
            return ResManager.loadKDString("百", "ReportMultiExportService_6", "fi-bcm-formplugin", new Object[0]);
        case 3:
            return ResManager.loadKDString("千", "ReportMultiExportService_7", "fi-bcm-formplugin", new Object[0]);
        case 4:
            return ResManager.loadKDString("万", "ReportMultiExportService_8", "fi-bcm-formplugin", new Object[0]);
        case 5:
            return ResManager.loadKDString("十万", "ReportMultiExportService_9", "fi-bcm-formplugin", new Object[0]);
        case 6:
            return ResManager.loadKDString("百万", "ReportMultiExportService_10", "fi-bcm-formplugin", new Object[0]);
        case 7:
            return ResManager.loadKDString("千万", "ReportMultiExportService_11", "fi-bcm-formplugin", new Object[0]);
        case 8:
            return ResManager.loadKDString("亿", "ReportMultiExportService_12", "fi-bcm-formplugin", new Object[0]);
        case 9:
            return ResManager.loadKDString("十亿", "ReportMultiExportService_13", "fi-bcm-formplugin", new Object[0]);
        case 10:
            return ResManager.loadKDString("百亿", "ReportMultiExportService_14", "fi-bcm-formplugin", new Object[0]);
        }

        return " ";
    }

    /**
     * Uses the same table as getDataUnitStr() but takes the code as an argument, which shadows the
     * field. Both tables must stay in sync.
     */
    public String getDataUnitStr(int tmpDataunit) {

        switch (tmpDataunit) {
            case 1:
                return ResManager.loadKDString("十", "ReportMultiExportService_5", "fi-bcm-formplugin", new Object[0]);
            case 2:
                return ResManager.loadKDString("百", "ReportMultiExportService_6", "fi-bcm-formplugin", new Object[0]);
            case 3:
                return ResManager.loadKDString("千", "ReportMultiExportService_7", "fi-bcm-formplugin", new Object[0]);
            case 4:
                return ResManager.loadKDString("万", "ReportMultiExportService_8", "fi-bcm-formplugin", new Object[0]);
            case 5:
                return ResManager.loadKDString("十万", "ReportMultiExportService_9", "fi-bcm-formplugin", new Object[0]);
            case 6:
                return ResManager.loadKDString("百万", "ReportMultiExportService_10", "fi-bcm-formplugin", new Object[0]);
            case 7:
                return ResManager.loadKDString("千万", "ReportMultiExportService_11", "fi-bcm-formplugin", new Object[0]);
            case 8:
                return ResManager.loadKDString("亿", "ReportMultiExportService_12", "fi-bcm-formplugin", new Object[0]);
            case 9:
                return ResManager.loadKDString("十亿", "ReportMultiExportService_13", "fi-bcm-formplugin", new Object[0]);
            case 10:
                return ResManager.loadKDString("百亿", "ReportMultiExportService_14", "fi-bcm-formplugin", new Object[0]);
        }

        return " ";
    }

    public String dealRPTFormula(TemplateModel tmplModel, DynamicObject yearObj, DynamicObject periodObj,
                                 DynamicObject versionObj, DynamicObject currentOrgObj, Cell cell, String cellValue) {
        if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rptdate")) {
            // rptdate函数特殊处理
            RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), yearObj, periodObj, versionObj);

            Object result = fcontext.getResult();

            // This check is case-sensitive, unlike the rptdate prefix test above.
            if (result == null && cell.getFormula().contains("modifier.name")) {
                cellValue = RequestContext.get().getUserName();
            } else {
                // The result is cast to String, so any other result type throws
                // ClassCastException.
                cellValue = (String) result;
            }
        } else {
            // Strips the literal rptinfo(" and ") case-sensitively. For example,
            // rptinfo("fyear.name") gives fyear.name.
            String field = cell.getFormula().replace("rptinfo(\"", "").replace("\")", "");
            // With a version object present, every field except template.data is read from it. The
            // switch runs only when there is no version object, or for template.data.
            if (versionObj != null && !"template.data".equals(field)) {
                cellValue = versionObj.getString(field);
            } else {
                switch (field) {
                case "template.name":
                    cellValue = tmplModel.getName();
                    break;
                case "currency.name":
                    cellValue = cyObj_view.getString("name");
                    break;
                case "fyear.name":
                    cellValue = yearObj.getString("name");
                    break;
                case "period.name":
                    cellValue = periodObj.getString("name");
                    break;
                case "entity.name":
                    cellValue = currentOrgObj.getString("name");
                    break;
                case "modifier.name":
                    cellValue = RequestContext.get().getUserName();
                    break;
                // scene.name, template.data and unknown fields return the cellValue passed in,
                // which the caller passes as "".
                case "scene.name":
                    break;
                case "template.data":
                    break;
                default:
                    break;
                }
            }
        }
        return cellValue;
    }

    public String zipFile(String fileNm, HashMap<String, String> fileNmUrlMap) {
        return "";
    }
}
