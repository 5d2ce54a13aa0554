package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;

/**
 * Every instance field is written out when an instance is serialized, so a new field must hold a
 * serializable type or be marked transient. The empty constructor relies only on the field
 * initializers. Maps, lists and sets start empty and non-null. The year, period, template,
 * organization and status fields stay null until their setters run.
 */
public class ReportMultiExportService implements Serializable {
    /**
     * AtomicInteger keeps concurrent increments from being lost. setCompleteSheet can swap it for
     * an instance owned by the caller.
     */
    protected AtomicInteger completeSheet = new AtomicInteger(0);
    protected DynamicObject cslscheme_view; //合并方案对象
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<String, DynamicObject>(16); //币别数据包
    protected List<String> reportStatus; //报表状态--工作流状态
    protected List<String> mcStatus; //合并状态-合并工作流状态
    protected DynamicObject startYear; //起始年
    protected DynamicObject endYear; //结束年
    protected DynamicObject startPeriod; //起始期间
    protected DynamicObject endPeriod; //结束期间
    protected DynamicObjectCollection tempDoc; //模板数据包
    protected DynamicObjectCollection orgDoc; //组织数据包
    /**
     * Guava's HashBasedTable rejects null row keys, column keys and values. There is no setter, so
     * callers fill the table through getSrcTmp2RightId, which returns the live instance.
     */
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create(); //组织模板--当前导出单元
    protected String excelfiletype;
    protected List<FYPeriodPair> fyPeriodPairs; // 年期间集合
    protected Map<String, DynamicObject> auditMap = new HashMap<>(16); //审核流程数据包
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);// 批准流程数据包
    protected List<Long> unExportOrgs = new ArrayList<>(10); // 未导出的组织
    protected boolean isJQExport = false; //是否金蝶格式
    protected boolean isExportINI = false; //是否导出INI
    protected boolean isMergeINI = false; //是否导出合并ini文件
    protected boolean isExportXml = false; // 是否导出格式文件
    protected boolean isFormatEnum = false; //是否通过字典项导出格式
    /**
     * This is a boxed Long. setIsSchemeId accepts null, and unboxing a null result of
     * getIsSchemeId throws NullPointerException. The 0L default avoids that until a value is set.
     */
    protected Long isSchemeId = 0L; //是否通过向导构造list<map>集合来填充数据
    /**
     * LinkedHashMap keeps the files in insertion order. setFileNm2OrgMap stores whatever Map it is
     * given, so passing a HashMap loses that order.
     */
    protected Map<String, String> fileNm2OrgMap = new LinkedHashMap<String, String>(16); // 导出文件和组织的关系
    protected HashMap<String, List<FloatAreaInfo>> nexusMap = new HashMap<String, List<FloatAreaInfo>>(16); //文件组织和浮动区域的关系
    protected boolean isReport = false;
    protected String fileAddress;
    protected List<String> fileList = new ArrayList<String>(16);
    protected Set<String> noEffectiveOrg = new HashSet<String>(16);
    /**
     * This field is public as well as exposed through its getter and setter, so other classes can
     * change it without going through either.
     */
    public HashMap<String, String> fileNm2UrlMap = new HashMap<String, String>(16);
    protected String zipFileName = "unname";
    protected boolean isPackDownload = false;
    protected String sourcestyle = "1"; // 导出组织代码规则 1浮动区域 2自定义类型
    protected String floatdispay = "1"; //浮动单元显示方式 1代码 2名称 3代码或名称
    protected String filetype = "3"; // 导出文件名是否带浮动维度
    ReportExportInfo currentFileInfo = null; // 当前文件信息
    protected String watermark; //报表水印
    protected boolean isFilterEfftiveOrg = true; // 过滤生效日期之前的组织
    protected boolean needCheckOrgPerm = true; // 导出组织是否需要过滤权限
    protected boolean fromAEF = false; // 是否从AEF导出xls
    protected AtomicReference<String> currentSheetMsg = new AtomicReference<>(); //存储当前sheet信息
    /**
     * Like currentFileInfo, these fields have no access modifier. Classes in the same package can
     * set them directly and bypass the setters.
     */
    int viewDataunit = 0;  // 展示单位,默认无位
    /**
     * The divisor starts at BigDecimal.ONE, with scale 2 and an empty scaleStr. setDivisor stores
     * its argument unchecked, null and zero included.
     */
    BigDecimal divisor = BigDecimal.ONE;//除数单位，默认1
    String scaleStr= "";//如/100,默认空
    int scale = 2;//保留小数位
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    Map<String, DynamicObject> dimNum2Items = new HashMap<String, DynamicObject>(16); //维度数据包
    protected Map<String, List<Map<String,DynamicObject>>> defDimNum2ItemsMap = new HashMap<String, List<Map<String,DynamicObject>>>(16);// 默认维度成员
    protected Map<String, DynamicObject> defDimNum2Items = new HashMap<String, DynamicObject>(16);// 默认维度成员
    protected FileContext fileContext = new FileContext();

    boolean isCsl = true;
    /**
     * Stays zero until setModelId is called.
     */
    long modelId = 0l;
    DynamicObject cyObj_view = null;
    String rptType = null;
    //单个分页导出
    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    String schemeName = "";

    String cube = null; // 1-CSL合并 2-CASH合并

    /**多方案导出参数**/
    protected TempReportInfo tempReportInfo;
    /**多方案导出参数--end**/

    public void setCslscheme_view(DynamicObject cslscheme_view) {
        this.cslscheme_view = cslscheme_view;
    }

    /**
     * Getters here return the live collections, and setters store the caller's instance without
     * copying. Changes made on either side are therefore seen by the other.
     */
    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    /**
     * This replaces the map reference instead of merging. Entries already put into the previous
     * map are no longer reachable through this service.
     */
    public void setCyNumber2Dy(Map<String, DynamicObject> cyNumber2Dy) {
        this.cyNumber2Dy = cyNumber2Dy;
    }

    /**
     * The float, save-by-dimension, report and unweave flags are held in fileContext rather than
     * in fields of this class, so these accessors go through that holder.
     */
    public boolean isFloat() {
        return fileContext.isFloat;
    }

    public void setFloat(boolean aFloat) {
        fileContext.isFloat = aFloat;
    }

    public boolean isSaveByDim() {
        return fileContext.isSaveByDim;
    }

    public void setSaveByDim(boolean saveByDim) {
        fileContext.isSaveByDim = saveByDim;
    }

    /**
     * This pair reads and writes fileContext.isReport. The isReport field declared above is
     * neither read nor written by it.
     */
    public boolean isReport() {
        return fileContext.isReport;
    }

    public void setReport(boolean report) {
        fileContext.isReport = report;
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    public void setExcelfiletype(String excelfiletype) {
        this.excelfiletype = excelfiletype;
    }

    public boolean isUnweave() {
        return fileContext.unweave;
    }

    public void setUnweave(boolean unweave) {
        fileContext.unweave = unweave;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public void setFyPeriodPairs(List<FYPeriodPair> fyPeriodPairs) {
        this.fyPeriodPairs = fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    public void setAuditMap(Map<String, DynamicObject> auditMap) {
        this.auditMap = auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    public void setProcessMap(Map<String, DynamicObject> processMap) {
        this.processMap = processMap;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    public void setViewDataunit(int viewDataunit) {
        this.viewDataunit = viewDataunit;
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    public void setDivisor(BigDecimal divisor) {
        this.divisor = divisor;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    public void setScaleStr(String scaleStr) {
        this.scaleStr = scaleStr;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
        return dataTypeMap;
    }

    public void setDataTypeMap(HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        this.dataTypeMap = dataTypeMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public void setCsl(boolean csl) {
        isCsl = csl;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    public void setCyObj_view(DynamicObject cyObj_view) {
        this.cyObj_view = cyObj_view;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public void setFileruleStr(String fileruleStr) {
        this.fileruleStr = fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public void setSheetruleStr(String sheetruleStr) {
        this.sheetruleStr = sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public void setFiletxt(String filetxt) {
        this.filetxt = filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public void setSheettxt(String sheettxt) {
        this.sheettxt = sheettxt;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    /**
     * This replaces the counter. There is no getter, so a caller that wants to watch progress has
     * to hand in its own instance before counting starts.
     */
    public void setCompleteSheet(AtomicInteger completeSheet) {
        this.completeSheet = completeSheet;
    }

    public ReportMultiExportService() {
    }

    public void setReportStatus(List<String> reportStatus) {
        this.reportStatus = reportStatus;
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

    public List<String> getReportStatus() {
        return reportStatus;
    }

    public TempReportInfo getTempReportInfo() {
        return tempReportInfo;
    }

    public void setTempReportInfo(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
    }

    public boolean isJQExport() {
        return isJQExport;
    }

    public void setJQExport(boolean JQExport) {
        isJQExport = JQExport;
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

    public void setExportXml(boolean exportXml) {
        isExportXml = exportXml;
    }

    public boolean isFormatEnum() {
        return isFormatEnum;
    }

    public void setFormatEnum(boolean formatEnum) {
        isFormatEnum = formatEnum;
    }

    public List<Long> getUnExportOrgs() {
        return unExportOrgs;
    }

    public void setUnExportOrgs(List<Long> unExportOrgs) {
        this.unExportOrgs = unExportOrgs;
    }

    public List<String> getMcStatus() {
        return mcStatus;
    }

    public void setMcStatus(List<String> mcStatus) {
        this.mcStatus = mcStatus;
    }

    public Long getIsSchemeId() {
        return isSchemeId;
    }

    public void setIsSchemeId(Long isSchemeId) {
        this.isSchemeId = isSchemeId;
    }

    public Map<String, String> getFileNm2OrgMap() {
        return fileNm2OrgMap;
    }

    public void setFileNm2OrgMap(Map<String, String> fileNm2OrgMap) {
        this.fileNm2OrgMap = fileNm2OrgMap;
    }

    public HashMap<String, List<FloatAreaInfo>> getNexusMap() {
        return nexusMap;
    }

    public void setNexusMap(HashMap<String, List<FloatAreaInfo>> nexusMap) {
        this.nexusMap = nexusMap;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public List<String> getFileList() {
        return fileList;
    }

    public void setFileList(List<String> fileList) {
        this.fileList = fileList;
    }

    public Set<String> getNoEffectiveOrg() {
        return noEffectiveOrg;
    }

    public void setNoEffectiveOrg(Set<String> noEffectiveOrg) {
        this.noEffectiveOrg = noEffectiveOrg;
    }

    public HashMap<String, String> getFileNm2UrlMap() {
        return fileNm2UrlMap;
    }

    public void setFileNm2UrlMap(HashMap<String, String> fileNm2UrlMap) {
        this.fileNm2UrlMap = fileNm2UrlMap;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public void setSourcestyle(String sourcestyle) {
        this.sourcestyle = sourcestyle;
    }

    public Map<String, DynamicObject> getDimNum2Items() {
        return dimNum2Items;
    }

    public void setDimNum2Items(Map<String, DynamicObject> dimNum2Items) {
        this.dimNum2Items = dimNum2Items;
    }

    public Map<String, DynamicObject> getDefDimNum2Items() {
        return defDimNum2Items;
    }

    public void setDefDimNum2Items(Map<String, DynamicObject> defDimNum2Items) {
        this.defDimNum2Items = defDimNum2Items;
    }

    public void setDefDimNum2ItemsMap(Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap) {
        this.defDimNum2ItemsMap = defDimNum2ItemsMap;
    }

    public Map<String, List<Map<String, DynamicObject>>> getDefDimNum2ItemsMap() {
        return defDimNum2ItemsMap;
    }

    public String getFloatdispay() {
        return floatdispay;
    }

    public void setFloatdispay(String floatdispay) {
        this.floatdispay = floatdispay;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public Table<String, Long, Long> getSrcTmp2RightId() {
        return srcTmp2RightId;
    }

    public ReportExportInfo getCurrentFileInfo() {
        return currentFileInfo;
    }

    public void setCurrentFileInfo(ReportExportInfo currentFileInfo) {
        this.currentFileInfo = currentFileInfo;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public boolean isFilterEfftiveOrg() {
        return isFilterEfftiveOrg;
    }

    public void setFilterEfftiveOrg(boolean filterEfftiveOrg) {
        isFilterEfftiveOrg = filterEfftiveOrg;
    }

    public boolean isNeedCheckOrgPerm() {
        return needCheckOrgPerm;
    }

    public void setNeedCheckOrgPerm(boolean needCheckOrgPerm) {
        this.needCheckOrgPerm = needCheckOrgPerm;
    }

    public boolean isFromAEF() {
        return fromAEF;
    }

    public void setFromAEF(boolean fromAEF) {
        this.fromAEF = fromAEF;
    }


    public AtomicReference<String> getCurrentSheetMsg() {
        return currentSheetMsg;
    }

    /**
     * This replaces the holder, so the caller and this service then share one reference to the
     * current sheet message.
     */
    public void setCurrentSheetMsg(AtomicReference<String> currentSheetMsg) {
        this.currentSheetMsg = currentSheetMsg;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
