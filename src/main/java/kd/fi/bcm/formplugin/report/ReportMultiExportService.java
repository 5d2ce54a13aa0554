/*
 * Exports consolidation report templates, for a set of organisations and fiscal-year/period pairs,
 * as spreadsheet sheets. getTempReportInfo resolves the organisations, splits the report keys into
 * saved ("weaving") and missing ("unweaving") entries, and groups them into ReportExportInfo
 * objects. Each sheet then passes through getFyPeriodPair, getLongTempid, getSpreadManager or
 * getSpreadModel, getOlapValue and addSheet2JSONWorkBook, which patches the refreshed values into
 * the template's compressed spread JSON and hands it to writeJson. Many fields are per-sheet
 * working state (process, audittrial, scene, cyDy, tmpDataunit, divisor, hasTopSort, fileContext),
 * so sheets must be built one after another. Callers set configuration through the setters, then
 * call initService, then an export entry point.
 */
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
import com.alibaba.fastjson.JSONObject;
import java.util.TreeMap;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.util.SpreadUtils;
import com.alibaba.fastjson.parser.Feature;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.function.Predicate;
import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.spread.util.GZIPUtils;
import org.apache.commons.collections.MapUtils;
import java.util.Collections;
import kd.fi.bcm.business.bizstatus.access.NoPermAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import java.math.RoundingMode;
import java.text.ParseException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import com.google.common.collect.Lists;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.model.IDimension;
import java.util.Iterator;
import java.util.Optional;
import kd.bos.context.RequestContext;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.model.dao.Tuple;
import com.alibaba.fastjson.JSONArray;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.LongUtil;
import com.google.common.collect.Sets;
import java.util.IdentityHashMap;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.report.ReportType;

/**
 * Besides the export configuration, the instance carries mutable per-sheet state, so one instance
 * should drive one export at a time.
 */
public class ReportMultiExportService implements Serializable {

    /**
     * Model id used as the "model" filter in member, template and report queries and as the key
     * for ConfigServiceHelper switches such as isClearNoDataRC, isextfloatsplit and CM015.
     */
    long modelId = 0L;
    /**
     * Built by initService through getTempReportInfo. It holds the export groups, the template and
     * organisation maps, the allocation map and the sheet total that dealProgress divides by.
     */
    protected TempReportInfo tempReportInfo;
    /**
     * Count of finished sheets. Only dealProgress(true) increments it, so the sheet builders'
     * early returns leave it unchanged.
     */
    protected AtomicInteger completeSheet = new AtomicInteger(0);
    private static final long serialVersionUID = 5837583443464601633L;

    /**
     * The logger is registered against ReportMultiExportTask rather than this class, so log lines
     * are attributed to the task class.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    protected static final String NUMBER = "number";
    public static final String SPLITSTR = "|";
    protected static final String MODEL = "model";

    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String FORMULA = "formula";
    protected static final String VALUE = "value";

    protected static final String ORG_ENTRY = "orgentry";
    protected static final String REPORT_ENTRY = "reportentry";

    /**
     * System dimension numbers, filled by initService from every DimTypesEnum value except
     * MULTIGAAP. getOlapCellValues leaves page-filter members of these dimensions out of the
     * generated sheet name.
     */
    protected List<String> dimNums = new ArrayList<>(16);

    /**
     * When set and non-empty, this list replaces the sequence-sorted template numbers returned by
     * sortTemplateSeqByNumber.
     */
    protected List<String> rNumbers = new ArrayList<>(16);
    protected HashMultimap<String, String> sheetName2Name = HashMultimap.create();

    /**
     * Formula number set loaded from FormulaConfig in initService.
     */
    protected Set<String> numbers;
    /**
     * Current audit-trail member. setSheetValue compares its number with "ADJE", and
     * initSpreadFilter writes it into the audit-trail page dimension.
     */
    protected DynamicObject audittrial;
    /**
     * Current process member. initProcessMember overwrites it before each sheet, and the HSSF
     * paths also set it from defDimNum2ItemsMap entries.
     */
    protected DynamicObject process;
    protected DynamicObject scene;
    /**
     * Selected consolidation scheme. When it is null or has id 0, getTempReportInfo skips the
     * scheme filtering.
     */
    protected DynamicObject cslscheme_view;
    /**
     * Currency member resolved by getCommonFilter for the current sheet. dealDataUnit reads its
     * number when scale is -1, so it has to be set before that call.
     */
    protected DynamicObject cyDy;

    /**
     * Scene chosen by the user. initSceneDy loads scene from its id, and it also supplies the
     * scene id for report queries and status lookups.
     */
    protected DynamicObject scene_view;
    /**
     * Cache from currency number to currency member. getCommonFilter fills it, and
     * getExitReportMap reads ids from it for EC/DC exports.
     */
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);

    /**
     * Report statuses. getReportQFilter uses "in" for reports exported as saved sheets and "not
     * in" for the other existing reports.
     */
    protected List<String> reportStatus;
    /**
     * Status codes "B", "C" and "D" checked by JQExport. An organisation stays if any listed code
     * matches its flow or archive status.
     */
    protected List<String> mcStatus;
    /**
     * Start and end years and periods bound the report query window in getReportQFilter.
     */
    protected DynamicObject startYear;
    protected DynamicObject endYear;
    protected DynamicObject startPeriod;
    protected DynamicObject endPeriod;
    /**
     * Selected template rows. Fields read from them are report_number, definednumber, definedname,
     * filterdimdata and filtercommdimdata.
     */
    protected DynamicObjectCollection tempDoc;
    /**
     * Selected organisation rows. Each row holds either org_number or definedprop_number plus a
     * membrange, which getTempReportInfo expands into member ids.
     */
    protected DynamicObjectCollection orgDoc;
    /**
     * Table from "fy|period" key and source template id to the template id to export. Weaving
     * entries are also stored under their full report key, mapped to themselves, so getLongTempid
     * can accept a saved report's own template.
     */
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();
    /**
     * Export layout switch. "0" groups by fy/period plus organisation and iterates template
     * numbers. "1" groups by fy/period plus template, and other values group by organisation plus
     * template; both of these iterate organisation ids. The same value also picks file and sheet
     * naming and sheet indexing.
     */
    protected String excelfiletype;
    protected List<FYPeriodPair> fyPeriodPairs;
    /**
     * Keyed by member number. initProcessMember caches loaded process members in processMap so
     * repeated sheets skip the database.
     */
    protected Map<String, DynamicObject> auditMap = new HashMap<>(16);
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);
    /**
     * Organisation ids that JQExport removes from the export after the assignment filtering.
     */
    protected List<Long> unExportOrgs = new ArrayList<>(10);
    /**
     * Enables the JQExport organisation filters, the fileNm2OrgMap bookkeeping, nexus data and
     * enum formatting in getOlapValue.
     */
    protected boolean isJQExport = false;
    protected boolean isExportINI = false;
    protected boolean isMergeINI = false;
    protected boolean isExportXml = false;
    // 是否对枚举数据进行格式化
    protected boolean isFormatEnum = false;

    /**
     * Scheme id used by JQExport to read single-entity mappings and scheme assignments.
     */
    protected Long isSchemeId = 0L;
    /**
     * Filled by getSheetInfo during JQ exports: key "orgId@fyNumber@periodNumber@reportDataType",
     * value the file name. Insertion order is kept.
     */
    protected Map<String, String> fileNm2OrgMap = new LinkedHashMap<>(16);
    /**
     * Float-area layout per sheet. addNexusData stores it under "orgNumber|sheetName".
     */
    protected HashMap<String, List<FloatAreaInfo>> nexusMap = new HashMap<>(16);
    protected boolean isReport = false;
    protected String fileAddress;
    protected List<String> fileList = new ArrayList<>(16);
    /**
     * Names of organisations that JQExport dropped because they lacked an assignment or a
     * single-entity mapping.
     */
    protected Set<String> noEffectiveOrg = new HashSet<>(16);
    public HashMap<String, String> fileNm2UrlMap = new HashMap<>(16);
    protected String zipFileName = "unname";
    boolean unweave;
    protected boolean isPackDownload = false;
    /**
     * Only "1" lets weaving sheets use the saved report record as source. Any other value nulls
     * the record, so sheets are rebuilt from the template.
     */
    protected String sourcestyle = "1";
    /**
     * Float member display mode. "0", "1", "2" and "4" select the NAME, NUMBER, NAMEANDNUMBER and
     * SIMPLENAME patterns in autoFloat. "3" lets weaving sheets reuse the saved report's spread
     * JSON and data.
     */
    protected String floatdispay = "1";
    protected String filetype = "3";
    /**
     * When true, getOlapValue reads the data unit from the saved report instead of the
     * template-built spread.
     */
    protected boolean keepSomeSetting;
    /**
     * Template number to user-defined report number and name. An empty defined value makes
     * getFileSheetName fall back to the template's own number or name.
     */
    public Map<String, String> rptNum2Defined = new HashMap<>(16);
    public Map<String, String> rptName2Defined = new HashMap<>(16);
    /**
     * Keyed "orgNumber@reportDataType". Each value supplies the ENTERPRISECODE, COMPANY_NAME,
     * REPORTTYPECODE and REPORTDATATYPE substitutions in file and sheet rules.
     */
    public Map<String, Map<String, String>> jqOrgMappingsingleMap;
    public Map<String, Set<String>> reportData2OrgMap;
    /**
     * "row@col" keys of UNCURRENCY and CURRENCY data cells, added by buildCellDataTypeSet across
     * every JQ sheet of the export.
     */
    protected Set<String> dataCells = new HashSet<>(16);
    /**
     * Receives the progress percentage from dealProgress. When it is null, progress is not
     * reported.
     */
    private Consumer<Integer> taskConsumer;
    /**
     * Id of the template or saved report whose JSON is being written. getSpreadjson and the
     * unweaving builders set it.
     */
    public long currentRptId = 0L;
    protected ExportGCExcelCache excelCache;
    ReportExportInfo currentFileInfo = null;
    protected String watermark;
    /**
     * Turns the merge-structure filter on in getTempReportInfo, and turns the entity permission
     * check on for non-managers.
     */
    protected boolean isFilterEfftiveOrg = true;
    protected boolean needCheckOrgPerm = true;
    /**
     * When true, getTempReportInfo clears the unweaving lists (missing reports are not exported)
     * and queries organisations by id directly.
     */
    protected boolean fromAEF = false;
    /**
     * Holds "fy|period|orgId" of the sheet being built, shared through an AtomicReference so
     * another thread can read it.
     */
    protected AtomicReference<String> currentSheetMsg = new AtomicReference<>();

    /**
     * Before storing the mapping, replaces each entry's REPORTDATATYPE code value with its display
     * name from data-select scheme "2". Values without a matching name are kept. The incoming maps
     * are changed in place, and getModelId must already be set.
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

    /**
     * When this is 1, each sheet reads its own "dataunit" from the spread; otherwise tmpDataunit
     * takes this value as is.
     */
    int viewDataunit = 0;
    String iniRuleCode = "";
    /**
     * Power-of-ten exponent of the active data unit. Values are divided by 10^tmpDataunit, and
     * getDataUnitStr turns it into the unit label.
     */
    int tmpDataunit = 0;
    /**
     * Recomputed as 10^tmpDataunit only when viewDataunit is 1; otherwise it keeps its default of
     * one or the value given to setDivisor. For example, a data unit of 4 gives 10000.
     */
    BigDecimal divisor = BigDecimal.ONE;  // 报表数据单位: 单位
    String scaleStr = "";
    String newscaleStr = "";
    /**
     * Decimal places for converted values. -1 switches to per-account or currency scale, and
     * values above zero also build newscaleStr.
     */
    int scale = 2;
    /**
     * Spread JSON changes produced by WorkPaperQueryHelper. It is cleared before each
     * working-paper sheet.
     */
    private Map<String, Object> jsonChange = new HashMap(16);
    /**
     * Data-type cache passed to CellDataTypeUtil. It is shared by every sheet, so each cell's type
     * is looked up once per export.
     */
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap(16);

    /**
     * Dimension number to selected member. initSpreadFilter uses it for page dimensions, and
     * initSceneDy uses it for the scenario override.
     */
    Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);
    /**
     * Template id to a list of member maps. In the HSSF paths each map produces one sheet, with
     * process and audit trail switched.
     */
    protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);
    /**
     * Active member map for the current sheet. In initSpreadFilter and getCommonFilter it takes
     * precedence over dimNum2Items.
     */
    protected Map<String, DynamicObject> defDimNum2Items = new HashMap<>(16);


    /**
     * Per-sheet flags read by setSheetValue and clearMdDataDomainValue. Several builders set and
     * reset them around each sheet.
     */
    protected FileContext fileContext = new FileContext();
    protected static final String tracer_type = "rpt_export";
    protected static final String audit_name = "rpt_exportCount";

    /**
     * Serializable holder for the report, float, save-by-dimension and unweave flags. isFloat is
     * cleared at the end of each setSheetValue call, and isReport is cleared after each weaving
     * sheet.
     */
    public static class FileContext implements Serializable {
        protected boolean isReport = false; //导出报表
        protected boolean isFloat = false;//导出浮动表
        protected boolean isSaveByDim = false;//多维表
        // 是否分sheet存放
        protected boolean unweave = true;

        /**
         * Stays true by default, so missing reports are exported unless setUnweave(false) turns
         * them off.
         */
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

    /**
     * Prepares the export state and must run after modelId, tempDoc, orgDoc, fyPeriodPairs, the
     * scene, currency and process members are set. The template mapping is filled first because
     * getTempReportInfo's key generation reads srcTmp2RightId.
     */
    public void initService() {
        // Template ids of the user's selection. These are the source ids that are mapped per
        // fiscal period below.
        Set<Long> tempIds = tempDoc.stream().map(t -> t.getLong("report_number_id")).collect(Collectors.toSet());
        for (FYPeriodPair pair : fyPeriodPairs) {
            Map<Long, Long> source2Rights = new HashMap<>(16);
            // For working papers each template maps to itself. Otherwise TemplateUtils picks the
            // template version valid for that fiscal year and period.
            if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
                // 引用工作底稿时，模板id映射为自身
                for (Long id : tempIds) {
                    source2Rights.put(id, id);
                }

            } else {
                source2Rights = TemplateUtils.getRightTplIdByVersioned(modelId, pair.getFy().getLong("id"),
                        pair.getPeriod().getLong("id"), tempIds);
            }
            // Rows are keyed "fy|period", so getAllReportKey can turn each source template into
            // the right template id for that pair.
            for (Map.Entry<Long, Long> entry : source2Rights.entrySet()) {
                srcTmp2RightId.put(pair.getKey(), entry.getKey(), entry.getValue());
            }
        }
        // MULTIGAAP is removed so its members can still appear in page-filter sheet names.
        dimNums = Arrays.stream(DimTypesEnum.values()).map(d -> d.getNumber()).collect(Collectors.toList());
        dimNums.remove(DimTypesEnum.MULTIGAAP.getNumber());
        // Resolves organisations, report keys and export groups. This needs srcTmp2RightId filled
        // above.
        tempReportInfo = getTempReportInfo(orgDoc, fyPeriodPairs);

        // If two rows share a template number, the first row's defined number and name are kept.
        rptNum2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"), v -> v.getString("definednumber"), (o1, o2) -> o1));
        rptName2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"), v -> v.getString("definedname"), (o1, o2) -> o1));
        // The total sheet count is the sum over all groups of saved plus missing report keys; for
        // example, groups of 2+1 and 3+0 give 6. This is the denominator dealProgress divides by.
        int pSheetSize = 0;
        for (ReportExportInfo exportInfo : tempReportInfo.getExportInfos()) {
            pSheetSize += exportInfo.getWeavingSize() + exportInfo.getUnWeavingSize();
            // Registers each saved report's template id under the report's full key, mapped to
            // itself. This is the fallback getLongTempid checks when the period mapping lacks it.
            for (Map.Entry<String, DynamicObject> entry : exportInfo.getWeavings().entrySet()) {
                srcTmp2RightId.put(entry.getKey(), entry.getValue().getLong("template.id"),
                        entry.getValue().getLong("template.id"));
            }
        }
        tempReportInfo.setSize(pSheetSize);
        numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        // Reports the current percentage without counting a sheet, so the consumer sees the
        // starting state.
        dealProgress(false);
    }

    /**
     * Builds one in-memory zip with one spreadsheet entry per export group and returns a temp-file
     * URL. Each group's sheets are written as JSON into out, closed, converted and zipped. If the
     * last group is reached and no group produced a sheet, a KDBizException tells the user nothing
     * matched the filters.
     */
    public String doMultiExport() {
        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(oo);
        // The workbook is passed through every builder and returned unchanged by
        // addSheet2JSONWorkBook here. The sheet content travels through the out stream.
        SXSSFWorkbook workbook = new SXSSFWorkbook(10000);
        FileInfo fileInfo = null;
        try {
            // Becomes true once any group has written a sheet, so later empty groups no longer
            // count toward the nothing-to-export error.
            boolean flag = false;
            int pSize = tempReportInfo.getExportInfos().size();
            int tag = 0;
            for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                tag++;
                // A new FileInfo per group: each group becomes its own file, with its own sheet
                // counter and name map.
                fileInfo = new FileInfo(null, 0);//每个多维表都是一个文件


                // 按模板序号排序
                List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);
                // The final number list follows allTemps' iteration order. The sorted list only
                // decides which template numbers are included.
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
                    // In modes "1" and "2" the loop key is an organisation id, otherwise a
                    // template number. getFyPeriodPair compares each report key against this
                    // value.
                    for (String number : "2".equals(excelfiletype) ? tempReportInfo.getOrgIds() :
                            "1".equals(excelfiletype) ? tempReportInfo.getOrgIds() : fileInfo.getNumSeqList()) {
                        // Missing reports are built first, then saved reports, for the same loop
                        // key.
                        initUnWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
                        initWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
                    }
                    // An empty group is skipped unless it is the last one and nothing has been
                    // written yet; that case falls through to the error below.
                    if (fileInfo.getSheetIndex() == 0 && !flag && tag != pSize) {
                        continue;
                    }
                    if (fileInfo.getSheetIndex() != 0) {
                        flag = true;
                        // Closes the JSON document accumulated in out before it is converted to a
                        // spreadsheet.
                        out.write("}}".getBytes(StandardCharsets.UTF_8));
                        refreshSpread(fileInfo.getFileName(), out.toByteArray(), zipOutputStream);
                    } else if (!flag && tag == pSize) {
                        // Reached only when the final group is empty and no earlier group wrote a
                        // sheet.
                        throw new KDBizException(ResManager.loadKDString("当前过滤条件无报表导出。", "ReportMultiExportService_0", FI_BCM_FORMPLUGIN));
                    }
                } catch (IOException e) {
                    // An I/O failure drops only this group's file. The loop continues with the
                    // next group.
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                }
            }
        } finally {
            // Closes the zip before its bytes are read, so the archive's central directory is
            // written.
            try {
                if (zipOutputStream != null) {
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
        // Uses the file name of the last group's FileInfo for the zip.
        return downloadFile(oo, fileInfo);
    }

    /**
     * Collects the templates behind a group's report keys (missing ones only when unweave is on),
     * sorts them by "sequence" and returns their numbers. A non-empty rNumbers replaces the sorted
     * result. A template that appears under several keys appears several times.
     */
    public List<String> sortTemplateSeqByNumber(Map<Object, DynamicObject> allTemps, ReportExportInfo pair) {
        List<DynamicObject> templs = new ArrayList<>();
        List<String> numSeqList;
        if (fileContext.unweave && pair.getUnweavings() != null) {
            for (String notExitReportkey : pair.getUnweavings()) {
                // Report keys are "fy|period|orgId|templateId", so the fourth field is the
                // template id looked up in allTemps.
                String[] strs = notExitReportkey.split("\\|");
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

        // The template objects are only used when no explicit rNumbers order was given.
        if (rNumbers.isEmpty()) {
            numSeqList = templs.stream().sorted(Comparator.comparing(t -> t.getInt("sequence"))).map(t -> t.getString(NUMBER)).collect(Collectors.toList());
        } else {
            numSeqList = rNumbers;
        }
        return numSeqList;
    }

    /**
     * Wraps a report key built by getAllReportKey or getExitReportMap. The first two fields form
     * the "fy|period" key matched in getFyPeriodPair.
     */
    public static class KeyParamProvider {
        String key;
        String[] strs;

        public KeyParamProvider(String key) {
            this.key = key;
            // Splitting uses an escaped pipe because String.split takes a regex.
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
     * Convenience overload that collects the built spread models into a throwaway list.
     */
    public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo,
                                             ReportExportInfo reportExportInfo,
                                             ByteArrayOutputStream out, String number,
                                             SXSSFWorkbook workbook) {
        return initUnWeavingReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                new ArrayList<>(20));
    }

    /**
     * Builds one sheet per missing-report key of the group, but only while unweave is on;
     * otherwise the workbook comes back untouched.
     */
    public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo,
                                             ReportExportInfo reportExportInfo,
                                             ByteArrayOutputStream out, String number,
                                             SXSSFWorkbook workbook, List<SpreadManager> spreadModels) {
        if (fileContext.unweave && reportExportInfo.getUnweavings() != null) {
            for (String unweavingKey : reportExportInfo.getUnweavings()) {
                workbook = initUnWeavingReportSheet(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, unweavingKey);
            }
        }
        return workbook;
    }

    /**
     * Resolves key, period and template for one missing report and builds its sheet. It returns
     * early, without counting progress, when the key belongs to another loop value, has no fiscal
     * pair, or has no template mapping.
     */
    public SXSSFWorkbook initUnWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo,
                                                  ReportExportInfo reportExportInfo,
                                                  ByteArrayOutputStream out, String number,
                                                  SXSSFWorkbook workbook, List<SpreadManager> spreadModels, String reportKey) {
        dealProgress(false);

        KeyParamProvider keyProvider = new KeyParamProvider(reportKey);
        String tempid = keyProvider.getTempId();
        long orgid = Long.parseLong(keyProvider.getOrgId());
        DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.parseLong(tempid));
        // Returns null when the key's organisation or template does not match the current loop
        // value, or when the page source rules exclude it.
        FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.strs,
                tempDy);
        if (currenctfp == null) {
            return workbook;
        }


        // Translates the source template id into the versioned template valid for this period.
        Long lTempid = getLongTempid(currenctfp, tempid, null);
        if (lTempid == null) {
            return workbook;
        }
        TemplateModel temp = ModelDataProvider.getTemplateModel(lTempid);
        DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
        // Sets this.process before the spread is built, because initSpreadFilter and getOlapValue
        // read the process number.
        initProcessMember(currentOrg, processMap);
        // The first six characters are dropped before the Base64 decoding in
        // addSheet2JSONWorkBook.
        String spreadjson = temp.getRptSpreadJson().substring(6);
        currentRptId = lTempid;
        // Save-by-dimension templates change how setSheetValue writes cleared and computed values.
        fileContext.isSaveByDim = temp.isSaveByDim();
        currentSheetMsg.set(currenctfp.getKey() + "|" + currentOrg.getString("id"));
        workbook = getWorkBookForUnWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                spreadModels, currenctfp, temp, currentOrg, spreadjson);
        dealProgress(true);
        return workbook;
    }








    DynamicObject cyObj_view =null;
    String cube = null ;
    /**
     * Builds the sheet or sheets of a missing report. A template matched by a filter analyzer, by
     * id or number, gets one sheet per filter combination, each from a fresh spread model;
     * otherwise one plain sheet is built. Working papers go through getWpOlapValue instead. Any
     * exception is logged and the sheet is lost.
     */
    private SXSSFWorkbook getWorkBookForUnWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentOrg,String spreadjson) {
        // genAbsoluteDynamicObject supplies the number, name and catalog read by getSheetKey for
        // file and sheet names.
        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo,number,temp.genAbsoluteDynamicObject(),currenctfp,currentOrg);
        SheetInfo sheetInfo = getSheetInfo(tempReportInfo,fileInfo,buildSheetContext);

        try {
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = null;
            //判断页面信息
            if(ExportPageSourceEnum.WORKPAPER.getIndex()!= getPageSourceEnum().getIndex()){
                SpreadManager spreadModel = null;
                boolean isFilterTemp = false;
                // When any template carries common-dimension filter data, page filters replace the
                // ordinary filter combinations for every template in this path.
                if (reportExportInfo.getPageFilterAnalyiers().isEmpty()){
                    for (ReportExportInfo.FilterDomainAnalyier filterAnalyier :reportExportInfo.getFilterAnalyiers() ) {
                        if(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())){
                            for (List<JSONObject> filters : filterAnalyier.fitlers) {
                                // Each combination needs its own spread model, because changing
                                // filter or page dimensions changes the model.
                                spreadModel = getSpreadManager(temp,currenctfp,currentOrg,null);
                                // Missing reports have no saved record, so both report flags are
                                // cleared and zero values are stripped in setSheetValue.
                                fileContext.isReport = false;
                                isReport = false;
                                cellValues = getOlapCellValues(currenctfp,temp,null,null,currentOrg,sheetInfo,spreadModel,filters,new ArrayList<>());
                                isFilterTemp = true;
                                workbook = addSheet2JSONWorkBook(sheetInfo,spreadjson,cellValues,out,workbook);
                                // Advances the sheet index so the next combination's sheet gets
                                // its own position.
                                sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                                // The counter for this loop value was seeded with 0 by
                                // getFyPeriodPair, so the get never returns null here.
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

                // Drops both name placeholders for the single plain sheet. Filtered sheets already
                // had them replaced with member text in getOlapCellValues.
                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("pagefilterdim",""));
                sheetInfo.setReal_sheetName(sheetInfo.getReal_sheetName().replaceFirst("filterdim",""));
                if(!isFilterTemp) {
                    spreadModel = getSpreadManager(temp,currenctfp,currentOrg,null);
                    // With no saved report both branches end in the same seven-argument
                    // getOlapValue call with a null record.
                    if(isKeepSomeSetting()){
                        cellValues = getOlapValue(spreadModel,temp,currenctfp,currentOrg,null,sheetInfo,null);
                    }else{
                        cellValues = getOlapValue(spreadModel,temp,currenctfp,currentOrg,null,sheetInfo);
                    }
                    workbook = addSheet2JSONWorkBook(sheetInfo,spreadjson,cellValues,out,workbook);
                    fileInfo.getNum2IndexCounts().put(number,fileInfo.getNum2IndexCounts().get(number)+1);
                    fileInfo.setSheetIndex(fileInfo.getSheetIndex()+1);
                }
                // Only the last model built is handed to the caller's list when several filter
                // combinations ran.
                if(spreadModel != null) {
                    spreadModels.add(spreadModel);
                }
            }else{
                // Clears the previous working paper's JSON changes before dealSpreadMangeForWp
                // stores the new ones.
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
    /**
     * Finds the template id to use for a key. Example: if row "Y1|P1" maps 101 to 105, passing 101
     * gives 105; passing 105 also gives 105 because it is a value in that row. A weaving entry's
     * full key is checked last, and null means there is no relation and the sheet is skipped.
     */
    private Long getLongTempid(FYPeriodPair currenctfp,String tempid,Map.Entry<String, DynamicObject> entry){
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
     * HSSF variant of initUnWeavingReportSheet. When defDimNum2ItemsMap has maps for the template
     * id, one sheet is built per map after switching defDimNum2Items, process and audit trail.
     * Progress is counted inside the helper, once per sheet.
     */
    public HSSFWorkbook initHssfUnWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, String reportSheetKey) {
        dealProgress(false);
        KeyParamProvider keyProvider = new KeyParamProvider(reportSheetKey);
        String tempid = keyProvider.getTempId();
        long orgid = Long.parseLong(keyProvider.getOrgId());
        DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
        FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.strs, tempDy);
        if (currenctfp == null) return workbook;
        Long lTempid = getLongTempid(currenctfp,tempid,null);
        if(lTempid==null) return workbook;
        TemplateModel temp = ModelDataProvider.getTemplateModel(lTempid);
        DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
        String spreadjson = temp.getRptSpreadJson().substring(6);
        currentRptId = lTempid;
        fileContext.isSaveByDim = temp.isSaveByDim();
        currentSheetMsg.set(currenctfp.getKey() + "|" + currentOrg.getString("id"));
        // Keyed by the template id string taken from the report key, not by the resolved versioned
        // id.
        List<Map<String, DynamicObject>> list = defDimNum2ItemsMap.get(tempid);
        if (!CollectionUtils.isEmpty(list)) {
            int len = list.size();
            for (int i =0;i<len;i++) {
                Map<String, DynamicObject> map = list.get(i);
                setDefDimNum2Items(map);
                // With isCsl false, initProcessMember later reloads the member by this same
                // number, so the map's process survives. With isCsl true it is replaced by the
                // CSTE member.
                setProcess(map.get(DimTypesEnum.PROCESS.getNumber()));
                setAudittrial(map.get(DimTypesEnum.AUDITTRIAL.getNumber()));
                workbook = getWorkBookForHsffUnWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, currenctfp, temp, currentOrg,spreadjson);
            }
        } else {
            workbook = getWorkBookForHsffUnWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, currenctfp, temp, currentOrg,spreadjson);
        }

        return workbook;
    }

    /**
     * Builds HSSF sheets for a missing report. Unlike the SXSSF path it uses only the ordinary
     * filter analyzers, and it builds one spread model up front that the plain sheet reuses.
     */
    private HSSFWorkbook getWorkBookForHsffUnWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentOrg, String spreadjson) {
        // This must run before the spread filter is built, because initSpreadFilter reads
        // this.process.
        initProcessMember(currentOrg, processMap);
        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo,number,temp.genAbsoluteDynamicObject(),currenctfp,currentOrg);
        SheetInfo sheetInfo = getSheetInfo(tempReportInfo,fileInfo,buildSheetContext);
        try {
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = null;
            //判断页面信息
            if(ExportPageSourceEnum.WORKPAPER.getIndex()!= getPageSourceEnum().getIndex()){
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
        // Counts the sheet even when an exception was logged above.
        dealProgress(true);
        return workbook;
    }

    public void dealProgress(){
        dealProgress(true);
    }
    /**
     * Sends the integer percentage 100 * done / total to the consumer; 3 of 8 sheets gives 37.
     * When isAdd is true a finished sheet is counted first.
     */
    public void dealProgress(boolean isAdd){
        if(taskConsumer==null){
            return;
        }
        if(isAdd){
            completeSheet.incrementAndGet();
        }
        taskConsumer.accept((100*completeSheet.get())/ tempReportInfo.getSize());
    }

    protected Map<String, Object> getJsonChange() {
        return jsonChange;
    }

    /**
     * Builds a working-paper spread: deserializes the template data, sets the filter, lets
     * WorkPaperQueryHelper apply the common filter members, refreshes the data from the cube, then
     * handles debit and credit columns.
     */
    private SpreadManager dealSpreadMangeForWp(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        initSpreadFilter(spm, temp, currentOrg, currenctfp);
        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(null,null,ModelDataProvider.getTemplateModel(temp.getId()),spm);
        // The common filter map carries scene, year, period, currency, entity and model as number
        // plus id for the helper's queries.
        workPaperQueryHelper.initCommonFilterMap(getCommonFilterMap(currentOrg,currenctfp));

        workPaperQueryHelper.initSMForWp();
        spm = workPaperQueryHelper.getSm();
        // Kept in jsonChange so later steps can read the helper's spread JSON changes through
        // getJsonChange.
        jsonChange = workPaperQueryHelper.getSpreadJsonChange();
        // The refresh runs after initSMForWp, because the data refresh needs the helper's rebuilt
        // spread.
        MDQADataQueryHelper.refreshData(spm, cube, getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString("number")));
        workPaperQueryHelper.handleDebitCreditColum();

        return spm;
    }

    /**
     * Computes a working-paper sheet: refreshes the spread, evaluates newrptinfo formulas with the
     * resolved currency, converts units, and returns the pure Excel formulas as the first list and
     * the cell values as the second.
     */
    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getWpOlapValue(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, SheetInfo sheetInfo) {
        SpreadManager spreadModel = dealSpreadMangeForWp(temp, currenctfp, currentOrg);
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
        // Converts the view currency (for example EC or DC) into the organisation's actual
        // currency number for formula evaluation.
        String cyNum = ( String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"), process.getString("number"), cyObj_view.getString("number"), 0L,0L).p2;
        ICalContext ctx = new CalContext(cube, currentOrg.getString("number"), currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), scene.getString("number"), cyNum);
        initRptInfoFormulaV2Model(effectiveSheet, ctx);
        List<Map<String, Object>> cellValues = effectiveSheet.getCellValuesForWp();
        tmpDataunit = viewDataunit;
        // Takes the sheet's own "dataunit" only when viewDataunit is 1. Example: a data unit of 3
        // gives divisor 1000, so 4500 becomes 4.50 at scale 2.
        if(getViewDataunit()==1){
            tmpDataunit = (int) spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            divisor = BigDecimal.valueOf(Math.pow(10,tmpDataunit));
        }
        Set<String> needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);
        dealDataUnit(cellValues,needChangeUnitCells);
        // These formula entries carry no "v", so setSheetValue clears the value of those cells in
        // the template JSON.
        List<Map<String, Object>> formulaValues = getFormulaList(spreadModel);
        return Pair.onePair(formulaValues, cellValues);

    }

    /**
     * Returns r, c and f for cells whose formula is a plain Excel formula, so these formulas
     * survive while platform formulas are dropped.
     */
    private List<Map<String, Object>> getFormulaList(SpreadManager spreadModel) {
        List<Map<String,Object>> formulaValues = new ArrayList<>(16);
        spreadModel.getBook().getSheet(0).iteratorCells(cell ->{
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

    /**
     * Convenience overload that collects the built spread models into a throwaway list.
     */
    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo,FileInfo fileInfo,ReportExportInfo reportExportInfo,ByteArrayOutputStream out,String number,SXSSFWorkbook workbook){

        return initWeavingReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,new ArrayList<>(20));
    }
    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook,List<SpreadManager> spreadModels){
        if(reportExportInfo.getWeavings()!=null) {
            // Keys are sorted as strings, so "Y1|P1|12|5" comes before "Y1|P1|9|5". Organisation
            // and template ids are therefore not ordered numerically.
            TreeMap<String,DynamicObject> sortWeavings = new TreeMap<>(reportExportInfo.getWeavings());
            for (Map.Entry<String,DynamicObject> entry :sortWeavings.entrySet()){
                workbook = initWeavingReportSheet(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,spreadModels,entry);
            }
        }
        return workbook;
    }





   








    // Splits a "|"-separated export key: index 2 holds the org id, index 3 the template id.

    protected boolean hasTopSort = false;

    /**
     * Builds the sheet of a saved report. It resolves period and template like the unweaving path,
     * loads the saved report record, and marks the sheet as a report before building it. Early
     * returns skip the progress increment.
     */
    public SXSSFWorkbook initWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo,
            ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels, Map.Entry<String, DynamicObject> entry) {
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

        // Loads the record's id, spreadjson, data and modifytime through AutoFloatUtil for this
        // saved report entry.
        DynamicObject currentreport = AutoFloatUtil.getAlternateFloatRecord(temp, entry.getValue().getLong("id"), "id,spreadjson,data,modifytime");

        DynamicObject report = currentreport;

        // currentreport is kept for the keepSomeSetting data-unit lookup, while report is used as
        // source only when sourcestyle is "1".
        if (!"1".equals(this.getSourcestyle())) {
            report = null;
        }
        DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);

        // getSpreadjson may clear these flags again when it falls back to the template JSON.
        fileContext.isReport = true;
        this.isReport = true;
        fileContext.isSaveByDim = temp.isSaveByDim();

        currentSheetMsg.set(currenctfp.getKey() + "|" + currentOrg.getString("id"));

        workbook = getWorkBookForWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                spreadModels, currenctfp, temp, currentreport, report, currentOrg);

        return workbook;
    }

    /**
     * Builds the sheets of a saved report, one per filter or page-filter combination or a single
     * plain one. Afterwards it resets isReport and hasTopSort and counts the sheet, whether or not
     * an exception was logged.
     */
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
            // Picks the saved or template spread JSON. This must happen after hasTopSort is known
            // from earlier sheets and before any sheet is written.
            String spreadjson = getSpreadjson(report, temp);

            boolean isFilterTemp = false;
            Pair<List<Map<String, Object>>,List<Map<String, Object>>> cellValues;
            // When any template carries common-dimension filter data, page filters replace the
            // ordinary filter combinations for every template in this path.
            if (reportExportInfo.getPageFilterAnalyiers().isEmpty()) {
                for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                    // Analyzers are matched by template id or template number, since the selection
                    // stores the source template while temp may be a newer version.
                    if (!(filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())))
                        continue;
                    for (List<JSONObject> filters : filterAnalyier.fitlers) {
                        // A new model per combination, so filter changes from one combination
                        // don't carry into the next.
                        spreadModel = this.getSpreadManager(temp, currenctfp, currentOrg, report);
                        cellValues = getOlapCellValues(currenctfp, temp, currentreport, report, currentOrg, sheetInfo,
                                spreadModel, filters, new ArrayList<>());
                        isFilterTemp = true;
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                        // Here the sheet index is not advanced between combinations; only the
                        // FileInfo counters move.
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
            sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("pagefilterdim", ""));
            sheetInfo.setReal_sheetName(sheetInfo.getReal_sheetName().replaceFirst("filterdim", ""));
            // Without matching filter data the sheet is built once from the unfiltered model.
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


            if (spreadModel != null) {
                spreadModels.add(spreadModel);
            }
        } catch (Exception e) {
            log.error(e);
        }
        // Resets the flags so the next sheet, which may be an unweaving one, starts from the
        // default.
        fileContext.isReport = false;
        this.hasTopSort = false;
        dealProgress(true);
        return workbook;
    }

    /**
     * Applies one filter combination to the model and sheet name, then computes the values. Page
     * members replace the "pagefilterdim" placeholder and ordinary filter members replace
     * "filterdim". Each member JSON carries dim.name, dim.number, name, number and id.
     */
    private Pair<List<Map<String, Object>>,List<Map<String,Object>>> getOlapCellValues(FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report, DynamicObject currentOrg, SheetInfo sheetInfo, SpreadManager spreadModel, List<JSONObject> filters, List<JSONObject> pageFilters) {
        Pair<List<Map<String, Object>>,List<Map<String, Object>>> cellValues;
        StringBuilder sb = new StringBuilder();

        // Page members of system dimensions are left out of the name; for example "Product:A;" is
        // added only for a non-system dimension.
        for (JSONObject membObj : pageFilters) {
            JSONObject dimObj = membObj.getJSONObject("dim");
            Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
            DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
            dimMember.setId(membObj.getLong("id"));
            dim.addMember(dimMember);
            if (!dimNums.contains(dim.getNumber())) {
                sb.append(dimObj.getString("name"));
                sb.append(":");
                sb.append(membObj.getString("name"));
                sb.append(";");
            }

            // A page member is applied only when the model's page domain has that dimension.
            if (spreadModel.getFilter().getPageDomain().containsDimension(dim.getNumber())) {
                spreadModel.getFilter().changePageDim(dim);
            }
        }
        // The base name comes from getSheetName and the filter placeholder below from
        // getReal_sheetName, so both replacements end up in one name.
        sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("pagefilterdim", sb.toString()));
        sb=new StringBuilder();

        // Every ordinary filter member is written into the name as "dimName:memberName;".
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
            spreadModel.getFilter().changeFilterDim(dim,spreadModel);
            // Keeps row and column system values in step with the changed filter member.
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

    /**
     * Returns the saved report's spread JSON only when it is non-empty, no top sort order exists
     * and floatdispay is "3". Otherwise it uses the template JSON and clears both report flags, so
     * zero values are stripped in setSheetValue. currentRptId follows whichever source is chosen.
     */
    private String getSpreadjson(DynamicObject report, TemplateModel temp) {
        String reportSpreadjson = report != null ? report.getString("spreadjson") : temp.getRptSpreadJson();
        currentRptId = report != null ? report.getLong("id") : temp.getId();

        if (StringUtils.isEmpty(reportSpreadjson) || hasTopSort || !"3".equals(floatdispay)) {
            reportSpreadjson = temp.getRptSpreadJson();
            currentRptId = temp.getId();
            fileContext.isReport = false;
            this.isReport = false;
        }

        // The first six characters are dropped before Base64 decoding, as for the template JSON.
        String spreadjson = reportSpreadjson.substring(6);
        return spreadjson;
    }


    public HSSFWorkbook initHsffWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo,
            ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, Map.Entry<String, DynamicObject> entry) {
       //当需要按维度保存数据时，根据这两个维度，切换过程 审计痕迹的成员。
        dealProgress(false);

        // HSSF variant of initWeavingReportSheet. It follows the same key, period and template
        // resolution, then builds one sheet per defDimNum2ItemsMap entry for the template id, or a
        // single sheet.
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

        // Loads the record's id, spreadjson, data and modifytime for this saved report entry.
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

        // Keyed by the template id string from the report key.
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

    /**
     * HSSF builder for saved reports. It uses only the ordinary filter analyzers, and it resets
     * the report flags and counts progress after each call.
     */
    private HSSFWorkbook getWorkBookForHsffWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo
            reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager>
            spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report,
            DynamicObject currentOrg) {
        SpreadManager spreadModel;
        initProcessMember(currentOrg, processMap);
        // Uses temp.genDynamicObject() where the SXSSF paths use genAbsoluteDynamicObject, so the
        // sheet key is read from that object.
        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genDynamicObject()
                , currenctfp, currentOrg);
        //过程 审计痕迹 组装 sheetName
        SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);


        try {
            spreadModel = null;
            String spreadjson = getSpreadjson(report, temp);
            boolean isFilterTemp = false;
            Pair<List<Map<String, Object>>,List<Map<String, Object>>> cellValues;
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
        this.hasTopSort = false;
        dealProgress(true);
        return workbook;
    }

    /**
     * Converts one file's JSON bytes into spreadsheet bytes through SpreadUtils and adds them as
     * "fileName.xls". The entry is left open; the next putNextEntry or the final close ends it.
     */
    public void refreshSpread(String fileName, byte[] bytes, ZipOutputStream zipOutputStream) {
        InputStream excelStream = new ByteArrayInputStream(bytes);
        byte[] excelBytes = SpreadUtils.fromJson(excelStream);
        try {
            ZipEntry z = new ZipEntry(fileName + ".xls");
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
        // Stores the zip bytes in the temp file cache and returns the download URL, named after
        // the file's first sheet file name.
        String zipUrl = cache.saveAsUrl(fileInfo.getFileName() + ".zip", oo.toByteArray(), 100);
        return zipUrl;
    }














    /**
     * Decides whether a report key belongs to the current loop value and returns its fiscal pair,
     * or null to skip it. For the DEFAULT and RPA page sources the organisation must be in the
     * template's allocation set.
     */
    protected FYPeriodPair getFyPeriodPair(List<FYPeriodPair> fyPeriodPairs, TempReportInfo tempReportInfo, FileInfo fileInfo, String number, String[] strs,
            DynamicObject temp) {
        // 同时有组织和模板，则仅输出模板和组织的对应报表分录
        // 直接从获取数据的源头判断，是否属于路由组织
        int index = getPageSourceEnum().getIndex();
        // Precedence groups the two page-source tests together, so an allocated organisation is
        // accepted whatever the source.
        if (index != ExportPageSourceEnum.DEFAULT.getIndex() && index != ExportPageSourceEnum.RPA.getIndex()
                || isAllocaTpl(Long.parseLong(strs[2]), temp.getString("id"), tempReportInfo.getAllocaMap())) {
            String tempNum = temp.getString("number");

            // In mode "0" the loop value is a template number, otherwise it is an organisation id
            // compared with the key's third field.
            if ("0".equals(excelfiletype)) {
                if (!tempNum.equals(number)) {
                    return null;
                }
            } else {
                if (!String.valueOf(strs[2]).equals(number)) {
                    return null;
                }
            }

            // Seeds the per-value sheet counter with 0 so the builders can increment it without a
            // null check.
            fileInfo.getNum2IndexCounts().putIfAbsent(number, 0);
            // 按 财年|期间 找到对应的财年期间对
            FYPeriodPair currenctfp = null;
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                // Example: key fields "Y1" and "P3" match the pair whose key is "Y1|P3". If no
                // pair matches, null is returned and the sheet is skipped.
                if (fyPeriodPair.getKey().equals(strs[0] + "|" + strs[1])) {
                    currenctfp = fyPeriodPair;
                    break;
                }
            }
            return currenctfp;
        }
        return null;
    }

    /**
     * 对应给定的模板ID,组织是否为路由组织
     */
    public boolean isAllocaTpl(Long orgId, String tempId, Map<Long, Set<Long>> map) {
        // An absent or empty set for the template means no organisation counts as allocated.
        Set<Long> orgIds = map.get(Long.valueOf(tempId));
        if (orgIds != null && !orgIds.isEmpty()) {
            return orgIds.contains(orgId);
        }
        return false;
    }

    //是否查询CSTE
    boolean isCsl = true;

    /**
     * 初始化过程维度成员
     *
     * @param org
     */
    public void initProcessMember(DynamicObject org, Map<String, DynamicObject> map) {
        // Picks CSTE when isCsl is set, otherwise the current process number. It then loads that
        // member once per number into the given map and makes it this.process.
        String number;
        if (isCsl) {
            number = "CSTE";
        } else {
            // Needs this.process to be set already when isCsl is false.
            number = getRealProcess();
        }
        DynamicObject dy = map.get(number);

        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("number", "=", number);
            // The loaded member is cached even when null, in which case later calls query again.
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache(
                    "bcm_processmembertree", new QFilter[] { filter1, filter2 });
            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }
    }

    //报表货币，从页面上取值
    //报表gz gl adj
    String rptType = null;

    /**
     * 当前过程成员的编码
     */
    private String getRealProcess() {
        return process.getString("number");
    }

    /**
     * Builds the sheet's index and name and, on a group's first sheet, the file name. Repeated
     * sheet names get a counter: three sheets named "Cash" become "Cash", "Cash(1)" and "Cash(2)".
     */
    public SheetInfo getSheetInfo(TempReportInfo tempReportInfo, FileInfo fileInfo,
            BuildSheetContext buildSheetContext) {
        Pair<String, String> p = getFileSheetName(
                getSheetKey(buildSheetContext.getTemp(), buildSheetContext.getCurrenctfp(), buildSheetContext.getCurrentOrg()),
                fileInfo.getReportDataType());
        // Only the first sheet of a file sets its name, so later sheets keep the name of the first
        // key seen.
        if (fileInfo.getSheetIndex() == 0) {
            // 第一个 sheet 时，设置文件名
            fileInfo.setFileName(p.p1);
        }
        // 首先计算相同模板的相同序号，gz 管报 组织序号 + 相同模板累计个数（index）
        int index1 = 0;
        int index2 = 0;
        // Mode "2" uses the running sheet index of the file. Mode "1" adds the organisation's
        // position in orgIds to the counter for the loop value: position 2 and count 3 give 5.
        // Other modes use the template's position in numSeqList the same way.
        if ("2".equals(excelfiletype)) {
            index1 = fileInfo.getSheetIndex();
        } else if ("1".equals(excelfiletype)) {
            index2 = tempReportInfo.getOrgIds().indexOf(buildSheetContext.getCurrentOrg().getString("id"));
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber());
        } else {
            index2 = fileInfo.getNumSeqList().indexOf(buildSheetContext.getTemp().getString("number"));
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber());
        }
        // 相同 sheet 名子, 则添加 （1），(2)
        if (fileInfo.getSheetNameMap().containsKey(p.p2)) {
            // The stored count starts at 0 for the first use and rises by one on each repeat.
            fileInfo.getSheetNameMap().put(p.p2, fileInfo.getSheetNameMap().get(p.p2) + 1);
        } else {
            fileInfo.getSheetNameMap().put(p.p2, 0);
        }
        // sheet 名，重复时追加序号
        String sheetName = p.p2 + (fileInfo.getSheetNameMap().get(p.p2) == 0 ? "" : "(" + fileInfo.getSheetNameMap().get(p.p2) + ")");
        // JQ exports record which file each organisation, fiscal year, period and data type went
        // into.
        if (fileInfo.getFileName() != null && isJQExport) {
            fileNm2OrgMap.put(buildSheetContext.getCurrentOrg().getLong("id") + "@"
                    + buildSheetContext.getCurrenctfp().getFy().getString("number") + "@"
                    + buildSheetContext.getCurrenctfp().getPeriod().getString("number") + "@" + fileInfo.getReportDataType(), fileInfo.getFileName());
        }

        return new SheetInfo(index1, sheetName, fileInfo.getFileName());
    }

    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    String schemeName = "";

    /**
     * 填报导出
     * <p>
     * 获取文件名，sheet名
     * key：报表编码|报表名称|组织编码|组织名称|组织编码代码|组织简称|财年编码|财年名称|期间编码|期间名称|模板目录|组织Id|模板Id
     */
    public Pair<String, String> getFileSheetName(String key, String reportDataType) {
        // Builds the file and sheet names from the key fields. Without a rule the defaults depend
        // on excelfiletype; with a rule, placeholder codes are replaced one after another. Missing
        // defined-number entries for keys[0] would fail, so rptNum2Defined and rptName2Defined
        // must cover every template number.
        String sheetName = "", fileName = "";
        String[] keys = key.split("\\|");
        // Supplies the yyyyMMdd text for the SYSTEM_TIME placeholder.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        if (StringUtils.isEmpty(fileruleStr)) {
            if ("2".equals(excelfiletype)) {
                // 组织编码 + 模板名称
                fileName = keys[2] + "_" + keys[1];
            } else if ("1".equals(excelfiletype)) {
                // Mode "1" default: fiscal-year name, period name and template name joined by
                // underscores.
                fileName = keys[7] + "_" + keys[9] + "_" + keys[1];
            } else {
                // 财年名称 + 期间名称 + 组织编码
                fileName = keys[7] + "_" + keys[9] + "_" + keys[2];
            }
        } else {
            // 公司编码_公司名称_公司编码代码_公司简称_财年编码_财年名称_期间编码_期间名称_当前系统时间_币种编码_币种名称_TXT_文档目录

            // 报表编码
            fileName = fileruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(),
                    rptNum2Defined.get(keys[0]).isEmpty() ? keys[0] : rptNum2Defined.get(keys[0]));
            // 报表名称
            fileName = fileName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(),
                    rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]));
            // 组织编码
            fileName = fileName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(), keys[2]);
            // 组织名称
            fileName = fileName.replace(ExportFileRuleEnum.ORG_NAME.getCode(), keys[3]);
            // 组织编码代码
            fileName = fileName.replace(ExportFileRuleEnum.ORG_CODE.getCode(), keys[4]);
            // 简称
            fileName = fileName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(), keys[5]);
            // 财年编码
            fileName = fileName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(), keys[6]);
            // 财年名称
            fileName = fileName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(), keys[7]);
            // 期间编码
            fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(), keys[8]);
            // 期间名称
            fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(), keys[9]);
            // 当前系统时间
            fileName = fileName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(), sdf.format(new Date()));
            // 币种编码
            fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(), cyObj_view.getString("number"));
            // 币种名称
            fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyObj_view.getString("name"));
            // 文档txt
            fileName = fileName.replace(ExportFileRuleEnum.TXT.getCode(), StringUtils.isEmpty(filetxt) ? "" : filetxt);
            //模板目录
            fileName = fileName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(), keys[10]);
            //方案
            fileName = fileName.replace(ExportFileRuleEnum.SCHEMENAME.getCode(), schemeName);

            //组织Id
            fileName = fileName.replace("ORGID", keys[11]);

            //模板Id
            fileName = fileName.replace("TEMID", keys[12]);

            // JQ mappings need all four codes present, because String.replace rejects a null
            // replacement.
            if (MapUtils.isNotEmpty(jqOrgMappingsingleMap)) {
                String orgNumber = keys[2];
                Map<String, String> map = jqOrgMappingsingleMap.get(orgNumber + "@" + reportDataType);
                if (map != null) {
                    //集团代码
                    fileName = fileName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
                    //编报单位名称变量
                    fileName = fileName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
                    //报表类型代码变量
                    fileName = fileName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
                    //调整/变形/综抵变量
                    fileName = fileName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
                }
            }
        }

        // Default sheet names: fiscal-year plus period name in mode "2", organisation number in
        // mode "1", and otherwise the defined or original report name.
        if (StringUtils.isEmpty(sheetruleStr)) {
            if ("2".equals(excelfiletype)) {
                sheetName = keys[7] + keys[9];
            } else if ("1".equals(excelfiletype)) {
                sheetName = keys[2];
            } else {
                // 报表名称
                sheetName = rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]);
            }
        } else {
            // 公司编码_公司名称_公司编码代码_公司简称_财年编码_财年名称_期间编码_期间名称_当前系统时间_币种编码_币种名称_TXT_文档目录

            // 报表编码
            sheetName = sheetruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(),
                    rptNum2Defined.get(keys[0]).isEmpty() ? keys[0] : rptNum2Defined.get(keys[0]));
            // 报表名称
            sheetName = sheetName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(),
                    rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]));
            // 组织编码
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(), keys[2]);
            // 组织名称
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NAME.getCode(), keys[3]);
            // 组织编码代码
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_CODE.getCode(), keys[4]);
            // 简称
            sheetName = sheetName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(), keys[5]);
            // 财年编码
            sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(), keys[6]);
            // 财年名称
            sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(), keys[7]);
            // 期间编码
            sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(), keys[8]);
            // 期间名称
            sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(), keys[9]);
            // 当前系统时间
            sheetName = sheetName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(), sdf.format(new Date()));
            // 币种编码
            sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(), cyObj_view.getString("number"));
            // 币种名称
            sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyObj_view.getString("name"));
            // 文档txt
            sheetName = sheetName.replace(ExportFileRuleEnum.TXT.getCode(), StringUtils.isEmpty(sheettxt) ? "" : sheettxt);
            //模板目录
            sheetName = sheetName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(), keys[10]);

            if (MapUtils.isNotEmpty(jqOrgMappingsingleMap)) {
                String orgNumber = keys[2];
                Map<String, String> map = jqOrgMappingsingleMap.get(orgNumber + "@" + reportDataType);
                if (map != null) {
                    //集团代码
                    sheetName = sheetName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
                    //编报单位名称
                    sheetName = sheetName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
                    //报表类型代码
                    sheetName = sheetName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
                    //调整/变形/综抵变量
                    sheetName = sheetName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
                }
            }
        }

        // First is the file name, second the sheet name.
        return Pair.onePair(fileName, sheetName);
    }

    /**
     * Joins 13 fields with "|": template number and name, organisation number, name, org code and
     * simple name, year number and name, period number and name, template catalog, organisation id
     * and template id. getFileSheetName reads them by position, so no field may contain "|".
     */
    protected String getSheetKey(DynamicObject temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
        return temp.getString("number") + '|' + temp.getString("name") + '|' + currentOrg.getString("number") + '|'
                + currentOrg.getString("name") + '|' + currentOrg.getString("orgcode") + '|'
                + currentOrg.getString("simplename") + '|' + currenctfp.getFy().getString("number") + '|'
                + currenctfp.getFy().getString("name") + '|' + currenctfp.getPeriod().getString("number") + '|'
                + currenctfp.getPeriod().getString("name") + '|' + temp.getString("templatecatalog.name") + "|" + currentOrg.getString("id")+'|'+temp.getString("id");
    }

    /**
     * 把 JSON 写入到工作簿中
     *
     * @param spreadjson
     *            压缩 JSON 数据
     * @return 传入的工作簿
     */
    public synchronized SXSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson,
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, OutputStream out,
            SXSSFWorkbook workbook) {
        try {
            // JSON 解压缩
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
            // 返回 JSONObject（sheets:JSONObject（sheet1:JSONObject，sheet2:JSONObject））
            JSONObject obj = JSONObject.parseObject(ssjson, Feature.OrderedField);

            // Each sheet in the template JSON is moved after this sheet's index and renamed. For
            // example, template index 0 and sheetInfo index 4 give index 4.
            JSONObject sheets = (JSONObject) obj.get("sheets");
            for (Map.Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) k.getValue();
                sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
                sheet.put("name", sheetInfo.getSheetName());
                // The patched values are written into the JSON before writeJson sends it out.
                setSheetValue(sheet, cellValues);
            }

            writeJson(obj, out, sheetInfo.getIndex());
        } catch (Exception e) {
            // A failed decode or patch loses only this sheet; the error is logged.
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        // The workbook is returned unchanged; the output went to out through writeJson.
        return workbook;
    }

    public HSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson,
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, OutputStream out,
            HSSFWorkbook workbook) {
        // Same steps as the SXSSF overload, without synchronization.
        try {
            // JSON 解压缩
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
            // 返回 JSONObject（sheets:JSONObject（sheet1:JSONObject，sheet2:JSONObject））
            JSONObject obj = JSONObject.parseObject(ssjson, Feature.OrderedField);

            JSONObject sheets = (JSONObject) obj.get("sheets");
            for (Map.Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) k.getValue();
                sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
                sheet.put("name", sheetInfo.getSheetName());
                setSheetValue(sheet, cellValues);
            }
            writeJson(obj, out, sheetInfo.getIndex());
        } catch (Exception e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        return workbook;
    }

    /**
     * 设置单元格的值
     *
     * @param sheet
     *            Sheet 对象
     * @param values
     *            单元格的值
     */
    private void setSheetValue(JSONObject sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values) {
        // data->dataTable
        JSONObject data = sheet.getJSONObject("data");
        // Cell values live under data.dataTable keyed by row then column strings. A sheet without
        // one is left unchanged.
        JSONObject dataTable = data.getJSONObject("dataTable");
        // 没有 dataTable 时不处理
        if (dataTable == null) {
            return;
        }
        // For float sheets the table is rearranged first. If any hidden rows or columns were
        // reported, every cell's value is removed before new values are written.
        if (fileContext.isFloat) {//浮动去除所有的value值。
            Map<String, List<String>> deleteData = floatSpreadJson(dataTable, sheet);
            if (deleteData != null && !deleteData.isEmpty()) {
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                        ((JSONObject) cellEntry.getValue()).remove("value");
                    }
                }
            }
        }
        // Needs audittrial to be set; ADJE sheets overwrite values even when an entry has no "v".
        boolean isADJE = audittrial.getString("number").equals("ADJE");
        // {"index":"0","l":"0","f":"2","c":"1","rich":{"content":"<p paraId=\"e1339e1a\"><font value=\"标准版\"><span value=\"1\">标准版</span></font></p>","startIndex":"0"},"r":"0","v":"标准版"}
        for (Map<String, Object> val : values.p1) {
            // The first list holds clear and formula entries. Only existing cells are touched. An
            // entry without "v" also clears the value, except on save-by-dimension sheets outside
            // ADJE, where it is skipped.
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                continue;
            }
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                continue;
            }
            if(fileContext.isSaveByDim){
                if (isADJE) {
                    cell.put("value", val.get("v"));
                }else{
                    if(val.containsKey("v")){
                        cell.put("value", val.get("v"));
                    }
                }
            }else{
                cell.put("value", val.get("v"));
            }
        }

        // The second list holds computed values, so missing rows and cells are created.
        for (Map<String, Object> val : values.p2) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                row = new JSONObject();
                dataTable.put(rowKey, row);
            }
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                cell = new JSONObject();
                row.put(colKey, cell);
            }
            // Leaves equal strings, compared after trimming, untouched so the template's rich text
            // settings stay.
            if(val.get("v") != null && cell.get("value") instanceof String && val.get("v") instanceof String &&
                    cell.get("value").toString().trim().equals(val.get("v").toString().trim())) {
                continue;
            }
            // Save-by-dimension sheets write null too, clearing the cell; other sheets write
            // non-null values only.
            if(fileContext.isSaveByDim){
                cell.put("value", val.get("v"));
            }else{
                if(val.get("v") != null) {
                    cell.put("value", val.get("v"));
                }
            }
        }

        // Formulas containing any registered formula number are removed, so only Excel formulas
        // stay. The test lowercases the formula, so only lowercase set entries can match.
        Set<String> numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        Predicate<String> testIsFormula = s -> {
            for (String number : numbers) {
                if (s.contains(number)) {
                    return true;
                }
            }
            return false;
        };

        dataTable.forEach((r, p) -> {
            if (null == p)
                return;
            ((JSONObject) p).forEach((c, v) -> {
                if (null == v)
                    return;
                Object formula = ((JSONObject) v).get("formula");
                Object value = ((JSONObject) v).get("value");
                if (formula != null) {
                    if (testIsFormula.test(formula.toString().toLowerCase(Locale.ENGLISH))) {
                        ((JSONObject) v).remove("formula");
                    }
                }
                // Non-report sheets drop Integer zeros. Other numeric types such as BigDecimal are
                // kept.
                if(!fileContext.isReport && value instanceof Integer && (int)value == 0) {
                    ((JSONObject) v).remove("value");
                }
            });
        });

        if (fileContext.isFloat) {
            data.put("dataTable", dataTable);
        }

        // Clears the float areas and the float flag so the next sheet doesn't reuse them.
        ThreadCache.remove("floatarea");

        fileContext.isFloat = false;
    }





    /**
     * 按浮动区域重排数据表的行/列，返回被删除的浮动行/列索引
     * @param dataTable
     * @param sheet
     */
    protected Map<String, List<String>> floatSpreadJson(JSONObject dataTable,JSONObject sheet) {
        // 是否有浮动区域,过滤到结果表时
        Object serialStr = ThreadCache.get("floatarea");
        // Maps "r" or "c" to the deleted row or column indexes, which setSheetValue uses to decide
        // whether to strip values.
        Map<String, List<String>> deleteDatas = new HashMap<String, List<String>>(16);
        // No float areas in the thread cache means no change and an empty result.
        if (null == serialStr) {
            return deleteDatas;
        }
        List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) serialStr;
        // For column floats the table is transposed so the row logic below also handles columns;
        // it is transposed back at the end.
        dataTable = transposeTable(dataTable, floatAreas);
        // The rearranged rows are collected here in order, and it replaces dataTable's content at
        // the end.
        JSONObject copydataTable = new JSONObject(new LinkedHashMap<>(2000));
        // Last row, in current coordinates, already handled by a previous float area.
        int anti_lastEndIndex = 0;
        // Next free index in copydataTable after the rows written for earlier areas.
        int lastEndIndex = 0;
        // Accumulated growth of earlier areas, used to map report indexes back to template
        // positions. Example: an area of report rows 3..4 with float size 5 adds 3.
        int newFloatSize = 0;
        //保证按区域行列布局升序插值
        floatAreas.sort((o1, o2) -> {
            // Sorts areas by position, rows for row floats and columns for column floats, so rows
            // are copied in ascending order.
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
            // Areas with floating members first record and blank their hidden rows or columns;
            // areas with no row map entries are then skipped.
            if (floatArea.isHasFloat()) {
                List<String> deleteData = new ArrayList<>(16);
                for (Integer index : floatArea.getDeledata()) {
                    deleteData.add(String.valueOf(index));
                }
                String key = floatArea.isCol() ? "c" : "r";
                if (deleteDatas.get(key) != null) {
                    deleteDatas.get(key).addAll(deleteData);
                } else {
                    deleteDatas.put(key, deleteData);
                }
                dealDeleteData(dataTable, deleteDatas);

                int needFloatSize = floatArea.getRowMapSize();
                if (needFloatSize < 1) {
                    continue;
                }
            }
            int float_oriendIndex = floatArea.getOriginalendIndex_report();
            int float_oristartIndex = floatArea.getOriginalStartIndex_report();
            // Template size of the area in report coordinates; rows 3..4 give 2.
            int rptFloatSize = float_oriendIndex - float_oristartIndex + 1;
            // 复制浮动区域中当前行/列的浮动模板区,为了浮动偏移后解决空行问题
            // 如果浮动行/列是模板行,还要特殊处理
            JSONObject copyRow = dataTable.getJSONObject(String.valueOf(float_oriendIndex - newFloatSize));
            // Takes the area's last row as the copy pattern, then its first. If neither exists the
            // method returns with the table unchanged.
            if (copyRow == null) {
                copyRow = dataTable.getJSONObject(String.valueOf(float_oristartIndex - newFloatSize));
                if (copyRow == null) {
                    return deleteDatas;
                }
            }
            // Kept as text so each inserted row is a fresh copy rather than a shared object.
            String copyRowJson = copyRow.toJSONString();
            // Counts normal rows copied between float areas, so the next area starts after them.
            int fixIndex = 0; //用于处理模板行之间连续的正常行
            int lastati_row = 0;
            for (Map.Entry<String, Object> row : dataTable.entrySet()) {
                int anti_row = Integer.parseInt(row.getKey());
                //正常行
                int diff_sum = anti_row - lastati_row - 1 > 0 ? anti_row - lastati_row - 1 : 0;
                lastati_row = anti_row;
                // Normal rows between the previous area and this one are copied in order, keeping
                // gaps (diff_sum) between sparse row keys.
                if ((anti_row < (float_oristartIndex - newFloatSize) && anti_row > anti_lastEndIndex) || ((anti_row == 0) && (anti_lastEndIndex == 0))) {
                    copydataTable.put(String.valueOf(lastEndIndex + fixIndex + diff_sum), row.getValue());
                    fixIndex = fixIndex + 1 + diff_sum;
                } else if (anti_row == (float_oristartIndex - newFloatSize)) {
                    // At the area's start row, floatSize rows are written. Template rows are
                    // copied from the source (or the nearest earlier existing row), and rows past
                    // the template part get the pattern clone.
                    fixIndex += diff_sum;
                    int index = lastEndIndex + fixIndex;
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
            // After the area, the growth, the handled end row and the next free index all move on
            // for the following areas.
            newFloatSize += floatArea.getFloatSize() - rptFloatSize;
            anti_lastEndIndex = floatArea.getDynaEndindex() - newFloatSize;
            lastEndIndex += fixIndex + floatArea.getFloatSize();
        }

        // 合并区域
        FixRangeAdjustService fservice = new FixRangeAdjustService(floatAreas);
        Object spansObj = sheet.get("spans");
        // Adjusts merged cell spans for the changed row positions.
        fservice.doAdjust(spansObj);
        //更新完浮动区后续正常行
        int endFixIndex = 0;
        int lastati_row = 0;
        for (Map.Entry<String, Object> row : dataTable.entrySet()) {
            int anti_row = Integer.parseInt(row.getKey());
            //正常行
            int diff_sum = anti_row - lastati_row - 1 > 0 ? anti_row - lastati_row - 1 : 0;
            lastati_row = anti_row;
            // Rows after the last handled area are appended after the rebuilt part, keeping gaps
            // between keys.
            if (anti_row <= anti_lastEndIndex && anti_lastEndIndex != 0) {
                continue;
            }
            copydataTable.put(String.valueOf(lastEndIndex + endFixIndex + diff_sum), JSONObject.parseObject(row.getValue().toString(), Feature.OrderedField));
            endFixIndex = endFixIndex + 1 + diff_sum;
        }
        copydataTable = transposeTable(copydataTable, floatAreas);
        // Replaces the content in place so the caller's dataTable reference sees the new layout.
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
        // Removes "value" from every cell of the listed rows, or of the listed columns. When both
        // keys exist only the rows are handled.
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

    /**
     * Swaps row and column keys when the first area floats by column, sorts the new rows
     * numerically and writes them back in place. Example: {"0":{"2":x}} becomes {"2":{"0":x}}.
     */
    private JSONObject transposeTable(JSONObject dataTable, List<AutoFloatLogicImpl.FloatArea> areas) {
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
        // Numeric sort so "10" follows "9".
        keys.sort(Comparator.comparing(Integer::valueOf));
        JSONObject sortdataTable = new JSONObject(true);
        for (String key : keys) {
            sortdataTable.put(key, transPoseTable.get(key));
        }
        dataTable.clear();
        dataTable.putAll(sortdataTable);
        return dataTable;
    }


    /**
     * Called once per sheet with the patched JSON and the sheet index. This class defines no body
     * for it.
     */
    protected void writeJson(JSONObject allSheetObj,OutputStream out, int index) throws IOException{}

    /**
     * Shortcut without a saved report, used when keepSomeSetting is off or no record exists.
     */
    protected Pair<List<Map<String,Object>>,List<Map<String,Object>>> getOlapValue(SpreadManager spreadModel, TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report, SheetInfo sheetInfo){
        return getOlapValue(spreadModel,temp,currenctfp,currentOrg,report,sheetInfo,null);
    }

    /**
     * Collects unit-converted cell keys across sheets for the print service.
     */
    List<String> needChangeUnitCells_print = new ArrayList<>(16);
    /**
     * Computes one sheet's values. It sets the data unit, floats, clears, refreshes, evaluates
     * formulas and converts units. It returns cells to clear plus formula entries as the first
     * list and computed values as the second, which is the order setSheetValue expects.
     */
    protected Pair<List<Map<String,Object>>,List<Map<String,Object>>> getOlapValue(SpreadManager spreadModel, TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg,
                                                                                   DynamicObject report, SheetInfo sheetInfo,DynamicObject curreport){
        tmpDataunit = viewDataunit;
        // With viewDataunit 1 the sheet's own unit is used. keepSomeSetting prefers the saved
        // report's unit, read from its data or from a template-built model when data is empty.
        if(getViewDataunit() ==1 ){//弹框显示
            tmpDataunit = (int)spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            if(isKeepSomeSetting()){
                if(curreport!=null){
                    SpreadManager old;
                    if(curreport.getString("data").isEmpty()){
                        old = getSpreadModel(temp, currentOrg, currenctfp);
                    }else {
                        old = JsonSerializerUtil.toSpreadManager(curreport.getString("data"));
                    }
                    tmpDataunit = (int)old.getBook().getSheet(0).getUserObject("dataunit");
                }
            }
            divisor = BigDecimal.valueOf(Math.pow(10,tmpDataunit));
        }
        // Scene must be resolved before autoFloat and the period supplier read its number.
        initSceneDy();
        // Expands float areas and sets fileContext.isFloat when float or extended areas exist.
        AutoFloatWithoutViewHandle impl = autoFloat(currentOrg.getLong("id"), currentOrg.getString("number"),spreadModel,temp,currenctfp);

        // Clear entries are collected before the refresh fills cells, so they reflect the
        // unrefreshed layout.
        List<Map<String,Object>> clearValues = clearMdDataDomainValue(spreadModel);//数据域
        CellDimFilterUtil.cellDimFilterBuild(spreadModel);//数据域字段过滤
        //刷新数据
        ReportDataRefleshService refleshService = new ReportDataRefleshService();
        // Refreshes cell data from the cube with organisation and period relation suppliers for
        // the current fiscal pair.
        refleshService.reflesh(spreadModel,cube,getOrgRelaMembSupplier(currentOrg.getLong("id"),currentOrg.getString("number")),
                new PeriodRelaMembSupplier(cube, currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"),scene.getString("number")));

        // Unless the model's isClearNoDataRC switch is on, the float handler removes template rows
        // and columns left without data.
        if(!ConfigServiceHelper.getBoolParam(modelId,"isClearNoDataRC")) {
            impl.clearNoDataRC(spreadModel);//去除spreadmodel中多余的设置的模板行列
        }
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);

        QueryStatusCommandInfo queryInfo = new QueryStatusCommandInfo(cube);
        addCommonDims(queryInfo, currenctfp, currentOrg);

        BizStatusContext bsCTX = new BizStatusContext(queryInfo);
        NoPermAccess noPermAccess = new NoPermAccess(bsCTX);
        // Status context built from entity, scenario, year and period; cells the user cannot see
        // are encrypted before values are read.
        noPermAccess.encryptedSpreadModel(spreadModel);

        // Resolves EC or DC to the organisation's real currency number for formula evaluation.
        final String cyNum_view = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"),
                process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
        ICalContext ctx = new CalContext(cube, currentOrg.getString("number"),
                currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), scene.getString("number"), cyNum_view);
        ctx.setProperty("templateId",temp.getId());
        initRptInfoFormulaV2Model(effectiveSheet,ctx);
        // A second no-data cleanup after formulas ran, under the same model switch.
        if(!ConfigServiceHelper.getBoolParam(modelId,"isClearNoDataRC")) {
            TemplateFloatUtil.clearNoDataRC(spreadModel);//去除spreadmodel中多余的设置的模板行列
        }
        ReportFormulaUtil.copyExcel(spreadModel,null,null);

        AutoFloatUtil.reGenerateSeqCol(spreadModel);//重新生成序号列
        // Only NewReportMultiExportService instances blank zero values, and only when CM015 is on.
        if(this instanceof NewReportMultiExportService) {
            clearZeroValue_CM015(effectiveSheet);
        }
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
        // First list: text derived from rpt, unit, date and currency formulas plus onceuse cells;
        // second list: acct and pure Excel formula entries.
        Pair<List<Map<String,Object>>,List<Map<String,Object>>> pair = createClientValuesConfig(temp, spreadModel, currenctfp.getFy(),currenctfp.getPeriod(), report, currentOrg);
        //查看单元格是否需要单位转换,传入的刷新后的spread，因为过滤进行了浮动，原坐标是对不上的
        Set<String> needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);

        //导出保存的数据
        List<Map<String,Object>> cellValues = null;
       // The print service reads current cell values; the export reads saved values.
       if(this instanceof NewReportMultiPrintService){//打印默认导出当前表值
            cellValues = effectiveSheet.createClientValues_All(true);
       }else {
           cellValues = effectiveSheet.createClientValues_All(false);
       }
        // The derived texts are added to the value list and the formula entries to the clear list,
        // matching setSheetValue's pair order.
        cellValues.addAll(pair.p1);
        clearValues.addAll(pair.p2);
        //单位转换
        if(scale==-1){ //按科目配置
            // With scale -1, account cells get their own account scale and are taken out of the
            // general set so they aren't divided twice.
            Map<String,Integer> needAccountUnitCells = getNeedAccountChangeUnitCells(effectiveSheet);
            needChangeUnitCells.removeAll(needAccountUnitCells.keySet());
            dealDataUnit(cellValues,needAccountUnitCells);
        }
        dealDataUnit(cellValues,needChangeUnitCells);
        if(this instanceof NewReportMultiPrintService){
            needChangeUnitCells_print.addAll(needChangeUnitCells);
        }


        if(isJQExport){
            // INI exports record the float layout once per sheet name.
            if(isExportINI && !nexusMap.containsKey(sheetInfo.getSheetName())){
                addNexusData(currentOrg.getString("number"), sheetInfo.getSheetName(),spreadModel);
            }
            Set<String> enumCells = new HashSet<>(16);
            buildCellDataTypeSet(spreadModel, effectiveSheet, enumCells,dataCells);
            // Formats enum values in JQ exports when isFormatEnum is on.
            dealDataUnit4JQ(cellValues, enumCells);
        }
        return Pair.onePair(clearValues,cellValues);
    }

    private void addCommonDims(QueryStatusCommandInfo queryInfo, FYPeriodPair fypair, DynamicObject orgObj) {
        queryInfo.addCommonDims(DimTypesEnum.ENTITY.getNumber(), orgObj.getLong("id"), orgObj.getString("number"));
        // The scene is resolved here too, since this may run before any other step loads it.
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
        // Clears the thread cache entry before a model is built, so the period supplier state
        // isn't reused.
        ThreadCache.remove("alreadydeserperiodsupplier");
        SpreadManager spreadModel;
        // A saved report with data is used directly only when no area has a top sort order and
        // floatdispay is "3"; otherwise the template model is built instead.
        if (report != null && StringUtils.isNotEmpty(report.getString("data"))) {
            spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
            for(PositionInfo ps: spreadModel.getAreaManager().getPostionInfoSet()) {
                for(BasePointInfo basePoint : ps.getBasePoints()) {
                    if(!basePoint.getTopSettingOrder().isEmpty()) {
                        hasTopSort = true;
                        // Leaves only the inner loop; the outer loop keeps scanning, and
                        // hasTopSort stays true until the weaving builder resets it.
                        break;
                    }
                }
            }
            if(!hasTopSort && ("3").equals(floatdispay)){
                isReport = true;
                // The saved filter is dropped and rebuilt, so the current process, audit trail and
                // periods apply.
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
                        // A BigDecimal equal to zero, such as 0.00, becomes null so empty cells
                        // don't show 0.
                        if(v.getValue() instanceof BigDecimal && ((BigDecimal) v.getValue()).compareTo(BigDecimal.ZERO)==0){
                            cell.setValue(null);
                        }
                    }
            );
        }
    }

    /**
     * Stores each float area's current and original ranges, sorted, under "orgNumber|sheetName".
     * Extended areas give one entry per area, other areas one per base point.
     */
    private void addNexusData(String number, String sheetName, SpreadManager spreadModel) {
        Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
        List<FloatAreaInfo> floatAreaInfos = new ArrayList<>();
        //获取区域信息,计算行列数
        for (PositionInfo positionInfo: postionInfoSet) {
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
        nexusMap.put(number+"|"+sheetName, floatAreaInfos);
    }








	/**
	 * 单位相除的除数
	 */

	/**
	 * 格式化输出的格式
	 */

	/**
	 * 数值格式化策略
	 */


	/**
	 * 查询币种精度时传入的cube
	 */
	private boolean isChangeUnitType(SpreadManager spreadModel, DataTypeEnum dataType){
		// Only DEFAULT and CURRENCY types take unit conversion; spreadModel is not consulted.
		if((DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType)){
			return true;
		}
		return false;
	}
	/**
	 * 返回修改单位的内存域的单元格。
	 *
	 * @return 修改单位的内存域的单元格坐标，例如返回，“3@5”第3行第5列。
	 */
	public Set<String> getNeedChangeUnitCells(SpreadManager spreadModel, Sheet effectiveSheet) {

		// Collects the cells to divide by the data unit. Data-domain cells of DEFAULT or CURRENCY
		// type, cells whose XSUM unit cell has such a type, and xgetcolsum formulas are added.
		// Extended-area cells are added by value and type.
		Set<String> needChangeUnitCells = new HashSet<>(16);

		effectiveSheet.iteratorCells(cell1 -> {
			// For XSUM cells the conversion decision follows the referenced unit cell.
			Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(spreadModel, cell1);
			boolean isXSumChange = false;
			if(xSumcell!=null){
				DataTypeEnum xdataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId ,xSumcell, spreadModel , dataTypeMap);
				isXSumChange = isChangeUnitType(spreadModel, xdataType);
			}
			if (cell1.isMdDataDomain()  || isXSumChange) {

				DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId ,cell1, spreadModel , dataTypeMap);


				if (isChangeUnitType(spreadModel, dataType)
						||  isXSumChange) {
					needChangeUnitCells.add(cell1.getRow() + "@" + cell1.getCol());
				} else if(DataTypeEnum.DATETP == dataType && cell1.getValue()!=null) {
					try {
						// Date-typed data cells are parsed from text into dates as a side effect
						// of this scan.
						cell1.setValue(DateTimeUtils.parseStrDate(cell1.getValue().toString()));;
					} catch (ParseException e) {
                        this.log.error(e);
					}
				}
			}else if (StringUtils.isNotEmpty(cell1.getFormula()) && cell1.getFormula().toLowerCase(Locale.ENGLISH).startsWith("xgetcolsum")){
                // xgetcolsum results are converted even outside the data domain.
                needChangeUnitCells.add(cell1.getRow() + "@" + cell1.getCol());
			}
		});

		Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();

		for (PositionInfo posinfo : postionInfoSet) {
			// Extended areas are scanned row by row over their current range. Numeric DEFAULT
			// cells and every CURRENCY cell are added, and dates become OA date numbers.
			if (posinfo.getExtendInfo() != null) {
				RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
				int startRowIndex = rangeModel.getY_start();
				int endRowIndex = rangeModel.getY_end();
				//获取扩展模型后修正修改单位
				for (int i = startRowIndex; i <= endRowIndex; i++) {
					for (kd.fi.bcm.spread.domain.Cell cell : effectiveSheet.getRow(i)) {
						Variant value = cell.getVariant();
						DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId ,cell, spreadModel , dataTypeMap);
						if (value.isNumeric() && DataTypeEnum.DEFAULT == dataType) {
							needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
						}else if( DataTypeEnum.CURRENCY == dataType){
							needChangeUnitCells.add(cell.getRow() + "@" + cell.getCol());
						}
						else if(DataTypeEnum.DATETP == dataType && cell.getValue()!=null) {
							try {
								cell.setValue(DateTimeUtils.convertToOADate((Date)cell.getValue()));
							} catch (Exception e) {
                                this.log.error(e);
							}
						}
					}
				}
			}
		}
        // Removes the per-model filter-dimension list from the thread cache so the next sheet
        // computes it again.
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
		return needChangeUnitCells;
	}

	/**
	 * 返回修改单位的内存域的单元格
	 */
	public Map<String, Integer> getNeedAccountChangeUnitCells(Sheet effectiveSheet) {

		// 坐标为key,行，列，成员为value
		Table<String, String, Integer> rc2Num2Scales = HashBasedTable.create();

		// Builds a table from "row@col" to account number for data-domain cells that carry an
		// account member; -1 is only a placeholder value.
		effectiveSheet.iteratorCells(cell -> {
			if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
                for (IDimMember member : cell.getMemberFromUserObject()) {
					if (member.getDimension().getNumber().equals((DimTypesEnum.ACCOUNT.getNumber()))) {
						rc2Num2Scales.put(cell.getRow() + "@" + cell.getCol(), member.getNumber(), -1);
					}
				}

			}
		});

		// 可能有null的位数
		Map<String, Integer> account2Scales = CurrencyScaleHandler.getAccountScale(modelId, rc2Num2Scales.columnKeySet());
		// Accounts whose scale comes back null are skipped, so those cells stay in the general
		// conversion.
		Map<String, Integer> rc2Scales = new HashMap<String, Integer>(16);
		for (Map.Entry<String, Integer> entry : account2Scales.entrySet()) {
			if (entry.getValue() != null) {
				Map<String, Integer> columns = rc2Num2Scales.column(entry.getKey());
				for (Map.Entry<String, Integer> colEntry : columns.entrySet()) {
					rc2Scales.put(colEntry.getKey(), entry.getValue());
				}
			}
		}
		return rc2Scales;
	}

	protected void buildCellDataTypeSet(SpreadManager spreadModel, Sheet sheet,Set<String> enumCells,Set<String> dataCells ) {

		// Collects "row@col" keys of ENUMTP cells and of UNCURRENCY or CURRENCY cells for JQ
		// formatting.
		sheet.iteratorCells(cell1 -> {
			if (cell1.isMdDataDomain()) {
				DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId ,cell1, spreadModel , dataTypeMap);

				if (DataTypeEnum.ENUMTP == dataType) {
					enumCells.add(cell1.getRow() + "@" + cell1.getCol());
				} else if (DataTypeEnum.UNCURRENCY == dataType
						|| DataTypeEnum.CURRENCY == dataType) {
					dataCells.add(cell1.getRow() + "@" + cell1.getCol());
				}
			}
		});

		Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
		for (PositionInfo positionInfo : postionInfoSet) {
			ExtendInfo extendInfo = positionInfo.getExtendInfo();
			RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
			int startRow = rangeModel.getY_start();
			int endRow = rangeModel.getY_end();
			int startCol = rangeModel.getX_start();
			int endCol = rangeModel.getX_end();

			// Plain areas are scanned row by row; extended areas resolve types from the extension
			// model's field definitions.
			if (extendInfo == null) {
				for (int i = startRow; i <= endRow; i++) {
					for (kd.fi.bcm.spread.domain.Cell cell : sheet.getRow(i)) {
						if (cell.isMdDataDomain()) {
							DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId ,cell, spreadModel ,dataTypeMap);
							if (DataTypeEnum.ENUMTP == dataType) {
								enumCells.add(cell.getRow() + "@" + cell.getCol());
							} else if (DataTypeEnum.UNCURRENCY == dataType
									|| DataTypeEnum.CURRENCY == dataType) {
								dataCells.add(cell.getRow() + "@" + cell.getCol());
							}
						}
					}
				}
			}else {
				// 扩展模型获得枚举和数值的位置索引
				String extModelNum = extendInfo.getExtModelNumber();
				// Looks up the extension model by number within the current model to read its
				// field types.
				QFBuilder builder = new QFBuilder("model", "=", getModelId());
				builder.add("number", "=", extModelNum);
				DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
						builder.toArray());
				if (extModel != null) {
					List<String> enumCol = new ArrayList<>(10);
					List<String> dataCol = new ArrayList<>(10);
					ExtendsModel extendsModel = new ExtendsModel(extModel.getLong("id"));
					extendsModel.getExtFieldEntry()
							.forEach(e -> {
								if (DataTypeEnum.ENUMTP.getOIndex().equals(e.getExtField().getDataType())) {
									enumCol.add(e.getExtField().getNumber());
								} else if (DataTypeEnum.UNCURRENCY.getOIndex().equals(e.getExtField().getDataType())
										|| DataTypeEnum.CURRENCY.getOIndex().equals(e.getExtField().getDataType())) {
									dataCol.add(e.getExtField().getNumber());
								}
							});

					List<String> colNums = extendInfo.getCols();
					List<Integer> enumIndex = new ArrayList<>(10);
					List<Integer> dataIndex = new ArrayList<>(10);
					// Column offsets follow the order of the extend columns. Example: columns
					// [code, amount] with amount of currency type and the area starting at column
					// 3 mark column 4.
					for (int i = 0; i < colNums.size(); i++) {
						if (enumCol.contains(colNums.get(i))) {
							enumIndex.add(rangeModel.getX_start() + i);
						} else if (dataCol.contains(colNums.get(i))) {
							dataIndex.add(rangeModel.getX_start() + i);
						}
					}
					for (int i = startCol; i <= endCol; i++) {
						if (enumIndex.contains(i)) {
							// The whole sheet column is added, not only the area's rows.
							sheet.getCol(i).forEach(cell1 ->
									enumCells.add(cell1.getRow() + "@" + cell1.getCol())
							);
						} else if (dataIndex.contains(i)) {
							sheet.getCol(i).forEach(cell1 ->
									dataCells.add(cell1.getRow() + "@" + cell1.getCol())
							);
						}
					}
				}
			}
		}
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
	}

	/**
	 * 计算newrptinfo公式，并在模板数据单元格后追加金额单位
	 */
	public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx) {
		// Evaluates only cells whose formula starts with newrptinfo. Then, for those referencing
		// template.data, the unit label is inserted after the formula's first argument text in the
		// cell value. Example: argument "Amount" and data unit 3 turn "Amount" into "Amount"
		// followed by the thousands label.
		ReportCalculateHelper.calculateSheet(effectiveSheet, ctx, cell -> {

			return cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo");
		}, single -> {
		});

		String unitName = getDataUnitStr();

		effectiveSheet.iteratorCells(cell -> {

			String formula = cell.getFormula();
			if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
				try {
					FunctionExpr functionExpr = ExcelFormulaPaserHelper.getOuterLastFunction(formula);

					// The first argument is taken with quotes removed, so it can be found in the
					// computed text.
					String s = functionExpr.getParameters().get(0).toString().replaceAll("\"", "");
					String cellValue = (String) cell.getValue();
					// A non-string cell value or a parse failure is caught below and logged.
					cellValue = cellValue.replaceFirst(s, s + unitName);
					cell.setValue(cellValue);
				} catch (Exception e) {
					// 存在多种情况
					this.log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
				}
			}
		});
	}

	/**
	 * Same as the other overload but with an explicit data unit instead of tmpDataunit.
	 */
	public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx, int unit) {
		ReportCalculateHelper.calculateSheet(effectiveSheet, ctx, cell -> {

			return cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo");
		}, single -> {
		});

		String unitName = getDataUnitStr(unit);

		effectiveSheet.iteratorCells(cell -> {

			String formula = cell.getFormula();
			if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
				try {
					FunctionExpr functionExpr = ExcelFormulaPaserHelper.getOuterLastFunction(formula);

					String s = functionExpr.getParameters().get(0).toString().replaceAll("\"", "");
					String cellValue = (String) cell.getValue();
					cellValue = cellValue.replaceFirst(s, s + unitName);
					cell.setValue(cellValue);
				} catch (Exception e) {
					// 存在多种情况
					this.log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
				}
			}
		});
	}

	/**
	 * For enum cells holding "number|name", adds spaces around the bar: "01|Yes" becomes "01 |
	 * Yes". A value starting with "|" is left as is.
	 */
	protected void dealDataUnit4JQ(List<Map<String, Object>> cellValues, Set<String> enumCells) {
		if (!isFormatEnum()) {
			return;
		}

		for (Map<String, Object> cell : cellValues) {
			Object value = cell.get("v");

			String key = cell.get("r").toString() + "@" + cell.get("c").toString();

			if (value instanceof String) {
				if (enumCells.contains(key)) {
					String v = String.valueOf(value);
					int index = v.indexOf("|");
					if (index > 0) {
						String number = v.substring(0, index).trim();
						String name = v.substring(index + 1).trim();
						cell.put("v", number + " | " + name);
					}
				}
			}
		}
	}

	/**
	 * 设置修改单位的内存域
	 *
	 * @param cellValues
	 */
	public void dealDataUnit(List<Map<String, Object>> cellValues, Set<String> needChangeUnitCells) {
		// Positive scales also build newscaleStr; scale 3 gives ".000".
		if (scale > 0) {
			this.newscaleStr = ".";
			for (int i = 0; i < scale; i++) {
				newscaleStr = newscaleStr + "0";
			}
		}

		int defaultScale = 2;
		// With scale -1 the decimals are the currency's scale plus the data unit exponent; scale 2
		// and unit 4 give 6. On failure the default 2 is kept and the error is logged.
		if (scale == -1) {
			try {
				defaultScale = CurrencyScaleHandler.getCurrencyScale(this.scene.getString("number"), this.cyDy.getString("number"),this.cube);
				defaultScale = defaultScale + tmpDataunit;
			} catch (Exception e) {
                this.log.error("getSceneCYSacle");
			}
		}

		// Only numeric values of listed cells are divided, rounding half up. Example: 1234567 /
		// 10000 at scale 2 gives 123.46.
		for (Map<String, Object> cell : cellValues) {
			Object value = cell.get("v");

			String key = cell.get("r").toString() + "@" + cell.get("c").toString();

			if (value instanceof Number) {
				if (needChangeUnitCells.contains(key)) {
					BigDecimal val = new BigDecimal(value.toString());
					if (scale == -1){
						BigDecimal newval = val.divide(divisor,defaultScale, RoundingMode.HALF_UP);
						cell.put("v", newval);
					}else {
						BigDecimal newval = val.divide(divisor,scale, RoundingMode.HALF_UP);
						cell.put("v", newval);
						// Flags the entry as scaled, which only happens with a fixed scale.
						cell.put("s",1);
					}
				}
			}
		}
	}

	/**
	 * 设置修改单位的内存域
	 *
	 * @param cellValues
	 */
	public void dealDataUnit(List<Map<String, Object>> cellValues, Map<String, Integer> needChangeUnitCells) {
		// Used only with scale -1: each listed cell is divided by divisor at its own account
		// scale. The data unit exponent is not added here, unlike the currency path; any exception
		// stops the remaining cells.
		if (scale == -1) {
			try {
				for (Map<String, Object> cell : cellValues) {
					Object value = cell.get("v");

					String key = cell.get("r").toString() + "@" + cell.get("c").toString();

					if (value instanceof Number) {
						if (needChangeUnitCells.containsKey(key)) {
							BigDecimal val;
							if (value instanceof BigDecimal) {
								val = (BigDecimal) value;
							} else {
								val = new BigDecimal(value.toString());
							}

							Integer ascale = needChangeUnitCells.get(key);
							if (scale == -1 && ascale.intValue() != -1) {
								BigDecimal newval = val.divide(divisor, ascale.intValue(), RoundingMode.HALF_UP);
								cell.put("v", newval);
							} 
						}
					}
				}
			} catch (Exception e) {
                this.log.error("setAccountScale");
			}
		}

	}

	/**
	 * 返回导出模板需要清空的单元格
	 */
	private List<Map<String, Object>> clearMdDataDomainValue(SpreadManager spreadModel) {
		// Builds null-value entries for cells that must be cleared in the template JSON. On
		// save-by-dimension sheets every cell inside an area or base-point range is listed.
		// Missing rows and null cells of sheet 0 are also listed, and that row scan repeats once
		// per sheet in the book.
		List<Map<String, Object>> eValues = new ArrayList<Map<String, Object>>(10);
		for (int i = 0; i < spreadModel.getBook().getSheetCount(); i++) {

			// Cells in several ranges are listed more than once, which only repeats the same
			// clear.
			if (fileContext.isSaveByDim) {
				Set<PositionInfo> pisSet = spreadModel.getAreaManager().getPostionInfoSet();
				for (PositionInfo pos : pisSet) {
					RangeModel posRange = new RangeModel(pos.getAreaRange());
					spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
						if (posRange.checkIsInArea(cell)) {
							Map<String, Object> e1 = new HashMap<String, Object>(3);
							e1.put("r", cell.getRow());
							e1.put("c", cell.getCol());
							e1.put("v", null);
							eValues.add(e1);
						}
					});
					for (BasePointInfo basePos : pos.getBasePoints()) {
						RangeModel basePosRange = new RangeModel(basePos.getDynaRange());
						spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
							if (basePosRange.checkIsInArea(cell)) {
								Map<String, Object> e1 = new HashMap<String, Object>(3);
								e1.put("r", cell.getRow());
								e1.put("c", cell.getCol());
								e1.put("v", null);
								eValues.add(e1);
							}
						});

					}
				}
			}

			Sheet sheet = spreadModel.getBook().getSheet(0);
			for (int row = 0; row < sheet.getMaxRowCount(); row++) {
				List<kd.fi.bcm.spread.domain.Cell> tableRow = sheet.getTableRow(row);
				// A row absent from the table clears every column up to the sheet's column count.
				if (tableRow == null || tableRow.isEmpty()) {
					for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
						Map<String, Object> e = new HashMap<String, Object>(3);
						e.put("r", row);
						e.put("c", col);
						e.put("v", null);
						eValues.add(e);
					}
					continue;
				}
				if (tableRow != null) {
					for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
						if (tableRow.get(col) == null) {
							Map<String, Object> e = new HashMap<String, Object>(3);
							e.put("r", row);
							e.put("c", col);
							e.put("v", null);
							eValues.add(e);
						}
					}
				}
			}
		}
		return eValues;
	}
	/**
	 * Supplies organisation relation members for refreshes and float expansion; overridable.
	 */
	protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNum){
		IRelaMembSupplier<String, String> supplier = (IRelaMembSupplier) new OrgRelaMembSupplier(orgId, orgNum, modelId);
		return supplier;
	}
	protected IRelaMembSupplier<String, String> getOrgTranECSupplier(){
		IRelaMembSupplier<String, String> supplier = (IRelaMembSupplier) new OrgECTranSupplier(modelId);
		return supplier;
	}

	/**
	 * Member cache keyed "memberId#scope". initSpreadFilter stores page members here, and
	 * getMember returns cached entries before querying.
	 */
	Map<String,IDimMember> membCache = new HashMap<>(16);

	protected final static String ORG_NUMBER = "org_number";
	protected final static String DEFINEDPROP_NUMBER = "definedprop_number";
	/**
	 * Field lists of the report query in getAllExitReport, the template query in getAllTemplate
	 * and the saved report load.
	 */
	public static final String s_props = "id,template.id,template.number,template.name,template.templatecatalog.name,reportstatus,reporttype,entity.id,entity.number,scene.id,scene.number,fyear.id,fyear.number,period.id,period.number,currency.id,currency.number";
	public static final String s_tprops = "id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim";
	public static final String b_props = "id,spreadjson,data,modifytime";





    /**
     * Sets the year context and builds or updates the spread's filter. A model without a filter
     * gets viewpoint and page domains from the template plus the current organisation, scene,
     * period and currency members. A model that already has a filter only has its audit-trail and
     * process page members replaced.
     */
    protected void initSpreadFilter(SpreadManager spm, TemplateModel temp,
                                    DynamicObject orgDy, FYPeriodPair currenctfp) {
        FilterView spmFilter = spm.getFilter();
        // Current and last year are set from the pair's fiscal year number, before any filter
        // work.
        if (spm != null && currenctfp != null) {
            DynamicObject fy = currenctfp.getFy();
            if (fy != null && StringUtils.isNotEmpty(fy.getString("number"))) {
                String fyNumber = fy.getString("number");
                spm.setCurrentYear(fyNumber);
                spm.setLastYear(PeriodUtils.lastYear(getCube(), fyNumber));
            }
        }

        if (spmFilter == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            IDimension dim = null;
            IDimMember member = null;
            // True when any viewpoint, page or page-property dimension uses the entity tree. In
            // that case EC/DC is resolved to the organisation's currency in getCommonFilter.
            boolean isViewEntity = false;
            Predicate<String> testEntity = (s) -> {
                return s.equals("bcm_entitymembertree");
            };

            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }

            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }

            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }


            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                dim.addMember(member);
                view.addDimension(dim);
            }

            // Members for scene, year, period, currency and entity, keyed by member entity number.
            JSONObject dims = this.collectDimensionInfo(orgDy, currenctfp, isViewEntity);


            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                // Page dimensions covered by the collected members take them; the others fall back
                // to process, audit trail, data-scheme members or the template's first member.
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    // An entity page dimension without a default member cannot be resolved and
                    // stops the export with a message.
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                        throw new KDBizException(ResManager.loadKDString("组织成员默认成员未设置。",
                                "ReportMultiExportService_1", "fi-bcm-formplugin", new Object[0]));
                    }

                    Member vMemb = (Member) v.getMembers().get(0);
                    // The template's process member is resolved, then renamed to the current
                    // process number.
                    if ("bcm_processmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = this.getMember(m, dim);
                        member.setNumber(this.process.getString("number"));
                        log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                    } else if ("bcm_audittrialmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = this.getMember(m, dim);
                        member.setNumber(this.audittrial.getString("number"));
                    } else {
                        // defDimNum2Items takes precedence over dimNum2Items, and both over the
                        // template's own member.
                        DynamicObject dataSchemeDy = (DynamicObject) this.dimNum2Items.get(v.getDimension().getNumber());
                        if (this.defDimNum2Items.get(v.getDimension().getNumber()) != null) {
                            dataSchemeDy = defDimNum2Items.get(v.getDimension().getNumber());
                        }

                        if (dataSchemeDy != null) {
                            Member m = new Member();
                            m.setId(dataSchemeDy.getLong("id"));
                            m.setName(dataSchemeDy.getString("name"));
                            m.setNumber(dataSchemeDy.getString("number"));
                            member = this.getMember(m, dim);
                        } else {
                            Member m = vMemb;
                            member = this.getMember(m, dim);
                        }
                    }

                    // Caches the resolved page member under the template member's id and scope for
                    // later getMember calls.
                    this.membCache.put(vMemb.getId() + "#" + vMemb.getScope(), member);
                }

                dim.addMember(member);
                page.addDimension(dim);
            }

            // Page-property dimensions take the collected member or the first member matching the
            // configured properties; with no match they stay without a member.
            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    if (members != null && !members.isEmpty()) {
                        Member m = new Member();
                        m.setName(((DynamicObject) members.get(0)).getString("name"));
                        m.setNumber(((DynamicObject) members.get(0)).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);
            }

            spm.setFilter(new FilterView(view, page));
            // Needs the new filter in place, since it changes filter dimensions on it.
            this.initDefaultFirstFilterDomain(temp, spm, orgDy);
        } else {
            // An existing filter keeps its members except audit trail and process, which are set
            // to this sheet's values.
            for (IDimension dimension : spmFilter.getPageDomain().getDimensions()) {
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(this.audittrial.getString("name"), this.audittrial.getString("number"), (String) null, dimension);
                    dimension.addMember(dimMember);
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(this.process.getString("name"), this.process.getString("number"), (String) null, dimension);
                    dimension.addMember(dimMember);
                }
            }

        }
    }

    /**
     * Applies each filter dimension's first configured member to the model. Entity members are
     * replaced by the current organisation, and property-based members resolve to the first
     * matching member.
     */
    private void initDefaultFirstFilterDomain(TemplateModel tmpModel, SpreadManager sm, DynamicObject orgDy) {
        ORM orm = ORM.create();
        for (FilterDimensionEntry e : tmpModel.getFilterDimensionEntries()) {
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }

            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            FilterDimMember srcm = (FilterDimMember) e.getMembers().get(0);
            // work on a deep copy so the template's member stays untouched
            FilterDimMember m = (FilterDimMember) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(srcm));
            // Non-custom members are resolved through getMember by scope and applied together with
            // the row and column system values.
            if (!m.isCustom()) {
                if (entityNum.equals("bcm_entitymembertree")) {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(this.cube, orgDy.getLong("id"));
                    m.setId(node.getId());
                    m.setName(node.getName());
                    m.setNumber(node.getNumber());
                }

                IDimMember member = this.getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
                member.setId(m.getId());
                long id = member.getId();
                memberDyna.set("id", id);
                memberDyna.set("number", member.getNumber());
                memberDyna.set("name", member.getName());
                IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
                sm.getFilter().changeFilterDim(newVal, sm);
                LinkReportUtil.changeRCSysValue(newVal, sm);
            } else {
                // Custom members use their property to query the first matching member of the
                // member's dimension.
                MembProperty prop = m.getMembProperty();
                if (prop != null) {
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(prop.getCustomProperty(), Lists.newArrayList(new MembProperty[]{prop}), m.getDimension());
                    if (members != null && !members.isEmpty()) {
                        entityNum = m.getDimension().getMemberEntityNumber();
                        DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                        memberDyna = new DynamicObject(entiyType, null);
                        memberDyna.set("id", ((DynamicObject) members.get(0)).get("id"));
                        memberDyna.set("number", ((DynamicObject) members.get(0)).get("number"));
                        memberDyna.set("name", ((DynamicObject) members.get(0)).get("name"));
                        sm.getFilter().changeFilterDim(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
                        LinkReportUtil.changeRCSysValue(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
                    }
                }
            }
        }
    }

    /**
     * Resolves a template member to the concrete member for its scope. RangeEnum.VALUE_20 and
     * VALUE_40 take the first child. VALUE_60 takes the first sibling, VALUE_90 and VALUE_110 the
     * first member in the subtree filtered by isleaf, and other scopes the member itself. Results
     * are not cached here; a failed query gives null.
     */
    protected IDimMember getMember(Member m, IDimension dim) {
        int scope = m.getScope();
        long memberid = m.getId();
        DynamicObject dot = null;
        IDimMember member = null;
        String key = memberid + "#" + scope;
        if (this.membCache.containsKey(key)) {
            return (IDimMember) this.membCache.get(key);
        } else if (scope != RangeEnum.VALUE_20.getValue() && scope != RangeEnum.VALUE_40.getValue()) {
            long parentid;
            // Reads the parent first, then queries another member under the same parent.
            if (scope == RangeEnum.VALUE_60.getValue()) {
                QFilter qf = new QFilter("id", "=", memberid);
                dot = this.queryOne(m.getDataEntityNumber(), "parent", new QFilter[]{qf});
                if (dot != null) {
                    parentid = dot.getLong("parent");
                    QFilter qf1 = new QFilter("parent", "=", parentid);
                    QFilter qf2 = new QFilter("id", "!=", memberid);
                    dot = this.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf1, qf2});
                }

                if (dot != null) {
                    member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
                }
            } else if (scope != RangeEnum.VALUE_90.getValue() && scope != RangeEnum.VALUE_110.getValue()) {
                member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
            } else {
                // Subtree members match the longnumber prefix followed by "!" or equal it; isleaf
                // is true only for VALUE_90.
                String pLongNum = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "longnumber", new QFilter[]{new QFilter("id", "=", m.getId())}).getString("longnumber");
                dot = this.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{(new QFilter("longnumber", "like", pLongNum + '!' + "%")).or("longnumber", "=", pLongNum), new QFilter("model", "=", this.modelId), new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue())});
                List<String> items = new ArrayList<>();
                (new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, this.modelId)).matchItems((c) -> {
                    items.add(c.number);
                });
                if (dot != null) {
                    member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
                }
            }
        } else {
            // Takes the first member whose parent is this member.
            QFilter qf = new QFilter("parent", "=", memberid);
            dot = this.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf});
            if (dot != null) {
                member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
            }
        }

        return (IDimMember) member;
    }

    /**
     * Returns the first row ordered by level then dseq, or null when nothing matches.
     */
    private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection list = QueryServiceHelper.query(this.getClass().getName(), entityName, selectFields, filters, "level, dseq", 1);
        return list.isEmpty() ? null : (DynamicObject) list.get(0);
    }

    /**
     * Maps member entity number to name, number and id. The entity tree entry always comes from
     * the current organisation and is written last.
     */
    private JSONObject collectDimensionInfo(DynamicObject orgDy, FYPeriodPair currenctfp, boolean isViewEntity) {
        List<DynamicObject> entrys = this.getCommonFilter(currenctfp, orgDy, isViewEntity);
        JSONObject dimInfoMap = new JSONObject();

        for (DynamicObject dy : entrys) {
            Map<String, Object> dimItem = new HashMap<>(16);
            dimItem.put("name", dy.getString("name"));
            dimItem.put("number", dy.getString("number"));
            dimItem.put("id", dy.getLong("id"));
            dimInfoMap.put(dy.getString("dimension.membermodel"), JSONObject.toJSON(dimItem));
        }

        String orgName = orgDy.getString("name");
        String orgNumber = orgDy.getString("number");
        long orgId = orgDy.getLong("id");
        Map<String, Object> dimItem = new HashMap<>(16);
        dimItem.put("name", orgName);
        dimItem.put("number", orgNumber);
        dimItem.put("id", orgId);
        dimInfoMap.put("bcm_entitymembertree", JSONObject.toJSON(dimItem));
        return dimInfoMap;
    }

    /**
     * Returns scene, year, period and the resolved currency, and stores that currency in cyDy. EC
     * and DC are mapped to the organisation's currency when isViewEntity is true; otherwise the EC
     * or DC member itself is loaded.
     */
    private List<DynamicObject> getCommonFilter(FYPeriodPair currenctfp, DynamicObject orgDy, boolean isViewEntity) {
        String selectProperties = "id,number,name,dimension,dimension.membermodel,dimension.number";
        this.initSceneDy();
        DynamicObject year = currenctfp.getFy();
        DynamicObject period = currenctfp.getPeriod();
        DynamicObject currency;
        // A data-scheme currency wins and is cached under the view currency's number.
        if (this.defDimNum2Items.get("Currency") != null) {
            currency = this.defDimNum2Items.get("Currency");
            String cyNumber = this.cyObj_view.getString("number");
            this.cyNumber2Dy.put(cyNumber, currency);
        } else if (!this.cyObj_view.getString("number").equals("EC") && !this.cyObj_view.getString("number").equals("DC")) {
            String cyNumber = this.cyObj_view.getString("number");
            if (this.cyNumber2Dy.get(cyNumber) == null) {
                currency = BusinessDataServiceHelper.loadSingle(this.cyObj_view.getLong("id"),
                        "bcm_currencymembertree", selectProperties);
                this.cyNumber2Dy.put(cyNumber, currency);
            } else {
                currency = this.cyNumber2Dy.get(cyNumber);
            }
        } else {
            // EC/DC are resolved to the organisation's actual currency
            long orgId = this.tempReportInfo.getOrgInfo().storageIds2sID.get(orgDy.getLong("id")).longValue();
            // tempReportInfo must be set and know this organisation's source id, since the lookup
            // unboxes the mapped id.
            String cyNum = (String) TransMemberUtil.transOrgAndCurbyOrgId(this.modelId, orgId, this.process.getString("number"),
                    this.cyObj_view.getString("number"), 0L, 0L).p2;
            String cyNumber = isViewEntity ? cyNum : this.cyObj_view.getString("number");
            if (this.cyNumber2Dy.get(cyNumber) == null) {
                QFilter f = new QFilter("number", "=", cyNumber);
                f.and(new QFilter("model", "=", this.modelId));
                currency = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", selectProperties,
                        new QFilter[]{f});
                this.cyNumber2Dy.put(cyNumber, currency);
            } else {
                currency = this.cyNumber2Dy.get(cyNumber);
            }
        }

        List<DynamicObject> dys = new ArrayList<>(10);
        // cyDy changes with every call, so dealDataUnit sees the currency of the last filter
        // built.
        this.cyDy = currency;
        dys.add(this.scene);
        dys.add(year);
        dys.add(period);
        dys.add(currency);
        return dys;
    }

    /**
     * True for EC or DC, or when the view currency equals the organisation's currency; any
     * exception gives false.
     */
    public boolean isEC(DynamicObject orgDy) {
        try {
            if (this.cyObj_view.getString("number").equals("EC") || this.cyObj_view.getString("number").equals("DC")) {
                return true;
            }
            if (!this.cyObj_view.getString("number").equals(orgDy.getString("currency.number"))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error(e);
            return false;
        }
    }

    protected void initSceneDy() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        DynamicObject sceneDy = this.scene_view;
        // Loads the scene once from scene_view's id; a scenario in dimNum2Items overrides it on
        // every call.
        if (this.scene == null) {
            this.scene = BusinessDataServiceHelper.loadSingleFromCache(sceneDy.getLong("id"),
                    "bcm_scenemembertree", selectProperties);
        }
        if (this.dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
            this.scene = this.dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
        }
    }

    /**
     * Converts the collected members into member entity number to (number, id) pairs and adds the
     * model under "bcm_model".
     */
    public Map<String, Pair<String, Long>> getCommonFilterMap(DynamicObject orgDy, FYPeriodPair currenctfp) {
        Map<String, Pair<String, Long>> commonFilterMap = new HashMap<>(16);
        JSONObject dims = this.collectDimensionInfo(orgDy, currenctfp, true);

        for (Map.Entry<String, Object> entry : dims.entrySet()) {
            JSONObject item = (JSONObject) entry.getValue();
            commonFilterMap.put(entry.getKey(), Pair.onePair(item.getString("number"), item.getLong("id")));
        }

        String modelNumber = MemberReader.findModelNumberById(this.modelId);
        commonFilterMap.put("bcm_model", Pair.onePair(modelNumber, this.modelId));
        return commonFilterMap;
    }










    public List<String> doExport_Excels() {
        List<String> fileIds = new ArrayList<>(16);
        return fileIds;
    }

    public List<String> zipFiles(String fileNm) {
        List<String> zipIds = new ArrayList<>(16);
        return zipIds;
    }

    /**
     * Builds a fresh model from the template's data and applies this sheet's filter.
     */
    public SpreadManager getSpreadModel(TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
        initSpreadFilter(spm, temp, orgDy, currenctfp);
        return spm;
    }


    /**
     * Configures and runs float expansion for the model and returns the handler so getOlapValue
     * can later remove rows and columns without data. It also sets fileContext.isFloat when
     * extended or float areas exist.
     */
    protected AutoFloatWithoutViewHandle autoFloat(long orgId, String orgNum, SpreadManager sm,
                                                   TemplateModel templateModel, FYPeriodPair currenctfp) {
        ExtReportViewHandle viewHandle = new ExtReportViewHandle();

        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        // Clears old sequence-column data before expansion.
        AutoFloatUtil.clearOldSeqInfo(sm);

        ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, sm, templateModel,
                viewHandle);
        AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);
        impl.setModelId(modelId);
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                fileContext.isFloat = true;
                break;
            }
        }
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
        // Relation and period suppliers restrict expansion to this organisation and fiscal pair.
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

                    AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
                }
            }
        }
        // The organisation must be in tempReportInfo's map, whose cslscheme.id selects the
        // organisation's scheme.
        impl.setOrgSchemeId(tempReportInfo.getId2OrgDys().get(orgId).getLong("cslscheme.id"));
        // 将浮动处理也拆出去
        if (ConfigServiceHelper.getBoolParam(modelId, "isextfloatsplit")) {
            // With isextfloatsplit on, extended reports are loaded here; otherwise the handler
            // loads them during autoFloat.
            modelHandle.autoLoadExtReport(sm, getOrgRelaMembSupplier(orgId, orgNum), null);
        }
        else {
            impl.setExtModelHandle(modelHandle);
        }

        impl.autoFloat(isCsl, orgNum);
        return impl;
    }

    /**
     * Replaces the CurrentPeriod and LastPeriod placeholders in row and column domains. The last
     * period is looked up once per thread and falls back to the current period. It returns true
     * when the current period is the first one and a LastPeriod member was found.
     */
    public Boolean initCellPeriod(SpreadManager spreadModel, final String currentPeriod) {
        String lastPeriod = (String) ThreadCache.get(currentPeriod + "'s lastperiod", () -> {
            Optional<String> opt = PeriodUtils.getLastPeriod(cube, currentPeriod, false);
            if (opt.isPresent()) {
                return opt.get();
            }
            return null;
        });
        if (lastPeriod == null) {
            lastPeriod = currentPeriod;
        }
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
     * Replaces the CurrentYear and LastYear placeholders in row and column domains. The last year
     * is looked up once per thread and falls back to the current year.
     */
    public void initCellYear(SpreadManager spreadModel, final String currentYear) {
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
        // Scans formula cells and builds two lists. Values holds text from rpt, unit, date and
        // currency formulas plus null entries for onceuse cells. Formulas holds acct and pure
        // Excel formula cells, with "f" set for float cells or any cell when not saving by
        // dimension.
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        List<Map<String, Object>> cellFValues = new ArrayList<>(10);
        // 收集所有启用横向/纵向浮动的区域
        List<RangeModel> floatRangeModels = new ArrayList<RangeModel>(10);
        // Float ranges combine a base point's own columns with the area's rows for horizontal
        // floats, or the area's columns with the base point's rows for vertical ones.
        if (spreadModel.getAreaManager() != null) {
            for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() == null) {
                    RangeModel posRangeModel = new RangeModel(positionInfo.getAreaRange());
                    for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
                        RangeModel baseRangeModel = new RangeModel(basePoint.getDynaRange());
                        // 横向浮动
                        if (basePoint.isDirectHoriz()) {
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
                // rpt formulas take their text from the report record or context.
                if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
                    cellValue = dealRPTFormula(tmplModel, yearObj, periodObj, versionObj, currentOrgObj, cell, cellValue);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.UNIT.getFormlua())) {

                    // Keeps the characters between position five and the last character, then
                    // appends the organisation name.
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);

                    cellValue = ss + " " + currentOrgObj.getString("name");

                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.DATE.getFormlua())) {

                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + yearObj.getString("name")
                            + periodObj.getString("name");

                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    cellValue = dealCurrencyFormula(yearObj, periodObj, currentOrgObj, cell);

                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).contains("acct")) {
                    // acct formula cells carry their current value only when they are data cells.
                    cellFValues.add(e);
                    if (cell.isMdDataDomain()) {
                        e.put("v", cell.getValue());
                    }
                } else if (TempFormulaUtil.checkIsOnlyExcel(cell.getFormula().toLowerCase(Locale.ENGLISH))) {
                    cellFValues.add(e);
                    if (testFloatCell.test(cell) || !isSaveByDim()) {
                        e.put("f", cell.getFormula());
                    }
                }

                // Only non-empty texts are emitted, so a formula with no resolved text leaves the
                // cell alone.
                if (!cellValue.isEmpty()) {
                    e.put("v", cellValue);
                    cellValues.add(e);
                }
            }
            // Cells marked onceuse always get a null value entry, which clears them.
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

    /**
     * Keeps the characters between position nine and the last, then appends the currency name. The
     * default-currency label resolves to the organisation's currency, and the renminbi name is
     * shown as the localized yuan label.
     */
    public String dealCurrencyFormula(DynamicObject yearObj, DynamicObject periodObj, DynamicObject currentOrgObj,
                                      Cell cell) {
        String ss = cell.getFormula().substring(9, cell.getFormula().length() - 1);

        String curname = cyObj_view.getString("name");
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
     * Maps tmpDataunit 1 through 10 to the localized magnitude labels from ten up to ten billion;
     * other values give a single space.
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
     * Same mapping for an explicit unit.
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

    /**
     * rptdate formulas go through RptFormulaContext, with the current user name as fallback for
     * modifier.name. For rptinfo("x"), a given report record supplies field x; otherwise names
     * come from template, currency, year, period, organisation or user. Example:
     * rptinfo("fyear.name") gives the year's name.
     */
    public String dealRPTFormula(TemplateModel tmplModel, DynamicObject yearObj, DynamicObject periodObj,
                                 DynamicObject versionObj, DynamicObject currentOrgObj, Cell cell, String cellValue) {
        if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rptdate")) {
            // rptdate函数特殊处理
            RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), yearObj, periodObj, versionObj);

            Object result = fcontext.getResult();

            if (result == null && cell.getFormula().contains("modifier.name")) {
                cellValue = RequestContext.get().getUserName();
            } else {
                cellValue = (String) result;
            }
        } else {
            // Strips the rptinfo wrapper to get the field path.
            String field = cell.getFormula().replace("rptinfo(\"", "").replace("\")", "");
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



	//不导出的组织ID
	//是否走JQExport过滤
	//方案ID
	//无效组织名称
	//是否按组织有效性过滤
	//是否需要校验成员权限，默认true
	//是否从AEF导出


	public static class OrgInfo {
		/**
		 * Maps storage id, the copyfrom id or the member's own id, to the member id found in the
		 * query.
		 */
		Map<Long, Long> storageIds2sID;
		/**
		 * Rows of the storage organisations used as the final organisation list.
		 */
		DynamicObjectCollection sOrgDys;

		public OrgInfo(Map<Long, Long> storageIds2sID, DynamicObjectCollection sOrgDys) {
			this.storageIds2sID = storageIds2sID;
			this.sOrgDys = sOrgDys;
		}
	}

	public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {
		return new ArrayList<>(16);
	}

	public List<String> doExport_Xml() {
		return new ArrayList<>(16);
	}

	/**
	 * Resolves organisations, report keys and export groups for the whole export. The steps are:
	 * expand selections, filter by scheme and permission, keep organisations effective per period,
	 * apply JQ rules, load organisations, split keys into saved and missing, group them, and keep
	 * only keys valid for their period.
	 */
	public TempReportInfo getTempReportInfo(DynamicObjectCollection orgDoc, List<FYPeriodPair> fyPeriodPairs) {
		List<Long> idls = new ArrayList<>(16);
		// orgDoc itself is sorted by organisation or property number, which fixes the expansion
		// order.
		Collections.sort(orgDoc, Comparator.comparing(o1 -> {
			if (o1.getDynamicObject("org_number") == null) {
				return o1.getDynamicObject("definedprop_number").getString("number");
			} else {
				return o1.getDynamicObject("org_number").getString("number");
			}
		}));
		// 0 means no consolidation scheme, so the scheme filters below are skipped.
		Long schemeId_view = cslscheme_view == null ? 0L : cslscheme_view.getLong("id");

		for (DynamicObject dy : orgDoc) {
			if (dy.get("org_number") != null) {
				// Expands the selected organisation by its member range into member ids.
				Set<Long> ids = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                        dy.getDynamicObject("org_number").getLong("id"), dy.getInt("membrange"),String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
				//集中取报表目前不需要判断调整/合并方案过滤
				if(!isJQExport){
					if(schemeId_view==0){
						idls.addAll(ids);
					}else{
						DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id",
								new QFilter[] { new QFilter("id", "in", ids)
										.and(new QFilter("cslscheme", "=", schemeId_view)) });
						Set<Long> filterIds = (Set<Long>)doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
						idls.addAll(filterIds);
					}
					
				}else{
					// JQ exports skip the scheme filter.
					idls.addAll(ids);
				}
					
			} else {
				DynamicObject prop = dy.getDynamicObject("definedprop_number");
				// Property selections resolve to the members carrying that property within the
				// range and scheme.
				Map<Long,Integer> id2Sums =  QueryMemberDetailsHelper.getMemberIdsByRange("bcm_entitymembertree", prop.getLong("id"),
						prop.getString("number"), dy.getInt("membrange"), getModelId(),schemeId_view);
				
				
				// 通过 带出属性的成员Id及自定义属性取出满足过滤条件的成员
				idls.addAll(id2Sums.keySet());
			}
		}

		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		// Non-managers lose organisations they have no permission on, unless needCheckOrgPerm is
		// off.
		if (!modelManager && needCheckOrgPerm) {
			//调整/合并方案成员，需要考虑方案成员权限
			PermissionService permService = PermissionServiceImpl.getInstance(getModelId());
			Set<Long> noPermissionIds = permService.matchNoPermMembers(
					MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber()),
					"bcm_entitymembertree", idls);
			idls.removeAll(noPermissionIds);
		}
		DynamicObjectCollection sOrgDys  = null;
		if (!isJQExport()) {
			if(fromAEF||schemeId_view==0){
				//从AEF集中计算中取报表，直接按成员id过滤
				//不是从AEF集中计算中取报表，且有方案视图范围，
				//根据成员id过滤出编码，再根据编码（通过编号可以保证成员只对方案范围有效）过滤方案视图范围id
				sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
						new QFilter[] { new QFilter("id", "in", idls)
								});
			}else{
				// With a scheme and not from AEF, numbers are looked up first, then the members
				// with the same numbers inside the scheme.
				sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[] { new QFilter("id", "in", idls) });
				List<String> orgNums = (List<String>)sOrgDys.stream().map(m -> m.getString("number")).collect(Collectors.toList());
				sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
						new QFilter[] { new QFilter("number", "in", orgNums)
								.and(new QFilter("cslscheme", "=", schemeId_view))  });
			}
		} else {
			sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter[] { new QFilter("id", "in", idls) });
		}
		//查询和过滤
		Set<String> effectiveYPOSets = new HashSet<>(10);
		DynamicObjectCollection finalSOrgDys = sOrgDys;
		List<Long> effIds = new ArrayList<>(16);
		// Per fiscal pair, organisations can be narrowed by the merge structure. Each survivor
		// yields a "fy|period|orgId" entry.
		fyPeriodPairs.forEach(p -> {
			DynamicObjectCollection orgTree = new DynamicObjectCollection();
			orgTree.addAll(finalSOrgDys);
			DynamicObject sceneCur = scene_view;
			if(sceneCur == null){
				sceneCur = scene;
			}
			if(isFilterEfftiveOrg()) {
				FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneCur.getLong("id"),p.getFy().getString("number"), p.getPeriod().getLong("id"));
				EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
			}
			orgTree.forEach(org -> {
									effIds.add(org.getLong("id"));
									effectiveYPOSets.add(p.getKey() + "|" + org.getString("id"));
									});
		});
		// Maps organisations to their storage copies and rewrites the effective keys to storage
		// ids.
		OrgInfo orgInfo = transStorageOrg(effIds, effectiveYPOSets);

		List<Long> ids;
		List<String> orgIds;
		// Working papers use the expanded ids directly; others use the storage organisations.
		if(ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()){
			sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
					new QFilter[] { new QFilter("id", "in", idls)});
		}else{
			sOrgDys = orgInfo.sOrgDys;
		}
		//按JQExport规则过滤组织
		ids = (List<Long>) sOrgDys.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
		orgIds = (List<String>) sOrgDys.stream().map(m -> m.getString("id")).collect(Collectors.toList());

		// JQ filtering edits ids and orgIds in place.
		JQExport(ids,orgIds,idls);

		// 所有组织
		Map<Object, DynamicObject> id2Dys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
				"id,number,orgcode,name,isleaf,currency.number,simplename,cslscheme.id", new QFilter[] { new QFilter("id", "in", ids) });
		// Insertion order follows the cached load result.
		Map<Long, DynamicObject> id2OrgDys = new LinkedHashMap<>(orgDoc.size());
		for (Map.Entry<Object, DynamicObject> entry : id2Dys.entrySet()) {
			id2OrgDys.put((Long) entry.getKey(), entry.getValue());
		}
		boolean isWorkPaper = ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex();
		Map<String, DynamicObject> removeReports = new HashMap<>(16);
		Map<String, DynamicObject> exitReports = new HashMap<>(16); // 已报报表
		// Reports in reportStatus become saved sheets. Reports in other statuses are only removed
		// from the missing list, so they are exported neither way.
		if(!isWorkPaper) {
			QFilter exitFilter = getReportQFilter(false, id2OrgDys.keySet());
			List<DynamicObject> exitReportls = getAllExitReport(exitFilter);
			QFilter otherExitFilter = getReportQFilter(true, id2OrgDys.keySet());
			List<DynamicObject> otherExitReports = getAllExitReport(otherExitFilter);

			exitReports = getExitReportMap(id2OrgDys, exitReportls,orgInfo);
			Map<String, DynamicObject> otherStatusReports = getExitReportMap(id2OrgDys, otherExitReports,orgInfo);
			removeReports.putAll(exitReports);
			removeReports.putAll(otherStatusReports);
		}


		Map<Object, DynamicObject> allTemps = getAllTemplate();
		// Missing keys are all generated keys minus every existing report key.
		List<String> notExitReports = getNotExitReportKey(removeReports, allTemps, fyPeriodPairs, orgIds);
		//对数据进行分类
		List<ReportExportInfo> reportExportInfos = classifySheet2JsonObject(fyPeriodPairs, notExitReports, exitReports, id2OrgDys);
		//只保留有效组织的报表
		 List<ReportExportInfo> effectiveReportExportInfos = new ArrayList<>(10);
		// A key is kept only when "fy|period|orgId", the key without its template id, is
		// effective. Example: "Y1|P1|88|501" needs "Y1|P1|88".
		for (ReportExportInfo re : reportExportInfos) {
		    //从AEF导出时不导出未编报表
			if(fromAEF){
				re.setUnweavings(new ArrayList<>());
			}
			List<String> unweavings = re.getUnweavings();
			List<String> effectiveUnweavings = new ArrayList<>(10);
			unweavings.forEach(unweaving ->
				{
					String effectiveUnweavingString = unweaving.substring(0, unweaving.lastIndexOf("|"));
					if (effectiveYPOSets.contains(effectiveUnweavingString)){
						effectiveUnweavings.add(unweaving);
					}
				});
			Map<String, DynamicObject> weavings = re.getWeavings();
			Map<String, DynamicObject> effectiveWeavings = new HashMap<>(16);
			if(weavings !=null) {
				for (Map.Entry<String, DynamicObject> weaving : weavings.entrySet()) {
					String effectiveWeavingString = weaving.getKey().substring(0, weaving.getKey().lastIndexOf("|"));
					if (effectiveYPOSets.contains(effectiveWeavingString))
						effectiveWeavings.put(weaving.getKey(), weaving.getValue());
				}
			}
			re.setWeavings(effectiveWeavings);
			re.setUnweavings(effectiveUnweavings);

			effectiveReportExportInfos.add(re);
		}
		// Template ids arrive as objects from the query and are normalized to Long.
		Set<Long> set = new HashSet<>();
		allTemps.keySet().forEach(k->set.add(Long.valueOf(String.valueOf(k))));
		// Working papers have no allocation map, so getFyPeriodPair depends only on the page
		// source.
		Map<Long, Set<Long>> allocaMap = isWorkPaper ? new HashMap<>(16) :
			getAllTemplateIdByModelAndOrg(getModelId(), set);
		TempReportInfo tempReportInfo = new TempReportInfo(effectiveReportExportInfos, allocaMap, allTemps, id2OrgDys, orgIds,
				getPageSourceEnum());
		tempReportInfo.setOrgInfo(orgInfo);
		return tempReportInfo;
	}
	
	/**
	 * Builds one analyzer per template row with filter data. It holds every combination of the
	 * configured members: dimensions A{a1,a2} and B{b1} give [a1,b1] and [a2,b1]. A row type
	 * without the field ends the scan, and empty data skips the row.
	 */
	public List<ReportExportInfo.FilterDomainAnalyier> getFilterAnalyier() {
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);
			
		
		for(DynamicObject temp :tempDoc) {

			//过滤维度值解析
			if(!temp.getDataEntityType().getProperties().containsKey("filterdimdata")) {
				break;
			}
			String filterDimData = temp.getString("filterdimdata");
			if(StringUtils.isEmpty(filterDimData)) {
				continue;
			}
			
			List<List<JSONObject>> result = new LinkedList<>();
			JSONArray dims = (JSONArray) JSONObject.parse(filterDimData);
			if (dims != null) {
				List<List<JSONObject>> dims_Membs = new ArrayList<>(16);
				for(Object dim : dims) {
					JSONObject dimObj = (JSONObject)dim;
					JSONArray membs = dimObj.getJSONArray("members");
					if(membs != null) {
						List<JSONObject> membls = membs.toJavaList(JSONObject.class);
						//将维度，成员Id,成员字段，成员名称拼装一下
						for(JSONObject membl :membls) {
							// Each member carries its dimension so getOlapCellValues can build
							// both from one object.
							membl.put("dim", dimObj);
						}
						dims_Membs.add(membls);
					}
				}
				
				CartesianUtil.descarteObjs(dims_Membs, result, 0, new ArrayList<>(16));
			}


			filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"), temp.getString("report_number.number"),
					result));
		}
		
		return filterAnalyiers;
	}

	/**
	 * Same as getFilterAnalyier, reading filtercommdimdata for page filters.
	 */
	public List<ReportExportInfo.FilterDomainAnalyier> getPageFilterAnalyier() {
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);

		for(DynamicObject temp :tempDoc) {

			//过滤维度值解析
			if(!temp.getDataEntityType().getProperties().containsKey("filtercommdimdata")) {
				break;
			}
			String filterDimData = temp.getString("filtercommdimdata");
			if(StringUtils.isEmpty(filterDimData)) {
				continue;
			}

			List<List<JSONObject>> result = new LinkedList<>();
			JSONArray dims = (JSONArray) JSONObject.parse(filterDimData);
			if (dims != null) {
				List<List<JSONObject>> dims_Membs = new ArrayList<>(16);
				for(Object dim : dims) {
					JSONObject dimObj = (JSONObject)dim;
					JSONArray membs = dimObj.getJSONArray("members");
					if(membs != null) {
						List<JSONObject> membls = membs.toJavaList(JSONObject.class);
						//将维度，成员Id,成员字段，成员名称拼装一下
						for(JSONObject membl :membls) {
							membl.put("dim", dimObj);
						}
						dims_Membs.add(membls);
					}
				}

				CartesianUtil.descarteObjs(dims_Membs, result, 0, new ArrayList<>(16));
			}


			filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"), temp.getString("report_number.number"),
					result));
		}

		return filterAnalyiers;
	}

	/**
	 * 按方案分配、单体映射、不导出组织及组织状态过滤导出组织
	 */
	public void JQExport(List<Long> ids,List<String> orgIds,List<Long> idls){
		//只导出调整后单体表
		if(isJQExport){
			// Keeps only organisations that are assigned by the scheme and have a single-entity
			// mapping, minus unExportOrgs. Organisations failing the status filter are also
			// dropped.
			log.info("JQExport start ids: "+ids);
			//查询调整后导出单体表
			List<Long> mapOrgIds = new ArrayList<>(16);
			// Target members of the scheme's single-entity mappings.
			QueryServiceHelper.query("bcm_issinglemap",
					"targmembid", new QFilter[]{new QFilter("schemeid",
							"=", isSchemeId)})
					.forEach(dyn -> mapOrgIds.add(dyn.getLong("targmembid")));

			//根据方案及应用类型查找分配组织
			DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity",
					"entity.id,entity.number,range,applytype",
					new QFilter[]{new QFilter("model", "=", modelId),
							new QFilter("scheme", "=", isSchemeId)},
					"scheme, applytype desc");
			// Assignments are sorted by applytype descending, so with single-digit types the "0"
			// exclusions run after the additions and can remove them.
			Set<Long> assignIds = new HashSet<>(10);
			for (DynamicObject dyn : assignOrgs) {
				String applytype = dyn.getString("applytype");
				new MembRangeItem("bcm_entitymembertree",
						dyn.getLong("entity.id"),dyn.getString("entity.number"),
						dyn.getInt("range"),false,modelId)
						.matchItems( item -> {
							Long orgId = LongUtil.toLong(item.id);
							Set<Long> orgIdSet = new HashSet<>(16);
							orgIdSet.add(orgId);
							// Member ids are converted to base ids so different tree copies
							// compare equal.
							orgIdSet = getBaseIdSet(orgIdSet);
							if ("0".equals(applytype)) {
								//排除
								assignIds.removeAll(orgIdSet);
							} else {
								//分配
								assignIds.addAll(orgIdSet);
							}
						});
			}

			Set<Long> noEffOrgIds= new HashSet<>(10);
			//转换为基础成员ID
			List<Long> newMapOrgIds = getBaseIdList(mapOrgIds);
			// Both lists are compared in base ids; organisations left out are recorded by name in
			// noEffectiveOrg.
			List<Long> newIdls = getBaseIdList(idls);

			//导出成员取交集
			Iterator<Long> it = newIdls.iterator();
			while (it.hasNext()) {
				Long id = it.next();
				if (!assignIds.contains(id) || !newMapOrgIds.contains(id)) {
					it.remove();
					noEffOrgIds.add(id);
				}
			}
			if(!noEffOrgIds.isEmpty()){
				DynamicObjectCollection noEffOrgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name",
						new QFilter[] { new QFilter("id", "in", noEffOrgIds) });
				noEffOrgs.forEach(dyn -> noEffectiveOrg.add(dyn.getString("name")));
			}


			// ids and orgIds are filtered in the caller's lists.
			orgIds.removeIf(id -> !assignIds.contains(Long.parseLong(id)) || !newMapOrgIds.contains(Long.parseLong(id)));
			ids.removeIf(id -> !assignIds.contains(id) || !newMapOrgIds.contains(id));
			log.info("JQExport afterRemoveAssign ids: "+ids);
			// 排除
			if (unExportOrgs != null && !unExportOrgs.isEmpty()) {
				orgIds.removeIf(id -> unExportOrgs.contains(Long.parseLong(id)));
				ids.removeIf(id ->unExportOrgs.contains(id));
			}
			log.info("JQExport afterUnExportOrg ids: "+ids);

			// The status filter reads the first fiscal pair only.
			if(mcStatus != null && !mcStatus.isEmpty()){
				FYPeriodPair pair = fyPeriodPairs.get(0);
				//根据过滤状态排除
				Map<Long,McStatus> orgStatus = McStatus.batchGetMcStatus(
						modelId,
						ids,
						scene_view.getLong("id"),
						pair.getFy().getLong("id"),
						pair.getPeriod().getLong("id"));
				Map<String, String> statusLog = new HashMap<>(16);
				orgStatus.forEach((k,v)->{
					statusLog.put(String.valueOf(k),v.toString());
					// An organisation stays when any selected code matches: B for a needed flow, C
					// for a submitted flow, D for archived.
					if(mcStatus.contains("B") && v.getFlow().isNeeded())return;
					if(mcStatus.contains("C") && v.getFlow().isSubmit())return;
					if(mcStatus.contains("D") && v.getArchive().isArchive())return;
					// k is a Long, so remove(Object) runs rather than index removal.
					ids.remove(k);
					orgIds.remove(String.valueOf(k));
				});
				log.info("JQExport orgStatus: "+ JSONObject.toJSONString(statusLog)
						+":modelId:"+modelId
						+":ids:"+ids
						+":scene_view:"+scene_view.getLong("id")
						+":getFy:"+pair.getFy().getLong("id")
						+":getPeriod:"+pair.getPeriod().getLong("id")
				);
				log.info("JQExport afterMcStatus ids: "+ids);
			}
		}
	}

	/**
	 * 更新成员ID-->基础ID
	 */
	private List<Long> getBaseIdList(List<Long> mapOrgIds){
		// Converts each member id to its base tree node id; empty input returns an empty list.
		String modelCube = MemberReader.findModelNumberById(getModelId());
		List<Long> newList = new ArrayList<>(10);
		if(mapOrgIds.isEmpty())return newList;
		for(Long id : mapOrgIds){
			newList.add(MemberReader.findEntityMemberById(modelCube, id).getBaseTreeNode().getId());
		}
		return newList;
	}

	/**
	 * 更新成员ID-->基础ID
	 */
	private Set<Long> getBaseIdSet(Set<Long> selectOrgs){
		// Like getBaseIdList, but skips ids whose lookup gives -1.
		String modelCube = MemberReader.findModelNumberById(getModelId());
		Set<Long> newSet = new HashSet<>(10);
		if(selectOrgs.isEmpty())return newSet;
		for(Long id : selectOrgs){
			IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
			if(entityMemberById.getId() != -1L) {
				newSet.add(entityMemberById.getBaseTreeNode().getId());
			}
		}
		return newSet;
	}





    /**
     * 转换参数组织至库表组织
     *
     * @param idls
     * @param effectiveYPOSets
     * @return
     */
    private OrgInfo transStorageOrg(List<Long> idls, Set<String> effectiveYPOSets) {
        // Maps members to storage organisations. For working papers the map is the identity.
        // Otherwise effective keys are rewritten to the copyfrom id and the storage members are
        // queried by number.
        DynamicObjectCollection memID2Dys = QueryServiceHelper.query("bcm_entitymembertree", "id,number,copyfrom.id", new QFilter[]{new QFilter("id", "in", idls)});
        Map<String, String> sourceID2storageIds = (Map) memID2Dys.stream().collect(Collectors.toMap((k) -> {
            return k.getString("id");
        }, (v) -> {
            return v.getString("copyfrom.id");
        }));
        // Duplicate storage ids keep the first member.
        Map<Long, Long> storageIds2sID = (Map) memID2Dys.stream().collect(Collectors.toMap((k) -> {
            return k.get("copyfrom.id") != null && k.getLong("copyfrom.id") != 0L ? k.getLong("copyfrom.id") : k.getLong("id");
        }, (v) -> {
            return v.getLong("id");
        }, (k1, k2) -> {
            return k1;
        }));
        if (ExportPageSourceEnum.WORKPAPER.getIndex() == this.getPageSourceEnum().getIndex()) {
            Map<Long, Long> wpstorageIds2sID = (Map) memID2Dys.stream().collect(Collectors.toMap((k) -> {
                return k.getLong("id");
            }, (v) -> {
                return v.getLong("id");
            }, (k1, k2) -> {
                return k1;
            }));
            return new OrgInfo(wpstorageIds2sID, memID2Dys);
        } else {
            Set<String> newEffectiveYPOSets = new HashSet<>(16);

            for (String effectiveYPO : effectiveYPOSets) {
                String key = effectiveYPO.split("\\|")[2];
                // Example: member 200 copied from 150 turns "Y1|P1|200" into "Y1|P1|150". A
                // copyfrom of "0" leaves the key unchanged.
                if (sourceID2storageIds.containsKey(key) && !"0".equals(sourceID2storageIds.get(key))) {
                    effectiveYPO = effectiveYPO.replace(key, sourceID2storageIds.get(key));
                }

                newEffectiveYPOSets.add(effectiveYPO);
            }

            effectiveYPOSets.clear();
            effectiveYPOSets.addAll(newEffectiveYPOSets);
            List<String> number = (List) memID2Dys.stream().map((m) -> {
                return m.getString("number");
            }).collect(Collectors.toList());
            QFilter numFilter = new QFilter("number", "in", number);
            // Excludes storage type "3"; the DIF process also requires non-leaf members.
            QFilter sTypeF = new QFilter("storagetype", "!=", "3");
            if (this.process.getString("number").equals("DIF")) {
                sTypeF.and(new QFilter("isleaf", "=", "0"));
            }

            QFilter modelFilter = new QFilter("model", "=", this.modelId);
            DynamicObjectCollection sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom.id", new QFilter[]{numFilter, sTypeF, modelFilter});
            return new OrgInfo(storageIds2sID, sOrgDys);
        }
    }


    /**
     * 获取已存在的报表信息
     *
     * @param id2OrgDys:   组织信息
     * @param exitReports: 已存在的报表
     * @param orgInfo:     库表组织信息
     * @return key:年-期间-组织id-模板id，value:报表
     */
    public Map<String, DynamicObject> getExitReportMap(Map<Long, DynamicObject> id2OrgDys, List<DynamicObject> exitReports, OrgInfo orgInfo) {
        // Keys existing reports "fy|period|orgId|templateId", keeping those in the view currency.
        // For EC/DC the organisation's currency is resolved, and cyNumber2Dy must already hold
        // that currency's member.
        Map<String, DynamicObject> key2Reports = new HashMap<>(16);
        String cyNumberStr = this.cyObj_view.getString("number");
        long currencyId = this.cyObj_view.getLong("id");

        for (DynamicObject exitReport : exitReports) {
            if (!"EC".equals(cyNumberStr) && !"DC".equals(cyNumberStr)) {
                if (exitReport.getLong("currency.id") == currencyId) {
                    String key = exitReport.getString("fyear.number") + "|" + exitReport.getString("period.number") + "|" + exitReport.getString("entity.id") + "|" + exitReport.getString("template.id");
                    key2Reports.put(key, exitReport);
                }
            } else {
                String cynumber = (String) TransMemberUtil.transOrgAndCurbyOrgId(this.modelId, orgInfo.storageIds2sID.get(exitReport.getLong("entity.id")).longValue(), this.process.getString("number"), this.cyObj_view.getString("number"), 0L, 0L).p2;
                long cyId = this.cyNumber2Dy.get(cynumber).getLong("id");
                if (exitReport.getLong("currency.id") == cyId) {
                    String key = exitReport.getString("fyear.number") + "|" + exitReport.getString("period.number") + "|" + exitReport.getString("entity.id") + "|" + exitReport.getString("template.id");
                    key2Reports.put(key, exitReport);
                }
            }
        }

        return key2Reports;
    }

    /**
     * 获取所有报表
     *
     * @param temps:        模板信息
     * @param fyPeriodPairs:    年期间组合信息
     * @param orgIds:           组织id
     * @return 所有报表key
     */
    public List<String> getAllReportKey(Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
        // Generates "fy|period|orgId|rightTemplateId" for every pair, organisation and template
        // with a mapping, without duplicates.
        List<String> keys = new ArrayList<>(16);

        for (FYPeriodPair pair : fyPeriodPairs) {
            for (String orgId : orgIds) {
                for (Object o : temps.keySet()) {
                    // Templates without a mapping for the pair are left out.
                    if (this.srcTmp2RightId.get(pair.getKey(), o) != null) {
                        String key = pair.getKey() + "|" + orgId + "|" + this.srcTmp2RightId.get(pair.getKey(), o);
                        if (!keys.contains(key)) {
                            keys.add(key);
                        }
                    }
                }
            }
        }

        return keys;
    }

    /**
     * 获取未出现的sheet.
     *
     * @param exitReports:       已出现的sheet
     * @param temps:             模板信息
     * @param fyPeriodPairs:     年期间组合信息
     * @param orgIds:            组织id
     * @return 未出现工作组报表key
     */
    public List<String> getNotExitReportKey(Map<String, DynamicObject> exitReports, Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
        // Removes existing report keys, leaving only the reports that don't exist yet.
        List<String> allKeys = this.getAllReportKey(temps, fyPeriodPairs, orgIds);
        allKeys.removeAll(exitReports.keySet());
        return allKeys;
    }

    /**
     * 获取模板信息
     *
     * @return
     */
    public Map<Object, DynamicObject> getAllTemplate() {
        // Loads the selected templates and, outside working papers, every template in the same
        // groups, keyed by id.
        Long[] tempIds = DynamicObjectCollectionUtil.getFieldPKArray(this.tempDoc, "report_number");
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", tempIds)});
        Set<Long> groupids = (Set) doc.stream().map((d) -> {
            return d.getLong("group");
        }).collect(Collectors.toSet());
        QFilter allFilter = new QFilter("id", "in", tempIds);
        if (ExportPageSourceEnum.WORKPAPER.getIndex() != this.getPageSourceEnum().getIndex()) {
            QFilter groupFilter = new QFilter("group", "in", groupids);
            allFilter.or(groupFilter);
        }

        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_templateentity", "id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim", new QFilter[]{allFilter});
        return dys != null && !dys.isEmpty() ? (Map) Lists.newArrayList(dys).stream().collect(Collectors.toMap((k) -> {
            return k.get("id");
        }, (v) -> {
            return v;
        })) : new HashMap<>();
    }

    /**
     * 将报表分配到每个sheet
     *
     * @param fyPeriodPairs:    年期间组合信息
     * @param notExitReports:   未出现报表
     * @param exitReports:      已出现报表
     * @param id2OrgDys:        组织信息
     * @return sheet对应的导出信息
     */
    public List<ReportExportInfo> classifySheet2JsonObject(List<FYPeriodPair> fyPeriodPairs, List<String> notExitReports, Map<String, DynamicObject> exitReports, Map<Long, DynamicObject> id2OrgDys) {
        // Splits saved and missing report keys into export groups. Mode "0" makes one group per
        // fiscal pair and organisation, even when empty. Mode "1" groups per fiscal pair and
        // template. Other modes group per organisation and template; each later becomes one file.
        List<ReportExportInfo> reInfos = new ArrayList<>(10);
        List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = this.getFilterAnalyier();
        List<ReportExportInfo.FilterDomainAnalyier> pageFilterAnalyiers = this.getPageFilterAnalyier();
        // Example: 2 fiscal pairs and 3 organisations give 6 groups.
        if ("0".equals(this.excelfiletype)) {
            // 按年期间+组织分组
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                for (Long orgId : id2OrgDys.keySet()) {
                    Map<String, DynamicObject> map = new IdentityHashMap<>(exitReports.size());
                    for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        if ((strs[0] + "|" + strs[1] + "|" + strs[2]).equals(fyPeriodPair.getKey() + "|" + orgId)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }

                    List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                    // Missing reports are added only while unweave is on.
                    if (this.isUnweave()) {
                        for (String key : notExitReports) {
                            String[] strs = key.split("\\|");
                            if ((strs[0] + "|" + strs[1] + "|" + strs[2]).equals(fyPeriodPair.getKey() + "|" + orgId)) {
                                notExitReportKeys.add(key);
                            }
                        }
                    }

                    ReportExportInfo exportInfo = new ReportExportInfo(notExitReportKeys, map, filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        } else if ("1".equals(this.excelfiletype)) {
            // 按年期间+模板分组
            Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
            for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                exitReportIds.add(strs[3]);
            }

            Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
            if (this.isUnweave()) {
                for (String key : notExitReports) {
                    String[] strs = key.split("\\|");
                    notExitReportIds.add(strs[3]);
                }
            }

            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                Map<String, Map<String, DynamicObject>> maps = new HashMap<>(exitReportIds.size());
                for (String reportId : exitReportIds) {
                    Map<String, DynamicObject> map = new HashMap<>(exitReports.size());
                    for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        // Saved reports are grouped under "fy|period|templateId".
                        if ((strs[0] + "|" + strs[1] + "|" + strs[3]).equals(fyPeriodPair.getKey() + "|" + reportId)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }

                    maps.put(fyPeriodPair.getKey() + "|" + reportId, map);
                }

                Map<String, List<String>> listmaps = new HashMap<>(notExitReportIds.size());
                for (String tempId : notExitReportIds) {
                    List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                    for (String key : notExitReports) {
                        String[] strs = key.split("\\|");
                        if ((strs[0] + "|" + strs[1] + "|" + strs[3]).equals(fyPeriodPair.getKey() + "|" + tempId)) {
                            notExitReportKeys.add(key);
                        }
                    }

                    listmaps.put(fyPeriodPair.getKey() + "|" + tempId, notExitReportKeys);
                }

                // Groups with missing reports take their matching saved reports; a null map means
                // the group has none, which initWeavingReport skips.
                for (Map.Entry<String, List<String>> entry : listmaps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    maps.remove(entry.getKey());
                    reInfos.add(exportInfo);
                }

                // Remaining saved-only groups get an empty missing list.
                for (Map.Entry<String, Map<String, DynamicObject>> mapEntry : maps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(), mapEntry.getValue(), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        } else {
            // 按组织+模板分组
            Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
            for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                exitReportIds.add(strs[3]);
            }

            Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
            for (String key : notExitReports) {
                String[] strs = key.split("\\|");
                notExitReportIds.add(strs[3]);
            }

            // Groups are built per organisation under "orgId|templateId".
            for (Long orgId : id2OrgDys.keySet()) {
                Map<String, Map<String, DynamicObject>> maps = new HashMap<>(exitReportIds.size());
                for (String reportId : exitReportIds) {
                    Map<String, DynamicObject> map = new HashMap<>(exitReports.size());
                    for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        if ((strs[2] + "|" + strs[3]).equals(orgId + "|" + reportId)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }

                    maps.put(orgId + "|" + reportId, map);
                }

                Map<String, List<String>> listmaps = new HashMap<>(notExitReportIds.size());
                if (this.isUnweave()) {
                    for (String notExitReportId : notExitReportIds) {
                        List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                        for (String key : notExitReports) {
                            String[] strs = key.split("\\|");
                            if ((strs[2] + "|" + strs[3]).equals(orgId + "|" + notExitReportId)) {
                                notExitReportKeys.add(key);
                            }
                        }

                        listmaps.put(orgId + "|" + notExitReportId, notExitReportKeys);
                    }
                }

                for (Map.Entry<String, List<String>> entry : listmaps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    maps.remove(entry.getKey());
                    reInfos.add(exportInfo);
                }

                for (Map.Entry<String, Map<String, DynamicObject>> mapEntry : maps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(), mapEntry.getValue(), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        }

        return reInfos;
    }

    /**
     * Returns template id to the organisation ids it is allocated to.
     */
    public static Map<Long, Set<Long>> getAllTemplateIdByModelAndOrg(long modelId, Set<Long> tplIdset) {
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, tplIdset);
    }

    /**
     * 获取所有已存在的报表
     *
     * @return
     */
    public List<DynamicObject> getAllExitReport(QFilter filter) {
        // Loads existing reports with their template, status, type, entity, scene, period and
        // currency fields.
        DynamicObjectCollection map = QueryServiceHelper.query("bcm_reportentity", "id,template.id,template.number,template.name,template.templatecatalog.name,reportstatus,reporttype,entity.id,entity.number,scene.id,scene.number,fyear.id,fyear.number,period.id,period.number,currency.id,currency.number", new QFilter[]{filter});
        return Lists.newArrayList(map);
    }

    /**
     * Builds the report query filter for the selected organisations, scene, report type, template
     * groups and status. onlyUnweave inverts the status test to "not in".
     */
    public QFilter getReportQFilter(boolean onlyUnweave, Set<Long> orgIds) {
        DynamicObjectCollection tempDyDoc = new DynamicObjectCollection();

        for (DynamicObject dy : this.tempDoc) {
            tempDyDoc.add(dy.getDynamicObject("report_number"));
        }

        Long[] tempIds = DynamicObjectCollectionUtil.getPKArray(tempDyDoc);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", tempIds)});
        Set<Object> groupIds = DynamicObjectCollectionUtil.getFieldSet(doc, "group");
        QFilter filter = new QFilter("model", "=", this.getModelId());
        // A missing scene_view gives scene id 0.
        filter.and(new QFilter("scene.id", "=", this.scene_view != null ? this.scene_view.getLong("id") : 0L));
        filter.and(new QFilter("entity.id", "in", orgIds));
        // CSTE reports when isCsl is set, otherwise normal ones; a blank type always matches.
        filter.and(new QFilter("reporttype", "in", new String[]{this.isCsl ? ReportType.CSTE.index : ReportType.NORMAL.index, " "}));
        filter.and(new QFilter("template.group", "in", groupIds));
        filter.and(new QFilter("reportstatus", onlyUnweave ? "not in" : "in", this.reportStatus));
        // Period window: start year from the start period, whole years in between, and end year up
        // to the end period. Example: Y1/P3 to Y2/P5 gives (Y1 and P>=P3) or (Y1<year<Y2) or (Y2
        // and P<=P5). The same year needs both bounds.
        QFilter filter11 = (new QFilter("fyear.number", "=", this.startYear.getString("number"))).and(new QFilter("period.number", ">=", this.startPeriod.getString("number")));
        QFilter filter21 = (new QFilter("fyear.number", ">", this.startYear.getString("number"))).and(new QFilter("fyear.number", "<", this.endYear.getString("number")));
        QFilter filter31 = (new QFilter("fyear.number", "=", this.endYear.getString("number"))).and(new QFilter("period.number", "<=", this.endPeriod.getString("number")));
        if (this.startYear.equals(this.endYear)) {
            filter.and(filter11.and(filter31));
        } else {
            filter.and(filter11.or(filter21).or(filter31));
        }

        return filter;
    }

    /**
     * Builds the service from an existing TempReportInfo. The total is groups times the sheets of
     * the first group: 4 groups and 3 sheets give 12. At least one group is required.
     */
    public ReportMultiExportService(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
        int excelSize = this.tempReportInfo.getExportInfos().size();
        int pSheetSize = ((ReportExportInfo) this.tempReportInfo.getExportInfos().get(0)).getWeavingSize() + ((ReportExportInfo) this.tempReportInfo.getExportInfos().get(0)).getUnWeavingSize();
        this.tempReportInfo.setSize(excelSize * pSheetSize);
    }

    public Long schemeId = 0L;
    public ExportPageSourceEnum pageSourceEnum;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * The DEFAULT source is used until another is set.
     */
    public ExportPageSourceEnum getPageSourceEnum() {
        if (pageSourceEnum == null) pageSourceEnum = ExportPageSourceEnum.DEFAULT;
        return pageSourceEnum;
    }

    public void setPageSourceEnum(ExportPageSourceEnum pageSourceEnum) {
        this.pageSourceEnum = pageSourceEnum;
    }

    public void setrNumbers(List<String> rNumbers) {
        this.rNumbers = rNumbers;
    }

    public List<String> getrNumbers() {
        return rNumbers;
    }

    public AtomicInteger getCompleteSheet() {
        return completeSheet;
    }

    public static WatchLogger getLog() {
        return log;
    }


    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public void setAudittrial(DynamicObject audittrial) {
        this.audittrial = audittrial;
    }


    public DynamicObject getProcess() {
        return process;
    }

    public void setProcess(DynamicObject process) {
        this.process = process;
    }


    public DynamicObject getScene() {
        return scene;
    }

    public void setScene(DynamicObject scene) {
        this.scene = scene;
    }


    public DynamicObject getScene_view() {
        return scene_view;
    }

    public void setScene_view(DynamicObject scene_view) {
        this.scene_view = scene_view;
    }


    public DynamicObject getCslscheme_view() {
        return cslscheme_view;
    }


    /**
     * Stays zero until setModelId is called.
     */
    //单个分页导出


    /**多方案导出参数**/
    /**多方案导出参数--end**/

    public void setCslscheme_view(DynamicObject cslscheme_view) {
        this.cslscheme_view = cslscheme_view;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public void setCyNumber2Dy(Map<String, DynamicObject> cyNumber2Dy) {
        this.cyNumber2Dy = cyNumber2Dy;
    }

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

    /**
     * isCsl switches the process to CSTE and the report type filter to CSTE.
     */
    public void setCsl(boolean csl) {
        isCsl = csl;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * Must be set before setJqOrgMappingsingleMap and initService, which query with it.
     */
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

    public void setCompleteSheet(AtomicInteger completeSheet) {
        this.completeSheet = completeSheet;
    }

    /**
     * Empty service; callers configure it through the setters and then call initService.
     */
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

    public void setCurrentSheetMsg(AtomicReference<String> currentSheetMsg) {
        this.currentSheetMsg = currentSheetMsg;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
