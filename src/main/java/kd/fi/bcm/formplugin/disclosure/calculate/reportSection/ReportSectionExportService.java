/*
 * Builds Excel output of a report template and of its compiled report data for a caller outside
 * the form layer. getTemplateExcelByInvoke turns the template's stored spread JSON into xlsx
 * bytes. getExcelDataByInvoke reads parameters with defaults and hands them to getExcelData.
 * getExcelData configures the inherited multi-export settings, then loads dimension members from
 * the caller's dimMemberMap into inherited state in a fixed order. It runs initService and exports
 * the first report info that has data. doExport_Excel returns the xlsx bytes together with JSON
 * describing the float areas of the first spread model, and the dimMemberMap field must be set
 * before any init step reads it.
 */
package kd.fi.bcm.formplugin.disclosure.calculate.reportSection;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashMultimap;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.reportSection.dto.ReportSectionAreaInfo;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @description: 部件exe引擎调用导出excel服务
 */
public class ReportSectionExportService extends NewReportMultiExportService {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportSectionExportService.class);

    /**
     * Entity number used to create blank dynamic objects; their "reportentry" and "orgentry"
     * collections become the template and organization documents passed to setTempDoc and
     * setOrgDoc.
     */
    private static String exportFormpluginId = "fidm_reportsection_export";

    /**
     * Caller-supplied member keys such as "EntityId", "YearNumber" or a page dimension number
     * followed by "Id"; getExcelData replaces the whole map on each call.
     */
    private Map<String, String> dimMemberMap = new HashMap<>(10);


    /**
     * 通过引擎调用获取当前报表的模板Excel Stream
     */
    public Map<String, Object> getTemplateExcelByInvoke(Map<String, Object> params) {
        SXSSFWorkbook workbook = new SXSSFWorkbook(500);
        try {
            Long templateId = LongUtil.toLong(params.get("templateId"));
            TemplateModel template = TemplateUtil.getTemplateModel(templateId);
            // Skips the first six characters of the stored spread JSON; the remainder is read as
            // Base64 text, GZIP-uncompressed and parsed into a spreadsheet workbook.
            String spreadjson = template.getRptSpreadJson().substring(6);
            // The decompressed bytes are decoded with the platform default charset.
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
            Workbook gcbook = SpreadUtils.getWorkbook(ssjson);
            ByteArrayOutputStream spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
            byte[] excelFileData = spreadJsonOut.toByteArray();
            // The result carries only the "excelData" key, holding the xlsx bytes of the template
            // layout without report data.
            Map<String, Object> map = new LinkedHashMap<>(2);
            map.put("excelData", excelFileData);
            return map;

        } catch (Exception ex) {
            logger.error(ex);
            // The exception is logged and rethrown unchanged; the finally block still runs.
            throw ex;
        } finally {
            workbook.dispose();
        }
    }


    /**
     * 通过引擎调用获取excel文件流和可编辑区域附着信息
     */
    public Map<String, Object> getExcelDataByInvoke(Map<String, Object> params) {
        Long modelId = LongUtil.toLong(params.get("modelId"));
        Long templateId = LongUtil.toLong(params.get("templateId"));
        // Unchecked cast: the caller must pass a non-null string-to-string map, because every init
        // step calls get on it.
        Map<String, String> dimMemberMap = (Map<String, String>) params.get("dimMemberMap");
        // Defaults apply when a key is absent: unit 1, scale -1 (no decimal pattern), source style
        // "1" and float display "3".
        int viewDataunit = 1;
        if (params.get("viewDataUnit") != null) {
            // A value that does not parse as an int, for example "2.5", falls back to 1 instead of
            // failing.
            viewDataunit = convertValueToInt(params.get("viewDataUnit"), 1);
        }
        int scale = -1;
        if (params.get("scale") != null) {
            scale = convertValueToInt(params.get("scale"), -1);
        }
        String sourceStyle = "1";
        if (params.get("sourceStyle") != null) {
            sourceStyle = params.get("sourceStyle").toString();
        }
        String floatDispay = "3";
        if (params.get("floatDispay") != null) {
            floatDispay = params.get("floatDispay").toString();
        }
        return getExcelData(modelId, templateId, dimMemberMap, viewDataunit, scale, sourceStyle, floatDispay);
    }


    public Map<String, Object> getExcelData(Long modelId, Long templateId,
                                            Map<String, String> dimMemberMap,
                                            int viewDataunit, int scale, String sourcestyle, String floatDispay) {
        try {
            String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
            this.dimMemberMap = dimMemberMap;
            // Builds the decimal pattern from the scale: scale 2 gives ".00", and any scale of 0
            // or below leaves it empty.
            String scaleStr = "";
            if (scale > 0) {
                StringBuilder buf = new StringBuilder(".");
                for (int i = 0; i < scale; i++) {
                    buf.append("0");
                }
                scaleStr = buf.toString();
            }
            /**
             * 数据处理部分请参考导出
             * kd.fi.bcm.formplugin.report.ReportMultiExportPlugin
             * ReportMultiExportService
             */
            setModelId(modelId);
            setCube(modelNumber);
            setCsl(false);
            setDataTypeMap(new HashMap<>(2));
            setViewDataunit(viewDataunit); // 单位
            // Divisor is ten to the power of the display unit, so unit 1 gives 10 and unit 4 gives
            // 10000.
            setDivisor(BigDecimal.valueOf(Math.pow(10, getViewDataunit())));
            // Fixed export settings follow: a single-report file, no packing, no splitting by
            // dimension, and the "3" file type.
            setExcelfiletype("0"); // 单一报表类型
            setFileruleStr("yearname_periodname_orgnumber"); //文件名规则
            setFiletxt("");
            setFloat(false);
            setReport(false);
            setSaveByDim(false);
            setSchemeId(0L);
            setPackDownload(false); //不打包下载
            setRptType("EIRpt#EntityInput"); //默认报表类型
            setScale(scale); //精度
            setScaleStr(scaleStr);
            setSheetruleStr("reportname");
            setSheettxt("");
            setUnweave(false);
            setPageSourceEnum(ExportPageSourceEnum.DEFAULT);
            setSourcestyle(sourcestyle);
            setFloatdispay(floatDispay);
            setFiletype("3"); //导出excel文件
            // Owner initialisation runs after the settings above and in this order. The entity
            // step and the year/period step throw KDBizException when their member cannot be
            // resolved, and that exception reaches the caller unchanged.
            setReportStatusOwner();
            initReportOwner(templateId);
            initEntityDyOwner();
            initFYPeriodDyOwner();
            initSceneDyOwner();
            initCurrencyDyOwner();
            initAuditDyOwner();
            initProcessDyOwner();
            initOtherDim(templateId);
            // Resetting the file context and sheet-name map keeps state from an earlier call on
            // this instance out of the new export.
            fileContext = new ReportMultiExportService.FileContext(); //手工清除缓存
            sheetName2Name = HashMultimap.create(); //手工清除缓存
            //为了复用业务类，设置一个无用任务
            setTaskConsumer(task -> {
                return;
            });

            initService();
            //这块不需要组织去重，一个组织只有一个数据
            for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                if (pair.getUnWeavingSize() == 0 && pair.getWeavingSize() == 0) {
                    continue;
                }
                // The result may be null when the export wrote no sheet.
                return this.doExport_Excel(pair);
            }
            String msg = ResManager.loadKDString("获取报表编制信息失败！", "ModuleDataGeneralHelper_21", "fi-bcm-formplugin");
            throw new KDBizException(msg);
        } catch (KDBizException kdBizException) {
            //上述加载已经对关键维度进行特殊提示
            throw kdBizException;
        } catch (Exception ex) {
            // Any other exception is logged with its cause and replaced by a generic
            // KDBizException; the thrown exception does not carry the original cause.
            logger.error("dm reportsection getExcelData error", ex);
            String msg = ResManager.loadKDString("调用报表编制最新数据失败！", "ModuleDataGeneralHelper_17", "fi-bcm-formplugin");
            throw new KDBizException(msg);
        }
    }


    /**
     * Wraps the single template into one "reportentry" row; when the template lookup returns
     * nothing, the template document is left unset.
     */
    private void initReportOwner(Long templateId) {
        Object[] tempIds = new Object[]{templateId};
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        if (map.size() > 0) {
            //导出excel的时候，需要保证excelsheet的顺序,所以用linkhashmap
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            for (Object id : tempIds) {
                sortMap.put(id, map.get(id));
            }
            DynamicObject source = BusinessDataServiceHelper.newDynamicObject(exportFormpluginId);
            DynamicObjectCollection entryEntity = source.getDynamicObjectCollection("reportentry");
            for (Map.Entry<Object, DynamicObject> objectEntry : sortMap.entrySet()) {
                DynamicObject newReport = new DynamicObject(entryEntity.getDynamicObjectType());
                newReport.set("report_number", objectEntry.getValue());
                entryEntity.add(newReport);
            }
            this.setTempDoc(entryEntity);
        }
    }

    /**
     * Requires a positive "EntityId". It fills one "orgentry" row per loaded entity member and
     * sets the consolidation scheme view when the member has a valid scheme; otherwise it throws
     * "organization information cannot be empty".
     */
    private void initEntityDyOwner() {
        Long entityId = LongUtil.toLong(dimMemberMap.get("EntityId"));
        if (entityId > 0) {
            List<Long> orgIds = new ArrayList<>(2);
            orgIds.add(entityId);
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                    "number,name,isleaf," + "currency.number,cslscheme.id", new QFilter[]{new QFilter("id", "in", orgIds.toArray())});
            DynamicObject cslschemeDy = null;
            DynamicObject source = BusinessDataServiceHelper.newDynamicObject(exportFormpluginId);
            DynamicObjectCollection entryEntity = source.getDynamicObjectCollection("orgentry");
            for (Map.Entry<Object, DynamicObject> objectEntry : orgMap.entrySet()) {
                DynamicObject newOrg = new DynamicObject(entryEntity.getDynamicObjectType());
                newOrg.set("org_number", objectEntry.getValue());
                newOrg.set("number", objectEntry.getValue().getString("number"));
                newOrg.set("name", objectEntry.getValue().getString("name"));

                // Base type and member range are fixed literals for every row.
                newOrg.set("basetype", "0");
                newOrg.set("membrange", "10");
                newOrg.set("cynumber", objectEntry.getValue().getString("currency.number"));
                entryEntity.add(newOrg);

                // If several entities were loaded, the last one with a valid scheme id decides the
                // scheme; with one id there is at most one.
                Long cslschemeId = objectEntry.getValue().getLong("cslscheme.id");
                if (LongUtil.isvalidLong(cslschemeId)) {
                    cslschemeDy = BusinessDataServiceHelper.loadSingle(cslschemeId, "bcm_cslscheme");
                }
            }
            this.setOrgDoc(entryEntity);
            if (cslschemeDy != null) {
                this.setCslscheme_view(cslschemeDy);
            }
            return;
        }
        throw new KDBizException(ResManager.loadKDString("组织信息不能为空！", "ModuleDataGeneralHelper_18", "fi-bcm-formplugin"));
    }

    /**
     * ProcessNumber registers a null placeholder in processMap when absent. A positive ProcessId
     * then loads the member, sets it as the current process and stores it under its own number. If
     * that number equals ProcessNumber, the placeholder is replaced; otherwise both keys remain
     * and the first maps to null.
     */
    private void initProcessDyOwner() {
        Long processId = LongUtil.toLong(dimMemberMap.get("ProcessId"));
        String processNumber = dimMemberMap.get("ProcessNumber");

        if (StringUtils.isNotEmpty(processNumber)
                && !processMap.containsKey(processNumber)) {
            processMap.put(processNumber, null);
        }


        if (processId > 0) {
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree",
                    new QFilter("model", "=", getModelId()).and("id", "=", processId).toArray());
            this.process = memDy;
            if (memDy != null) {
                processMap.put(memDy.getString("number"), memDy);
            }
        }

    }

    /**
     * Year and period are looked up by id within the current model, and either one missing aborts
     * with a KDBizException.
     */
    private void initFYPeriodDyOwner() {

        Long yearId = LongUtil.toLong(dimMemberMap.get("YearId"));
        String yearNumber = dimMemberMap.get("YearNumber");

        Long periodId = LongUtil.toLong(dimMemberMap.get("PeriodId"));
        String periodNumber = dimMemberMap.get("PeriodNumber");

        DynamicObject yearMemDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree",
                new QFilter("model", "=", getModelId()).and("id", "=", yearId).toArray());
        if (yearMemDy == null) {
            throw new KDBizException(ResManager.loadKDString("财年信息不能为空！", "ModuleDataGeneralHelper_19", "fi-bcm-formplugin"));
        }

        DynamicObject periodMemDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                new QFilter("model", "=", getModelId()).and("id", "=", periodId).toArray());
        if (periodMemDy == null) {
            throw new KDBizException(ResManager.loadKDString("期间信息不能为空！", "ModuleDataGeneralHelper_20", "fi-bcm-formplugin"));
        }
        List<FYPeriodPair> fyPeriodPairs = new ArrayList<>(2);
        // The pair key joins the caller's year and period numbers with "|", not the numbers of the
        // loaded members.
        FYPeriodPair fyPeriodPair = new FYPeriodPair(yearNumber + "|" + periodNumber, yearMemDy, periodMemDy);
        fyPeriodPairs.add(fyPeriodPair);
        this.setFyPeriodPairs(fyPeriodPairs);
        // Start and end are set to the same year and period, so the export covers exactly one
        // period.
        this.setStartYear(yearMemDy);
        this.setStartPeriod(periodMemDy);
        this.setEndYear(yearMemDy);
        this.setEndPeriod(periodMemDy);
    }

    private void initAuditDyOwner() {
        //审计跟踪维度
        Long auditTrailId = LongUtil.toLong(dimMemberMap.get("AuditTrailId"));
        DynamicObject memDy;
        // As with the other dimensions, only a positive audit trail id goes through the id lookup.
        // A zero, negative or null id selects the "ATTotal" member.
        if (auditTrailId != null && auditTrailId > 0) {

            memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                    new QFilter("model", "=", getModelId()).and("id", "=", auditTrailId).toArray());


            // A lookup that finds nothing leaves audittrial null and adds no map entry.
            this.audittrial = memDy;
            if (memDy != null) {
                auditMap.put(memDy.getString("number"), audittrial);
            }

        } else {
            String number = "ATTotal";
            // 未指定审计跟踪维度成员，默认选合计；模型没有审计跟踪维度时新建一个合计成员
            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(this.getModelId());
            if (existAuditTrailDimension) {
                memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                        new QFilter("model", "=", getModelId()).and("number", "=", number).toArray());
                this.audittrial = memDy;

            } else {
                // This member is a new, unsaved object with only its number set, so later code
                // still finds an "ATTotal" entry.
                memDy = BusinessDataServiceHelper.newDynamicObject("bcm_audittrialmembertree");
                memDy.set("number", number);
                this.audittrial = memDy;

            }
            // In both default branches the entry is keyed by "ATTotal", whatever the loaded
            // member's own number is.
            auditMap.put(number, audittrial);

        }

    }

    /**
     * Loads every currency member of the model into cyNumber2Dy, keyed by number; if two members
     * share a number, the last one loaded wins.
     */
    private void initCurrencyDyOwner() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        QFilter f = new QFilter("model", "=", getModelId());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree",
                selectProperties, new QFilter[]{f});
        for (DynamicObject value : map.values()) {
            cyNumber2Dy.put(value.getString("number"), value);
        }
        //币种信息
        Long currencyId = LongUtil.toLong(dimMemberMap.get("CurrencyId"));
        // Only a positive "CurrencyId" sets the current currency and its view; otherwise both keep
        // their previous values.
        if (currencyId > 0) {

            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                    new QFilter("model", "=", getModelId()).and("id", "=", currencyId).toArray());
            this.cyDy = memDy;
            this.setCyObj_view(memDy);

        }
    }

    /**
     * A positive "ScenarioId" sets both the scene and its view before initSceneDy runs;
     * initSceneDy runs in every case.
     */
    private void initSceneDyOwner() {
        Long scenarioId = LongUtil.toLong(dimMemberMap.get("ScenarioId"));
        DynamicObject memDy;
        if (scenarioId > 0) {
            memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_scenemembertree", new QFilter("model", "=", getModelId()).and("id", "=", scenarioId).toArray());
            this.scene = memDy;
            this.scene_view = memDy;
        }
        //场景信息
        this.initSceneDy();
    }

    /**
     * Limits exported reports to four statuses: weaving, complete, committed and returned.
     */
    private void setReportStatusOwner() {
        List<String> status = new ArrayList<>(10);
        status.add(ReportStatusEnum.WEAVING.status());
        status.add(ReportStatusEnum.COMPLETE.status());
        status.add(ReportStatusEnum.COMMIT.status());
        status.add(ReportStatusEnum.BACK.status());

        this.setReportStatus(status);
    }

    /**
     * Resolves every page dimension not handled by the dedicated init steps. For a dimension
     * numbered D, it reads key D + "Id" from dimMemberMap and loads that member from the
     * dimension's member entity. Blank ids and unknown members are skipped.
     */
    private void initOtherDim(Long templateId) {
        try {
            //只关注上下文中参数字符串转成dy
            Map<String, DynamicObject> newDimItemMap = new LinkedHashMap<>(10);
            TemplateModel template = TemplateUtil.getTemplateModel(templateId);
            for (PageDimensionEntry pageDimensionEntry : template.getPageDimensionEntries()) {
                if (pageDimensionEntry.getDimension() == null) {
                    continue;
                }
                String dimNumber = pageDimensionEntry.getDimension().getNumber();
                if ("Entity".equalsIgnoreCase(dimNumber)
                        || "Process".equalsIgnoreCase(dimNumber)
                        || "Year".equalsIgnoreCase(dimNumber)
                        || "Period".equalsIgnoreCase(dimNumber)
                        || "AuditTrail".equalsIgnoreCase(dimNumber)
                        || "Currency".equalsIgnoreCase(dimNumber)
                        || "Scenario".equalsIgnoreCase(dimNumber)
                ) {
                    // These seven dimensions are resolved by the dedicated init methods above.
                    continue;
                }

                //dm单维度存在多成员维度，所以用字符串类型
                String memberId = dimMemberMap.get(dimNumber + "Id");
                if (StringUtils.isEmpty(memberId)) {
                    continue;
                }
                DynamicObject memberDy = BusinessDataServiceHelper
                        .loadSingle(LongUtil.toLong(memberId),
                                pageDimensionEntry.getDimension().getMemberEntityNumber());
                if (memberDy == null) {
                    continue;
                }
                newDimItemMap.put(dimNumber, memberDy);
            }
            // The dimension item map is replaced only when at least one member was found.
            if (newDimItemMap.size() > 0) {
                this.setDimNum2Items(newDimItemMap);
            }
        } catch (Exception ex) {
            // Any failure here is logged as a warning and swallowed, so the export continues
            // without the extra dimension members.
            log.warn("fidm  initOtherDim Exception:" + ex);
        }
    }

    private Map<String, Object> doExport_Excel(ReportExportInfo pair) {
        SXSSFWorkbook workbook = new SXSSFWorkbook(500);
        List<SpreadManager> spreadModelList = new ArrayList<>(100);
        try {
            // Clears sheet-name bookkeeping so sheet naming starts fresh for this file.
            sheetName2Name.clear();
            this.setCurrentFileInfo(pair);

            FileInfo fileInfo = new FileInfo(null, 0);
            fileInfo.setReportDataType(pair.getReportDataType());

            // Keeps the sorted template numbers that match a known template, each added once
            // through the first match.
            List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);
            for (String str : numSeqListSort) {
                for (DynamicObject obj : this.tempReportInfo.getAllTemps().values()) {
                    if (obj.getString("number").equals(str)) {
                        fileInfo.getNumSeqList().add(obj.getString("number"));
                        break;
                    }
                }
            }

            // With the excel file type "0" set in getExcelData, the loop runs over template
            // numbers; types "1" and "2" would run over organization ids.
            for (String number : "2".equals(this.excelfiletype) ? this.tempReportInfo.getOrgIds() :
                    "1".equals(this.excelfiletype) ? this.tempReportInfo.getOrgIds() : fileInfo.getNumSeqList()) {
                try (TraceSpan ts = Tracer.create("rpt_export","rpt_export")){
                    ts.addTag("count", "doExport_Excel");
                    // Each call may return a different workbook, which replaces the current one,
                    // and adds its spread models to spreadModelList.
                    workbook = initUnWeavingReport(this.tempReportInfo, fileInfo, pair, null, number, workbook, spreadModelList);
                    // Weaving reports are added unless the page source is WORKPAPER; getExcelData
                    // sets DEFAULT, so both kinds run.
                    if (ExportPageSourceEnum.WORKPAPER.getIndex() != this.getPageSourceEnum().getIndex()) {
                        workbook = initWeavingReport(this.tempReportInfo, fileInfo, pair, null, number, workbook, spreadModelList);
                    }
                }
            }
            // An empty file name means no report was produced, for example when the organization
            // has no assigned template or lacks data permission.
            if (StringUtils.isEmpty(fileInfo.getFileName())) {
                String msg = ResManager.loadKDString("获取编制报表信息失败，可能组织未分配模板或者输入维度成员数据权限导致！", "ModuleDataGeneralHelper_22", "fi-bcm-formplugin");
                throw new KDBizException(msg);
            }

            String fileName = fileInfo.getFileName();

            String replace = "filterdim";
            // Removes only the first "filterdim" occurrence from the file name.
            fileName = fileName.replaceFirst(replace, "");
            fileInfo.setFileName(fileName);
            // When no sheet was written, null is returned before any bytes are produced.
            if (fileInfo.getSheetIndex() == 0) {
                return null;
            }

            byte[] excelFileData = saveToBytes(workbook);
            // Area data comes from the spread models gathered during the loop and is returned as a
            // JSON string beside the bytes.
            List<ReportSectionAreaInfo> floatArea = getFloatArea(spreadModelList);
            Map<String, Object> map = new LinkedHashMap<>(2);
            map.put("excelData", excelFileData);
            map.put("areaData", JSON.toJSONString(floatArea));
            return map;
        } finally {
            workbook.dispose();
        }
    }

    /**
     * 获取可编辑区域附着信息
     */
    private List<ReportSectionAreaInfo> getFloatArea(List<SpreadManager> spreadModelList) {
        // Reads only the first spread manager. For each non-null position info it records the
        // original range, the current range and the range strings of its float data areas; a
        // missing list, manager or position set gives an empty list.
        List<ReportSectionAreaInfo> floatAreas = new ArrayList<>(10);
        if (spreadModelList == null || spreadModelList.size() == 0) {
            return floatAreas;
        }
        SpreadManager spreadManager = spreadModelList.get(0);
        if (spreadManager.getAreaManager() == null ||
                spreadManager.getAreaManager().getPostionInfoSet() == null) {
            return floatAreas;
        }
        for (PositionInfo p : spreadManager.getAreaManager().getPostionInfoSet()) {
            if (p == null) {
                continue;
            }
            List<String> basePoints = new ArrayList<>(100);
            for (RangeModel rangeModel : p.getFloatDataArea()) {
                basePoints.add(rangeModel.getAreaRangeStr());
            }
            ReportSectionAreaInfo areaInfo = new ReportSectionAreaInfo();
            areaInfo.setOriginalArea(p.getOriginalAreaRange());
            areaInfo.setArea(p.getAreaRange());
            areaInfo.setFloatAreas(basePoints);
            floatAreas.add(areaInfo);
        }
        return floatAreas;
    }

    /**
     * Writes the workbook into memory, and the finally block always disposes and closes it. On a
     * write IOException the error is logged and null is returned.
     */
    private byte[] saveToBytes(SXSSFWorkbook workbook) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();// 用于缓存字节数组

        try {
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            this.log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (workbook != null) {
                    try {
                        // Disposing removes the temporary files behind the streaming workbook;
                        // close then releases the workbook itself.
                        workbook.dispose();
                        workbook.close();
                    } catch (IOException closeException) {
                        this.log.warn("saveToBytes IOException:" + closeException);
                    }
                }
            } catch (IOException streamException) {
                this.log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(streamException, 20));
            }
        }

        return null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Parses the string form of the value, so Integer 5 and "5" both give 5. A null value, or text
     * such as "3.0" or " 3", gives the default.
     */
    private static Integer convertValueToInt(Object value, int defaultVal) {
        Integer val = defaultVal;
        if (value == null) {
            return val;
        }
        try {
            val = Integer.valueOf(value.toString());
        } catch (Exception ex) {
            val = defaultVal;
        }
        if (val == null) {
            val = defaultVal;
        }
        return val;
    }


}
