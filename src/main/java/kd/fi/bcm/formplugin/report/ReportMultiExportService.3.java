package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.util.SpreadUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ReportMultiExportService implements Serializable {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    protected List<String> dimNums = new ArrayList<>(16);

    protected List<FYPeriodPair> fyPeriodPairs;

    protected Map<String,DynamicObject> processMap=new HashMap<>(16);

   
    protected boolean isReport = false;

    protected String floatdispay = "1";


    public long currentRptId = 0L;
    protected AtomicReference<String> currentSheetMsg = new AtomicReference<>();



    protected Map<String,List<Map<String,DynamicObject>>> defDimNum2ItemsMap=new HashMap<>(16);

    protected FileContext fileContext = new FileContext();

    // Splits a "|"-separated export key: index 2 holds the org id, index 3 the template id.
    public static class KeyParamProvider{
        String key;
        String[] strs;
        public KeyParamProvider(String key) {
            this.key = key;
            strs=key.split("\\|");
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

    protected boolean hasTopSort = false;

    public SXSSFWorkbook initWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo,
            ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels, Map.Entry<String, DynamicObject> entry) {
        dealProgress(false);
        KeyParamProvider keyProvider = new KeyParamProvider(entry.getKey());
        String tempid = keyProvider.getTempId();

        // The org part must be numeric, and the org must exist in getId2OrgDys, or
        // currentOrg.getString below throws.
        long orgid = Long.parseLong(keyProvider.getOrgId());

        DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));

        FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo,
                number, keyProvider.strs, tempDy);
        // No matching year and period, or no template id: the workbook is returned unchanged and
        // no sheet is added.
        if (currenctfp == null) return workbook;

        Long lTempid = getLongTempid(currenctfp, tempid,entry);

        if (lTempid == null) return workbook;

        TemplateModel temp = ModelDataProvider.getTemplateModel(lTempid);

        DynamicObject currentreport = AutoFloatUtil.getAlternateFloatRecord(temp, entry.getValue().getLong("id"), "id,spreadjson,data,modifytime");

        DynamicObject report = currentreport;

        // The saved report is used for the sheet layout only when the source style is "1".
        // currentreport stays set because the keep-settings path still reads it.
        if (!"1".equals(this.getSourcestyle())) {
            report = null;
        }
        DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);

        fileContext.isReport = true;
        this.isReport = true;
        // These flags are set before the sheet is built and cleared again after it.
        fileContext.isSaveByDim = temp.isSaveByDim();

        // Holds the year and period key plus the org id of the sheet being built.
        currentSheetMsg.set(currenctfp.getKey() + "|" + currentOrg.getString("id"));

        workbook = getWorkBookForWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                spreadModels, currenctfp, temp, currentreport, report, currentOrg);

        return workbook;
    }

    private SXSSFWorkbook getWorkBookForWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo
            reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager>
            spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report,
            DynamicObject currentOrg) {
        SpreadManager spreadModel;
        initProcessMember(currentOrg, processMap);

        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number,temp.genAbsoluteDynamicObject()
                , currenctfp, currentOrg);

        SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);




        try {
            spreadModel = null;
            String spreadjson = getSpreadjson(report, temp);

            boolean isFilterTemp = false;
            Pair<List<Map<String, Object>>,List<Map<String, Object>>> cellValues;
            if (reportExportInfo.getPageFilterAnalyiers().isEmpty()) {
                // A template matches an analyzer by id or by number. Each filter combination gets
                // a fresh SpreadManager because changeFilterDim and changeRCSysValue change the
                // model in place.
                for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                    if (!(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())))
                        continue;
                    for (List<JSONObject> filters : filterAnalyier.fitlers) {
                        spreadModel = this.getSpreadManager(temp, currenctfp, currentOrg, report);
                        cellValues = getOlapCellValues(currenctfp, temp, currentreport, report, currentOrg, sheetInfo,
                                spreadModel, filters, new ArrayList<>());
                        isFilterTemp = true;
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        // Requires an existing count entry for this number; a missing entry fails
                        // on unboxing, and the catch below turns that into a logged error.
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }
                }
            } else {
                for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getPageFilterAnalyiers()) {
                    if (!(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())))
                        continue;
                    for (List<JSONObject> filters : filterAnalyier.fitlers) {
                        spreadModel = this.getSpreadManager(temp, currenctfp, currentOrg, report);
                        cellValues = getOlapCellValues(currenctfp, temp, currentreport, report, currentOrg, sheetInfo, spreadModel
                                , new ArrayList<>(), filters);
                        isFilterTemp = true;
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }
                }
            }
            // Rebuilt from the raw sheet name, so the unfiltered sheet's name has both
            // placeholders removed, page placeholder first.
            sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("pagefilterdim", ""));
            sheetInfo.setReal_sheetName(sheetInfo.getReal_sheetName().replaceFirst("filterdim", ""));
            if (!isFilterTemp) {
                spreadModel = this.getSpreadManager(temp, currenctfp, currentOrg, report);
                if (this.isKeepSomeSetting()) {
                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                }else {
                    cellValues=getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                }
                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
            }


            // Only the model of the last sheet built is kept, so with several filter combinations
            // the earlier ones are not added.
            if (spreadModel != null) {
                spreadModels.add(spreadModel);
            }
        } catch (Exception e) {
            log.error(e);
        }
        fileContext.isReport = false;
        // hasTopSort forces the template layout in getSpreadjson, so it must be reset or the next
        // report would inherit it.
        this.hasTopSort = false;
        dealProgress(true);
        return workbook;
    }

    private Pair<List<Map<String, Object>>,List<Map<String,Object>>> getOlapCellValues(FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report, DynamicObject currentOrg, SheetInfo sheetInfo, SpreadManager spreadModel, List<JSONObject> filters, List<JSONObject> pageFilters) {
        Pair<List<Map<String, Object>>,List<Map<String, Object>>> cellValues;
        StringBuilder sb = new StringBuilder();

        // Page filters are applied before the normal filters because the second name replacement
        // starts from the result of the first.
        for (JSONObject membObj : pageFilters) {
            JSONObject dimObj = membObj.getJSONObject("dim");
            Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
            DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
            dimMember.setId(membObj.getLong("id"));
            dim.addMember(dimMember);
            // Dimensions listed in dimNums are still applied but left out of the sheet name. For
            // example, dimension "Entity" with member "E01" adds "Entity:E01;".
            if (!dimNums.contains(dim.getNumber())) {
                sb.append(dimObj.getString("name"));
                sb.append(":");
                sb.append(membObj.getString("name"));
                sb.append(";");
            }

            // A page dimension is switched only when the page domain already holds it; other page
            // members are ignored.
            if (spreadModel.getFilter().getPageDomain().containsDimension(dim.getNumber())) {
                spreadModel.getFilter().changePageDim(dim);
            }
        }
        sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("pagefilterdim", sb.toString()));
        sb=new StringBuilder();

        for (JSONObject membObj : filters) {
            JSONObject dimObj = membObj.getJSONObject("dim");
            sb.append(dimObj.getString("name"));
            sb.append(":");
            Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
            DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
            dimMember.setId(membObj.getLong("id"));
            dim.addMember(dimMember);
            sb.append(membObj.getString("name"));
            sb.append(";");
            // Normal filter dimensions are always applied to the model and to the row and column
            // system values, and always named in the sheet.
            spreadModel.getFilter().changeFilterDim(dim,spreadModel);
            LinkReportUtil.changeRCSysValue(dim,spreadModel);
        }
        sheetInfo.setReal_sheetName(sheetInfo.getReal_sheetName().replaceFirst("filterdim", sb.toString()));

        if (this.isKeepSomeSetting()) {
            cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
        }else {
            cellValues=getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
        }
        return cellValues;
    }

    private String getSpreadjson(DynamicObject report, TemplateModel temp) {
        String reportSpreadjson = report != null ? report.getString("spreadjson") : temp.getRptSpreadJson();
        // Records which record's layout is used: the report id, or the template id when there is
        // no report.
        currentRptId = report != null ? report.getLong("id") : temp.getId();

        // Falls back to the template's own layout when the report has no JSON, a top sort is
        // active, or the float display is not "3". The report flags are cleared because the sheet
        // then no longer reflects the saved report.
        if (StringUtils.isEmpty(reportSpreadjson) || hasTopSort || !"3".equals(floatdispay)) {
            reportSpreadjson = temp.getRptSpreadJson();
            currentRptId = temp.getId();
            fileContext.isReport = false;
            this.isReport = false;
        }

        // Drops the first 6 characters of whichever JSON was chosen; a stored value shorter than
        // that throws here.
        String spreadjson = reportSpreadjson.substring(6);
        return spreadjson;
    }


    public HSSFWorkbook initHsffWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo,
            ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, Map.Entry<String, DynamicObject> entry) {
       //当需要按维度保存数据时，根据这两个维度，切换过程 审计痕迹的成员。
        dealProgress(false);

        KeyParamProvider keyProvider = new KeyParamProvider(entry.getKey());
        String tempid = keyProvider.getTempId();

        long orgid = Long.parseLong(keyProvider.getOrgId());

        DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));

        FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo,
                number, keyProvider.strs, tempDy);
        if (currenctfp == null) return workbook;

        Long lTempid = getLongTempid(currenctfp, tempid,entry);

        if (lTempid == null) return workbook;

        TemplateModel temp = ModelDataProvider.getTemplateModel(lTempid);

        DynamicObject currentreport = AutoFloatUtil.getAlternateFloatRecord(temp, entry.getValue().getLong("id"), "id,spreadjson,data,modifytime");

        DynamicObject report = currentreport;

        if (!"1".equals(this.getSourcestyle())) {
            report = null;
        }
        DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);

        fileContext.isReport = true;
        this.isReport = true;
        fileContext.isSaveByDim = temp.isSaveByDim();

        currentSheetMsg.set(currenctfp.getKey() + "|" + currentOrg.getString("id"));

        // Combinations are looked up by the template id string. Each one sets its process and
        // audit trail members and builds its own set of sheets; with none, a single pass runs
        // using the current members.
        List<Map<String, DynamicObject>> list = defDimNum2ItemsMap.get(tempid);
        if (!CollectionUtils.isEmpty(list)) {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                Map<String, DynamicObject> map = list.get(i);
                this.setDefDimNum2Items(map);
                this.setProcess(map.get(DimTypesEnum.PROCESS.getNumber()));
                this.setAudittrial(map.get(DimTypesEnum.AUDITTRIAL.getNumber()));
                workbook = getWorkBookForHsffWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                        spreadModels, currenctfp, temp, currentreport, report, currentOrg);
            }
        }else{
            workbook = getWorkBookForHsffWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                    spreadModels, currenctfp, temp, currentreport, report, currentOrg);
        }
        return workbook;
    }

    private HSSFWorkbook getWorkBookForHsffWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo
            reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager>
            spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report,
            DynamicObject currentOrg) {
        SpreadManager spreadModel;
        initProcessMember(currentOrg, processMap);
        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genDynamicObject()
                , currenctfp, currentOrg);
        //过程 审计痕迹 组装 sheetName
        SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);


        try {
            spreadModel = null;
            String spreadjson = getSpreadjson(report, temp);
            boolean isFilterTemp = false;
            Pair<List<Map<String, Object>>,List<Map<String, Object>>> cellValues;
            // This path reads only the plain filter analyzers; page filter analyzers are not used
            // here.
            for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                if (!(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())))
                    continue;
                for (List<JSONObject> filters : filterAnalyier.fitlers) {
                    spreadModel = this.getSpreadManager(temp, currenctfp, currentOrg, report);
                    cellValues = getOlapCellValues(currenctfp, temp, currentreport, report, currentOrg, sheetInfo,
                            spreadModel, filters, new ArrayList<>());
                    isFilterTemp = true;
                    workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                    fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                    fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                }
            }
            // Only the filter placeholder is removed here, since sheets in this path are never
            // named from page filters.
            sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
            if (!isFilterTemp) {
                spreadModel = this.getSpreadManager(temp, currenctfp, currentOrg, report);
                //保留格式
                if (this.isKeepSomeSetting()) {
                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                }else {
                    cellValues=getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                }
                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
            }
            if (spreadModel!=null)
                spreadModels.add(spreadModel);
        } catch (Exception e) {
            log.error(e);
        }
        fileContext.isReport = false;
        // Reset after every pass, so each dimension combination in the caller starts without a top
        // sort.
        this.hasTopSort = false;
        dealProgress(true);
        return workbook;
    }

    public void refreshSpread(String fileName, byte[] bytes, ZipOutputStream zipOutputStream) {
        InputStream excelStream = new ByteArrayInputStream(bytes);
        // Converts the spread JSON bytes into Excel bytes before writing the entry.
        byte[] excelBytes = SpreadUtils.fromJson(excelStream);
        try {
            ZipEntry z = new ZipEntry(fileName + ".xls");
            // The entry is not closed here; the next putNextEntry or finishing the stream closes
            // it.
            zipOutputStream.putNextEntry(z);
            zipOutputStream.write(excelBytes);
        } catch (IOException e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
        } finally {
            try {
                if (excelStream != null) {
                    excelStream.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
    }

    public String downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Copies the whole buffer into the temp file cache and returns the URL. The stored name is
        // the file name with ".zip".
        String zipUrl = cache.saveAsUrl(fileInfo.getFileName() + ".zip", oo.toByteArray(), 100);
        return zipUrl;
    }

}
