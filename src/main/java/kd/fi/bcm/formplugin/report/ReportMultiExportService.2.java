package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ReportMultiExportService implements Serializable {

    protected AtomicInteger completeSheet = new AtomicInteger(0);
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    protected DynamicObject process;
    protected DynamicObject scene;
    /**
     * Maps period key and source template id to the template id that is actually exported.
     */
    protected Table<String,Long,Long> srcTmp2RightId  = HashBasedTable.create();
    protected List<FYPeriodPair> fyPeriodPairs;
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);
    protected boolean isReport = false;
    private Consumer<Integer> taskConsumer;
    public long currentRptId = 0;
    protected AtomicReference<String> currentSheetMsg = new AtomicReference<>();

    int viewDataunit = 0;

    int tmpDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    private Map<String, Object> jsonChange = new HashMap<>(16);

    protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);

    protected FileContext fileContext = new FileContext();


    public static class KeyParamProvider{
        String key;
        String[] strs;
        public KeyParamProvider(String key){
            this.key = key;
            // The key is split on a literal pipe; the regex needs the escape. It must have at
            // least four segments, else the getters throw. For "a|b|100|200", org id is "100" and
            // template id is "200".
            this.strs = key.split("\\|");
        }

        public String getKey() {
            return key;
        }

        public String getTempId() {
            return strs[3];
        }

        public String getOrgId() {
            return strs[2];
        }

        public String[] getStrs() {
            return strs;
        }
    }
    long modelId = 0L;
    DynamicObject cyObj_view =null;
    String cube = null ;
    protected TempReportInfo tempReportInfo;
    /**
     * Builds the sheets for one non-weaving template into the streaming workbook: one per filter
     * combination, or a single sheet when no filter matches the template.
     */
    private SXSSFWorkbook getWorkBookForUnWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentOrg,String spreadjson) {
        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo,number,temp.genAbsoluteDynamicObject(),currenctfp,currentOrg);
        SheetInfo sheetInfo = getSheetInfo(tempReportInfo,fileInfo,buildSheetContext);

        try {
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = null;
            //判断页面信息
            if(ExportPageSourceEnum.WORKPAPER.getIndex()!= getPageSourceEnum().getIndex()){
                SpreadManager spreadModel = null;
                boolean isFilterTemp = false;
                // Page filters take priority: when any exist, plain filters are ignored. The two
                // kinds go in different argument positions of getOlapCellValues.
                if (reportExportInfo.getPageFilterAnalyiers().isEmpty()){
                    for (ReportExportInfo.FilterDomainAnalyier filterAnalyier :reportExportInfo.getFilterAnalyiers() ) {
                        if(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())){
                            for (List<JSONObject> filters : filterAnalyier.fitlers) {
                                // A fresh spread manager per filter combination, so each sheet
                                // starts from the unmodified template.
                                spreadModel = getSpreadManager(temp,currenctfp,currentOrg,null);
                                fileContext.isReport = false;
                                isReport = false;
                                cellValues = getOlapCellValues(currenctfp,temp,null,null,currentOrg,sheetInfo,spreadModel,filters,new ArrayList<>());
                                isFilterTemp = true;
                                workbook = addSheet2JSONWorkBook(sheetInfo,spreadjson,cellValues,out,workbook);
                                // Each filtered sheet takes a new index so names stay distinct;
                                // the unfiltered path below builds only one sheet and does not
                                // advance it.
                                sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                                // The count for this number must already be present; a missing
                                // entry fails on unboxing the null.
                                fileInfo.getNum2IndexCounts().put(number,fileInfo.getNum2IndexCounts().get(number)+1);
                                fileInfo.setSheetIndex(fileInfo.getSheetIndex()+1);
                            }
                        }
                    }
                }else{
                    for (ReportExportInfo.FilterDomainAnalyier filterAnalyier :reportExportInfo.getPageFilterAnalyiers() ) {
                        if(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())){
                            for (List<JSONObject> filters : filterAnalyier.fitlers) {
                                spreadModel = getSpreadManager(temp,currenctfp,currentOrg,null);
                                fileContext.isReport = false;
                                isReport = false;
                                cellValues = getOlapCellValues(currenctfp,temp,null,null,currentOrg,sheetInfo,spreadModel,new ArrayList<>(),filters);
                                isFilterTemp = true;
                                workbook = addSheet2JSONWorkBook(sheetInfo,spreadjson,cellValues,out,workbook);
                                sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                                fileInfo.getNum2IndexCounts().put(number,fileInfo.getNum2IndexCounts().get(number)+1);
                                fileInfo.setSheetIndex(fileInfo.getSheetIndex()+1);
                            }
                        }
                    }
                }

                // "pagefilterdim" must be stripped before "filterdim"; the other order would leave
                // "page" in the sheet name.
                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("pagefilterdim",""));
                sheetInfo.setReal_sheetName(sheetInfo.getReal_sheetName().replaceFirst("filterdim",""));
                if(!isFilterTemp) {
                    spreadModel = getSpreadManager(temp,currenctfp,currentOrg,null);
                    if(isKeepSomeSetting()){
                        cellValues = getOlapValue(spreadModel,temp,currenctfp,currentOrg,null,sheetInfo,null);
                    }else{
                        cellValues = getOlapValue(spreadModel,temp,currenctfp,currentOrg,null,sheetInfo);
                    }
                    workbook = addSheet2JSONWorkBook(sheetInfo,spreadjson,cellValues,out,workbook);
                    fileInfo.getNum2IndexCounts().put(number,fileInfo.getNum2IndexCounts().get(number)+1);
                    fileInfo.setSheetIndex(fileInfo.getSheetIndex()+1);
                }
                // After the filter loop this holds only the manager from the last combination, so
                // only that one is kept.
                if(spreadModel != null) {
                    spreadModels.add(spreadModel);
                }
            }else{
                // Cleared first so that if building fails, the previous sheet's changes do not
                // carry over to this one.
                jsonChange.clear();
                cellValues = getWpOlapValue(temp, currenctfp, currentOrg, sheetInfo);
                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
            }
        } catch (Exception e) {
            log.error(e);
        }


        return workbook;
    }
    private Long getLongTempid(FYPeriodPair currenctfp,String tempid,Map.Entry<String, DynamicObject> entry){
        // Rows are period-pair keys and columns are source template ids. If there is no direct
        // mapping but the id already appears as a mapped value, it is used as is. A null return
        // means the template is skipped for this period.
        Long lTempid = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
        if(lTempid == null ){
            if(srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))){
                lTempid = Long.valueOf(tempid);
            }else if(entry != null && srcTmp2RightId.row(entry.getKey()).containsValue(Long.valueOf(tempid))){
                lTempid = Long.valueOf(tempid);
            }else{
                //不存在关系直接跳过
                return  null;
            }
        }
        return lTempid;
    }



    /**
     * Builds the sheets for one report key into an HSSF workbook. Returns the workbook unchanged
     * when the key has no period pair or template mapping.
     */
    public HSSFWorkbook initHssfUnWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, String reportSheetKey) {
        // Reports current progress before the sheet is built without counting it; the count is
        // only raised once the sheet is done.
        dealProgress(false);
        KeyParamProvider keyProvider = new KeyParamProvider(reportSheetKey);
        String tempid = keyProvider.getTempId();
        long orgid = Long.parseLong(keyProvider.getOrgId());
        DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
        FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.strs, tempDy);
        // No period pair means nothing to export for this key; the workbook is returned unchanged.
        if (currenctfp == null) return workbook;
        Long lTempid = getLongTempid(currenctfp,tempid,null);
        if(lTempid==null) return workbook;
        TemplateModel temp = ModelDataProvider.getTemplateModel(lTempid);
        DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
        // Drops the first six characters of the stored spread JSON; a shorter string throws.
        String spreadjson = temp.getRptSpreadJson().substring(6);
        currentRptId = lTempid;
        fileContext.isSaveByDim = temp.isSaveByDim();
        // Records which period and org is being built; the atomic reference lets another thread
        // read it.
        currentSheetMsg.set(currenctfp.getKey() + "|" + currentOrg.getString("id"));
        // Each map is one combination of user-defined dimension members for this template, and
        // each yields its own sheet. Process and audit trail are taken from that combination
        // before building.
        List<Map<String, DynamicObject>> list = defDimNum2ItemsMap.get(tempid);
        if (!CollectionUtils.isEmpty(list)) {
            int len = list.size();
            for (int i =0;i<len;i++) {
                Map<String, DynamicObject> map = list.get(i);
                setDefDimNum2Items(map);
                setProcess(map.get(DimTypesEnum.PROCESS.getNumber()));
                setAudittrial(map.get(DimTypesEnum.AUDITTRIAL.getNumber()));
                workbook = getWorkBookForHsffUnWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, currenctfp, temp, currentOrg,spreadjson);
            }
        } else {
            workbook = getWorkBookForHsffUnWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, currenctfp, temp, currentOrg,spreadjson);
        }

        return workbook;
    }

    private HSSFWorkbook getWorkBookForHsffUnWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentOrg, String spreadjson) {
        initProcessMember(currentOrg, processMap);
        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo,number,temp.genAbsoluteDynamicObject(),currenctfp,currentOrg);
        SheetInfo sheetInfo = getSheetInfo(tempReportInfo,fileInfo,buildSheetContext);
        try {
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = null;
            //判断页面信息
            if(ExportPageSourceEnum.WORKPAPER.getIndex()!= getPageSourceEnum().getIndex()){
                // Built up front so the unfiltered case below reuses it; each filter combination
                // still gets its own.
                SpreadManager spreadModel = getSpreadManager(temp,currenctfp,currentOrg,null);
                boolean isFilterTemp = false;
                for (ReportExportInfo.FilterDomainAnalyier filterAnalyier :reportExportInfo.getFilterAnalyiers() ) {
                    if(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())){
                        for (List<JSONObject> filters : filterAnalyier.fitlers) {
                            spreadModel = getSpreadManager(temp,currenctfp,currentOrg,null);
                            fileContext.isReport = false;
                            isReport = false;
                            cellValues = getOlapCellValues(currenctfp,temp,null,null,currentOrg,sheetInfo,spreadModel,filters,new ArrayList<>());
                            isFilterTemp = true;
                            workbook = addSheet2JSONWorkBook(sheetInfo,spreadjson,cellValues,out,workbook);
                            sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                            fileInfo.getNum2IndexCounts().put(number,fileInfo.getNum2IndexCounts().get(number)+1);
                            fileInfo.setSheetIndex(fileInfo.getSheetIndex()+1);
                        }
                    }
                }
                // Only plain filters apply in this path, so only "filterdim" is stripped.
                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim",""));
                if(!isFilterTemp) {
                    if(isKeepSomeSetting()){
                        cellValues = getOlapValue(spreadModel,temp,currenctfp,currentOrg,null,sheetInfo,null);
                    }else{
                        cellValues = getOlapValue(spreadModel,temp,currenctfp,currentOrg,null,sheetInfo);
                    }
                    workbook = addSheet2JSONWorkBook(sheetInfo,spreadjson,cellValues,out,workbook);
                    fileInfo.getNum2IndexCounts().put(number,fileInfo.getNum2IndexCounts().get(number)+1);
                    fileInfo.setSheetIndex(fileInfo.getSheetIndex()+1);
                }
                if(spreadModel != null) {
                    spreadModels.add(spreadModel);
                }
            }else{
                jsonChange.clear();
                cellValues = getWpOlapValue(temp,currenctfp,currentOrg,sheetInfo);
                workbook = addSheet2JSONWorkBook(sheetInfo,spreadjson,cellValues,out,workbook);
                fileInfo.getNum2IndexCounts().put(number,fileInfo.getNum2IndexCounts().get(number)+1);
                fileInfo.setSheetIndex(fileInfo.getSheetIndex()+1);
            }
        } catch (Exception e) {
            log.error(e);
        }
        // Counts one finished sheet per call, so a template with several dimension combinations
        // advances progress several times.
        dealProgress(true);
        return workbook;
    }

    public void dealProgress(){
        dealProgress(true);
    }
    public void dealProgress(boolean isAdd){
        if(taskConsumer==null){
            return;
        }
        if(isAdd){
            completeSheet.incrementAndGet();
        }
        // Integer percentage of finished sheets over the total; 3 of 8 reports 37. The total must
        // be non-zero, or this throws ArithmeticException.
        taskConsumer.accept((100*completeSheet.get())/ tempReportInfo.getSize());
    }

    protected Map<String, Object> getJsonChange() {
        return jsonChange;
    }

    /**
     * Builds the workpaper spread model. jsonChange is replaced here by the helper's spread
     * changes for this sheet.
     */
    private SpreadManager dealSpreadMangeForWp(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        initSpreadFilter(spm, temp, currentOrg, currenctfp);
        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(null,null,ModelDataProvider.getTemplateModel(temp.getId()),spm);
        workPaperQueryHelper.initCommonFilterMap(getCommonFilterMap(currentOrg,currenctfp));

        workPaperQueryHelper.initSMForWp();
        spm = workPaperQueryHelper.getSm();
        jsonChange = workPaperQueryHelper.getSpreadJsonChange();
        MDQADataQueryHelper.refreshData(spm, cube, getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString("number")));
        workPaperQueryHelper.handleDebitCreditColum();

        return spm;
    }

    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getWpOlapValue(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, SheetInfo sheetInfo) {
        SpreadManager spreadModel = dealSpreadMangeForWp(temp, currenctfp, currentOrg);
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
        // Needs process and the view currency object set beforehand; the second element of the
        // result is the currency number.
        String cyNum = ( String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"), process.getString("number"), cyObj_view.getString("number"), 0L,0L).p2;
        ICalContext ctx = new CalContext(cube, currentOrg.getString("number"), currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), scene.getString("number"), cyNum);
        initRptInfoFormulaV2Model(effectiveSheet, ctx);
        List<Map<String, Object>> cellValues = effectiveSheet.getCellValuesForWp();
        // Defaults to the view's unit. When the view unit flag is 1, the sheet's own unit is used
        // instead. The divisor is ten to that power; unit 4 gives 10000.
        tmpDataunit = viewDataunit;
        if(getViewDataunit()==1){
            tmpDataunit = (int) spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            divisor = BigDecimal.valueOf(Math.pow(10,tmpDataunit));
        }
        Set<String> needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);
        dealDataUnit(cellValues,needChangeUnitCells);
        List<Map<String, Object>> formulaValues = getFormulaList(spreadModel);
        // Formulas come first and cell values second; addSheet2JSONWorkBook receives them in that
        // order.
        return Pair.onePair(formulaValues, cellValues);

    }

    private List<Map<String, Object>> getFormulaList(SpreadManager spreadModel) {
        List<Map<String,Object>> formulaValues = new ArrayList<>(16);
        spreadModel.getBook().getSheet(0).iteratorCells(cell ->{
            // Only formulas that checkIsOnlyExcel accepts are kept, with row, column and formula
            // text under "r", "c" and "f".
            if(cell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())){
                Map<String,Object> e = new HashMap<>(3);
                e.put("r",cell.getRow());
                e.put("c",cell.getCol());
                e.put("f",cell.getFormula());
                formulaValues.add(e);
            }
        });
        return formulaValues;
    }

    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo,FileInfo fileInfo,ReportExportInfo reportExportInfo,ByteArrayOutputStream out,String number,SXSSFWorkbook workbook){

        // The spread managers collected here are discarded; use the other overload to keep them.
        return initWeavingReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,new ArrayList<>(20));
    }
    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook,List<SpreadManager> spreadModels){
        if(reportExportInfo.getWeavings()!=null) {
            // Copied into a TreeMap so weaving sheets are written in key order on every run,
            // without touching the caller's map.
            TreeMap<String,DynamicObject> sortWeavings = new TreeMap<>(reportExportInfo.getWeavings());
            for (Map.Entry<String,DynamicObject> entry :sortWeavings.entrySet()){
                workbook = initWeavingReportSheet(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,spreadModels,entry);
            }
        }
        return workbook;
    }


}
