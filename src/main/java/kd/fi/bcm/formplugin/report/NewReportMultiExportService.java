package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;
import kd.fi.bcm.formplugin.intergration.vo.MergeIniFileModel;
import kd.fi.bcm.formplugin.report.export.ExportGCExcelCache;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportOneFileTaskService;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.SpreadJSExportModel;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.util.ExcutorAdjustHelper;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.spread.datacollect.FormulaChecker;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * 批量导出服务
 */
public class NewReportMultiExportService extends ReportMultiExportService {
    public static final String TAB_STRIP_VISIBLE = "tabStripVisible";
    public static final String SHEETS = "sheets";
    public static final String ROW_FILTER = "rowFilter";
    public static final String VALIDATIONS = "validations";
    public static final String COLUMNS = "columns";
    public static final String ROWS = "rows";
    public static final String PRINT_INFO = "printInfo";
    public static final String SIZE = "size";
    protected List<String> fileUrls = new ArrayList<>(16);
    TempFileCache cache;
    public XSSFWorkbook cache_wb;

    public NewReportMultiExportService() {
    }

    public NewReportMultiExportService(TempReportInfo tempReportInfo) {
        super(tempReportInfo);
        numbers = FormulaConfig.getInstance().getFormulaNumberSet();
    }

    @Override
    public void initService() {
        super.initService();
        excelCache = ExportGCExcelCache.getExportGCExcelCache(this);
        numbers = FormulaConfig.getInstance().getFormulaNumberSet();
    }

    @Override
    public SXSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>,
            List<Map<String, Object>>> cellValues, OutputStream out, SXSSFWorkbook allSheetBook) {
        //初始化：模板的excel解析进度
        dealProgress(false);
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        try {
            XSSFWorkbook xssfWorkbook = getXssfWorkbook(sheetInfo, spreadjson, cellValues);
            if (xssfWorkbook == null)
                return allSheetBook;
            /** 回写workbook */
            allSheetBook = writeJson(xssfWorkbook, allSheetBook, sheetInfo);
            return allSheetBook;
        } catch (Exception e) {
            // 如果出现异常不能阻止整个模板其他sheet的解析
            log.error(sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":dealWorkBook:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        return allSheetBook;
    }

    @Override
    public HSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson,
                                              Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, OutputStream out, HSSFWorkbook allSheetBook) {
        //初始化：模板的excel解析进度
        dealProgress(false);
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        XSSFWorkbook xssfWorkbook = null;
        try {
            xssfWorkbook = getXssfWorkbook(sheetInfo, spreadjson, cellValues);
            if (xssfWorkbook == null)
                return allSheetBook;
            /** 回写workbook */
            allSheetBook = writeJson(xssfWorkbook, allSheetBook, sheetInfo);
            return allSheetBook;
        } catch (Exception e) {
            // 如果出现异常不能阻止整个模板其他sheet的解析
            log.error(sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":dealWorkBook:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }finally {
            if (xssfWorkbook != null) {
                try {
                    xssfWorkbook.close();
                } catch (IOException e) {
                    log.warn("导出2003版本Excel文件关闭xssfWorkbook输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
                }
            }
        }
        return allSheetBook;
    }

    /**
     * 获取SpreadJS处理过后的workbook
     *
     * @param spreadjson spreadjson
     * @param cellValues  cellValues
     * @return XSSFWorkbook
     * @throws Exception
     */
    private XSSFWorkbook getXssfWorkbook(SheetInfo sheetInfo, String spreadjson,
                                         Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) throws Exception {
        int freeRow = 0;
        int freecol = 0;
        JSONArray columns = new JSONArray();
        JSONArray rows = new JSONArray();
        String pdfURL = null;
        // 模板多个sheet的情况下共用一个实体
        if (((excelCache.getCacheRptTmpJSURL().get(currentRptId + "") == null || StringUtils.isEmpty(((SpreadJSExportModel) excelCache.getCacheRptTmpJSURL().get(currentRptId + "")).url)))) {
            ByteArrayOutputStream spreadJsonOut = null;
            try {
                SpreadJSExportModel jsExportModel = new SpreadJSExportModel(currentRptId, 0L, "", columns, rows, freeRow, freecol);
                excelCache.getCacheRptTmpJSURL().put(currentRptId + "", jsExportModel);
                String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
                JSONObject jsonMap = JSONObject.parseObject(ssjson, Feature.OrderedField);
                boolean isChange = false;
                if (jsonMap.get(TAB_STRIP_VISIBLE) == null || !jsonMap.getBoolean(TAB_STRIP_VISIBLE)) {
                    jsonMap.put(TAB_STRIP_VISIBLE, true);
                    isChange = true;
                }
                JSONObject sheets = jsonMap.getJSONObject(SHEETS);
                if (sheets != null) {
                    String sheetName = sheetInfo.getSheetName();
                    JSONObject sheetObj = sheets.getJSONObject(sheetName);
                    if(sheetObj == null)
                     sheetObj = (JSONObject) sheets.values().iterator().next();
                    if (sheetObj != null) {
                        if (sheetObj.containsKey(ROW_FILTER)) {
                            isChange = true;
                            sheetObj.remove(ROW_FILTER);
                        }
                        if (sheetObj.containsKey(VALIDATIONS)) {
                            isChange = true;
                            sheetObj.remove(VALIDATIONS);
                        }
                        columns = sheetObj.getJSONArray(COLUMNS);
                        rows = sheetObj.getJSONArray(ROWS);
                    }
                }
                // 转换失败时移除printInfo后重试
                try {
                    Workbook gcbook = SpreadUtils.getWorkbook(isChange ? jsonMap.toString() : ssjson);
                    freeRow = gcbook.getActiveSheet().getFreezeRow();
                    freecol = gcbook.getActiveSheet().getFreezeColumn();
                    spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
                } catch (IllegalArgumentException e) {
                    if (sheets != null) {
                        String sheetName = sheetInfo.getSheetName();
                        try {
                            ((JSONObject) sheets.get(sheetName)).remove(PRINT_INFO);
                        } catch (NullPointerException ne) {
                            // 处理一下子sheets中有多个sheet的情况
                            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                                ((JSONObject) entry.getValue()).remove(PRINT_INFO);
                            }
                        }

                    }
                    Workbook gcbook = SpreadUtils.getWorkbook(jsonMap.toString());
                    freeRow = gcbook.getActiveSheet().getFreezeRow();
                    freecol = gcbook.getActiveSheet().getFreezeColumn();
                    spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
                }
                if (spreadJsonOut == null) {
                    return null;
                }
                pdfURL = cache.saveAsUrl(sheetInfo.getSheetName() + "." + XSSFWorkbookType.XLSX.getExtension(), spreadJsonOut.toByteArray(), 5000);
            } catch (IllegalArgumentException e) {
                // 运行到这意味着去掉分页也不行，则打印提示信息，让用户检查报表样式
                log.warn(sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":Style conversion is not supported" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            } finally {
                try {
                    if (spreadJsonOut != null) {
                        spreadJsonOut.close();
                    }
                } catch (IOException e) {
                    log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                }
            }
            // 更新进度
            dealProgress(false);
            SpreadJSExportModel jsExportModel = new SpreadJSExportModel(currentRptId, 0L, pdfURL, columns, rows, freeRow, freecol);
            excelCache.getCacheRptTmpJSURL().put(currentRptId + "", jsExportModel);
        } else {
            pdfURL = ((SpreadJSExportModel) excelCache.getCacheRptTmpJSURL().get(currentRptId + "")).url;
        }
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook(this.cache.getInputStream(pdfURL));
        xssfWorkbook.setForceFormulaRecalculation(false);
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        // 设置列宽度
        if (columns != null && !columns.isEmpty()) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.getJSONObject(i) != null && columns.getJSONObject(i).get(SIZE) != null) {
                    int size = Double.valueOf(columns.getJSONObject(i).get(SIZE) + "").intValue();
                    sheet.setColumnWidth(i, size * 33);
                }
            }
        }
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.getJSONObject(i) != null && rows.getJSONObject(i).get(SIZE) != null) {
                    int size = Double.valueOf(rows.getJSONObject(i).get(SIZE) + "").intValue();
                    //根据参数是否自动调整列宽
                    if (ConfigServiceHelper.getBoolParam(getModelId(), "isExportAutoSizeColum"))
                        sheet.autoSizeColumn(i);
                    sheet.getRow(i).setHeight((short) (size * 15));
                }
            }
        }
        sheet.createFreezePane(freecol, freeRow);
        dealSheetForWp(sheet, cellValues);
        if (ExportPageSourceEnum.WORKPAPER.getIndex() == this.getPageSourceEnum().getIndex()) {
            cellValues = Pair.onePair(new ArrayList<>(16), cellValues.p2);
        }
        // 补全缺失的行
        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
            if (sheet.getRow(i) == null) {
                XSSFRow row = sheet.createRow(i);
                for (int c = 0; c < sheetInfo.getMaxCol(); c++) {
                    row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                }
            }
        }
        if (ConfigServiceHelper.getBoolParam(getModelId(), "isExportMergeUseCellType")) {
            setSheetValue(xssfWorkbook, cellValues, sheetInfo);
        } else {
            setSheetValue_old(xssfWorkbook, cellValues, sheetInfo);
        }
        dealOrgRowStyle(xssfWorkbook);
        return xssfWorkbook;
    }

    private void dealSheetForWp(XSSFSheet sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
        // 工作复制模板excel修复
        if (!getJsonChange().isEmpty()) {
            Map<String, Object> jsonChange = this.getJsonChange();
            List<Integer> cols = new ArrayList<>(16);
            if (jsonChange.containsKey(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name()) ||
                    jsonChange.containsKey(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name())) {
                cols = (List<Integer>) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name());
                AtomicInteger count = new AtomicInteger(0);
                Map<Integer, Integer> insertCols = getInsertCols(cols);
                Integer maxcol = (Integer) jsonChange.get("maxcol");
                Integer maxRow = (Integer) jsonChange.get("maxRow");
                if ((maxRow + 1) < sheet.getLastRowNum())
                    maxRow = sheet.getLastRowNum();
                int col = 0;
                for (int j = 0; j < sheet.getLastRowNum(); j++) {
                    if (sheet.getRow(j) != null) {
                        col = sheet.getRow(j).getLastCellNum();
                        break;
                    }
                }
                if (maxcol < col)
                    maxcol = col;
                Integer finalMaxRow = maxRow;
                Integer finalMaxcol = maxcol;
                // 样式缓存
                Map<Object, Short> styles = new HashMap<>(16);
                CellCopyPolicy copyPolicy = new CellCopyPolicy();
                copyPolicy.setCopyCellValue(false);
                copyPolicy.setCopyMergedRegions(false);
                if (insertCols != null && !insertCols.isEmpty()) {
                    insertCols.forEach((k, v) -> {
                        SXSSFUtil.insertCol(sheet, k, v, finalMaxRow, finalMaxcol, styles);
                    });
                }
                // 获取插入的行数
                Integer inserRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
                SXSSFUtil.insertRows(sheet, inserRows, 1, finalMaxRow, finalMaxcol, styles);
                if (insertCols != null && !insertCols.isEmpty()) {
                    SXSSFUtil.addMergedRegion(sheet, insertCols, inserRows);
                }
            }
            // 处理插入行公式
            List<Map<String, Object>> p1 = cellValues.p1;
            // 做完插入列跟插入行的后再跟新公式内容
            SXSSFUtil.updateFormula(p1, sheet);
            cellValues = Pair.onePair(new ArrayList<>(16), cellValues.p2);
        }
    }

    /**
     * 处理合并区域及原始行样式
     *
     * @param xssfWorkbook xssfWorkbook
     */
    private void dealOrgRowStyle(XSSFWorkbook xssfWorkbook) {
        if (!getJsonChange().isEmpty()) {
            Map<String, Object> jsonChange = this.getJsonChange();
            Integer insertRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
            int startRow = insertRows + 1;
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            List<CellRangeAddress> cellRangeAddresses = (List<CellRangeAddress>) jsonChange.get(SpreadProperties.SetSpanMethod.SETSPAN.k());
            if (cellRangeAddresses != null && !cellRangeAddresses.isEmpty()) {
                List<CellRangeAddress> templateMergedRegions = sheet.getMergedRegions();
                if (!templateMergedRegions.isEmpty()) {
                    List<Integer> indices = new ArrayList<>(16);
                    templateMergedRegions.forEach(tmpMr -> {
                        String tempMergeRange = getRangeStr(tmpMr);
                        if (cellRangeAddresses.stream().anyMatch(new Predicate<CellRangeAddress>() {
                            @Override
                            public boolean test(CellRangeAddress cellAddresses) {
                                String mergeRange = getRangeStr(cellAddresses);
                                boolean overlap = ExcelUtils.isOverlap(tempMergeRange, mergeRange);
                                return overlap;
                            }
                        })) {
                            indices.add(templateMergedRegions.indexOf(tmpMr));
                        }
                    });
                    if (!indices.isEmpty())
                        sheet.removeMergedRegions(indices);
                }
                cellRangeAddresses.forEach(cellAddresses -> {
                    sheet.addMergedRegionUnsafe(cellAddresses);
                    XSSFCell xssfCell = sheet.getRow(cellAddresses.getFirstRow()).getCell(cellAddresses.getFirstColumn());
                    XSSFCellStyle cellStyle = xssfWorkbook.createCellStyle();
                    if (xssfCell != null) {
                        if (xssfCell.getCellStyle() != null)
                            POIUtil.copyCellStyle(xssfCell.getCellStyle(), cellStyle);
                        cellStyle.setWrapText(true);
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                        xssfCell.setCellStyle(cellStyle);
                    }
                });
            }
            SXSSFUtil.setOrgRowStyle(xssfWorkbook, startRow);
        }
    }

    /**
     * 生成内存数组存储的范围表达式
     *
     * @param cellAddresses
     * @return
     */
    private String getRangeStr(CellRangeAddress cellAddresses) {
        String start = ExcelUtils.xy2Pos(cellAddresses.getFirstColumn(), cellAddresses.getFirstRow());
        String end = ExcelUtils.xy2Pos(cellAddresses.getLastColumn(), cellAddresses.getLastRow());
        return start + ":" + end;
    }

    /**
     * 获取插入列
     *
     * @param cols
     * @return
     */
    private Map<Integer, Integer> getInsertCols(List<Integer> cols) {
        // 工作复制模板excel修复和获取插入列数
        if (cols != null && !cols.isEmpty()) {
            Map<Integer, Integer> mergeRegions = new LinkedHashMap<>(cols.size());
            cols = cols.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            int count = 1;
            for (int i = 0; i < cols.size(); i++) {
                Integer integer = cols.get(i);
                if (mergeRegions.containsKey(integer)) {
                    count++;
                    mergeRegions.put(integer, count);
                } else {
                    count = 1;
                    mergeRegions.put(integer, count);
                }
            }
            return mergeRegions;
        }
        return null;
    }

    @Override
    public List<String> doExport_Excels() {
        try {
            if (isJQExport) {
                // 查询已经构建的取数方案
                ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
                for (Map.Entry<String, Set<String>> entry : reportData2OrgMap.entrySet()) {
                    String reportDataType = entry.getKey();
                    Map<String, DynamicObject> reportData = rdss.searchSchemeByNumber(reportDataType);
                    //不同的取数规则只需要处理当前取数规则的组织
                    Set<String> orgIds = entry.getValue();
                    for (ReportExportInfo pair : this.tempReportInfo.getExportInfos()) {
                        ReportExportInfo newPair = new ReportExportInfo(new ArrayList<>(pair.getUnweavings()), new HashMap<>(pair.getWeavings()), pair.getFilterAnalyiers());
                        if (newPair.getUnweavings() != null) {
                            Iterator<String> iterator = newPair.getUnweavings().iterator();
                            while (iterator.hasNext()) {
                                String v = iterator.next();
                                String[] info = v.split("\\|");
                                if (!orgIds.contains(info[2]))
                                    iterator.remove();
                            }
                        }
                        if (newPair.getWeavings() != null) {
                            Iterator<String> iterator = newPair.getWeavings().keySet().iterator();
                            while (iterator.hasNext()) {
                                String v = iterator.next();
                                String[] info = v.split("\\|");
                                if (!orgIds.contains(info[2]))
                                    iterator.remove();
                            }
                        }
                        if (newPair.getUnWeavingSize() == 0 && newPair.getWeavingSize() == 0)
                            continue;
                        newPair.setReportDataType(reportDataType);
                        ReportExportOneFileTaskService fileTaskService = new ReportExportOneFileTaskService();
                        ExportServiceConstructor.buildService(this, fileTaskService);
                        fileTaskService.setDimNum2Items(reportData);
                        fileTaskService.processMap.clear();
                        DynamicObject process = reportData.get("Process");
                        fileTaskService.processMap.put(process.getString("number"), process);
                        fileTaskService.process = process;
                        fileTaskService.audittrial = reportData.get("AuditTrail");

                        if (reportData.get("Currency") != null) {
                            fileTaskService.cyDy = reportData.get("Currency");
                            fileTaskService.setCyObj_view(reportData.get("Currency"));
                        }
                        fileTaskService.fileContext = new ReportMultiExportService.FileContext();
                        fileTaskService.sheetName2Name = HashMultimap.create();
                        fileTaskService.doExport_Excel(newPair);
                    }

                }
            } else {
                for (ReportExportInfo pair : this.tempReportInfo.getExportInfos()) {
                    if (pair.getUnWeavingSize() == 0 && pair.getWeavingSize() == 0) {
                        continue;
                    }
                    currentFileInfo = pair;
                    ReportExportOneFileTaskService fileTaskService = new ReportExportOneFileTaskService();
                    ExportServiceConstructor.buildService(this, fileTaskService);
                    fileTaskService.fileContext = new ReportMultiExportService.FileContext();
                    fileTaskService.sheetName2Name = HashMultimap.create();
                    fileTaskService.doExport_Excel(pair);
                }
            }
        } catch (Exception e) {
            log.warn(this.getClass().toString() + ":" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            if (this.tempReportInfo == null) {
                if (this.getTaskConsumer() != null)
                    this.getTaskConsumer().accept(100);
            } else
                this.setCompleteSheet(new AtomicInteger(this.tempReportInfo.getSize()));
            if (this.getTaskConsumer() != null)
                this.getTaskConsumer().accept(100);
        }
        return this.fileUrls;
    }

    /* 根据情况,判断文件个数, 最后生成ini 文件 */
    @Override
    public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {
        MergeIniFileModel mergeModel = new MergeIniFileModel();
        fileNm2OrgMap.forEach((k, v) -> {
                    try {
                        String url1 = exportINIFile(k, v, isSchemeId, mergeModel);
                        if (url1 == null) {
                            return;
                        }
                        fileUrls.add(url1);
                        fileNm2UrlMap.put(v + ".ini", url1);
                    } catch (UnsupportedEncodingException e) {
                        log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                    }
                }
        );
        if (isMergeINI) {
            String name = zipFileName;
            String url = mergeIniFile(name, mergeModel);
            fileUrls.add(url);
            fileNm2UrlMap.put(name + ".ini", url);
        }
        return fileUrls;
    }

    /**
     * 获取源组织+报表类型对应集团编码+报表类型对应关系
     */
    public Map<String, Pair<String, String>> getSrcOrg2JQCodeType() {
        Map<String, Pair<String, String>> src2JQCodeTypes = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("schemeid", "=", this.getIsSchemeId());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_issinglemap", "srcmembnumber,targmembnumber,srcreporttype", qfBuilder.toArray());
        for (DynamicObject dy : doc) {
            src2JQCodeTypes.put(dy.getString("targmembnumber"), Pair.onePair(dy.getString("srcmembnumber"), dy.getString("srcreporttype")));
        }
        return src2JQCodeTypes;
    }

    /**
     * 分类注释附件下载信息,便于后续判断及添加至zip包中
     *
     * @param attachments 注释附件集合
     * @return key1: orgNumber, key2: sceneNumber&yearNumber&periodNumber&tmpNumber, value: pairs(附件名称, 附件url)
     */
    public Table<String, String, List<Pair<String, String>>> classifyAttachment(DynamicObjectCollection attachments) {
        Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = HashBasedTable.create();
        Set<String> fy_Periods = new HashSet<>(16);
        for (FYPeriodPair pair : this.fyPeriodPairs) {
            fy_Periods.add(pair.getFy().getString("number") + "_" + pair.getPeriod().getString("number"));
        }
        Set<String> filterKeys = new HashSet<>(16);
        for (ReportExportInfo exportInfo : this.tempReportInfo.getExportInfos()) {
            if (exportInfo.getWeavings() != null) {
                filterKeys.addAll(exportInfo.getWeavings().keySet());
            }
            filterKeys.addAll(exportInfo.getUnweavings());
        }
        for (DynamicObject attachment : attachments) {
            String orgNumber = attachment.getString("noteinfo.entity.number");
            String sceneNumber = attachment.getString("noteinfo.scene.number");
            String yearNumber = attachment.getString("noteinfo.year.number");
            String periodNumber = attachment.getString("noteinfo.period.number");
            String tmpId = attachment.getString("noteinfo.template.id");
            String tmpNumber = attachment.getString("noteinfo.template.number");
            String dimensionstr = attachment.getString("noteinfo.dimensionstr");
            if (orgNumber == null) {
                String str = dimensionstr.split(DimTypesEnum.ENTITY.getNumber() + "\\|")[1];
                orgNumber = str.split(",")[0];
                str = dimensionstr.split(DimTypesEnum.SCENARIO.getNumber() + "\\|")[1];
                sceneNumber = str.split(",")[0];
                str = dimensionstr.split(DimTypesEnum.YEAR.getNumber() + "\\|")[1];
                yearNumber = str.split(",")[0];
                str = dimensionstr.split(DimTypesEnum.PERIOD.getNumber() + "\\|")[1];
                periodNumber = str.split(",")[0];
            }

            Map<String, Long> orgNum2Ids = this.getTempReportInfo().getId2OrgDys().entrySet().stream().collect(Collectors.toMap(v -> v.getValue().getString("number"), k -> k.getKey()));

            if (filterKeys.contains(yearNumber + "|" + periodNumber + "|" + orgNum2Ids.get(orgNumber) + "|" + tmpId)) {
                if (fy_Periods.contains(yearNumber + "_" + periodNumber) && org2Tmp2URLs.get(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber) != null) {
                    org2Tmp2URLs.get(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber).add(Pair.onePair(attachment.getString("name"), attachment.getString("url")));
                } else if (fy_Periods.contains(yearNumber + "_" + periodNumber)) {
                    List<Pair<String, String>> urls = new ArrayList<>(8);
                    urls.add(Pair.onePair(attachment.getString("name"), attachment.getString("url")));
                    org2Tmp2URLs.put(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber, urls);
                }
            }

        }
        return org2Tmp2URLs;
    }

    /**
     * 获取导出模板对应的注释附件信息
     *
     * @return 注释附件集合
     */
    public DynamicObjectCollection getAttachments() {
        List<Long> yearIds = new ArrayList<>(16);
        List<Long> periodIds = new ArrayList<>(16);
        List<Long> entityIds = new ArrayList<>(16);
        for (FYPeriodPair pair : this.fyPeriodPairs) {
            yearIds.add(pair.getFy().getLong("id"));
            periodIds.add(pair.getPeriod().getLong("id"));
        }
        for (ReportExportInfo exportInfo : this.tempReportInfo.getExportInfos()) {
            if (exportInfo.getWeavings() != null) {
                for (Map.Entry<String, DynamicObject> entry : exportInfo.getWeavings().entrySet()) {
                    String orgKey = entry.getKey().split("\\|")[2];
                    entityIds.add(Long.valueOf(orgKey));
                }
            }
            for (String entry : exportInfo.getUnweavings()) {
                String orgKey = entry.split("\\|")[2];
                entityIds.add(Long.valueOf(orgKey));
            }
        }
        Set<String> tmpNums = this.tempReportInfo.getAllTemps().values().stream().map(d -> d.getString("number")).collect(Collectors.toSet());
        QFilter type2Filter = new QFilter("model", "=", modelId);
        type2Filter.and(new QFilter("scene", "=", scene_view.getLong("id")));
        type2Filter.and(new QFilter("year", "in", yearIds));
        type2Filter.and(new QFilter("period", "in", periodIds));
        type2Filter.and(new QFilter("entity", "in", entityIds));
        type2Filter.and(new QFilter("template.number", "in", tmpNums));
        type2Filter.and(new QFilter("attachmenttype", "=", "2"));
        QFilter type1Filter = new QFilter("model", "=", modelId);
        type1Filter.and(new QFilter("attachmenttype", "=", "1"));
        type1Filter.and(new QFilter("template.number", "in", tmpNums));
        type2Filter.or(type1Filter);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chknoteinfo", "id", type2Filter.toArray());
        List<Long> noteInfoIds = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection attachments = QueryServiceHelper.query("bcm_chkattachment", "id,noteinfo.dimensionstr,noteinfo.scene.id,noteinfo.scene.number," +
                "noteinfo.year.id,noteinfo.year.number,noteinfo.year.name," +
                "noteinfo.period.id,noteinfo.period.number,noteinfo.period.name," +
                "noteinfo.entity.id,noteinfo.entity.number,noteinfo.entity.name," +
                "noteinfo.template.id,noteinfo.template.number,noteinfo.template.name," +
                "url,name", new QFilter[]{new QFilter("noteinfo", "in", noteInfoIds)});
        return attachments;
    }

    /* 写 ini 文件 */
    public String exportINIFile(String fileKey, String fileNm, Long isSchemeId, MergeIniFileModel mergeModel) throws UnsupportedEncodingException {
        if (cache == null)
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String content = writeINIContent(fileKey, fileNm, isSchemeId, mergeModel);
        if (content != null && !isMergeINI) {
            fileList.add(fileNm + ".ini");
            return cache.saveAsUrl(fileNm + ".ini", content.getBytes("GBK"), 5000);
        }
        return null;
    }

    /* ini文件写入成功,合并ini文件 */
    private String mergeIniFile(String name, MergeIniFileModel mergeModel) throws UnsupportedEncodingException {
        if (cache == null)
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String content = mergeINIContent(mergeModel);
        fileList.add(name + ".ini");
        return cache.saveAsUrl(name + ".ini", content.getBytes("GBK"), 5000);
    }

    /* 合并ini文件内容 */
    private String mergeINIContent(MergeIniFileModel mergeModel) {
        StringBuilder sb = new StringBuilder();
        String sp = System.getProperty("line.separator", "\n");
        //set
        sb.append("[Set]").append(sp);
        sb.append("Dir=").append(fileAddress).append(sp);
        //file
        sb.append(sp).append("[File]").append(sp);
        mergeModel.getFileList().forEach(k -> sb.append(k).append(sp));
        //sheet
        sb.append(sp).append("[Sheet]").append(sp);
        for (Map.Entry<String, String> entry : mergeModel.getSheetMap().entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(sp);
        }
        //Nexus
        sb.append(sp).append("[Nexus]").append(sp);
        for (Map.Entry<String, String> entry : mergeModel.getNexusMap().entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            sb.append(sp);
        }
        return sb.toString();
    }

    /**
     * 生成ini文件内容
     */
    private String writeINIContent(String fileKey, String fileNm, Long isSchemeId, MergeIniFileModel mergeModel) {
        long orgId = Long.parseLong(fileKey.substring(0, fileKey.indexOf('@')));
        String reportData = fileKey.substring(fileKey.lastIndexOf('@') + 1);
        StringBuilder sb = new StringBuilder();
        String sp = System.getProperty("line.separator", "\n");

        DynamicObject orgDyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number", new QFilter[]{new QFilter("id", "=", orgId)});
        // 根据源组织查询到json ，再根据导出的模板查询出需要输出的模版
        DynamicObject dimMappingDyn = QueryServiceHelper.queryOne("bcm_issinglemap", "srcmembname,srcmembnumber,srcreporttype,targmembname,targmembnumber,targmembid",
                new QFilter[]{
                        new QFilter("schemeid", "=", isSchemeId),
                        new QFilter("targmembid", "=", orgId),
                        new QFilter("reportdatatype", "=", reportData)});
        if (dimMappingDyn == null) {
            return null;
        }
        //获取字典及json
        DynamicObjectCollection sheetMappingDyns = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname, template.name,isfloat",
                new QFilter[]{new QFilter("scheme", "=", isSchemeId),
                        new QFilter("mappingstatus", "=", "1"),
                        new QFilter("effectstatus", "=", "1"),
                        new QFilter("template", "in", tempDoc.stream().map(d -> d.get("report_number.id")).collect(Collectors.toList()))}, "seqnum");

        List<Long> sheetMappingIds = new ArrayList<>(sheetMappingDyns.size());
        sheetMappingDyns.forEach(d -> sheetMappingIds.add(d.getLong("id")));
        DynamicObjectCollection cellMappings = QueryServiceHelper.query("bcm_iscellmappingdata", "sheetmappingid,mappingjson",
                new QFilter[]{new QFilter("sheetmappingid", "in", sheetMappingIds)});

        //[set]
        sb.append("[Set]").append(sp);
        sb.append("Dir=").append(fileAddress).append(sp);
        //File 从 bcm_iniruledata 获取规则后，从源组织所在数据集中取信息，拼接到字段中
        sb.append(sp).append("[File]").append(sp);
        String fileYearMonth = getFileNameYearMonth(dimMappingDyn.getString("srcmembnumber"),
                dimMappingDyn.getString("srcreporttype"), isSchemeId, fileKey);
        sb.append(fileYearMonth).append("=").append(dimMappingDyn.getString("srcmembname"))
                .append("&").append(fileAddress).append("\\").append(fileNm).append(".xls").append(sp);
        StringBuilder filesb = new StringBuilder();
        mergeModel.getFileList().add(filesb.append(fileYearMonth).append("=").append(dimMappingDyn.getString("srcmembname"))
                .append("&").append(fileAddress).append("\\").append(fileNm).append(".xls").toString());
        //[Sheet]
        sb.append(sp).append("[Sheet]").append(sp);
        sheetMappingDyns.forEach(d -> sb.append(d.getString("sheetname")).append("=").append(d.getString("template.name")).append(sp));
        sheetMappingDyns.forEach(d -> {
            if ("0".equals(d.getString("isfloat"))) {
                mergeModel.getSheetMap().put(d.getString("sheetname"), d.getString("template.name"));
            }
        });
        //[Nexus]
        sb.append(sp).append("[Nexus]").append(sp);
        HashMap<Long, DynamicObject> cellMappingMap = new HashMap<>(cellMappings.size());
        cellMappings.forEach(d -> {
            DynamicObject object = cellMappingMap.put(d.getLong("sheetmappingid"), d);
        });

        for (DynamicObject sheetmapping : sheetMappingDyns) {
            sb.append(sheetmapping.getString("sheetname")).append("=");
            Long sheetMappingId = sheetmapping.getLong("id");
            if (cellMappingMap.containsKey(sheetMappingId)) {
                // 按json里面的顺序输出对应关系；以"g_"开头的键为小组数据，其余为浮动区域数据
                JSONObject jsonMap = JSONObject.parseObject(cellMappingMap.get(sheetMappingId).getString("mappingjson"));
                JSONArray dataList = jsonMap.getJSONArray("data");
                JSONObject data = null;
                int floatSeq = 1;//浮动区域序号
                int floatRowCount = 0;
                for (int i = 0; i < dataList.size(); i++) {
                    data = (JSONObject) dataList.get(i);
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        List<FloatAreaInfo> floatAreaInfos = nexusMap.get(orgDyn.get("number")
                                + "|" + sheetmapping.get("template.name"));
                        //小组数据插入比较特别，需要换一下{,}插入方式
                        JSONArray cellIndexList = JSONArray.parseArray(entry.getValue().toString());
                        if (entry.getKey().startsWith("g_")) {
                            StringBuilder nexusSb = new StringBuilder();
                            for (int j = 0; j < cellIndexList.size(); j++) {
                                HashMap<String, Object> cellIndex = JSONObject.parseObject(cellIndexList.get(j).toString(), HashMap.class);
                                for (Map.Entry<String, Object> indexEntry : cellIndex.entrySet()) {
                                    List<String> value = (List<String>) indexEntry.getValue();
                                    if (value.isEmpty() || StringUtils.isEmpty(value.get(1))) {
                                        continue;
                                    }
                                    String[] JQIndexs = value.get(1).replaceAll("\\[|\\]", "").split(",");
                                    String JQIndex = "{" + JQIndexs[0] + "}{" + JQIndexs[1] + "}";
                                    nexusSb.append(JQIndex).append("=");
                                    sb.append(JQIndex).append("=");

                                    //excel转换是从0行开始的,模板是从一开始,保持一致，从1开始
                                    String[] excelIndexs = indexEntry.getKey().split("#");
                                    String excelIndex = "{" + (Integer.parseInt(excelIndexs[0]) + 1 + floatRowCount) + "}{" + TurnSystem26Util.ToNumberSystem26(Integer.parseInt(excelIndexs[1]) + 1) + "}";
                                    sb.append(excelIndex).append(";");
                                    nexusSb.append(excelIndex).append(";");
                                }
                            }
                            if ("0".equals(sheetmapping.getString("isfloat"))) {
                                mergeModel.getNexusMap().put(sheetmapping.getString("sheetname"), nexusSb.toString());
                            }
                            continue;
                        }
                        StringBuilder nexusSb = new StringBuilder();
                        Set<String> rowSet = new LinkedHashSet<>(16);
                        Set<String> colSet = new LinkedHashSet<>(16);
                        Set<String> excelRowSet = new LinkedHashSet<>(16);
                        Set<String> excelColSet = new LinkedHashSet<>(16);
                        if (floatAreaInfos != null && floatAreaInfos.size() >= floatSeq) {
                            FloatAreaInfo floatAreaInfo = floatAreaInfos.get(floatSeq - 1);
                            floatSeq++;
                            int countFRows = floatAreaInfo.getFloatRowCount();
                            for (int j = 0; j < cellIndexList.size(); j++) {
                                HashMap<String, Object> cellIndex = JSONObject.parseObject(cellIndexList.get(j).toString(), HashMap.class);
                                for (Map.Entry<String, Object> indexEntry : cellIndex.entrySet()) {
                                    List<String> value = (List<String>) indexEntry.getValue();
                                    if (value.isEmpty() || StringUtils.isEmpty(value.get(1))) {
                                        continue;
                                    }
                                    String[] JQIndexs = value.get(1).replaceAll("\\[|\\]", "").split(",");
                                    rowSet.add(JQIndexs[0]);
                                    colSet.add(JQIndexs[1]);

                                    //excel转换是从0行开始的,模板是从一开始，浮动区域和普通区域不一样，需要处理一下
                                    String[] excelIndexs = indexEntry.getKey().split("#");
                                    excelRowSet.add(String.valueOf(Integer.parseInt(excelIndexs[0]) + 1 + floatRowCount));
                                    excelRowSet.add(String.valueOf(Integer.parseInt(excelIndexs[0]) + floatRowCount + countFRows));
                                    excelColSet.add(TurnSystem26Util.ToNumberSystem26(Integer.parseInt(excelIndexs[1]) + 1));
                                }
                            }
                            floatRowCount += floatAreaInfo.getOrgFloatRowCount() >= countFRows ? 0 : countFRows - floatAreaInfo.getOrgFloatRowCount();
                            sb.append("{");
                            sb.append(rowSet.stream().collect(Collectors.joining(",")));
                            sb.append("}{");
                            sb.append(colSet.stream().collect(Collectors.joining(",")));
                            sb.append("}={");
                            sb.append(String.join("~", excelRowSet));
                            sb.append("}{");
                            sb.append(String.join(",", excelColSet));
                            sb.append("};");

                            nexusSb.append("{")
                                    .append(rowSet.stream().collect(Collectors.joining(",")));
                            nexusSb.append("}{")
                                    .append(colSet.stream().collect(Collectors.joining(",")));
                            nexusSb.append("}={")
                                    .append(String.join("~", excelRowSet));
                            nexusSb.append("}{")
                                    .append(String.join(",", excelColSet))
                                    .append("};");
                            if ("0".equals(sheetmapping.getString("isfloat"))) {
                                mergeModel.getNexusMap().put(sheetmapping.getString("sheetname"), nexusSb.toString());
                            }
                        }
                    }
                }
                sb.append(sp);
            } else {
                //不存在，只输出sheetName
                sb.append(sp);
            }
        }
        return sb.toString();
    }

    /*
     * 从 bcm_iniruledata 中获取对应规则拼接文件名，没有的话就用组织编码+报表类型拼接；数据库中存放的顺序，就代表着拼接顺序
     */
    protected String getFileNameYearMonth(String srcmembnumber, String srcreporttype, Long isSchemeId, String fileKey) {
        StringBuilder sb = new StringBuilder();
        QFilter pf = new QFilter("scheme", "=", isSchemeId);
        DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
        if (datas != null && !datas.isEmpty()) {
            Pair<String, String> ymPair = getYmPair(fileKey);
            String value = null;
            for (DynamicObject data : datas) {
                value = data.getString("value");
                switch (RpaIniFileEnum.getRpaIniFileEnumByNumber(value)) {
                    case ENTERPRISECODE:
                        sb.append(srcmembnumber);
                        break;
                    case REPORTTYPECODE:
                        sb.append(srcreporttype);
                        break;
                    case YEAR:
                        sb.append(ymPair.p1);
                        break;
                    case PERIOD:
                        sb.append(ymPair.p2);
                        break;
                }
            }
        } else {
            sb.append(srcmembnumber).append(srcreporttype);
        }
        return sb.toString();
    }

    private Pair<String, String> getYmPair(String fileKey) {
        String[] fileNmArr = fileKey.split("@");
        List<String> mcodeList = new ArrayList<>();
        mcodeList.add("M_M");
        mcodeList.add("M_HF");
        mcodeList.add("M_Q");
        mcodeList.add("HF_HF");
        mcodeList.add("Q_Q");
        mcodeList.add("Q_HF");

        for (String str : mcodeList) {
            fileNmArr[2] = fileNmArr[2].replace(str, "");
        }
        return Pair.onePair(fileNmArr[1].replace("FY", ""), fileNmArr[2]);
    }

    /**
     * 将文件保存至临时文件缓存,前端页面获取路径进行下载
     *
     * @param oo
     * @param fileName
     * @return java.lang.String
     */
    public String downloadFile(ByteArrayOutputStream oo, String fileName, String suffix) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String zipUrl = cache.saveAsUrl(fileName + suffix, oo.toByteArray(), 5000);
        return zipUrl;
    }

    /**
     * 根据导出的类型取后缀
     *
     * @return 文件后缀
     */
    protected String getFileSuffix() {
        String suffix;
        switch (getFiletype()) {
            case "0":
                suffix = "xls";
                break;
            case "1":
                suffix = "doc";
                break;
            case "2":
                suffix = "pdf";
                break;
            case "3":
                suffix = "xlsx";
                break;
            default:
                suffix = "xlsx";
                break;
        }
        return suffix;
    }

    /**
     * 将excel文件保存至临时文件缓存,前端页面获取路径进行下载
     *
     * @param fileName
     * @param workbook
     * @return java.lang.String
     */
    public String upLoadFileTemp(String fileName,
                                 SXSSFWorkbook workbook) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
            return downloadFile(out, fileName, "." + getFileSuffix());
        } catch (IOException e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            return "";
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            } finally {
                if (cache_wb != null) {
                    try {
                        cache_wb.close();
                    } catch (IOException e) {
                        log.warn("导出Excel文件关闭输出流失败" + e);
                    } finally {
                        cache_wb = null;
                    }
                }
                if (workbook != null) {
                    try {
                        workbook.dispose();
                        workbook.close();
                        workbook = null;
                    } catch (IOException e) {
                        log.warn("导出Excel文件关闭输出流失败" + e);
                    } finally {
                        workbook = null;
                    }
                }
                if (out != null)
                    out = null;
            }
        }
    }

    /**
     * 将excel文件保存至临时文件缓存,前端页面获取路径进行下载
     *
     * @param fileName
     * @param workbook
     * @return java.lang.String
     */
    public String upLoadFileTemp(String fileName,
                                 HSSFWorkbook workbook) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
            return downloadFile(out, fileName, "." + getFileSuffix());
        } catch (IOException e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            return "";
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            } finally {
                if (cache_wb != null) {
                    try {
                        cache_wb.close();
                    } catch (IOException e) {
                        log.warn("导出Excel文件关闭输出流失败" + e);
                    } finally {
                        cache_wb = null;
                    }
                }
                if (workbook != null) {
                    try {
                        workbook.close();
                        workbook = null;
                    } catch (IOException e) {
                        log.warn("导出Excel文件关闭输出流失败" + e);
                    } finally {
                        workbook = null;
                    }
                }
                if (out != null)
                    out = null;
            }
        }
    }

    protected void setSheetValue(XSSFWorkbook workbook, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values, SheetInfo sheetInfo) throws ParseException {
        Map<Short, Short> fmtStyles = new HashMap<>(16);
        Set<Short> formatedStyles = new HashSet<>(16);
        CellCopyPolicy copyPolicy = new CellCopyPolicy();
        copyPolicy.setCopyCellValue(false);
        copyPolicy.setCopyMergedRegions(false);
        //浮动区域处理 创建缓存Book
        if (this.fileContext.isFloat) {
            dealFloatArea(workbook, sheetInfo);
        }
        // 存在浮动行，则把sheet页面切换到缓存中
        if (cache_wb != null) {
            workbook = cache_wb;
        }
        XSSFSheet sheet = workbook.getSheetAt(0);
        if (sheet == null) {
            return;
        }
        List<String> keys = new ArrayList<>(16);
        Map<String, CellType> rc2CellType = new HashMap<>(16);
        if (!fileContext.isSaveByDim) {
            Iterator<Row> rowIt = sheet.rowIterator();
            List<String> failCells = new ArrayList<>(16);
            IllegalStateException error = null;
            // 这一步去掉公式和排除一些问题值
            while (rowIt.hasNext()) {
                Row row = rowIt.next();
                Iterator<Cell> cellIt = row.cellIterator();
                while (cellIt.hasNext()) {
                    Cell cell = cellIt.next();
                    try {
                        CellType cellType = cell.getCellType();
                        String key = cell.getRowIndex() + "@" + cell.getColumnIndex();
                        rc2CellType.put(key, cellType);
                        //记录需要做单位换算的单元格
                        if (cellType != CellType.BLANK && POIUtil.isNeedUnitChange(cell.getCellStyle().getDataFormatString())) {
                            keys.add(key);
                        }
                        if (cellType == CellType.FORMULA && !TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))) {
                            cell.removeFormula();
                        }
                        dealforceValueFont(workbook, fmtStyles, formatedStyles, (XSSFCell) cell);
                    } catch (IllegalStateException e) {
                        if (error == null)
                            error = e;
                        failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
                    }
                }
            }
            if (error != null) {
                log.error("cell:" + String.join(",", failCells) + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));
            }
        } else {
            Iterator<Row> rowIt = sheet.rowIterator();
            List<String> failCells = new ArrayList<>(16);
            Exception error = null;
            // 这一步去掉公式和排除一些问题值
            while (rowIt.hasNext()) {
                Row row = rowIt.next();
                Iterator<Cell> cellIt = row.cellIterator();
                while (cellIt.hasNext()) {
                    Cell cell = cellIt.next();
                    try {
                        rc2CellType.put(cell.getRowIndex() + "@" + cell.getColumnIndex(), cell.getCellType());
                        if (cell.getCellType() == CellType.FORMULA && !TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))) {
                            cell.removeFormula();
                        }
                    } catch (Exception f) {
                        if (error == null)
                            error = f;
                        failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
                    }
                }
            }
            if (error != null) {
                log.error("FormulaParseException:" + String.join(",", failCells) + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));
                error = null;
                failCells.clear();
            }
        }
        List<String> failCells = new ArrayList<>(16);
        Exception error = null;
        Map<String, Map<String, Object>> key2Cells = new HashMap<>(values.p1.size() + values.p2.size());
        for (Map<String, Object> val : values.p1) {
            key2Cells.put(val.get("r") + "@" + val.get("c"), val);
        }
        for (Map<String, Object> val : values.p2) {
            String key = val.get("r") + "@" + val.get("c");
            if (key2Cells.containsKey(key)) {
                key2Cells.get(key).putAll(val);
            } else {
                key2Cells.put(key, val);
            }
        }
        FormulaChecker formulaChecker = new FormulaChecker();

        for (Map.Entry<String, Map<String, Object>> entry : key2Cells.entrySet()) {
            Map<String, Object> val = entry.getValue();
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            XSSFRow row = sheet.getRow(rowIndex);
            if (row == null) {
                row = sheet.createRow(rowIndex);
            }
            XSSFCell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);

            //如果样式有变化则做修复
            if (val.containsKey("s") || !isSaveByDim()) {
                dealforceValueFont(workbook, fmtStyles, formatedStyles, cell);
            }

            CellType cellType = rc2CellType.get(entry.getKey());
            if (cellType == null)
                continue;
            // 读取excel中当前单元格的值
            String cellValue = SXSSFUtil.toString(cell, cellType);
            Object v = val.get("v");
            boolean isValEqualExcel = cellValue.equals(v == null ? "" : v.toString());
            if (fileContext.isSaveByDim) {
                // 值与excel中不同且不是仅excel支持的公式时才覆盖
                if (!isValEqualExcel && val.containsKey("v") && (cellType != CellType.FORMULA || !formulaChecker.checkIsOnlyExcel(cellValue.toLowerCase(Locale.ENGLISH)))) {
                    SXSSFUtil.setCellValue(cell, v);
                }
                if (val.containsKey("f")) {
                    Object f = val.get("f");
                    if ((f == null || StringUtils.isNotEmpty((String) f))) {
                        // 跟源excel中的值不同则覆盖
                        if (!cellValue.equals(f))
                            cell.setCellFormula((String) f);
                    }
                }
            } else {
                try {
                    if (keys.contains(cell.getRowIndex() + "@" + cell.getColumnIndex())) {
                        Object value = v;
                        if (value instanceof Number && POIUtil.isNeedUnitChange(cell.getCellStyle().getDataFormatString())) {
                            BigDecimal newval;
                            BigDecimal srcval = new BigDecimal(v.toString());
                            if (scale == -1) {
                                // 按单位换算,保留9位小数
                                newval = srcval.divide(divisor, 9, RoundingMode.HALF_UP);
                            } else {
                                newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                            }
                            // poi偶尔会更改value值,跟源excel中的值不同则覆盖
                            if (!isValEqualExcel) {
                                if (cellType != CellType.FORMULA || !formulaChecker.checkIsOnlyExcel(cellValue.toLowerCase(Locale.ENGLISH)))
                                    SXSSFUtil.setCellValue(cell, newval);
                            }
                        } else {
                            // poi偶尔会更改value值,跟源excel中的值不同则覆盖
                            if (!isValEqualExcel) {
                                if (cellType != CellType.FORMULA || !formulaChecker.checkIsOnlyExcel(cellValue.toLowerCase(Locale.ENGLISH)))
                                    SXSSFUtil.setCellValue(cell, value);
                            }
                        }
                    } else {
                        // poi偶尔会更改value值,跟源excel中的值不同则覆盖
                        if (!isValEqualExcel) {
                            SXSSFUtil.setCellValue(cell, v);
                        }
                    }
                    if (val.containsKey("f")) {
                        Object f = val.get("f");
                        if ((f == null || StringUtils.isNotEmpty((String) f))) {
                            // 跟源excel中的值不同则覆盖
                            if (!cellValue.equals(f))
                                cell.setCellFormula((String) f);
                        }
                    }
                } catch (Exception e) {
                    // 出错时清除公式,以公式文本作为值
                    if (cellType == CellType.FORMULA) {
                        String fval = cell.getCTCell().getF().getStringValue();
                        cell.getCTCell().unsetF();
                        cell.setCellValue(fval);
                    }
                    if (error == null)
                        error = e;
                    failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
                }
            }
        }
        if (error != null) {
            log.error("FormulaParseException:" + String.join(",", failCells) + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));
        }
        ThreadCache.remove("floattype");
        ThreadCache.remove("floatarea");
        this.fileContext.isFloat = false;
    }

    protected void setSheetValue_old(XSSFWorkbook workbook, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values, SheetInfo sheetInfo) throws ParseException {
        Map<Short, Short> fmtStyles = new HashMap<>(16);
        Set<Short> formatedStyles = new HashSet<>(16);
        CellCopyPolicy copyPolicy = new CellCopyPolicy();
        copyPolicy.setCopyCellValue(false);
        copyPolicy.setCopyMergedRegions(false);
        //浮动区域处理 创建缓存Book
        if (this.fileContext.isFloat) {
            dealFloatArea(workbook, sheetInfo);
        }
        // 存在浮动行，则把sheet页面切换到缓存中
        if (cache_wb != null) {
            workbook = cache_wb;
        }
        XSSFSheet sheet = workbook.getSheetAt(0);
        if (sheet == null) {
            return;
        }
        List<String> keys = new ArrayList<>(16);
        if (!fileContext.isSaveByDim) {
            Iterator<Row> rowIt = sheet.rowIterator();
            List<String> failCells = new ArrayList<>(16);
            IllegalStateException error = null;
            while (rowIt.hasNext()) {
                Row row = rowIt.next();
                Iterator<Cell> cellIt = row.cellIterator();
                while (cellIt.hasNext()) {
                    Cell cell = cellIt.next();
                    try {
                        //记录需要做单位换算的单元格
                        if (cell.getCellType() != CellType.BLANK && POIUtil.isNeedUnitChange(cell.getCellStyle().getDataFormatString())) {
                            keys.add(cell.getRowIndex() + "@" + cell.getColumnIndex());
                        }
                        dealforceValueFont(workbook, fmtStyles, formatedStyles, (XSSFCell) cell);
                    } catch (IllegalStateException e) {
                        if (error == null)
                            error = e;
                        failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
                    }
                }
            }
            if (error != null) {
                log.error("cell:" + String.join(",", failCells) + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));
            }
        }
        Iterator<Row> rowIt = sheet.rowIterator();
        List<String> failCells = new ArrayList<>(16);
        Exception error = null;
        // 这一步去掉公式和排除一些问题值
        while (rowIt.hasNext()) {
            Row row = rowIt.next();
            Iterator<Cell> cellIt = row.cellIterator();
            while (cellIt.hasNext()) {
                Cell cell = cellIt.next();
                try {
                    if (cell.getCellType() == CellType.FORMULA && !TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))) {
                        cell.removeFormula();
                    }
                } catch (Exception f) {
                    if (error == null)
                        error = f;
                    failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
                }
            }
        }
        if (error != null) {
            log.error("FormulaParseException:" + String.join(",", failCells) + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));
            error = null;
            failCells.clear();
        }
        for (Map<String, Object> val : values.p1) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            XSSFRow row = sheet.getRow(rowIndex);
            if (row == null) {
                row = sheet.createRow(rowIndex);
            }
            XSSFCell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            if (fileContext.isSaveByDim) {
                // 仅excel支持的公式保留,其余以v赋值
                if (val.containsKey("v") && (cell.getCellType() != CellType.FORMULA || !TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH)))) {
                    SXSSFUtil.setCellValue(cell, val.get("v"));
                }
                if (val.containsKey("f") && (val.get("f") == null || StringUtils.isNotEmpty((String) val.get("f")))) {
                    cell.setCellFormula((String) val.get("f"));
                }
            } else {
                if (keys.contains(cell.getRowIndex() + "@" + cell.getColumnIndex())) {
                    Object value = val.get("v");
                    if (value instanceof Number) {
                        BigDecimal newval;
                        BigDecimal srcval = new BigDecimal(val.get("v").toString());
                        if (scale == -1) {
                            // 按单位换算,保留9位小数
                            newval = srcval.divide(divisor, 9, RoundingMode.HALF_UP);
                        } else {
                            newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                        }
                        SXSSFUtil.setCellValue(cell, newval);
                    } else {
                        SXSSFUtil.setCellValue(cell, val.get("v"));
                    }
                } else {
                    SXSSFUtil.setCellValue(cell, val.get("v"));
                }
                if (val.containsKey("f") && (val.get("f") == null || StringUtils.isNotEmpty((String) val.get("f")))) {
                    cell.setCellFormula((String) val.get("f"));
                }
            }

        }
        for (Map<String, Object> val : values.p2) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            XSSFRow row = sheet.getRow(rowIndex);
            if (row == null) {
                row = sheet.createRow(rowIndex);
            }
            XSSFCell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);

            //如果样式有变化则做修复
            if (val.containsKey("s") || !isSaveByDim()) {
                dealforceValueFont(workbook, fmtStyles, formatedStyles, cell);
            }
            try {
                if (fileContext.isSaveByDim) {
                    // 当单元格包含仅excel支持的公式时,就不以v作为基准值
                    if (cell.getCellType() != CellType.FORMULA || !TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))) {
                        SXSSFUtil.setCellValue(cell, val.get("v"));
                    }
                } else {
                    Object value = val.get("v");
                    String dataFormatString = cell.getCellStyle().getDataFormatString();
                    //数值且格式需要单位换算时做换算
                    if (value instanceof Number && POIUtil.isNeedUnitChange(dataFormatString)) {
                        BigDecimal newval;
                        BigDecimal srcval = new BigDecimal(val.get("v").toString());
                        if (scale == -1) {
                            // 按单位换算,保留9位小数
                            newval = srcval.divide(divisor, 9, RoundingMode.HALF_UP);
                        } else {
                            newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                        }
                        // 当单元格包含仅excel支持的公式时,就不以v作为基准值
                        if (cell.getCellType() != CellType.FORMULA || !TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))) {
                            SXSSFUtil.setCellValue(cell, newval);
                        }
                    } else {
                        // 当单元格包含仅excel支持的公式时,就不以v作为基准值
                        if (cell.getCellType() != CellType.FORMULA || !TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))) {
                            SXSSFUtil.setCellValue(cell, value);
                        }
                    }
                }
            } catch (FormulaParseException f) {
                // 出错时清除公式,以公式文本作为值
                if (cell.getCellType() == CellType.FORMULA) {
                    String fval = cell.getCTCell().getF().getStringValue();
                    cell.getCTCell().unsetF();
                    cell.setCellValue(fval);
                }
                if (error == null)
                    error = f;
                failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
            }
        }
        if (error != null) {
            log.error("FormulaParseException:" + String.join(",", failCells) + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));
        }
        ThreadCache.remove("floattype");
        ThreadCache.remove("floatarea");
        this.fileContext.isFloat = false;
    }

    private void dealFloatArea(XSSFWorkbook workbook, SheetInfo sheetInfo) {
        floatSheet(workbook, sheetInfo);
    }

    /**
     * 处理单元格数字格式
     * @param workbook workbook
     * @param fmtStyles fmtStyles
     * @param formatedStyles formatedStyles
     * @param cell cell
     */
    private void dealforceValueFont(XSSFWorkbook workbook, Map<Short, Short> fmtStyles, Set<Short> formatedStyles, XSSFCell cell) {
        if (formatedStyles.add(cell.getCellStyle().getIndex())) {
            String newformat;
            String formatStr = cell.getCellStyle().getDataFormatString();
            Pair<String, String> addr = POIUtil.getCellDataFontAddr(formatStr);
            String[] fs = formatStr.split("\\.");
            String prex = fs.length > 0 ? fs[0] : formatStr;
            //如果原来是%,则不使用千分号
            if (addr.p2.equals("%")) {
                if (newscaleStr.isEmpty()) {
                    newformat = formatStr;
                } else {
                    String scaleStr = newscaleStr.replaceFirst("00", "");
                    newformat = prex + scaleStr + addr.p2;
                }
            } else {
                if (newscaleStr.isEmpty()) {
                    newformat = formatStr;
                } else {
                    newformat = prex + newscaleStr + addr.p2;
                }
            }
            if (formatStr.startsWith("¥") || formatStr.endsWith("$")) {
                String cyFormat = "¥" + newformat.substring(1) + ";¥-" + newformat.substring(1);
                newformat = cyFormat;
            }
            //如果单元格样式是常规,导出时不对单元格的内容值做千分处理，但精度设置按原有的之设置
            if (formatStr.startsWith("General")) {
                String cyFormat = "0" + newscaleStr;
                newformat = cyFormat;
            }
            int formatIndex = workbook.getStylesSource().putNumberFormat(newformat);
            if (scale > -1) {
                if (fmtStyles.containsKey(cell.getCellStyle().getIndex())) {
                    cell.setCellStyle(workbook.getCellStyleAt(fmtStyles.get(cell.getCellStyle().getIndex())));
                } else {
                    //复制样式后设置新的数字格式
                    XSSFCellStyle copyStyle = cell.getCellStyle().copy();
                    copyStyle.setDataFormat(formatIndex);
                    fmtStyles.put(cell.getCellStyle().getIndex(), copyStyle.getIndex());
                    cell.setCellStyle(copyStyle);
                }
            }
        } else {
            if (fmtStyles.get(cell.getCellStyle().getIndex()) != null) {
                cell.setCellStyle(workbook.getCellStyleAt(fmtStyles.get(cell.getCellStyle().getIndex())));
            }
        }
    }


    /**
     * 处理浮动行数据
     */
    protected Map<String, List<String>> floatSheet(XSSFWorkbook workbook, SheetInfo sheetInfo) {
        Object floatAreasObj = ThreadCache.get("floatarea");
        Map<String, List<String>> deleteDatas = new HashMap<>(16);
        if (floatAreasObj == null) {
            return deleteDatas;
        }
        List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) floatAreasObj;
        if (floatAreas != null && !floatAreas.isEmpty()
                && floatAreas.get(0).isCol()) {
            floatColSheet(workbook, floatAreas, sheetInfo);//列浮动
        } else {
            floatRowSheet(workbook, floatAreas);//行浮动
        }
        ThreadCache.remove("floatarea");
        return deleteDatas;
    }

    /**
     * 行浮动
     */
    private void floatRowSheet(XSSFWorkbook workbook, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        CellCopyPolicy copyPolicy = new CellCopyPolicy();
        copyPolicy.setCopyCellValue(false);
        //去掉只包含单个单元格的合并区域
        deleteOneCellMerge(sheet);
        List<Pair<Integer, CellRangeAddress>> index2Ranges = new ArrayList<>(16);
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        //根据起始行排序,但起始行相同时,根据结束行排序
        mergedRegions.sort((r1, r2) -> {
            Integer firstRow1 = r1.getFirstRow();
            Integer firstRow2 = r2.getFirstRow();
            Integer lastRow1 = r1.getLastRow();
            Integer lastRow2 = r2.getLastRow();
            if (firstRow1 < firstRow2) {
                return -1;
            } else if (firstRow1.equals(firstRow2)) {
                return lastRow1.compareTo(lastRow2);
            } else {
                return 1;
            }
        });
        Map<Integer, CellRangeAddress> index2fixRegions = new HashMap<>(16); //已固定的区域
        //样式缓存
        Map<Object, Short> styles = new HashMap<>(16);
        this.cache_wb = new XSSFWorkbook();
        XSSFSheet copy2cache_sheet = this.cache_wb.createSheet("copy2cache");
        //先缓存原来的宽度
        int firstRowNum = sheet.getFirstRowNum();
        if (firstRowNum >= 0) {
            for (int i = 0; i <= sheet.getRow(firstRowNum).getLastCellNum(); i++) {
                copy2cache_sheet.setColumnWidth(i, sheet.getColumnWidth(i));
            }
        }
        //统计需要浮动的区域数
        int needfloatSum = 0;
        //循环浮动区域正式做浮动处理
        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            int needFloatSize = floatArea.getRowMapSize();
            int floatAreaEndIndex = floatArea.getOriginalendIndex_report(); //浮动区域结束行
            int floatAreaStartIndex = floatArea.getOriginalStartIndex_report(); //浮动区域起始行
            log.error(floatArea.getAreaSimpleInfo());
            //先处理归集删除
            if (floatArea.isDel_pre()) {
                dealCollectDelMerge(sheet, mergedRegions, index2fixRegions, floatArea);
                //处理假浮动
                dealCollectDelMerge_NoMerge(cache_wb.getSheetAt(0), floatArea);
            }
            if (needFloatSize < 1) {
                continue;
            }
            needfloatSum++;
            //单点浮动
            boolean isOneLineFloat = false;
            if (floatAreaEndIndex == floatAreaStartIndex) {
                isOneLineFloat = true;
            }
            int srcStartRow = floatAreaEndIndex + 1 > sheet.getLastRowNum() ? sheet.getLastRowNum() : floatAreaEndIndex;
            if (!floatArea.getDeledata().isEmpty()) { // 有筛选 需要考虑：删除行（归集删除后处理）与浮动行平移
                //假浮动时移出来,因为前面已经处理过行删除
                int del_size = 0;
                if (floatArea.isDel_pre()) {
                    del_size = floatArea.getDeledata().size();
                }
                //当从报表进行导出的时候行删除次数按getOriginalendIndex_report来计算,获取起始按:getOriginalStartIndex_report
                floatAreaEndIndex = (this.isReport && !hasTopSort && getSourcestyle().equals("1")) ? floatArea.getOriginalendIndex_report() - del_size : floatArea.getOriginalendIndex();
                floatAreaStartIndex = (this.isReport && !hasTopSort && getSourcestyle().equals("1")) ? floatArea.getOriginalStartIndex_report() : floatArea.getOriginalStartIndex();
                srcStartRow = floatArea.getOriginalendIndex_report() - del_size + 1;
                if (isOneLineFloat)
                    srcStartRow += 1;
                srcStartRow = srcStartRow > sheet.getLastRowNum() ? sheet.getLastRowNum() : srcStartRow;
                // => 全部往下移动 浮动行数 如果起始行=sheet最后一行,跳过这一步
                if (srcStartRow < sheet.getLastRowNum()) {
                    sheet.shiftRows(srcStartRow, sheet.getLastRowNum(), needFloatSize);
                } else {
                    sheet.shiftRows(sheet.getLastRowNum(), sheet.getLastRowNum(), needFloatSize);
                }
                // => 将已浮动好的区域拷贝到缓存中
                for (int i = copy2cache_sheet.getPhysicalNumberOfRows(); i <= floatAreaEndIndex; i++) {
                    XSSFRow row = copy2cache_sheet.createRow(i);
                    XSSFRow oldRow = sheet.getRow(i);
                    if (oldRow == null) {
                        int lastNotNullRow = i;
                        do {
                            lastNotNullRow--;
                            oldRow = sheet.getRow(lastNotNullRow);
                            if (oldRow != null) {
                                POIUtil.copyRowByIndex(this.cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
                            }
                        } while (oldRow == null && lastNotNullRow >= 0);
                    } else {
                        POIUtil.copyRowByIndex(this.cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
                    }
                }
                // => 创建需要填充的行
                for (int i = 0; i < needFloatSize; i++) {
                    copy2cache_sheet.createRow(floatAreaEndIndex + i + 1);
                }
                // => 拷贝需要浮动的区域
                boolean b = copy2cache_sheet.getRow(floatAreaStartIndex) == null;
                if (b) {
                    return;
                }
                for (Integer j = 0; j < needFloatSize; j++) {
                    POIUtil.copyRowByIndex(this.cache_wb, sheet.getRow(floatAreaStartIndex), copy2cache_sheet.getRow(floatAreaEndIndex + j + 1), copy2cache_sheet.getRow(floatAreaStartIndex).getLastCellNum(), styles);
                }
                //处理合并区域:区域内一体浮动 || 区域后需要向下移动浮动行数 || 不处理
                collectFloatedMergeRegion(mergedRegions, index2fixRegions, needFloatSize, floatAreaEndIndex, floatAreaStartIndex);
            } else {
                // => 全部往下移动 浮动行数
                if (isOneLineFloat)
                    srcStartRow += 1;
                srcStartRow = srcStartRow > sheet.getLastRowNum() ? sheet.getLastRowNum() : srcStartRow;
                // => 全部往下移动 浮动行数 如果起始行=sheet最后一行,跳过这一步
                if (srcStartRow < sheet.getLastRowNum()) {
                    sheet.shiftRows(srcStartRow, sheet.getLastRowNum(), needFloatSize);
                } else {
                    sheet.shiftRows(sheet.getLastRowNum(), sheet.getLastRowNum(), needFloatSize);
                }
                // => 将已浮动好的区域拷贝到缓存中
                for (int i = copy2cache_sheet.getPhysicalNumberOfRows(); i <= floatAreaEndIndex; i++) {
                    XSSFRow row = copy2cache_sheet.createRow(i);
                    XSSFRow oldRow = sheet.getRow(i);
                    if (oldRow != null) {
                        POIUtil.copyRowByIndex(this.cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
                    } else {
                        oldRow = sheet.getRow(floatAreaStartIndex);
                        if (oldRow != null) {
                            POIUtil.copyRowByIndex(this.cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
                        }
                    }
                }
                // => 创建需要填充的行
                for (int i = 0; i < needFloatSize; i++) {
                    copy2cache_sheet.createRow(floatAreaEndIndex + i + 1);
                }
                // => 拷贝需要浮动的区域
                boolean b = copy2cache_sheet.getRow(floatAreaStartIndex) == null;
                if (b) {
                    return;
                }
                for (Integer j = 0; j < needFloatSize; j++) {
                    POIUtil.copyRowByIndex(this.cache_wb, sheet.getRow(floatAreaStartIndex), copy2cache_sheet.getRow(floatAreaEndIndex + j + 1), copy2cache_sheet.getRow(floatAreaStartIndex).getLastCellNum(), styles);
                }
                //处理合并区域:区域内一体浮动 || 区域后需要向下移动浮动行数 || 不处理
                collectFloatedMergeRegion(mergedRegions, index2fixRegions, needFloatSize, floatAreaEndIndex, floatAreaStartIndex);
            }

            //假浮动：处理完浮动后执行平移动作
            if (!floatArea.isDel_pre()) {
                dealCollectDelMerge(sheet, mergedRegions, index2fixRegions, floatArea);
                dealCollectDelMerge_NoMerge(cache_wb.getSheetAt(0), floatArea);
            }
        }
        //遍历尾部
        for (int i = copy2cache_sheet.getLastRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
            XSSFRow row = copy2cache_sheet.createRow(i);
            XSSFRow oldRow = sheet.getRow(i);
            if (oldRow != null) {
                POIUtil.copyRowByIndex(this.cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
            }
        }
        //多个浮动区域时,把公式复制到缓存sheet
        if (needfloatSum > 1) {
            this.copyExcelFormula(sheet, copy2cache_sheet);
        }
        //收集未变动的合并区域
        for (int i = 0; i < mergedRegions.size(); i++) {
            if (!index2fixRegions.containsKey(i)) {
                index2Ranges.add(Pair.onePair(i, mergedRegions.get(i)));
            }
        }
        dealSheetMergeRange(sheet, index2Ranges, index2fixRegions);
        List<CellRangeAddress> mergeds = sheet.getMergedRegions();
        for (CellRangeAddress merged : mergeds) {
            copy2cache_sheet.addMergedRegion(merged);
        }
    }

    /**
     * 将公式复制到缓存sheet对应的单元格
     */
    private static void copyExcelFormula(XSSFSheet sheet, XSSFSheet copy2cache_sheet) {
        Iterator<Row> rowIt = sheet.rowIterator();
        while (rowIt.hasNext()) {
            Row row = rowIt.next();
            if (row == null)
                continue;
            Iterator<Cell> cellIt = row.cellIterator();
            while (cellIt.hasNext()) {
                Cell cell = cellIt.next();
                if (cell != null && CellType.FORMULA == cell.getCellType()) {
                    XSSFRow cacherow = copy2cache_sheet.getRow(cell.getRowIndex());
                    if (cacherow == null)
                        continue;
                    XSSFCell cachecell = cacherow.getCell(cell.getColumnIndex());
                    if (cachecell == null)
                        continue;
                    cachecell.setCellFormula(cell.getCellFormula());
                }
            }
        }
    }

    //处理归集删除并平移后续行 重算合并单元格区域
    private void dealCollectDelMerge(XSSFSheet sheet, List<CellRangeAddress> mergedRegions, Map<Integer, CellRangeAddress> index2fixRegions, AutoFloatLogicImpl.FloatArea floatArea) {
        List<Integer> deledata = floatArea.getDeledata();
        if (!deledata.isEmpty()) {
            deledata.sort(Comparator.naturalOrder());
            if (!ConfigServiceHelper.getBoolParam(modelId, "isCollectDelMergeContinous2")) {
                Map<Integer, Integer> delIndex2Sums = ExcutorAdjustHelper.getContinuousRow2Sum(deledata);
                for (Map.Entry<Integer, Integer> entry : delIndex2Sums.entrySet()) {
                    try {
                        // => 移除它的合并区域
                        List<Integer> mergeIdxs = IntStream.range(0, sheet.getMergedRegions().size()).boxed().collect(Collectors.toList());
                        sheet.removeMergedRegions(mergeIdxs);
                        int startRow = entry.getKey() <= sheet.getLastRowNum() && entry.getKey() + entry.getValue() <= sheet.getLastRowNum() ? entry.getKey() + entry.getValue() : sheet.getLastRowNum();
                        if (floatArea.getFloatSize() > 2 && !ConfigServiceHelper.getBoolParam(modelId, "isCollectDelMergeContinous2")) {
                            sheet.shiftRows(startRow - 1, sheet.getLastRowNum(), entry.getValue() * -1);
                        } else {
                            sheet.shiftRows(startRow, sheet.getLastRowNum(), entry.getValue() * -1);
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }
                    //重算合并区域
                    collectFloatedMergeRegion(mergedRegions, index2fixRegions, entry.getValue() * -1, floatArea.getOriginalendIndex_report(), floatArea.getOriginalStartIndex_report());
                }
            } else {
                int delSum = 0;
                for (Integer r : deledata) {
                    if (r < 0 || r + 1 - delSum > sheet.getLastRowNum()) {
                        continue;
                    }
                    try {
                        sheet.shiftRows(r + 1 - delSum, sheet.getLastRowNum(), -1);
                    } catch (Exception e) {
                        log.error(e);
                    }
                    collectFloatedMergeRegion(mergedRegions, index2fixRegions, -1, floatArea.getOriginalendIndex_report(), floatArea.getOriginalStartIndex_report());
                    delSum++;
                }
            }
        }
    }

    //处理假归集删除并平移后续行 (不重算合并单元格区域)
    private void dealCollectDelMerge_NoMerge(XSSFSheet sheet, AutoFloatLogicImpl.FloatArea floatArea) {
        try {
            List<Integer> deledata = floatArea.getDeledata();
            if (!deledata.isEmpty()) {
                deledata.sort(Comparator.naturalOrder());
                if (!ConfigServiceHelper.getBoolParam(modelId, "isCollectDelMergeContinous2")) {
                    Map<Integer, Integer> delIndex2Sums = ExcutorAdjustHelper.getContinuousRow2Sum(deledata);
                    for (Map.Entry<Integer, Integer> entry : delIndex2Sums.entrySet()) {
                        try {
                            // => 移除它的合并区域
                            List<Integer> mergeIdxs = IntStream.range(0, sheet.getMergedRegions().size()).boxed().collect(Collectors.toList());
                            sheet.removeMergedRegions(mergeIdxs);
                            int startRow = entry.getKey() > sheet.getLastRowNum() ? sheet.getLastRowNum() : entry.getKey() + entry.getValue();
                            if (floatArea.getFloatSize() > 2 && !ConfigServiceHelper.getBoolParam(modelId, "isCollectDelMergeContinous2")) {
                                sheet.shiftRows(startRow - 1, sheet.getLastRowNum(), entry.getValue() * -1);
                            } else {
                                sheet.shiftRows(startRow, sheet.getLastRowNum(), entry.getValue() * -1);
                            }
                        } catch (IllegalStateException e) {
                            log.error(e);
                        }
                    }
                } else {
                    int delSum = 0;
                    int lastRowNum = sheet.getLastRowNum();
                    for (Integer r : deledata) {
                        int row = r + 1 - delSum;
                        if (r < 0 || row > lastRowNum) {
                            continue;
                        }
                        try {
                            sheet.shiftRows(row > sheet.getLastRowNum() ? deledata.get(0) + 1 : row, sheet.getLastRowNum(), -1);
                        } catch (IllegalStateException e) {
                            log.error(e);
                        }
                        delSum++;
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    //按浮动或删除的行数重算合并单元格区域
    private void collectFloatedMergeRegion(List<CellRangeAddress> mergedRegions, Map<Integer, CellRangeAddress> index2fixRegions, int needFloatSize, int floatAreaEndIndex, int floatAreaStartIndex) {
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress mr = mergedRegions.get(i);
            CellRangeAddress ra = index2fixRegions.get(i);
            int firstRow = ra == null ? mr.getFirstRow() : ra.getFirstRow();
            int lastRow = ra == null ? mr.getLastRow() : ra.getLastRow();
            if (needFloatSize > 0) {
                boolean isOriInMerge = (firstRow <= floatAreaStartIndex && lastRow >= floatAreaStartIndex) || (firstRow >= floatAreaStartIndex && lastRow <= floatAreaEndIndex);
                boolean isOriAfterMerge = firstRow >= floatAreaStartIndex && firstRow >= floatAreaEndIndex;
                if (isOriInMerge) {
                    //=> 在区域内行数扩展
                    CellRangeAddress p2;
                    if (ra != null) {
                        p2 = new CellRangeAddress(ra.getFirstRow(), ra.getLastRow() + needFloatSize, ra.getFirstColumn(), ra.getLastColumn());
                    } else {
                        p2 = new CellRangeAddress(firstRow, mr.getLastRow() + needFloatSize, mr.getFirstColumn(), mr.getLastColumn());
                    }
                    index2fixRegions.put(i, p2);
                } else if (isOriAfterMerge) {
                    //=> 在区域外下移
                    CellRangeAddress fixRange;
                    if (ra != null) {
                        fixRange = ra;
                        fixRange.setFirstRow(fixRange.getFirstRow() + needFloatSize);
                        fixRange.setLastRow(fixRange.getLastRow() + needFloatSize);
                    } else {
                        fixRange = new CellRangeAddress(firstRow + needFloatSize, mr.getLastRow() + needFloatSize, mr.getFirstColumn(), mr.getLastColumn());
                    }
                    index2fixRegions.put(i, fixRange);
                }
            } else if (needFloatSize < 0) {
                boolean isFirstRowAfterSrcRow = firstRow > floatAreaStartIndex;
                boolean isEndRowAfterSrcRow = lastRow >= floatAreaStartIndex;
                if (isFirstRowAfterSrcRow && isEndRowAfterSrcRow) { //整体在起始行之后,需要向上平移
                    CellRangeAddress p2;
                    if (ra != null) {
                        p2 = new CellRangeAddress(ra.getFirstRow() + needFloatSize, ra.getLastRow() + needFloatSize, ra.getFirstColumn(), ra.getLastColumn());
                    } else {
                        p2 = new CellRangeAddress(firstRow + needFloatSize, mr.getLastRow() + needFloatSize, mr.getFirstColumn(), mr.getLastColumn());
                    }
                    index2fixRegions.put(i, p2);
                } else if (!isFirstRowAfterSrcRow && isEndRowAfterSrcRow) { //跨起始行,结束行上移
                    CellRangeAddress fixRange;
                    if (ra != null) {
                        fixRange = ra;
                        fixRange.setLastRow(fixRange.getLastRow() + needFloatSize);
                    } else {
                        fixRange = new CellRangeAddress(firstRow, mr.getLastRow() + needFloatSize, mr.getFirstColumn(), mr.getLastColumn());
                    }
                    index2fixRegions.put(i, fixRange);
                }
            }
        }
    }

    private void dealSheetMergeRange(XSSFSheet sheet, List<Pair<Integer, CellRangeAddress>> index2Ranges, Map<Integer, CellRangeAddress> index2fixRegions) {
        List<Integer> delOldRanges = index2Ranges.stream().map(r -> r.p1).collect(Collectors.toList());
        for (Integer delInt : delOldRanges) {
            index2fixRegions.remove(delInt);
        }
        delOldRanges.addAll(index2fixRegions.keySet());
        sheet.removeMergedRegions(delOldRanges);
        for (Pair<Integer, CellRangeAddress> index2Range : index2Ranges) {
            if (index2Range.p2.getNumberOfCells() >= 2) {
                sheet.addMergedRegionUnsafe(index2Range.p2);
            }
        }
        for (CellRangeAddress range : index2fixRegions.values()) {
            try {
                if (range.getNumberOfCells() >= 2) {
                    sheet.addMergedRegionUnsafe(range);
                }
            } catch (Exception e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
    }

    /**
     * 去掉只包含单个单元格的合并区域
     *
     * @param sheet sheet
     */
    private static void deleteOneCellMerge(XSSFSheet sheet) {
        List<Integer> deleteIndexs = new ArrayList<>(16);
        for (int i = 0; i < sheet.getMergedRegions().size(); i++) {
            CellRangeAddress mergedRegion = sheet.getMergedRegions().get(i);
            if (mergedRegion.getFirstRow() == mergedRegion.getLastRow()
                    && mergedRegion.getFirstColumn() == mergedRegion.getLastColumn()) {
                deleteIndexs.add(i);
            }
        }
        sheet.removeMergedRegions(deleteIndexs);
    }

    protected void floatColSheet(XSSFWorkbook workbook, List<AutoFloatLogicImpl.FloatArea> floatAreas, SheetInfo sheetInfo) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        CellCopyPolicy copyPolicy = new CellCopyPolicy();
        copyPolicy.setCopyCellValue(false);
        List<Pair<Integer, CellRangeAddress>> index2Ranges = new ArrayList<>(16);
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        mergedRegions.sort((r1, r2) -> {
            int firstRow1 = r1.getFirstRow();
            int firstRow2 = r2.getFirstRow();
            int lastRow1 = r1.getLastRow();
            int lastRow2 = r2.getLastRow();
            if (firstRow1 < firstRow2) {
                return -1;
            } else if (firstRow1 == firstRow2) {
                if (lastRow1 < lastRow2) {
                    return -1;
                }
                return 1;
            } else {
                return 1;
            }
        });
        Map<Integer, CellRangeAddress> index2fixRegions = new HashMap<>(16);
        Map<Object, Short> styles = new HashMap<>(16);
        Map<Integer, Integer> copy2fromIndexs = new HashMap<>(16);
        //浮动后的宽度
        Map<Integer, Integer> floatIndex2Widths = new HashMap<>(16);
        //原始的宽度
        Map<Integer, Integer> sourceIndex2Widths = new HashMap<>(16);
        for (int i = 0; i < sheetInfo.getMaxCol(); i++) {
            sourceIndex2Widths.put(i, sheet.getColumnWidth(i));
        }
        //先删除 再看需不需要浮动
        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            int needFloatSize = floatArea.getRowMapSize();
            int floatAreaEndIndex = floatArea.getOriginalendIndex_report(); //浮动区域结束列
            int floatAreaStartIndex = floatArea.getOriginalStartIndex_report(); //浮动区域起始列
            List<Integer> deledata = floatArea.getDeledata();
            if (floatArea.isHasFloat() && !deledata.isEmpty()) {
                deledata.sort(Comparator.naturalOrder());
                int physicalNumberOfCells = sheet.getRow(sheet.getFirstRowNum()).getPhysicalNumberOfCells();
                int delSum = 0;
                for (Integer d : deledata) {
                    int c = d - delSum;
                    if (c < 0 || c > physicalNumberOfCells) {
                        Iterator<Row> rowIt = sheet.rowIterator();
                        while (rowIt.hasNext()) {
                            Row row = rowIt.next();
                            List<Cell> del_cells = new ArrayList<>(16);
                            Iterator<Cell> cellIt = row.cellIterator();
                            while (cellIt.hasNext()) {
                                Cell cell = cellIt.next();
                                if (c == cell.getColumnIndex()) {
                                    del_cells.add(cell);
                                }
                            }
                            for (Cell del_cell : del_cells) {
                                row.removeCell(del_cell);
                            }
                        }
                        continue;
                    }
                    Iterator<Row> rowIt = sheet.rowIterator();
                    while (rowIt.hasNext()) {
                        Row row = rowIt.next();
                        List<Cell> del_cells = new ArrayList<>(16);
                        Iterator<Cell> cellIt = row.cellIterator();
                        while (cellIt.hasNext()) {
                            Cell cell = cellIt.next();
                            if (c == cell.getColumnIndex()) {
                                del_cells.add(cell);
                            }
                        }
                        for (Cell del_cell : del_cells) {
                            row.removeCell(del_cell);
                        }
                    }
                    sheet.shiftColumns(c + 1, physicalNumberOfCells, -1);
                    dealColSheetMergeRange(mergedRegions, index2fixRegions, -1, c, c);
                    delSum++;
                }
                Map<Integer, Integer> delIndex2Sums = ExcutorAdjustHelper.getContinuousRow2Sum(deledata);
                for (Map.Entry<Integer, Integer> delIndex2SumEntry : delIndex2Sums.entrySet()) {
                    for (Map.Entry<Integer, Integer> entry : sourceIndex2Widths.entrySet()) {
                        if (entry.getKey() > delIndex2SumEntry.getKey()) {
                            floatIndex2Widths.put(entry.getKey() - delIndex2SumEntry.getValue(), entry.getValue());
                        } else {
                            floatIndex2Widths.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                sourceIndex2Widths.clear();
                sourceIndex2Widths.putAll(floatIndex2Widths);
                floatIndex2Widths.clear();
            }
            if (needFloatSize < 1) {
                continue;
            }
            int lastCellNum = sheetInfo.getMaxCol();
            int startColNum = floatAreaEndIndex > lastCellNum ? lastCellNum : floatAreaEndIndex;
            boolean isOneFloat = floatAreaEndIndex == floatAreaStartIndex;
            if (isOneFloat)
                startColNum += 1;
            startColNum = startColNum > lastCellNum ? lastCellNum : startColNum;
            for (Map.Entry<Integer, Integer> entry : sourceIndex2Widths.entrySet()) {
                if (entry.getKey() >= startColNum) {
                    floatIndex2Widths.put(entry.getKey() + needFloatSize, entry.getValue());
                } else {
                    floatIndex2Widths.put(entry.getKey(), entry.getValue());
                }
            }
            sourceIndex2Widths.clear();
            sourceIndex2Widths.putAll(floatIndex2Widths);

            sheet.shiftColumns(startColNum, lastCellNum, needFloatSize);
            Iterator<Row> rowIt = sheet.rowIterator();
            while (rowIt.hasNext()) {
                Row row = rowIt.next();
                if (!POIUtil.validateRowShiftParameters(startColNum, row.getLastCellNum(), needFloatSize)) {
                    continue;
                }
                for (int i = 0; i < needFloatSize; i++) {
                    copy2fromIndexs.put(startColNum + i, floatAreaStartIndex);
                    row.createCell(startColNum + i);
                    XSSFCell fromCell = (XSSFCell) row.getCell(floatAreaStartIndex);
                    XSSFCell toCell = (XSSFCell) row.getCell(startColNum + i);
                    if (fromCell != null && toCell != null)
                        POIUtil.copyCellWithoutValue(workbook, fromCell, toCell, styles);
                }
            }
            dealColSheetMergeRange(mergedRegions, index2fixRegions, needFloatSize, floatAreaEndIndex, floatAreaStartIndex);
        }
        for (Map.Entry<Integer, Integer> entry : sourceIndex2Widths.entrySet()) {
            sheet.autoSizeColumn(entry.getKey());
            sheet.setColumnWidth(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<Integer, Integer> entry : copy2fromIndexs.entrySet()) {
            sheet.autoSizeColumn(entry.getKey());
            sheet.setColumnWidth(entry.getKey(), sourceIndex2Widths.get(entry.getValue()));
        }
        for (int i = 0; i < mergedRegions.size(); i++) {
            if (!index2fixRegions.containsKey(i)) {
                index2Ranges.add(Pair.onePair(i, mergedRegions.get(i)));
            }
        }
        dealSheetMergeRange(sheet, index2Ranges, index2fixRegions);
    }

    private static void dealColSheetMergeRange(List<CellRangeAddress> mergedRegions, Map<Integer, CellRangeAddress> index2fixRegions, int needFloatSize, int floatAreaEndIndex, int floatAreaStartIndex) {
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress mr = mergedRegions.get(i);
            CellRangeAddress ra = index2fixRegions.get(i);
            int firstCol = ra == null ? mr.getFirstColumn() : ra.getFirstColumn();
            int lastCol = ra == null ? mr.getLastColumn() : ra.getLastColumn();
            boolean isOriInMerge = (firstCol <= floatAreaStartIndex && lastCol >= floatAreaStartIndex) || (firstCol >= floatAreaStartIndex && lastCol <= floatAreaEndIndex);
            boolean isOriAfterMerge = firstCol >= floatAreaStartIndex && firstCol >= floatAreaEndIndex;
            if (isOriInMerge) {
                CellRangeAddress p2;
                if (ra != null) {
                    p2 = new CellRangeAddress(ra.getFirstRow(), ra.getLastRow(), ra.getFirstColumn(), ra.getLastColumn() + needFloatSize);
                } else {
                    p2 = new CellRangeAddress(mr.getFirstRow(), mr.getLastRow(), mr.getFirstColumn(), mr.getLastColumn() + needFloatSize);
                }
                index2fixRegions.put(i, p2);
            } else if (isOriAfterMerge) {
                CellRangeAddress fixRange;
                if (ra != null) {
                    fixRange = ra;
                    fixRange.setFirstColumn(fixRange.getFirstColumn() + needFloatSize);
                    fixRange.setLastColumn(fixRange.getLastColumn() + needFloatSize);
                } else {
                    fixRange = new CellRangeAddress(mr.getFirstRow(), mr.getLastRow(), mr.getFirstColumn() + needFloatSize, mr.getLastColumn() + needFloatSize);
                }
                index2fixRegions.put(i, fixRange);
            }
        }
    }

    /**
     * InWorkbook
     */
    Map<Object, Short> stylesByWB = new HashMap<>(16);

    /**
     * 将sheet写入汇总workbook
     */
    private SXSSFWorkbook writeJson(XSSFWorkbook workbook, SXSSFWorkbook allSheetBook, SheetInfo sheetInfo) {
        if (cache_wb != null) {
            workbook = cache_wb;
        }
        XSSFSheet sheet = workbook.getSheetAt(0);
        String safeSheetName = createSafeSheetName(sheetInfo.getReal_sheetName(), '_');
        sheetInfo.setReal_sheetName(safeSheetName);
        String addr = "";
        if (!this.sheetName2Name.get(sheetInfo.getReal_sheetName()).isEmpty()) {
            addr = "(" + this.sheetName2Name.get(sheetInfo.getReal_sheetName()).size() + ")";
        }
        if (!StringUtils.isEmpty(addr)) {
            int length = safeSheetName.length();
            int addrLength = addr.length();
            if (length >= (31 - 2)) {
                safeSheetName = safeSheetName.substring(0, 31 - addrLength);
            }
        }
        int sheetLastRowNum = sheet.getLastRowNum();
        if (this.currentFileInfo != null && this.currentFileInfo.getSheetSize() == 1 && allSheetBook.getNumberOfSheets() == 0) {
            for (int row = sheetInfo.getMaxRow(); row <= sheetLastRowNum; row++) {
                try {
                    if (sheet.getRow(row) != null && sheetInfo.getMaxRow() != sheetLastRowNum) {
                        //处理问题sheet多出行的问题
                        sheet.removeRow(sheet.getRow(row));
                    }
                } catch (Exception e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
            allSheetBook = new SXSSFWorkbook(workbook);
            allSheetBook.getXSSFWorkbook().setSheetName(0, safeSheetName + addr);
            this.sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName + addr);
            //根据配置是否显示0值
            allSheetBook.getXSSFWorkbook().getSheetAt(0).setDisplayZeros(!ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber()));
            allSheetBook.getXSSFWorkbook().getSheetAt(0).setForceFormulaRecalculation(false);
        } else {
            XSSFSheet newSheet = allSheetBook.getXSSFWorkbook().createSheet(safeSheetName + addr);
            //根据配置是否显示0值
            newSheet.setDisplayZeros(!ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber()));
            newSheet.setForceFormulaRecalculation(false);
            this.sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName + addr);
            for (int row = sheetInfo.getMaxRow(); row <= sheetLastRowNum; row++) {
                try {
                    if (sheet.getRow(row) != null && sheetInfo.getMaxRow() != sheetLastRowNum) {
                        //处理问题sheet多出行的问题
                        sheet.removeRow(sheet.getRow(row));
                    }
                } catch (Exception e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
            String ISUSEINWORKBOOK = "ISUSEINWORKBOOK";
            //根据配置决定是否复用workbook内的样式缓存
            if (!ConfigServiceHelper.getBoolParam(this.modelId, ISUSEINWORKBOOK)) {
                POIUtil.copySheet(allSheetBook.getXSSFWorkbook(), sheet, newSheet, sheetInfo, stylesByWB);
            } else {
                POIUtil.copySheet(allSheetBook.getXSSFWorkbook(), sheet, newSheet, sheetInfo, null);
            }
            if (this.cache_wb != null) {
                try {
                    cache_wb.close();
                } catch (IOException e) {
                    log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                } finally {
                    this.cache_wb = null;
                }
            }
        }
        return allSheetBook;
    }

    private HSSFWorkbook writeJson(XSSFWorkbook workbook, HSSFWorkbook allSheetBook, SheetInfo sheetInfo) {
        if (cache_wb != null) {
            workbook = cache_wb;
        }
        XSSFSheet sheet = workbook.getSheetAt(0);
        String safeSheetName = createSafeSheetName(sheetInfo.getReal_sheetName(), '_');
        sheetInfo.setReal_sheetName(safeSheetName);
        String addr = "";
        if (!this.sheetName2Name.get(sheetInfo.getReal_sheetName()).isEmpty()) {
            addr = "(" + this.sheetName2Name.get(sheetInfo.getReal_sheetName()).size() + ")";
        }
        if (!StringUtils.isEmpty(addr)) {
            int length = safeSheetName.length();
            int addrLength = addr.length();
            if (length >= (31 - 2)) {
                safeSheetName = safeSheetName.substring(0, 31 - addrLength);
            }
        }
        int sheetLastRowNum = sheet.getLastRowNum();
        HSSFSheet newSheet = allSheetBook.createSheet(safeSheetName+addr);
        //根据配置是否显示0值
        newSheet.setDisplayZeros(!ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber()));
        newSheet.setForceFormulaRecalculation(false);
        this.sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName + addr);
        for (int row = sheetInfo.getMaxRow(); row <= sheetLastRowNum; row++) {
            try {
                if (sheet.getRow(row) != null && sheetInfo.getMaxRow() != sheetLastRowNum) {
                    //处理问题sheet多出行的问题
                    sheet.removeRow(sheet.getRow(row));
                }
            } catch (Exception e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
        String ISUSEINWORKBOOK = "ISUSEINWORKBOOK";
        //根据配置决定是否复用workbook内的样式缓存
        if (!ConfigServiceHelper.getBoolParam(this.modelId, ISUSEINWORKBOOK)) {
            POIUtil.copySheet(allSheetBook, workbook, sheet, newSheet, sheetInfo, stylesByWB);
        } else {
            POIUtil.copySheet(allSheetBook, workbook, sheet, newSheet, sheetInfo, null);
        }
        if (this.cache_wb != null) {
            try {
                cache_wb.close();
            } catch (IOException e) {
                log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            } finally {
                this.cache_wb = null;
            }
        }
        return allSheetBook;
    }

    /**
     * 生成合法的Sheet名称,替换Excel不允许的字符
     */
    public static String createSafeSheetName(String nameProposal, char replaceChar) {
        if (nameProposal == null) {
            return "null";
        } else if (nameProposal.length() < 1) {
            return "empty";
        } else {
            nameProposal = nameProposal.replaceAll("\n", "");
            int length = Math.min(31, nameProposal.length());
            String shortenname = nameProposal.substring(0, length);
            StringBuilder result = new StringBuilder(shortenname);

            for (int i = 0; i < length; ++i) {
                char ch = result.charAt(i);
                switch (ch) {
                    case '\u0000':
                    case '\u0003':
                    case '*':
                    case '/':
                    case ':':
                    case '?':
                    case '[':
                    case '\\':
                    case ']':
                    case '：':
                        result.setCharAt(i, replaceChar);
                        break;
                    case '\'':
                        if (i == 0 || i == length - 1) {
                            result.setCharAt(i, replaceChar);
                        }
                }
            }
            return result.toString();
        }
    }

    /**
     * 把所有文件及注释附件压缩至zip包中
     *
     * @param fileNm 压缩文件名
     * @return zip地址列表
     */
    @Override
    public List<String> zipFiles(String fileNm) {
        if (StringUtils.isEmpty(fileNm)) {
            fileNm = this.zipFileName;
        }
        byte[] buffer = new byte[512];
        int readLength = 0;
        ZipOutputStream zipOutputStream;
        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        InputStream inputStream = null;
        String zipUrl = "";
        if (cache == null)
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        Map<String, Pair<String, String>> src2JQCodeTypes = this.getSrcOrg2JQCodeType();
        if (!this.fileNm2UrlMap.isEmpty()) {
            try {
                zipOutputStream = new ZipOutputStream(oo, Charset.forName("GBK"));
                try {
                    for (Map.Entry<String, String> entry : this.fileNm2UrlMap.entrySet()) {
                        ZipEntry z = new ZipEntry(entry.getKey());
                        zipOutputStream.putNextEntry(z);
                        inputStream = cache.getInputStream(entry.getValue());
                        while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
                            zipOutputStream.write(buffer, 0, readLength);
                        }
                        inputStream.close();
                        zipOutputStream.closeEntry();
                    }
                    DynamicObjectCollection attachments = getAttachments();
                    Set<String> orgNums = getTempReportInfo().getId2OrgDys().values().stream().map(v -> v.getString("number")).collect(Collectors.toSet());
                    Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = classifyAttachment(attachments);
                    for (Map.Entry<String, Map<String, List<Pair<String, String>>>> entry : org2Tmp2URLs.rowMap().entrySet()) {
                        if (!orgNums.contains(entry.getKey())) {
                            continue;
                        }
                        if (cache == null) {
                            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        }

                        for (Map.Entry<String, List<Pair<String, String>>> tmpAttsEntry : entry.getValue().entrySet()) {
                            String tmpNum = StringUtils.isEmpty(rptNum2Defined.get(tmpAttsEntry.getKey().split("&")[3])) ? tmpAttsEntry.getKey().split("&")[3] : rptNum2Defined.get(tmpAttsEntry.getKey().split("&")[3]);
                            String fyNum = tmpAttsEntry.getKey().split("&")[1];
                            fyNum = fyNum.substring(2, fyNum.length());
                            String periodNum = tmpAttsEntry.getKey().split("&")[2];
                            periodNum = periodNum.substring(3, periodNum.length());
                            try (ByteArrayOutputStream tempOStream = new ByteArrayOutputStream();
                                 ZipOutputStream tempZipOStream = new ZipOutputStream(tempOStream, Charset.forName("GBK"))) {
                                for (Pair<String, String> attUrl : tmpAttsEntry.getValue()) {
                                    ZipEntry tmpAttachmentEntry = new ZipEntry(new String(attUrl.p1.getBytes(Charset.forName("GBK")), Charset.forName("GBK")));
                                    tempZipOStream.putNextEntry(tmpAttachmentEntry);
                                    try (InputStream attStream = FileServiceFactory.getAttachmentFileService().getInputStream(attUrl.p2);) {
                                        while ((readLength = attStream.read(buffer, 0, 512)) != -1) {
                                            tempZipOStream.write(buffer, 0, readLength);
                                        }
                                    } catch (IOException e) {
                                        log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                                    }
                                    tempZipOStream.closeEntry();
                                }
                                tempZipOStream.finish();
                                String tempZipUrl = cache.saveAsUrl(entry.getKey() + ".ZIP", tempOStream.toByteArray(), 5000);

                                Pair<String, String> pair = src2JQCodeTypes.get(entry.getKey());
                                String orgFolderName;
                                if (pair == null) {
                                    orgFolderName = pair == null ?
                                            entry.getKey() + "/" + tmpNum + ".ZIP" :
                                            pair.p1 + pair.p2 + "/" + tmpNum + ".ZIP";
                                } else {
                                    orgFolderName = this.getIniRuleCode().replaceAll("&", "");
                                    orgFolderName = orgFolderName.replaceAll("enterpriseCode", pair.p1);
                                    orgFolderName = orgFolderName.replaceAll("reportTypeCode", pair.p2);
                                    orgFolderName = orgFolderName.replaceAll("year", fyNum);
                                    orgFolderName = orgFolderName.replaceAll("period", periodNum);
                                    orgFolderName = orgFolderName + "/" + tmpNum + ".ZIP";
                                }

                                ZipEntry z = new ZipEntry(orgFolderName);
                                zipOutputStream.putNextEntry(z);
                                inputStream = cache.getInputStream(tempZipUrl);
                                while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
                                    zipOutputStream.write(buffer, 0, readLength);
                                }
                                inputStream.close();
                                zipOutputStream.closeEntry();
                            } catch (IOException e) {
                                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                            }
                        }
                    }
                    zipOutputStream.finish();
                    zipUrl = cache.saveAsUrl(fileNm + ".zip", oo.toByteArray(), 5000);
                } finally {
                    if (zipOutputStream != null)
                        zipOutputStream.close();
                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            } finally {
                try {
                    if (oo != null)
                        oo.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
        if (this.isJQExport) {
            fileList.add(fileNm + ".zip");
        }
        return Collections.singletonList(zipUrl);
    }

    /**
     * 指定文件压缩
     *
     * @param fileNm       压缩文件名
     * @param fileNmUrlMap 需压缩的文件名与地址
     * @return java.lang.String
     */
    @Override
    public String zipFile(String fileNm, HashMap<String, String> fileNmUrlMap) {
        if (StringUtils.isEmpty(fileNm)) {
            fileNm = this.zipFileName;
        }
        byte[] buffer = new byte[512];
        int readLength = 0;
        int exists = 0;
        ZipOutputStream zipOutputStream;
        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        InputStream inputStream = null;
        if (cache == null)
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (!fileNmUrlMap.isEmpty()) {
            try {
                zipOutputStream = new ZipOutputStream(oo);
                try {
                    for (Map.Entry<String, String> entry : fileNmUrlMap.entrySet()) {
                        if (cache.exists(entry.getValue())) {
                            exists++;
                            ZipEntry z = new ZipEntry(entry.getKey());
                            zipOutputStream.putNextEntry(z);
                            inputStream = cache.getInputStream(entry.getValue());
                            while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
                                zipOutputStream.write(buffer, 0, readLength);
                            }
                            inputStream.close();
                            zipOutputStream.closeEntry();
                        }
                    }
                } finally {
                    if (zipOutputStream != null)
                        zipOutputStream.close();
                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            } finally {
                try {
                    if (oo != null)
                        oo.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
        if (exists > 0) {
            String zipUrl = cache.saveAsUrl(fileNm + ".zip", oo.toByteArray(), 5000);
            return zipUrl;
        }
        return null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        NewReportMultiExportService copyObj = (NewReportMultiExportService) super.clone();
        copyObj.fileContext = new ReportMultiExportService.FileContext();
        return copyObj;
    }

    public Set<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(Set<String> numbers) {
        this.numbers = numbers;
    }

    public HashMultimap<String, String> getSheetName2Name() {
        return sheetName2Name;
    }

    public void setSheetName2Name(HashMultimap<String, String> sheetName2Name) {
        this.sheetName2Name = sheetName2Name;
    }

    public List<String> getFileUrls() {
        return fileUrls;
    }

    public void setFileUrls(List<String> fileUrls) {
        this.fileUrls = fileUrls;
    }

    public TempFileCache getCache() {
        return cache;
    }

    public void setCache(TempFileCache cache) {
        this.cache = cache;
    }
}
