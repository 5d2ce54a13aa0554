/*
 * Exports adjustment entries to Excel workbooks, one file per period (export type "1") or per
 * organization (type "2"), with one sheet per organization–period pair and a new file whenever a
 * file reaches 200 created sheets. The constructor captures the plan and permission data.
 * doExportExcels queries all entry data once, creates workbooks and sheets on the calling thread
 * and queues createSheet tasks for the thread pool. Each finished or skipped pair reports progress
 * through closeBackCompleteOneSheet, which writes a file to the temp file cache after its last
 * sheet task and records the URL in fileMap. setTaskConsumer and setIsTaskStop must be called
 * before doExportExcels; zipFiles can then bundle the results.
 */
package kd.fi.bcm.formplugin.adjust.export;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustResult;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.YesOrNoEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.innertrade.export.IntrReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * 分录批量导出服务类
 *
 */
public class AdjustBatchExportService implements Serializable {

    private static final long serialVersionUID = -2899882734365392773L;
    private static final Log log = LogFactory.getLog(IntrReportMultiExportService.class);
    /**
     * Rows each streaming sheet keeps in memory before SXSSF flushes older rows to a temporary
     * file.
     */
    public final static int ROW_ACCESS_WINDOW_SIZE = 50000;
    /**
     * Sheets a single workbook may hold before doExportExcels starts another file with a
     * deduplicated name.
     */
    public final static int MAX_SHEET_COUNT = 200;
    /**
     * Number of queued sheet tasks that triggers an intermediate submission to the thread pool.
     */
    public static final int TASK_BATCH_SIZE = 200;
    private Long modelId;
    private String modelNum;
    private Long userId;
    private Long sceneId;
    private List<FYPeriodPair> fyPeriodPairs;
    /**
     * Header columns as (field key, column title) pairs; "permission.number" and "belongorg" get
     * special handling in getQueryParam and dealValue.
     */
    private List<Pair<String, String>> baseFieldList = new ArrayList<>(16);
    /**
     * Dimension columns: p1 is the field key, p2 the column title, p3 the display mode passed to
     * IntrReportHelper.getDisplayName.
     */
    private List<Tuple<String, String, String>> dimFieldList = new ArrayList<>(16);
    /**
     * Amount columns as (field key, column title) pairs, written as numbers or masked with *** by
     * createSheet.
     */
    private List<Pair<String, String>> amountFieldList = new ArrayList<>(16);
    private String exportType;
    private String excelType;
    private Set<Long> effectOrgIds;
    private DynamicObjectCollection effectOrgs;
    private QueryOrgRange orgRange;
    private boolean isPackDownload;
    private boolean isRepeatHead;
    private String fileRuleStr;
    private String sheetRuleStr;
    private String filetxt;
    private String sheettxt;
    private boolean isIncludeLink;
    /**
     * Entry statuses passed unchanged into the query parameter.
     */
    public Set<String> selectStatus = new HashSet<>(16);

    /**
     * Download URL to file name, filled from pool threads by closeBackCompleteOneSheet and
     * returned by doExportExcels.
     */
    private ConcurrentHashMap<String, String> fileMap = new ConcurrentHashMap<>(16);


    /**
     * Organization count times period count, the denominator of the progress percentage.
     */
    private Integer allSheetCount;
    /**
     * Org–period pairs finished so far, including pairs skipped because they have no entry data.
     */
    private AtomicInteger completeSheet = new AtomicInteger(0);
    /**
     * Workbooks still waiting for sheet tasks, keyed by file name; an entry is removed once its
     * file is written.
     */
    ConcurrentHashMap<String, SXSSFWorkbook> allWorkbooxMap = new ConcurrentHashMap<>(16);
    /**
     * Per file, the number of created sheets whose task has not yet finished; reaching zero
     * triggers the write.
     */
    Map<String, AtomicInteger> fileSheetCount = new HashMap<>(16);
    /**
     * Polled before each batch submission and at the start of every sheet task.
     */
    private Supplier<Boolean> isTaskStop;//任务处理停止监听

    /**
     * Progress listener receiving a percentage from 0 to 100 and a message, or null when stopping.
     */
    private BiConsumer<Integer, String> taskConsumer;
    /**
     * File names already used across the whole export, so getCustomName can append (n) to repeats.
     */
    private HashMultimap<String, String> fileNames = HashMultimap.create();
    /**
     * Dimension field mapping to the user's permission set; filled only for non-root users and
     * kept in dimension order for isNoPerm.
     */
    private LinkedHashMap<String, PermPackageList> dimPermMap = new LinkedHashMap<>(1);
    /**
     * Formats the systemtime token in names as yyyyMMdd digits.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    /**
     * Timestamp placed in the zip file name.
     */
    private SimpleDateFormat sdfss = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Collects failure messages from all sheet tasks; StringBuffer keeps the concurrent appends
     * synchronized.
     */
    private StringBuffer errorMsg = new StringBuffer();

    /**
     * Header column width in units of 1/256 of a character, so 3840 gives 15 characters.
     */
    private static final int DEFAULT_WIDTH = 3840;
    /**
     * Business scenario number to name, used for the bussnesstype column.
     */
    private Map<String, String> bizType = null;
    /**
     * True when the user has root permission on the model; then no amount is masked and no
     * permission sets are loaded.
     */
    private boolean isAdmin = false;
    /**
     * Optional restriction: p1 holds the entry ids to export and p2 the sort order, both copied
     * into the query parameter.
     */
    private Pair<Set<Long>, String> adjustFilter;

    /**
     * 批量导出Excel 构造方法
     *
     * @param plan 批量导出方案
     */
    public AdjustBatchExportService(AdjustBatchExportPlan plan) {
        // Reads every export setting from the plan once, so later steps need no further access to
        // the plan.
        this.modelId = plan.getModelId();
        this.modelNum = MemberReader.findModelNumberById(this.modelId);
        this.userId = LongUtil.toLong(RequestContext.get().getUserId());
        this.sceneId = plan.getScenarioId();
        this.baseFieldList = plan.getBaseFieldList();
        this.dimFieldList = plan.getDimFieldList();
        this.amountFieldList = plan.getAmountFieldList();
        this.fyPeriodPairs = AdjustBatchExportPlanHelper.getFyPeriodPairs(plan);
        this.exportType = plan.getExcelFileType();
        this.excelType = plan.getFileType();
        this.effectOrgIds = plan.getEffectOrgs();
        this.orgRange = plan.getOrgRange();
        // Each selected member id is resolved to its base tree node id, because
        // bcm_entitymembertree is queried by that id; the returned rows supply the number, name,
        // code and currency values used as name tokens.
        Set<Long> orgIdSet = this.effectOrgIds.stream().map(s -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(this.modelNum, s);
            return node.getBaseTreeNode().getId();
        }).collect(Collectors.toSet());
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", this.modelId);
        qf.add("id", "in", orgIdSet);
        this.effectOrgs = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,longnumber,name,simplename,orgcode,currency.number,currency.name",
                qf.toArray());
        this.isPackDownload = plan.isPackDownload();
        this.isRepeatHead = plan.isRepeatHead();
        this.isIncludeLink = plan.isIncludeLink();
        this.selectStatus = plan.getSelectStatus();
        this.fileRuleStr = plan.getFileruleStr();
        this.sheetRuleStr = plan.getSheetruleStr();
        this.filetxt = plan.getFiletxt();
        this.sheettxt = plan.getSheettxt();
        // Example: 3 organizations and 12 periods give 36, so finishing 9 pairs reports 25
        // percent.
        this.allSheetCount = this.effectOrgIds.size() * this.fyPeriodPairs.size();
        this.adjustFilter = plan.getAdjustFilter();
        this.bizType = AdjustBusinessTypeUtil.getBizType(this.modelId);
        // Root permission on the model skips every per-dimension permission check later on.
        this.isAdmin = MemberPermHelper.ifUserHasRootPermByModel(this.userId, String.valueOf(this.modelId));
        if (!this.isAdmin) {
            PermissionService permService = PermissionServiceImpl.getInstance(this.modelId);
            SchemeContext dimctx = new SchemeContext(this.modelId);
            // Maps each dimension's field mapping to its permission set; if two dimensions share a
            // mapping, the later one wins.
            this.dimPermMap = dimctx.getDimensions().stream()
                    .collect(Collectors.toMap(Dimension::getFieldmapped,
                            v -> permService.getDimPermSet(v.getId()),
                            (e1, e2) -> e2,
                            LinkedHashMap::new));
        }
    }

    /**
     * 对外暴露的导出Excel文件的方法
     *
     * @return 导出的Excel文件<URL, 文件名>
     */
    public Map<String, String> doExportExcels() {
        // All entry data for every organization and period is loaded here in one query; sheet
        // tasks later only search this shared result.
        QueryAdjustParam param = getQueryParam();
        QueryAdjustResult adjustData = getAdjustData(param);
        Map<Long, String> permclassMap;
        // Permission classes are fetched only when the header columns include permission.number;
        // the map goes from entry id to class number, a later duplicate id replacing an earlier
        // one.
        if (param.isContainPermClass()) {
            permclassMap = PermClassEntityHelper.queryTotalDimensionPermissionClass(this.modelId, "bcm_rptadjust", adjustData.getAdjustPkSet())
                    .stream().collect(Collectors.toMap(k -> k.getLong("entityid"), v -> v.getString("permclass.number"), (e1, e2) -> e2));
        } else {
            permclassMap = new HashMap<>(1);
        }
        // Progress starts at 0 before any sheet work.
        this.taskConsumer.accept(0, ResManager.loadKDString("正在生成文件……", "AdjustBatchExportService_6", "fi-bcm-formplugin"));
        List<IRunner> taskList = new ArrayList<>(16);
        // Export type "1": one file per period, one sheet per organization inside it.
        if ("1".equals(this.exportType)) {
            //按期间分文件导出
            for (FYPeriodPair fyPeriodPair : this.fyPeriodPairs) {
                // The file name rule gets only period tokens here; fileNames makes repeats unique
                // with a (n) suffix.
                String fileName = getFileName(this.fileNames, null, fyPeriodPair, this.fileRuleStr, this.filetxt);
                this.fileSheetCount.put(fileName, new AtomicInteger(0));
                SXSSFWorkbook workbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE);
                this.allWorkbooxMap.put(fileName, workbook);
                XSSFCellStyle headCellStyle = getHeadCellStyle(workbook);
                XSSFCellStyle dataCellStyle = getDataCellStyle(workbook);
                // A fresh sheet name set per workbook, so sheet names need only be unique within
                // one file.
                SetMultimap<String, String> sheetNames = Multimaps.synchronizedSetMultimap(HashMultimap.create());
                for (DynamicObject org : effectOrgs) {
                    AtomicInteger sheetCount = this.fileSheetCount.get(fileName);
                    // Only sheets actually created count toward the limit; e.g. 450 organizations
                    // with data in one period split into files of 200, 200 and 50 sheets.
                    if (sheetCount.get() >= MAX_SHEET_COUNT) {
                        // Sheet已达上限，新建文件，并更新引用
                        fileName = getFileName(this.fileNames, null, fyPeriodPair, this.fileRuleStr, this.filetxt);
                        // The new file takes fresh styles and a fresh sheet name set, because cell
                        // styles belong to one workbook.
                        workbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE);
                        this.allWorkbooxMap.put(fileName, workbook);
                        headCellStyle = getHeadCellStyle(workbook);
                        dataCellStyle = getDataCellStyle(workbook);
                        sheetNames = Multimaps.synchronizedSetMultimap(HashMultimap.create());
                        sheetCount = new AtomicInteger(0);
                        this.fileSheetCount.put(fileName, sheetCount);
                    }
                    // The name is taken before the empty check, so a skipped pair still reserves
                    // its name in this file.
                    String sheetName = getSheetName(sheetNames, org, fyPeriodPair, this.sheetRuleStr, this.sheettxt);
                    // 没有分录数据跳过本次循环
                    if (adjustData.isEmpty(getFyPeriodKey(fyPeriodPair), org.getString("number"))) {
                        // 此处要调用 closeBackCompleteOneSheet，保证 进度条正确
                        this.closeBackCompleteOneSheet(fileName, false);
                        log.info("没找到" + org.getString("number") + "_" + getFyPeriodKey(fyPeriodPair) + "的分录数据。");
                        continue;
                    }
                    // 新建 Sheet 和 创建生成 Sheet 内容 任务
                    SXSSFSheet sheet = workbook.createSheet(sheetName);
                    // Freezes the first row so the header stays visible while scrolling.
                    sheet.createFreezePane(0, 1, 0, 1);
                    // Effectively final copies, because the loop variables may be reassigned on
                    // rollover and the lambda needs final captures.
                    XSSFCellStyle finalHeadCellStyle = headCellStyle;
                    XSSFCellStyle finalDataCellStyle = dataCellStyle;
                    String finalFileName = fileName;
                    taskList.add((IRunner) () -> createSheet(finalFileName, sheet, finalHeadCellStyle, finalDataCellStyle,
                            permclassMap, fyPeriodPair, org, adjustData));
                    // Counts the sheet as pending; createSheet's finally block decrements it, and
                    // the file is written when it reaches zero.
                    sheetCount.incrementAndGet();
                }
                // 任务数达到200时提交一次
                if (taskList.size() >= TASK_BATCH_SIZE && !isTaskStop.get()) {
                    ThreadPoolService.runInWaitingAdjExportTaskThread(taskList.toArray(new IRunner[0]));
                    taskList.clear();
                }
            }
        }
        // Export type "2": one file per organization, one sheet per period inside it.
        if ("2".equals(this.exportType)) {
            //按单位分文件导出
            for (DynamicObject org : effectOrgs) {
                // Only organization tokens are filled in this file name.
                String fileName = getFileName(this.fileNames, org, null, this.fileRuleStr, this.filetxt);
                this.fileSheetCount.put(fileName, new AtomicInteger(0));
                SXSSFWorkbook workbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE);
                this.allWorkbooxMap.put(fileName, workbook);
                XSSFCellStyle headCellStyle = getHeadCellStyle(workbook);
                XSSFCellStyle dataCellStyle = getDataCellStyle(workbook);
                SetMultimap<String, String> sheetNames = Multimaps.synchronizedSetMultimap(HashMultimap.create());
                for (FYPeriodPair fyPeriodPair : this.fyPeriodPairs) {
                    AtomicInteger sheetCount = this.fileSheetCount.get(fileName);
                    // Same rollover as for type "1", here when one organization has more than 200
                    // periods with data.
                    if (sheetCount.get() >= MAX_SHEET_COUNT) {
                        // Sheet已达上限，新建文件，并更新引用
                        fileName = getFileName(this.fileNames, org, null, this.fileRuleStr, this.filetxt);
                        workbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE);
                        this.allWorkbooxMap.put(fileName, workbook);
                        headCellStyle = getHeadCellStyle(workbook);
                        dataCellStyle = getDataCellStyle(workbook);
                        sheetNames = Multimaps.synchronizedSetMultimap(HashMultimap.create());
                        sheetCount = new AtomicInteger(0);
                        this.fileSheetCount.put(fileName, sheetCount);
                    }
                    String sheetName = getSheetName(sheetNames, org, fyPeriodPair, this.sheetRuleStr, this.sheettxt);
                    // 没有分录数据跳过本次循环
                    if (adjustData.isEmpty(getFyPeriodKey(fyPeriodPair), org.getString("number"))) {
                        // 此处要调用 closeBackCompleteOneSheet，保证 进度条正确
                        this.closeBackCompleteOneSheet(fileName, false);
                        log.info("没找到" + org.getString("number") + "_" + getFyPeriodKey(fyPeriodPair) + "的分录数据。");
                        continue;
                    }
                    // 新建 Sheet 和 创建生成 Sheet 内容 任务
                    SXSSFSheet sheet = workbook.createSheet(sheetName);
                    sheet.createFreezePane(0, 1, 0, 1);
                    XSSFCellStyle finalHeadCellStyle = headCellStyle;
                    XSSFCellStyle finalDataCellStyle = dataCellStyle;
                    String finalFileName = fileName;
                    taskList.add((IRunner) () -> createSheet(finalFileName, sheet, finalHeadCellStyle, finalDataCellStyle,
                            permclassMap, fyPeriodPair, org, adjustData));
                    sheetCount.incrementAndGet();
                }
            }
            // 任务数达到200时提交一次
            if (taskList.size() >= TASK_BATCH_SIZE && !isTaskStop.get()) {
                ThreadPoolService.runInWaitingAdjExportTaskThread(taskList.toArray(new IRunner[0]));
                taskList.clear();
            }
        }
        // Submits whatever tasks remain; if stopping was requested, progress is set straight to
        // 100 instead.
        if (!isTaskStop.get()) {
            //提交线程池，并等待全部完成
            ThreadPoolService.runInWaitingAdjExportTaskThread(taskList.toArray(new IRunner[0]));
        } else {
            this.taskConsumer.accept(100, null);
        }
        // Holds the URLs of files written by finished sheet tasks.
        return fileMap;
    }


    /**
     * 查询分录数据
     *
     * @return Pair<分录头字段数据, List <分录体字段数据>>
     */
    private List<Pair<IDynamicObjectModel, List<Row>>> searchAdjData(FYPeriodPair fyPeriodPair, DynamicObject org,
                                                                     QueryAdjustResult adjustData) {
        // Returns the header-and-lines pairs for one org–period; on failure it logs, records the
        // message in errorMsg and returns null, which createSheet treats as nothing to write.
        try {
            return adjustData.search(getFyPeriodKey(fyPeriodPair), org.getString("number"));
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("%1$s_%2$s:获取数据失败。", "AdjustBatchExportService_2", "fi-bcm-formplugin"),
                    org.getString("number"), getFyPeriodKey(fyPeriodPair));
            log.error(msg, e);
            this.errorMsg.append(msg);
        }
        return null;
    }

    /**
     * 获取期间查询的唯一 Key
     *
     * @param fyPeriodPair 期间对
     * @return 期间查询Key fynumber_periodnumber
     */
    private String getFyPeriodKey(FYPeriodPair fyPeriodPair) {
        // The same key is passed to both isEmpty and search on the query result.
        return fyPeriodPair.getFy().getString("number") + "_" + fyPeriodPair.getPeriod().getString("number");
    }

    /**
     * 获取分录查询参数
     *
     * @return Journal查询参数
     */
    private QueryAdjustParam getQueryParam() {
        // Turns the column settings into the list of fields the query must return.
        boolean isContainPermClass = false;
        List<String> baseFields = new ArrayList<>(this.baseFieldList.size());
        for (Pair<String, String> field : baseFieldList) {
            // Permission class is not a queried field; it only sets the flag so doExportExcels
            // loads classes separately.
            if ("permission.number".equalsIgnoreCase(field.p1)) {
                isContainPermClass = true;
                continue;
            }
            // belongorg is requested as id, number and name, because dealValue shows it as number
            // plus name.
            if ("belongorg".equalsIgnoreCase(field.p1)) {
                baseFields.add("belongorg");
                baseFields.add("belongorg.number");
                baseFields.add("belongorg.name");
                continue;
            }
            baseFields.add(field.p1);
        }
        List<String> amountFields = this.amountFieldList.stream().map(e -> e.p1).collect(Collectors.toList());
        // groupnum and dseq are always added since createSheet reads them from every line for the
        // group and sequence columns.
        amountFields.add("groupnum");
        amountFields.add("dseq");
        // Periods are passed as (fiscal year id, period id) pairs.
        QueryAdjustParam param = new QueryAdjustParam(this.modelId, this.orgRange, this.sceneId,
                this.fyPeriodPairs.stream()
                        .map(e -> Pair.onePair(e.getFy().getLong("id"), e.getPeriod().getLong("id")))
                        .collect(Collectors.toList()),
                this.isIncludeLink,
                this.selectStatus,
                baseFields,
                this.dimFieldList.stream().map(e -> e.p1).collect(Collectors.toList()),
                amountFields, isContainPermClass);
        // Without a filter the query covers all entries in range with its default order.
        if (this.adjustFilter != null) {
            param.setAdjustIds(this.adjustFilter.p1);
            param.setOrderBy(this.adjustFilter.p2);
        }
        return param;
    }

    /**
     * 获取分录数据
     */
    private QueryAdjustResult getAdjustData(QueryAdjustParam param) {
        long startTime = System.currentTimeMillis();
        // Logs elapsed milliseconds and the number of distinct entries found.
        QueryAdjustResult result = AdjustQueryServiceHelper.queryDataForExport(param);
        long endTime = System.currentTimeMillis();
        log.info("分录批量导出获取分录数据耗时：" + (endTime - startTime) + "毫秒，分录条数：" + result.getAdjustPkSet().size());
        return result;
    }

    /**
     * 获取文件名称（处理同名问题）
     */
    private String getFileName(SetMultimap<String, String> sheetNames, DynamicObject org, FYPeriodPair fyPeriodPair,
                               String nameRuleStr, String fixTxt) {
        // File names share getCustomName's deduplication, and the extension is appended
        // afterwards, so any (n) suffix sits before the extension.
        return getCustomName(sheetNames, org, fyPeriodPair, nameRuleStr, fixTxt) + "." + this.getFileSuffix();
    }

    /**
     * 获取页签名称（处理同名问题，处理超长截取）
     */
    private String getSheetName(SetMultimap<String, String> sheetNames, DynamicObject org, FYPeriodPair fyPeriodPair,
                                String sheetRuleStr, String sheettxt) {
        // getCustomName dedups on the raw name, but two different raw names can become equal after
        // the 31-character cut and character replacement; countSheetName therefore compares
        // cleaned forms.
        String sheetName = createSafeSheetName(getCustomName(sheetNames, org, fyPeriodPair, sheetRuleStr, sheettxt), '_');
        // A count above 1 means the name just registered collides with an earlier one.
        if (countSheetName(sheetNames, sheetName) > 1) {
            String base = sheetName;
            int i = 1;
            do {
                // Example: a 31-character base with (1) is cut to 28 characters plus (1); i rises
                // until no registered name matches.
                String addr = "(" + i++ + ")";
                sheetName = base.substring(0, Math.min(base.length(), 31 - addr.length())) + addr;
            } while (countSheetName(sheetNames, sheetName) > 0);
            // The adjusted name is registered so later sheets in this file see it.
            sheetNames.put(sheetName, sheetName);
        }
        return sheetName;
    }

    /**
     * Counts registered names whose cleaned form equals sheetName ignoring case; the lock is held
     * because iterating a view of a Guava synchronized multimap requires synchronizing on it.
     */
    private long countSheetName(SetMultimap<String, String> sheetNames, String sheetName) {
        synchronized (sheetNames) {
            return sheetNames.values().stream()
                    .filter(v -> createSafeSheetName(v, '_').equalsIgnoreCase(sheetName)).count();
        }
    }

    /**
     * 获取文件下载URL，并维持关系
     * @param fileDownloadUrl URL
     * @param fileName 文件名称
     */
    private void addToResultMap(String fileDownloadUrl, String fileName) {
        // Blank URLs, which createFileDownloadUrl returns for failures or sheetless workbooks, are
        // not recorded.
        if (StringUtils.isNotBlank(fileDownloadUrl)) {
            this.fileMap.put(fileDownloadUrl, fileName);
        }
    }

    /**
     * 获取自定义名称，需要有序
     */
    private String getCustomName(SetMultimap<String, String> sheetNames, DynamicObject org, FYPeriodPair fyPeriodPair,
                                 String nameRuleStr, String fixTxt) {
        // Tokens are replaced in a fixed order, and each replace also applies to text inserted by
        // earlier ones.
        String customName = nameRuleStr;
        // Organization tokens are filled only when an organization is given: per-organization file
        // names and every sheet name.
        if (org != null) {
            customName = customName.replace("orgnumber", org.getString("number"));
            customName = customName.replace("orgname", org.getString("name"));
            customName = customName.replace("orgcode", org.getString("orgcode"));
            customName = customName.replace("orgsimplename", org.getString("simplename"));
            customName = customName.replace("currencynumber", org.getString("currency.number"));
            customName = customName.replace("currencyname", org.getString("currency.name"));
        }
        // Period tokens are filled only when a period pair is given: per-period file names and
        // every sheet name.
        if (fyPeriodPair != null) {
            if (fyPeriodPair.getFy() != null) {
                customName = customName.replace("yearnumber", fyPeriodPair.getFy().getString("number"));
                customName = customName.replace("yearname", fyPeriodPair.getFy().getString("name"));
            }
            if (fyPeriodPair.getFy() != null) {
                customName = customName.replace("periodnumber", fyPeriodPair.getPeriod().getString("number"));
                customName = customName.replace("periodname", fyPeriodPair.getPeriod().getString("name"));
            }
        }
        // systemtime becomes the current day as yyyyMMdd.
        customName = customName.replace("systemtime", this.sdf.format(new Date()));
        // txt becomes the fixed text, or nothing when none is set.
        customName = customName.replace("txt", StringUtils.isEmpty(fixTxt) ? "" : fixTxt);
        // 名称重名后增加后缀
        String safeName = customName;
        // Example: if key "A" already maps to values {A, A(1)}, a third "A" gets (2), the count of
        // distinct values stored under it.
        if (!sheetNames.get(customName).isEmpty()) {
            String addr = "(" + sheetNames.get(customName).size() + ")";
            int length = customName.length();
            int addrLength = addr.length();
            // At 29 characters or more the name is cut to 31 minus the suffix length before
            // appending, keeping the result within 31 characters.
            if (length >= 29) {
                safeName = safeName.substring(0, 31 - addrLength);
            }
            safeName += addr;
        }
        // The raw name is the key, so later repeats of it are counted against the same value set.
        sheetNames.put(customName, safeName);
        return safeName;
    }


    /**
     * 根据工作簿生成文件，并输出为URL
     *
     * @param workbook Excel 工作簿
     * @return URL
     */
    private String createFileDownloadUrl(String fileName, SXSSFWorkbook workbook) {
        // Writes only when the workbook has at least one sheet; otherwise returns an empty string.
        if (workbook != null && workbook.iterator().hasNext()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // The whole workbook is serialized into memory before being handed to the temp
                // cache.
                workbook.write(out);
                return downloadFile(out, fileName);
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (workbook != null) {
                        try {
                            // dispose deletes the temporary files SXSSF uses for flushed rows;
                            // close then releases the workbook.
                            workbook.dispose();
                            workbook.close();
                        } catch (IOException e) {
                            log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                        }
                    }
                } catch (IOException e) {
                    log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
        // Reached for a sheetless workbook or after a write failure.
        return "";
    }

    /**
     * 获取 Excel文件后缀
     *
     * @return Excel文件后缀
     */
    public String getFileSuffix() {
        String suffix;
        // Type "0" yields xls; "3" and every other value yield xlsx.
        switch (this.excelType) {
            case "0":
                suffix = "xls";
                break;
            case "3":
                suffix = "xlsx";
                break;
            default:
                suffix = "xlsx";
        }
        return suffix;
    }

    /**
     * 输出文件流；设置缓存；返回 URL
     *
     * @param oo 文件流
     * @return URL
     */
    public String downloadFile(ByteArrayOutputStream oo, String fileName) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Stores the bytes in the temp file cache under the file name and returns the URL the
        // cache creates.
        return cache.saveAsUrl(fileName, oo.toByteArray(), 5000);
    }

    /**
     * 创建 Sheet 页内容
     *
     * @param sheet              Sheet
     * @param headCellStyle      表头样式
     * @param finalDataCellStyle 数据样式
     * @param permclassMap       权限分类数据
     * @param fyPeriodPair       年 期间
     * @param org                单位
     * @param adjustData         分录数据
     */
    private void createSheet(String fileName, SXSSFSheet sheet, XSSFCellStyle headCellStyle, XSSFCellStyle finalDataCellStyle, Map<Long, String> permclassMap, FYPeriodPair fyPeriodPair, DynamicObject org, QueryAdjustResult adjustData) {
        // Runs on a pool thread; the try/finally reports the sheet complete in every case, whether
        // it finished, failed, was cancelled or had no data.
        try {
            // is Cancel
            if (this.isTaskStop.get()) {
                this.taskConsumer.accept(100, null);
                return;
            }
            List<Pair<IDynamicObjectModel, List<Row>>> data = searchAdjData(fyPeriodPair, org, adjustData);
            if (data == null) {
                return;
            }
            // The header is row 0; entry data starts at row 1.
            buildHead(sheet, headCellStyle);
            int rowIndex = 1;
            // Total column count: base columns, group and sequence columns, dimensions, then
            // amounts; e.g. 4 base, 3 dimensions and 2 amounts give 11.
            int allRowSize = baseFieldList.size() + dimFieldList.size() + amountFieldList.size() + 2;
            for (int i = 0; i < data.size(); i++) {
                Pair<IDynamicObjectModel, List<Row>> rowData = data.get(i);
                // 分录头信息
                SXSSFRow row = getOrCreateRow(sheet, rowIndex);
                int baseColIndex = 0;
                for (Pair<String, String> baseField : baseFieldList) {
                    String value = dealValue(baseField, rowData.p1, permclassMap);
                    getCell(row, baseColIndex, finalDataCellStyle).setCellValue(value);
                    baseColIndex++;
                }
                // 分录行信息
                if (rowData.p2 != null && !rowData.p2.isEmpty()) {
                    // Example: lines in groups A, A, B starting at row 1 fill rows 1 and 2, a
                    // group separator at row 3, B at row 4, then the entry separator at row 5.
                    String groupNum = null;
                    for (Row entryData : rowData.p2) {
                        int entryColIndex = baseColIndex;
                        boolean isNoPerm = isNoPerm(entryData);
                        String tmpGroupNum = entryData.getString("groupnum");
                        // 存在分录分组
                        if (groupNum != null && !groupNum.equalsIgnoreCase(tmpGroupNum)) {
                            SXSSFRow rowSplit = getOrCreateRow(sheet, rowIndex);
                            for (int c = baseFieldList.size(); c < allRowSize; c++) {
                                getCell(rowSplit, c, finalDataCellStyle).setCellValue("---------------------------------------");
                            }
                            rowIndex++;
                        }
                        groupNum = tmpGroupNum;
                        SXSSFRow entryRow = getOrCreateRow(sheet, rowIndex);
                        // 重复表头信息
                        if (this.isRepeatHead && entryRow.getRowNum() > row.getRowNum()) {
                            int repeatBaseColIndex = 0;
                            for (Pair<String, String> baseField : baseFieldList) {
                                String value = dealValue(baseField, rowData.p1, permclassMap);
                                getCell(entryRow, repeatBaseColIndex, finalDataCellStyle).setCellValue(value);
                                repeatBaseColIndex++;
                            }
                        }
                        // Group number and sequence fill the two columns right after the header
                        // block, matching buildHead.
                        getCell(entryRow, entryColIndex, finalDataCellStyle).setCellValue(tmpGroupNum);
                        entryColIndex++;
                        getCell(entryRow, entryColIndex, finalDataCellStyle).setCellValue(entryData.getString("dseq"));
                        entryColIndex++;
                        for (Tuple<String, String, String> dimField : dimFieldList) {
                            // Each dimension is shown from its number and name columns in the
                            // display mode held in p3.
                            getCell(entryRow, entryColIndex, finalDataCellStyle).setCellValue(IntrReportHelper.getDisplayName(
                                    entryData.getString(dimField.p1 + ".number"),
                                    entryData.getString(dimField.p1 + ".name"),
                                    dimField.p3));
                            entryColIndex++;
                        }
                        for (Pair<String, String> amountField : amountFieldList) {
                            BigDecimal value = entryData.getBigDecimal(amountField.p1);
                            // A line touching any dimension member the user has no permission for
                            // shows *** in every amount column.
                            if (isNoPerm) {
                                // Amount cells get no style, so they keep the default rather than
                                // the text format and numbers stay numeric.
                                getCell(entryRow, entryColIndex, null).setCellValue("***");
                            } else {
                                if (value == null) {
                                    getCell(entryRow, entryColIndex, null).setCellValue("");
                                } else {
                                    // Stored as a double, so trailing zeros are dropped and
                                    // precision is limited to what a double holds.
                                    getCell(entryRow, entryColIndex, null).setCellValue(value.stripTrailingZeros().doubleValue());
                                }
                            }
                            entryColIndex++;
                        }
                        rowIndex++;
                    }
                } else {
                    // An entry with no lines still consumes its header row.
                    rowIndex++;
                }
                // A dashed row across all columns closes each entry.
                SXSSFRow rowSplit = getOrCreateRow(sheet, rowIndex);
                for (int c = 0; c < allRowSize; c++) {
                    getCell(rowSplit, c, finalDataCellStyle).setCellValue("---------------------------------------");
                }
                rowIndex++;
            }
        } catch (Throwable e) {
            String msg = String.format(ResManager.loadKDString("%s：生成sheet失败。", "AdjustBatchExportService_3", "fi-bcm-formplugin"),
                    org.getString("number") + "_" + getFyPeriodKey(fyPeriodPair));
            log.error(msg, e);
            this.errorMsg.append(msg);
        } finally {
            // Counts this sheet as finished; the last task of a file writes the file.
            this.closeBackCompleteOneSheet(fileName, true);
        }
    }

    /**
     * Code-valued fields map through their enums and show an empty string when no constant
     * matches; permission.number is looked up by entry id, and all other fields are written as
     * stored.
     */
    private String dealValue(Pair<String, String> baseField, IDynamicObjectModel headData, Map<Long, String> permclassMap) {
        String value = null;
        switch (baseField.p1) {
            case "belongorg":
                //所属单位
                value = IntrReportHelper.getDisplayName(
                        headData.getString(baseField.p1 + ".number"), headData.getString(baseField.p1 + ".name"),
                        IntrDimDisplayModeEnum.NUMBERANDNAME);
                break;
            case "journaltype":
                //分录来源
                JournalTypeEnum jtype = JournalTypeEnum.getEumByKey(headData.getString(baseField.p1));
                value = jtype == null ? "" : jtype.getValue();
                break;
            case "balancetype":
                //分录余额方向
                BalanceTypeEnum btype = BalanceTypeEnum.getEnumByIndex(headData.getInt(baseField.p1));
                value = btype == null ? "" : btype.getName();
                break;
            case "linkcreatetype":
                //穿透方向
                AdjustLinkCreateEnum linkType = AdjustLinkCreateEnum.searchByStatus(headData.getString(baseField.p1));
                value = linkType == null ? "" : linkType.getName();
                break;
            case "multiplecurrency":
                //多币别
                YesOrNoEnum ynType = YesOrNoEnum.getEnumByIndex(headData.getString(baseField.p1));
                value = ynType == null ? "" : ynType.getName();
                break;
            case "permission.number":
                //权限分类
                value = permclassMap.get(headData.getLong("id"));
                break;
            case "bussnesstype":
                // 业务场景
                value = IntrReportHelper.getDisplayName(headData.getString(baseField.p1), this.bizType.get(headData.getString(baseField.p1)), IntrDimDisplayModeEnum.NUMBERANDNAME);
                break;
            default:
                value = headData.getString(baseField.p1);
        }
        return value;
    }

    /**
     * Root users never get masked amounts; others are checked against each dimension's permission
     * set.
     */
    private boolean isNoPerm(Row entryRow) {
        if (this.isAdmin) {
            return false;
        }
        for (Map.Entry<String, PermPackageList> kv : this.dimPermMap.entrySet()) {
            // The member id is read from the line's "<field>.id" column, with the field mapping
            // lower-cased; any NOPERM dimension masks the line.
            Long memberId = entryRow.getLong(kv.getKey().toLowerCase(Locale.ENGLISH) + ".id");
            if (PermEnum.NOPERM == kv.getValue().getPermEnum(memberId, this.userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建表头
     *
     * @param sheet         Sheet
     * @param headCellStyle 表头样式
     */
    private void buildHead(SXSSFSheet sheet, XSSFCellStyle headCellStyle) {
        // Column order here must match createSheet: base fields, group number, sequence,
        // dimensions, amounts.
        SXSSFRow headRow = getOrCreateRow(sheet, 0);
        int colIndex = 0;
        for (Pair<String, String> baseField : baseFieldList) {
            SXSSFCell cell = getHeadCell(sheet, headCellStyle, colIndex, headRow);
            cell.setCellValue(baseField.p2);
            colIndex++;
        }
        SXSSFCell groupNumCell = getHeadCell(sheet, headCellStyle, colIndex, headRow);
        groupNumCell.setCellValue(ResManager.loadKDString("分组号", "AdjustBatchExportService_4", "fi-bcm-formplugin"));
        colIndex++;
        SXSSFCell seqCell = getHeadCell(sheet, headCellStyle, colIndex, headRow);
        seqCell.setCellValue(ResManager.loadKDString("序号", "AdjustBatchExportService_5", "fi-bcm-formplugin"));
        colIndex++;
        for (Tuple<String, String, String> dimField : dimFieldList) {
            SXSSFCell cell = getHeadCell(sheet, headCellStyle, colIndex, headRow);
            cell.setCellValue(dimField.p2);
            colIndex++;
        }
        for (Pair<String, String> amountField : amountFieldList) {
            SXSSFCell cell = getHeadCell(sheet, headCellStyle, colIndex, headRow);
            cell.setCellValue(amountField.p2);
            colIndex++;
        }
    }

    /**
     * Sets the width for each header column, then applies the header style directly, since getCell
     * is given null.
     */
    private SXSSFCell getHeadCell(SXSSFSheet sheet, XSSFCellStyle headCellStyle, int colIndex, SXSSFRow headRow) {
        sheet.setColumnWidth(colIndex, DEFAULT_WIDTH);
        SXSSFCell cell = getCell(headRow, colIndex, null);
        cell.setCellStyle(headCellStyle);
        return cell;
    }

    /**
     * Centered text on a solid grey fill, created per workbook.
     */
    private XSSFCellStyle getHeadCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle headStyle = wb.getXSSFWorkbook().createCellStyle();
        headStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headStyle.setAlignment(HorizontalAlignment.CENTER);
        // Hex c2c2c2 parses to red, green and blue of 194 each, a light grey.
        headStyle.setFillForegroundColor(getXSSFColor("c2c2c2"));
        return headStyle;
    }

    /**
     * The text format @ makes Excel keep header and dimension values as typed text.
     */
    private XSSFCellStyle getDataCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle dataStyle = wb.getXSSFWorkbook().createCellStyle();
        dataStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
        return dataStyle;
    }

    /**
     * Expects six hex digits, two per channel, with no leading #.
     */
    private XSSFColor getXSSFColor(String colorHex) {
        int r = Integer.parseInt(colorHex.substring(0, 2), 16);
        int g = Integer.parseInt(colorHex.substring(2, 4), 16);
        int b = Integer.parseInt(colorHex.substring(4, 6), 16);
        return new XSSFColor(new Color(r, g, b), new DefaultIndexedColorMap());
    }

    /**
     * 获取或创建SXSSFRow
     *
     * @param sheet    Sheet
     * @param rowIndex 行索引
     * @return SXSSFRow
     */
    private SXSSFRow getOrCreateRow(SXSSFSheet sheet, int rowIndex) {
        // Reuses an existing row so the header and the first line can share one row.
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 获取 SXSSFCell
     *
     * @param row           SXSSFRow
     * @param colIndex      列索引
     * @param dataCellStyle 数据列样式
     * @return SXSSFCell
     */
    private SXSSFCell getCell(SXSSFRow row, int colIndex, XSSFCellStyle dataCellStyle) {
        // Missing cells are created blank; a null style leaves the cell's current style unchanged.
        SXSSFCell cell = row.getCell(colIndex, org.apache.poi.ss.usermodel.Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        if (dataCellStyle != null) {
            cell.setCellStyle(dataCellStyle);
        }
        return cell;
    }

    /**
     * 按照 Excel 的命名规范化Sheet页签
     *
     * @param nameProposal 建议用于做页签名称的名字
     * @param replaceChar  用于替代 特殊字符的字符
     * @return Excel 中合法的页签名称
     */
    public static String createSafeSheetName(final String nameProposal, char replaceChar) {
        // Null and empty input yield fixed placeholder names.
        if (nameProposal == null) {
            return "null";
        }
        if (nameProposal.length() < 1) {
            return "empty";
        }
        // Newlines are removed first, then the name is cut to Excel's 31-character limit.
        String nameProposalClean = nameProposal.replaceAll("\n","");
        int length = Math.min(31, nameProposalClean.length());
        String shortenname = nameProposalClean.substring(0, length);
        StringBuilder result = new StringBuilder(shortenname);
        char ch;
        for (int i = 0; i < length; i++) {
            ch = result.charAt(i);
            // Listed characters, including the full-width colon, are replaced wherever they occur.
            switch (ch) {
                case 0:
                case 3:
                case ':':
                case '\\':
                case '/':
                case '?':
                case '*':
                case '[':
                case ']':
                case '：':
                    result.setCharAt(i, replaceChar);
                    break;
                case '\'':
                    // Special character is only invalid in first or last position
                    if ((i == 0) || (i == length - 1)) {
                        result.setCharAt(i, replaceChar);
                    }
                    break;
                default:
            }
        }
        return result.toString();
    }

    /**
     * 完成一个Sheet后判断一个文件是否完成
     */
    private void closeBackCompleteOneSheet(String fileName, boolean isCreateFile) {
        // Progress is completed pairs times 100 divided by allSheetCount in integer arithmetic;
        // e.g. 7 of 36 gives 19.
        this.taskConsumer.accept(this.completeSheet.incrementAndGet() * 100 / this.allSheetCount,
                ResManager.loadKDString("正在生成文件……", "AdjustBatchExportService_6", "fi-bcm-formplugin"));
        // Only real sheet tasks pass true; the pending count then drops, and at zero the workbook
        // is written, its URL recorded and the workbook removed.
        if (isCreateFile) {
            AtomicInteger sheetCount = this.fileSheetCount.get(fileName);
            SXSSFWorkbook workbook = this.allWorkbooxMap.get(fileName);
            if (sheetCount != null && sheetCount.decrementAndGet() <= 0 && workbook != null) {
                this.fileMap.put(createFileDownloadUrl(fileName, workbook), fileName);
                this.allWorkbooxMap.remove(fileName);
            }
        }
    }

    /**
     * Bundles every file in fileMap into one zip stored in the temp cache; returns zip URL to zip
     * name, or an empty map when there are no files or writing fails.
     */
    public Map<String, String> zipFiles() {
        Map<String, String> result = new HashMap<>(1);
        String fileName = String.format(ResManager.loadKDString("批量导出分录文件%s.zip", "AdjustBatchExportService_1", "fi-bcm-formplugin"), sdfss.format(new Date()));
        byte[] buffer = new byte[512];
        int readLength = 0;
        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        InputStream inputStream = null;
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (!this.fileMap.isEmpty()) {
            // Entry names are encoded with GBK instead of the default UTF-8.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(oo, Charset.forName("GBK"));) {
                for (Map.Entry<String, String> entry : this.fileMap.entrySet()) {
                    ZipEntry z = new ZipEntry(entry.getValue());
                    zipOutputStream.putNextEntry(z);
                    // Each file is read back from the cache by its URL and copied in 512-byte
                    // chunks.
                    inputStream = cache.getInputStream(entry.getKey());
                    while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
                        zipOutputStream.write(buffer, 0, readLength);
                    }
                    inputStream.close();
                    zipOutputStream.closeEntry();
                }
                zipOutputStream.finish();
                // finish completes the archive before its bytes are taken, so the stored zip is
                // whole.
                result.put(cache.saveAsUrl(fileName, oo.toByteArray(), 5000), fileName);
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            } finally {
                try {
                    oo.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
        return result;
    }

    /**
     * 设置 任务进度状态监听
     */
    public void setTaskConsumer(BiConsumer<Integer, String> taskConsumer) {
        // Must be set before doExportExcels, which calls the listener without a null check.
        this.taskConsumer = taskConsumer;
    }

    /**
     * 是否打包下载
     *
     * @return true 打包下载
     */
    public boolean isPackDownload() {
        return isPackDownload;
    }

    /**
     * 获取模型 ID
     */
    public Long getModelId() {
        return modelId;
    }

    /**
     * Must be set before doExportExcels; returning true stops further batch submissions and makes
     * queued sheet tasks return early.
     */
    public void setIsTaskStop(Supplier<Boolean> isTaskStop) {
        this.isTaskStop = isTaskStop;
    }

    /**
     * Holds messages from failed data searches and sheet builds; empty when all succeeded.
     */
    public StringBuffer getErrorMsg() {
        return errorMsg;
    }
}
