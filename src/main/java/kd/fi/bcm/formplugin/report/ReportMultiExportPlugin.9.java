package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

/**
 * 报表批量导出Plugin
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    /**
     * Defaults to the model field name of the start period.
     */
    protected String periodKey = "startperiod";
    protected String iniRuleCode = "";
    protected DynamicObject audittrial;
    protected DynamicObject process;
    protected DynamicObject scene;
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    protected boolean isFloat = false;
    protected boolean isSaveByDim = false;
    /**
     * Default naming rule for sheets, used when no other sheet rule applies.
     */
    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");
    /**
     * Default naming rule for files: year name, period name, then org number.
     */
    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");
    protected String fileAddress;
    protected String entityflowstatus;
    public boolean isPackDownload = false;
    protected boolean isExportINI = false;
    protected boolean isMergeINI = false;
    protected boolean isExportXml = false;
    protected boolean isFormatEnum = false;
    Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);
    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);

    int viewDataunit = 0;
    /**
     * Divisor and scale start as a factor of one and two decimals, so values pass through unscaled
     * until changed.
     */
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";
    int scale = 2;

    public boolean isReport = false;
    String excelfiletype;
    List<FYPeriodPair> fyPeriodPairs;
    Map<String, DynamicObject> auditMap = new HashMap<>(16);
    Map<String, DynamicObject> processMap = new HashMap<>(16);
    String rptType = null;
    protected DynamicObject startYear;
    protected DynamicObject endYear;
    protected DynamicObject startPeriod;
    protected DynamicObject endPeriod;
    protected DynamicObjectCollection tempDoc;
    protected DynamicObjectCollection orgDoc;
    protected String sourcestyle = "1";
    protected String floatdisplay = "0";
    // 文件类型
    protected String filetype = "3";
    // 报表类型
    protected String reportDataType = "ERpt#ATTotal";
    // 水印
    protected String watermark;
    protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);

    boolean unweave = false;

    /**
     * The getter hands out this live map, so callers share and mutate the same cache.
     */
    private final HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /**
     * Starts true until changed elsewhere in the plugin.
     */
    boolean isCsl = true;

    DynamicObject cyObj_view = null;

    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    DynamicObject scene_view;
    DynamicObject cslScheme_view;

    // 报表状态
    public List<String> getReportStatus() {
        // One entry is added per ticked box, always in the order weaving, complete, commit, back.
        // The list is empty when none is ticked. Each box must hold a non-null Boolean, or
        // unboxing throws.
        List<String> status = new ArrayList<>(10);
        if ((Boolean) this.getModel().getValue("box_weaving")) {
            status.add(ReportStatusEnum.WEAVING.status());
        }
        if ((Boolean) this.getModel().getValue("box_complete")) {
            status.add(ReportStatusEnum.COMPLETE.status());
        }
        if ((Boolean) this.getModel().getValue("box_commit")) {
            status.add(ReportStatusEnum.COMMIT.status());
        }

        if ((Boolean) this.getModel().getValue("box_back")) {
            status.add(ReportStatusEnum.BACK.status());
        }
        return status;
    }

    /**
     * Builds one "yearNumber|periodNumber" pair for every year and period inside the selected
     * range. Start and end year and period must be set on the model, or this throws.
     */
    public List<FYPeriodPair> initAllFYPeriodPair() {
        List<DynamicObject> years = this.getEffectiveYear();
        List<DynamicObject> periods = this.getEffectivePeriod();

        // These locals shadow the fields of the same name. The fields are left unchanged here.
        DynamicObject startYear = (DynamicObject) this.getModel().getValue("startyear");
        String startYearNumber = startYear.getString("number");
        DynamicObject endYear = (DynamicObject) this.getModel().getValue("endyear");
        String endYearNumber = endYear.getString("number");
        // When start and end year match, every match falls into the start-year branch, so the
        // end-year branch never runs.
        boolean isOneYear = startYearNumber.equals(endYearNumber);

        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        String endPeriodNumber = endPeriod.getString("number");
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        String startPeriodNumber = startPeriod.getString("number");
        // Start-year candidates come from largePs and end-year candidates from lessPs. Middle
        // years use the full effective period list.
        List<DynamicObject> lessPs = this.getLessEffectivePeriod(periods);
        List<DynamicObject> largePs = this.getLargeEffectivePeriod(periods);
        List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);
        for (DynamicObject year : years) {
            String yearStr = year.getString("number");
            // Period bounds are checked with String.compareTo, so period numbers must sort
            // correctly as text.
            if (startYearNumber.equals(yearStr)) {
                for (DynamicObject largeP : largePs) {
                    String periodNumber = largeP.getString("number");
                    // Within a single year, only periods from the start period through the end
                    // period, both inclusive, are kept.
                    if (isOneYear
                            && (periodNumber.compareTo(startPeriodNumber) >= 0) &&
                            (periodNumber.compareTo(endPeriodNumber) <= 0)) {
                        // startYearNumber equals yearStr in this branch, so the key still carries
                        // the year being visited.
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"),
                                year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    } else {
                        // Across several years, the start year keeps every candidate period from
                        // the start period onward, with no upper bound.
                        if (!isOneYear && (periodNumber.compareTo(startPeriodNumber) >= 0)) {
                            FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"),
                                    year, largeP);
                            fyPeriodKeys.add(fyPeriodPair);
                        }
                    }
                }
            } else if (endYearNumber.equals(yearStr)) {

                for (DynamicObject lessP : lessPs) {
                    String periodNumber = lessP.getString("number");
                    // The end year keeps candidate periods up to and including the end period,
                    // with no lower bound.
                    if ((periodNumber.compareTo(endPeriodNumber) <= 0)) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(endYearNumber + "|" + lessP.getString("number"),
                                year, lessP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else {

                // Years strictly between start and end get every effective period.
                for (DynamicObject dynamicObject : periods) {
                    FYPeriodPair fyPeriodPair = new FYPeriodPair(yearStr + "|" + dynamicObject.getString("number"),
                            year, dynamicObject);
                    fyPeriodKeys.add(fyPeriodPair);
                }
            }
        }
        return fyPeriodKeys;
    }

    /**
     * Indexes this model's currency members by number. The map is never cleared, so a later call
     * only adds entries or overwrites ones with the same number.
     */
    protected void initCurrencyDy() {

        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        QFilter f = new QFilter("model", "=", getModelId());
        // Members are read through the cache. If two share a number, the last one iterated wins.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{f});
        for (DynamicObject value : map.values()) {
            cyNumber2Dy.put(value.getString("number"), value);
        }
    }

    /**
     * Resolves the scenario member. A scene already set is kept, otherwise it is loaded from
     * scene_view, which must then be non-null. A scenario in the chosen report-data scheme
     * overrides both.
     */
    protected void initSceneDy() {

        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        if (scene == null) {
            scene = BusinessDataServiceHelper.loadSingleFromCache(scene_view.getLong("id"), "bcm_scenemembertree", selectProperties);
        }
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        // reportdata must be set, since toString is called on it directly.
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());
        if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
            scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
        }
    }

    @Override
    public void destory() {
        // Hides the loading indicator before the parent teardown runs.
        getView().hideLoading();
        super.destory();
    }

    public String getPeriodKey() {
        return periodKey;
    }

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public DynamicObject getProcess() {
        return process;
    }

    public DynamicObject getScene() {
        return scene;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public List<String> getSheetDefaultRuleNumbers() {
        return sheetDefaultRuleNumbers;
    }

    public List<String> getFileDefaultRuleNumbers() {
        return fileDefaultRuleNumbers;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    public int getScale() {
        return scale;
    }

    public boolean isReport() {
        return isReport;
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    public boolean isUnweave() {
        return unweave;
    }

    public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
        return dataTypeMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    public String getRptType() {
        return rptType;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public DynamicObject getScene_view() {
        return scene_view;
    }

    public DynamicObject getStartYear() {
        return startYear;
    }

    public void setStartYear(DynamicObject startYear) {
        this.startYear = startYear;
    }

    public DynamicObject getEndYear() {
        return endYear;
    }

    public void setEndYear(DynamicObject endYear) {
        this.endYear = endYear;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public DynamicObjectCollection getTempDoc() {
        return tempDoc;
    }

    public void setTempDoc(DynamicObjectCollection tempDoc) {
        this.tempDoc = tempDoc;
    }

    public DynamicObjectCollection getOrgDoc() {
        return orgDoc;
    }

    public void setOrgDoc(DynamicObjectCollection orgDoc) {
        this.orgDoc = orgDoc;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
    }

    public boolean isExportINI() {
        return isExportINI;
    }

    public void setExportINI(boolean exportINI) {
        isExportINI = exportINI;
    }

    public boolean isMergeINI() {
        return isMergeINI;
    }

    public void setMergeINI(boolean mergeINI) {
        isMergeINI = mergeINI;
    }

    public boolean isExportXml() {
        return isExportXml;
    }

    public boolean isFormatEnum() {
        return isFormatEnum;
    }

    public Map<String, Set<String>> getReportData2OrgMap() {
        return reportData2OrgMap;
    }

    public Map<String, Map<String, String>> getJqOrgMappingsingleMap() {
        return jqOrgMappingsingleMap;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public String getFloatdisplay() {
        return floatdisplay;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public String getEntityFlowstatus() {
        return entityflowstatus;
    }

    public String getReportDataType() {
        return reportDataType;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getIniRuleCode() {
        return iniRuleCode;
    }

    public void setIniRuleCode(String iniRuleCode) {
        this.iniRuleCode = iniRuleCode;
    }

    public DynamicObject getCslScheme_view() {
        return cslScheme_view;
    }

    public void setCslScheme_view(DynamicObject cslScheme_view) {
        this.cslScheme_view = cslScheme_view;
    }

    /**
     * Reads the current plan name straight from the form model on every call.
     */
    public String getSchemeName() {
        return (String) this.getModel().getValue("currentplan");
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public String getWatermark() {
        return watermark;
    }

    public Map<String, List<Map<String, DynamicObject>>> getDefDimNum2ItemsMap() {
        return defDimNum2ItemsMap;
    }
}
