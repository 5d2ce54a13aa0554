package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.ExportGCExcelCache;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Holds the options and per-run state of one multi-report export; fields such as currentRptId,
 * currentSheetMsg and fileContext are overwritten for every sheet.
 */
public class ReportMultiExportService implements Serializable {

    long modelId = 0L;
    protected TempReportInfo tempReportInfo;
    protected AtomicInteger completeSheet = new AtomicInteger(0);
    private static final long serialVersionUID = 5837583443464601633L;

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    protected static final String NUMBER = "number";
    public static final String SPLITSTR = "|";
    protected static final String MODEL = "model";

    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String FORMULA = "formula";
    protected static final String VALUE = "value";

    protected static final String ORG_ENTRY = "orgentry";
    protected static final String REPORT_ENTRY = "reportentry";

    protected List<String> dimNums = new ArrayList<>(16);

    protected List<String> rNumbers = new ArrayList<>(16);
    protected HashMultimap<String, String> sheetName2Name = HashMultimap.create();

    protected Set<String> numbers;
    protected DynamicObject audittrial;
    protected DynamicObject process;
    protected DynamicObject scene;
    protected DynamicObject cslscheme_view;
    protected DynamicObject cyDy;

    protected DynamicObject scene_view;
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);

    protected List<String> reportStatus;
    protected List<String> mcStatus;
    protected DynamicObject startYear;
    protected DynamicObject endYear;
    protected DynamicObject startPeriod;
    protected DynamicObject endPeriod;
    protected DynamicObjectCollection tempDoc;
    protected DynamicObjectCollection orgDoc;
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();
    protected String excelfiletype;
    protected List<FYPeriodPair> fyPeriodPairs;
    protected Map<String, DynamicObject> auditMap = new HashMap<>(16);
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);
    protected List<Long> unExportOrgs = new ArrayList<>(10);
    protected boolean isJQExport = false;
    protected boolean isExportINI = false;
    protected boolean isMergeINI = false;
    protected boolean isExportXml = false;
    // 是否对枚举数据进行格式化
    protected boolean isFormatEnum = false;

    protected Long isSchemeId = 0L;
    protected Map<String, String> fileNm2OrgMap = new LinkedHashMap<>(16);
    protected HashMap<String, List<FloatAreaInfo>> nexusMap = new HashMap<>(16);
    protected boolean isReport = false;
    protected String fileAddress;
    protected List<String> fileList = new ArrayList<>(16);
    protected Set<String> noEffectiveOrg = new HashSet<>(16);
    public HashMap<String, String> fileNm2UrlMap = new HashMap<>(16);
    protected String zipFileName = "unname";
    boolean unweave;
    protected boolean isPackDownload = false;
    protected String sourcestyle = "1";
    protected String floatdispay = "1";
    protected String filetype = "3";
    protected boolean keepSomeSetting;
    public Map<String, String> rptNum2Defined = new HashMap<>(16);
    public Map<String, String> rptName2Defined = new HashMap<>(16);
    public Map<String, Map<String, String>> jqOrgMappingsingleMap;
    public Map<String, Set<String>> reportData2OrgMap;
    protected Set<String> dataCells = new HashSet<>(16);
    private Consumer<Integer> taskConsumer;
    public long currentRptId = 0L;
    protected ExportGCExcelCache excelCache;
    ReportExportInfo currentFileInfo = null;
    protected String watermark;
    protected boolean isFilterEfftiveOrg = true;
    protected boolean needCheckOrgPerm = true;
    protected boolean fromAEF = false;
    protected AtomicReference<String> currentSheetMsg = new AtomicReference<>();

    /**
     * Rewrites each mapping's REPORTDATATYPE code to its display name from the data selection
     * scheme "2" of the current model, so modelId must be set first. The caller's inner maps are
     * changed in place; codes with no non-empty name are left as they were.
     */
    public void setJqOrgMappingsingleMap(Map<String, Map<String, String>> jqOrgMappingsingleMap) {
        //把更改的数据类型进行替换
        ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
        Map<String, String> nameMap = rdss.getNames();
        jqOrgMappingsingleMap.forEach((k, v) -> {
            String name = nameMap.get(v.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
            if (StringUtils.isNotEmpty(name)) {
                v.put(ExportFileRuleEnum.REPORTDATATYPE.getCode(), name);
            }
        });
        this.jqOrgMappingsingleMap = jqOrgMappingsingleMap;
    }

    public void setReportData2OrgMap(Map<String, Set<String>> reportData2OrgMap) {
        this.reportData2OrgMap = reportData2OrgMap;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public Consumer<Integer> getTaskConsumer() {
        return taskConsumer;
    }

    public String getIniRuleCode() {
        return iniRuleCode;
    }

    public void setIniRuleCode(String iniRuleCode) {
        this.iniRuleCode = iniRuleCode;
    }

    int viewDataunit = 0;
    String iniRuleCode = "";
    int tmpDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;  // 报表数据单位: 单位
    String scaleStr = "";
    String newscaleStr = "";
    int scale = 2;
    private Map<String, Object> jsonChange = new HashMap(16);
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap(16);

    Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);
    protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);
    protected Map<String, DynamicObject> defDimNum2Items = new HashMap<>(16);


    protected FileContext fileContext = new FileContext();
    protected static final String tracer_type = "rpt_export";
    protected static final String audit_name = "rpt_exportCount";

    public static class FileContext implements Serializable {
        protected boolean isReport = false; //导出报表
        protected boolean isFloat = false;//导出浮动表
        protected boolean isSaveByDim = false;//多维表
        // 是否分sheet存放
        protected boolean unweave = true;

        public boolean isUnweave() {
            return unweave;
        }

        public void setUnweave(boolean unweave) {
            this.unweave = unweave;
        }

        public boolean isReport() {
            return isReport;
        }

        public boolean isFloat() {
            return isFloat;
        }

        public boolean isSaveByDim() {
            return isSaveByDim;
        }

        public void setReport(boolean report) {
            isReport = report;
        }

        public void setFloat(boolean aFloat) {
            this.isFloat = aFloat;
        }

        public void setSaveByDim(boolean saveByDim) {
            this.isSaveByDim = saveByDim;
        }
    }

    public boolean isKeepSomeSetting() {
        return keepSomeSetting;
    }

    public void setKeepSomeSetting(boolean keepSomeSetting) {
        this.keepSomeSetting = keepSomeSetting;
    }

    public void initService() {
        Set<Long> tempIds = tempDoc.stream().map(t -> t.getLong("report_number_id")).collect(Collectors.toSet());
        for (FYPeriodPair pair : fyPeriodPairs) {
            Map<Long, Long> source2Rights = new HashMap<>(16);
            // For a work paper source every template maps to itself; other sources resolve the
            // version-specific template for each fiscal year and period pair.
            if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
                // 引用工作底稿时，模板id映射为自身
                for (Long id : tempIds) {
                    source2Rights.put(id, id);
                }

            } else {
                source2Rights = TemplateUtils.getRightTplIdByVersioned(modelId, pair.getFy().getLong("id"),
                        pair.getPeriod().getLong("id"), tempIds);
            }
            // srcTmp2RightId is keyed by the pair key and the source template id, and yields the
            // template id to load for that period.
            for (Map.Entry<Long, Long> entry : source2Rights.entrySet()) {
                srcTmp2RightId.put(pair.getKey(), entry.getKey(), entry.getValue());
            }
        }
        // dimNums lists every dimension number except MULTIGAAP.
        dimNums = Arrays.stream(DimTypesEnum.values()).map(d -> d.getNumber()).collect(Collectors.toList());
        dimNums.remove(DimTypesEnum.MULTIGAAP.getNumber());
        tempReportInfo = getTempReportInfo(orgDoc, fyPeriodPairs);

        // If a report number repeats, the first defined number and name are kept.
        rptNum2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"), v -> v.getString("definednumber"), (o1, o2) -> o1));
        rptName2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"), v -> v.getString("definedname"), (o1, o2) -> o1));
        int pSheetSize = 0;
        // The total sheet count is the sum of woven and unwoven sheets over all export infos, e.g.
        // 3 + 2 and 1 + 0 give 6.
        for (ReportExportInfo exportInfo : tempReportInfo.getExportInfos()) {
            pSheetSize += exportInfo.getWeavingSize() + exportInfo.getUnWeavingSize();
            // Woven entries also map their own template id to itself under the weaving key, so
            // lookups by that key resolve without a versioned lookup.
            for (Map.Entry<String, DynamicObject> entry : exportInfo.getWeavings().entrySet()) {
                srcTmp2RightId.put(entry.getKey(), entry.getValue().getLong("template.id"),
                        entry.getValue().getLong("template.id"));
            }
        }
        tempReportInfo.setSize(pSheetSize);
        numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        dealProgress(false);
    }

    /**
     * Each ReportExportInfo becomes one entry in a single zip. If there are no export infos, no
     * exception is thrown and downloadFile receives a null fileInfo.
     */
    public String doMultiExport() {
        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(oo);
        // Keeps at most 10000 rows per sheet in memory; POI flushes older rows to temporary files.
        SXSSFWorkbook workbook = new SXSSFWorkbook(10000);
        FileInfo fileInfo = null;
        try {
            boolean flag = false;
            int pSize = tempReportInfo.getExportInfos().size();
            int tag = 0;
            for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                tag++;
                fileInfo = new FileInfo(null, 0);//每个多维表都是一个文件


                // 按模板序号排序
                List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);
                // numSeqList keeps the iteration order of allTemps; numSeqListSort only decides
                // which numbers are taken.
                for (DynamicObject obj : tempReportInfo.getAllTemps().values()) {
                    for (String str : numSeqListSort) {
                        if (obj.getString(NUMBER).equals(str)) {
                            fileInfo.getNumSeqList().add(obj.getString(NUMBER));
                            break;
                        }
                    }
                }
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Excel file types "1" and "2" iterate over org ids; any other type iterates
                    // over template numbers.
                    for (String number : "2".equals(excelfiletype) ? tempReportInfo.getOrgIds() :
                            "1".equals(excelfiletype) ? tempReportInfo.getOrgIds() : fileInfo.getNumSeqList()) {
                        initUnWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
                        initWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
                    }
                    // Files without sheets are skipped until the first file with sheets has been
                    // written.
                    if (fileInfo.getSheetIndex() == 0 && !flag) {
                        continue;
                    }
                    if (fileInfo.getSheetIndex() != 0) {
                        flag = true;
                        // The closing braces are appended to the buffered content before it is
                        // written into the zip.
                        out.write("}}".getBytes(StandardCharsets.UTF_8));
                        refreshSpread(fileInfo.getFileName(), out.toByteArray(), zipOutputStream);
                    } else if (!flag && tag == pSize) {
                        throw new KDBizException(ResManager.loadKDString("当前过滤条件无报表导出。", "ReportMultiExportService_0", FI_BCM_FORMPLUGIN));
                    }
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                }
            }
        } finally {
            try {
                if (zipOutputStream != null) {
                    // The current entry is closed before the stream so the zip is finished before
                    // the buffer is read.
                    zipOutputStream.closeEntry();
                    zipOutputStream.close();
                }
                if (oo != null) {
                    oo.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.toString(e));
            }
        }
        return downloadFile(oo, fileInfo);
    }

    /**
     * Collects the templates named by the unwoven keys (only when unweave is on) and by the woven
     * keys, then sorts their numbers by "sequence" ascending. A non-empty rNumbers is returned as
     * it stands and overrides this order.
     */
    public List<String> sortTemplateSeqByNumber(Map<Object, DynamicObject> allTemps, ReportExportInfo pair) {
        List<DynamicObject> templs = new ArrayList<>();
        List<String> numSeqList;
        if (fileContext.unweave && pair.getUnweavings() != null) {
            for (String notExitReportkey : pair.getUnweavings()) {
                String[] strs = notExitReportkey.split("\\|");
                // Keys are "|"-separated and field 3 holds the template id.
                String tempid = strs[3];
                DynamicObject temp = allTemps.get(Long.parseLong(tempid));
                templs.add(temp);
            }
        }
        if (pair.getWeavings() != null) {
            for (Map.Entry<String, DynamicObject> entry : pair.getWeavings().entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                String tempid = strs[3];
                DynamicObject temp = allTemps.get(Long.parseLong(tempid));
                templs.add(temp);
            }
        }

        if (rNumbers.isEmpty()) {
            numSeqList = templs.stream().sorted(Comparator.comparing(t -> t.getInt("sequence"))).map(t -> t.getString(NUMBER)).collect(Collectors.toList());
        } else {
            numSeqList = rNumbers;
        }
        return numSeqList;
    }

    /**
     * Splits a "|"-separated report key. Field 2 is the org id and field 3 the template id, so a
     * key with fewer than four fields makes these getters throw.
     */
    public static class KeyParamProvider {
        String key;
        String[] strs;

        public KeyParamProvider(String key) {
            this.key = key;
            strs = key.split("\\|");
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


    /**
     * Starts each call with an empty spread model list.
     */
    public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo,
                                             ReportExportInfo reportExportInfo,
                                             ByteArrayOutputStream out, String number,
                                             SXSSFWorkbook workbook) {
        return initUnWeavingReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                new ArrayList<>(20));
    }

    public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo,
                                             ReportExportInfo reportExportInfo,
                                             ByteArrayOutputStream out, String number,
                                             SXSSFWorkbook workbook, List<SpreadManager> spreadModels) {
        // Unwoven reports are exported only when unweave is on. The workbook is reassigned because
        // each sheet call returns the one to keep using.
        if (fileContext.unweave && reportExportInfo.getUnweavings() != null) {
            for (String unweavingKey : reportExportInfo.getUnweavings()) {
                workbook = initUnWeavingReportSheet(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, unweavingKey);
            }
        }
        return workbook;
    }

    public SXSSFWorkbook initUnWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo,
                                                  ReportExportInfo reportExportInfo,
                                                  ByteArrayOutputStream out, String number,
                                                  SXSSFWorkbook workbook, List<SpreadManager> spreadModels, String reportKey) {
        // Progress is reported as false here and as true at the end. The early returns below skip
        // the true call.
        dealProgress(false);

        KeyParamProvider keyProvider = new KeyParamProvider(reportKey);
        String tempid = keyProvider.getTempId();
        long orgid = Long.parseLong(keyProvider.getOrgId());
        DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.parseLong(tempid));
        FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.strs,
                tempDy);
        // With no matching fiscal year and period pair, the sheet is skipped and the workbook is
        // returned unchanged.
        if (currenctfp == null) {
            return workbook;
        }


        // With no template resolved for this period, the sheet is skipped.
        Long lTempid = getLongTempid(currenctfp, tempid, null);
        if (lTempid == null) {
            return workbook;
        }
        TemplateModel temp = ModelDataProvider.getTemplateModel(lTempid);
        DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
        initProcessMember(currentOrg, processMap);
        // The first six characters of the stored spread JSON are dropped, so a shorter string
        // throws.
        String spreadjson = temp.getRptSpreadJson().substring(6);
        // currentRptId holds the resolved template id, not the source id from the key.
        currentRptId = lTempid;
        fileContext.isSaveByDim = temp.isSaveByDim();
        // The message has the form "pairKey|orgId" and identifies the sheet being built.
        currentSheetMsg.set(currenctfp.getKey() + "|" + currentOrg.getString("id"));
        workbook = getWorkBookForUnWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                spreadModels, currenctfp, temp, currentOrg, spreadjson);
        dealProgress(true);
        return workbook;
    }

}
