/*
 * Runs a batch import of dimension members for one model and dimension. The import context is set
 * up first and the validator and handler chains are built. Each incoming batch then gets ids, is
 * validated, and only the rows that pass are saved, either inserted as new members, overwritten in
 * place, or overwritten with insertion as the fallback. Writes go to the database and the OLAP
 * cube inside their own transactions, and post-import handlers run afterwards. After the last
 * batch, share structures and aggregation are resynced, or for a dry run the results and the Excel
 * rows are cached for later viewing. Subclasses provide the member entity name and the hooks that
 * assemble base and share members.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.webapi.DefaultOperate;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.dimension.batchimp.bos.BcmBatchImportPlugin;
import kd.fi.bcm.formplugin.dimension.batchimp.event.CtrlOrgImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.event.FailLogSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportEventHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportFinishEvent;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.CommonPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.EntityPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.IDimensionImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.PermClassImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionDependencyResolver;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportBillIndexWrap;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportText2DateUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ShareMemberHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.CacheStoreManager;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist.HistoryRecord;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CheckFieldNullValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CircleValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.DataIntegrationValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.DynamicSettingValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.LastLogicValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.MemberNumExistValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ModelAndDimensionConsistentValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.NonShareMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.PageHasPermClassAllowInValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ParentNumberExistAndSetValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.PropertyValueValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ShareMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ShieldRuleContentValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.SupportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.SystemMemberValidator;
import kd.fi.bcm.formplugin.impexport.BillResult;

public abstract class AbstractDimensionBatchImport extends BcmBatchImportPlugin implements IOperationLog {
    /**
     * One watch logger is shared by every instance. Each timing line is prefixed through
     * genLogPrefix.
     */
    protected static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(true, AbstractDimensionBatchImport.class);
    /**
     * Time-to-live passed to AppCacheServiceHelper for the dry-run result, log-id and history
     * cache entries.
     */
    protected int timeout = 604800;
    protected String entityName;
    /**
     * Model and dimension are loaded lazily in initImportContext and then reused by every batch.
     * Both ids stay 0 until that call.
     */
    protected volatile long modelId = 0L;
    protected volatile DynamicObject model = null;
    protected String appId;
    protected boolean isCM = false;
    protected boolean isRpt = false;
    protected boolean isModelManager = false;
    protected volatile long dimensionId = 0L;
    protected volatile DynamicObject dimension = null;
    private static final String ACCOUNTNUMBER = "accountnumber";
    private static final String ACCOUNTSCALE = "accountscale";
    private String memberEntityName;
    /**
     * Handed to DimensionImportContext, so validators and handlers that hold the context share
     * this same concurrent map across batches.
     */
    protected final Map<String, String> newMembNums = (new ConcurrentHashMap(128));
    /**
     * Incremented once per save call and shown in every log prefix, so log lines can be grouped by
     * batch.
     */
    private int curBatch = 0;
    /**
     * Validators are rebuilt on each initImportContext call and run in descending weight order.
     */
    protected List<IDimensionImportValidator> validators;
    protected List<IDimensionImportHandler> handlers;
    /**
     * Collects the bills that passed validation in every batch. After the import finishes, a dry
     * run serializes them into the cache.
     */
    private final Set<ImportBillData> allImportBills = new HashSet<>(128);

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        // Only "number" may serve as the unique key. A KeyFields option that is set but lacks
        // "number" aborts the import before any field is initialised.
        String keyFields = (String)ctx.getOption().get("KeyFields");
        if (StringUtils.isNotEmpty(keyFields) && !keyFields.contains("number")) {
            throw new KDBizException(ImportMsgUtils.onlySupportNumberAsUniqueKey());
        } else {
            // The tree entity name is derived from the form id by replacing every "imp" with
            // "tree". replaceAll treats its first argument as a regular expression, and here that
            // pattern is plain text.
            this.entityName = ctx.getBillFormId().replaceAll("imp", "tree");
            this.memberEntityName = this.getMemberName();
            this.appId = ctx.getAppId();
            // The app id decides isCM and isRpt. isRpt later picks the default consolidation
            // scheme in refreshDimChangeTime.
            this.isCM = ApplicationTypeEnum.CM.appnum.equals(this.appId);
            this.isRpt = ApplicationTypeEnum.RPT.appnum.equals(this.appId);
            return this;
        }
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    /**
     * Setting a very large size lets the batch split be driven by getMaxSaveBatchSize and
     * filterFromLeftRowDatas rather than by this value.
     */
    protected int getBatchImportSize() {
        return 1000000;
    }

    /**
     * Row budget for one save batch. filterFromLeftRowDatas subtracts the rows already taken from
     * this figure.
     */
    protected int getMaxSaveBatchSize() {
        return 5000;
    }

    protected boolean isForceBatch() {
        return true;
    }

    public AbstractOperateWebApi getSaveWebApi() {
        return new DefaultOperate();
    }
    @Override
    public void beforeImport() {
        // The superclass runs first, then model, dimension, validators and handlers are prepared
        // once, before any save call needs them.
        super.beforeImport();
        long tick = System.currentTimeMillis();
        this.initImportContext();
        LOG.info(this.genLogPrefix("init.beforeImport") + String.format(" cost time: %s", System.currentTimeMillis() - tick));
    }

    /**
     * Handles one batch. It assigns ids, validates the rows in parallel, logs and drops the
     * failures, saves the rest, and builds an ApiResult with one entry per saved row. The logger
     * is put into FailLogSubscriber's thread-local so subscribers can write failures for this
     * batch.
     */
    protected ApiResult save(List<ImportBillData> rowData, ImportLogger logger) {
        long tick = System.currentTimeMillis();
        FailLogSubscriber.importLogger.set(logger);
        ++this.curBatch;
        // Ids have to be attached before validation, because validators and the later assembly
        // read the id and existing record through RowDataExtUtil.
        this.beforeValidation(rowData);
        LOG.info(this.genLogPrefix("save.beforeValid") + String.format(" imported: %s,batch size: %s, cost time: %s", this.allImportBills.size(), rowData.size(), System.currentTimeMillis() - tick));
        tick = System.currentTimeMillis();
        // Returns one Optional per bill in input order, which the loop below relies on by matching
        // results with a running index.
        List<Optional<String>> allValidateResults = BatchProcessHelper.batchHandle(rowData, 2000, 500, this::validateBatchBills, null, BatchProcessHelper.Scene.CPU);
        LOG.info(this.genLogPrefix("save.valid") + String.format(" imported: %s,batch size: %s, cost time: %s", this.allImportBills.size(), rowData.size(), System.currentTimeMillis() - tick));
        List<BillResult> savedBillResults = new ArrayList(rowData.size());
        List<ImportBillData> validatedBillData = new ArrayList(rowData.size());
        Iterator<ImportBillData> iterator = rowData.iterator();
        // index follows rowData, and validIndex numbers only the surviving rows. Example: bills A,
        // B and C where B fails give A index 0 and C index 1. These positions match the
        // index-sorted entries that saveBatch returns.
        int index = 0;
        int validIndex = 0;
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            Optional<String> validMsg = allValidateResults.get(index);
            if (validMsg.isPresent()) {
                logger.log(data.getStartIndex(), validMsg.get()).fail();
                // A failing bill is removed from rowData itself, so the addAll below only records
                // bills that passed validation.
                iterator.remove();
                ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(ImportFinishEvent.ImportStatus.FAIL, modelId, dimensionId, data.getData().getString("number")));
            } else {
                validatedBillData.add(data);
                BillResult result = new BillResult();
                result.setIndex(validIndex++);
                result.setNumber(data.getData().getString("number"));
                result.setSucess(true);
                result.setData(data.getData());
                savedBillResults.add(result);
            }
            ++index;
        }
        this.allImportBills.addAll(rowData);
        long aTick = System.currentTimeMillis();
        List<ImportResultEntry> resultEntries = new ArrayList(validatedBillData.size());
        if (!validatedBillData.isEmpty()) {
            resultEntries = this.saveBatch(validatedBillData);
            // resultEntries is sorted by list index and has one entry per validated bill, so
            // position i refers to the same bill in savedBillResults.
            for (int i = 0; i < resultEntries.size(); ++i) {
                if (resultEntries.get(i).isErr()) {
                    savedBillResults.get(i).setSucess(false);
                    savedBillResults.get(i).setMessage(resultEntries.get(i).getErrMsg());
                }
                ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(resultEntries.get(i).isErr() ? ImportFinishEvent.ImportStatus.FAIL : ImportFinishEvent.ImportStatus.SUCCESS, modelId, dimensionId, savedBillResults.get(i).getNumber()));
            }
        }
        LOG.info(this.genLogPrefix("save.save") + String.format(" imported: %s,batch size: %s, cost time: %s", this.allImportBills.size(), rowData.size(), System.currentTimeMillis() - aTick));
        // A size mismatch means a bill was lost or duplicated between the save paths. It aborts
        // the batch instead of reporting results against the wrong rows.
        if (savedBillResults.size() != resultEntries.size()) {
            throw new IllegalStateException("the count of saved result not equals the process count");
        } else {
            // afterSaveBatch is a subclass hook, and it is skipped in dry runs.
            if (!ImportContextHolder.isDryRun()) {
                this.afterSaveBatch(validatedBillData, resultEntries);
            }
            ApiResult apiResult = new ApiResult();
            List<Map<String, Object>> apiResultData = new ArrayList(savedBillResults.size());
            for (int i = 0; i < savedBillResults.size(); ++i) {
                // A single failed row marks the whole ApiResult as unsuccessful, while each row
                // keeps its own success flag and message in the data list.
                if (resultEntries.get(i).isErr()) {
                    apiResult.setSuccess(false);
                }
                apiResultData.add(savedBillResults.get(i).toMap());
            }
            apiResult.setData(apiResultData);
            // Called even when every row failed validation. In that case the entity branch
            // collects no scheme numbers and the query filters by model alone.
            this.refreshDimChangeTime(validatedBillData);
            LOG.info(this.genLogPrefix("save.total") + String.format(" imported: %s,batch size: %s, cost time: %s", this.allImportBills.size(), rowData.size(), System.currentTimeMillis() - tick));
            return apiResult;
        }
    }

    /**
     * Marks the dimension as changed for each affected consolidation scheme. Any exception is
     * logged and swallowed, so a failure here never fails the batch.
     */
    private void refreshDimChangeTime(List<ImportBillData> validatedBillData) {
        try {
            Set<Long> cslIds = new HashSet(1);
            // Only entity dimensions are tracked per scheme. Every other member model updates a
            // single record keyed by scheme id 0.
            if ("bcm_entitymembertree".equals(this.dimension.getString("membermodel"))) {
                QFilter filter = new QFilter("model.id", "=", this.modelId);
                if (this.isRpt) {
                    filter.and(new QFilter("number", "=", "DefaultScheme"));
                } else {
                    // Each bill's cslscheme value is read as a JSON map and its "number" is taken.
                    // Duplicates collapse in the set, so a scheme shared by many rows is updated
                    // once.
                    Set<String> cslNums = validatedBillData.stream().map((x) -> SilentJSONUtils.cast(x.getData().get("cslscheme").toString(), LinkedHashMap.class).get("number").toString()).collect(Collectors.toSet());
                    if (!CollectionUtils.isEmpty(cslNums)) {
                        filter.and(new QFilter("number", "in", cslNums));
                    }
                }
                DynamicObjectCollection cslDys = QueryServiceHelper.query("bcm_cslscheme", "id", filter.toArray());
                cslIds = (Set) cslDys.stream().map((x) -> x.getLong("id")).collect(Collectors.toSet());
            } else {
                cslIds.add(0L);
            }

            Iterator cslIdIter = cslIds.iterator();

            while (cslIdIter.hasNext()) {
                Long cslId = (Long) cslIdIter.next();
                DimMemberSortUtil.upadteDimChangeTime(this.modelId, cslId, this.dimensionId, "changetime");
            }
        } catch (Exception ex) {
            LOG.error("Refresh dimension change time error." + ex.getMessage());
        }

    }

    protected void beforeEndLogStatistic(ImportLogger logger) {
    }

    /**
     * Runs once after all batches. It clears the read-only cache and then either resyncs the real
     * data or, for a dry run, caches the simulated results. It always ends by removing the
     * listeners and the thread-bound import context.
     */
    protected void afterImport() {
        super.afterImport();
        BatchImportReadOnlyCache.clear();
        if (!ImportContextHolder.isDryRun()) {
            // Intercompany trees only sync node storage types. Other trees rebuild share-node
            // structures and recompute leaf flags, and a failure in the leaf sync is only logged.
            if ("bcm_icmembertree".equalsIgnoreCase(ImportContextHolder.getEntityName())) {
                ShareNodeStructSyncHelper.syncICNodeStorageType(ImportContextHolder.getModelId(), ImportContextHolder.getDimensionId());
            } else {
                ShareNodeStructSyncHelper.resyncShareNodeStructure(ImportContextHolder.getEntityName(), ImportContextHolder.getModelId(), ImportContextHolder.getDimensionId());
                try {
                    PersistProxy.instance.syncMemberNodeIsLeaf();
                } catch (Exception e) {
                    LOG.error("bcm_dimension_batch_import failed to sync member node leaf error: " + e.getMessage(), e);
                }
            }

            try {
                // Aggregation repair for the model and dimension is started asynchronously, so
                // afterImport does not wait for it. Only a failure to submit the task is caught
                // here.
                BatchProcessHelper.handleAsync(() -> DynamicComputingServiceHelper.repairModelByDim(ImportHelper.getNumber(this.model), ImportHelper.getNumber(this.dimension), true));
            } catch (Exception e) {
                LOG.error(this.genLogPrefix("import.final.rebuild-agg") + "failed to rebuild:" + e.getMessage(), e);
            }
        } else {
            LocalDateTime nowTime = LocalDateTime.now();
            // The formatted timestamp is part of every dry-run cache key written below, which ties
            // the content, log id, parameters and history entry to this one run.
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            String time = df.format(nowTime);
            try {
                // The dry-run work store is serialized into the cache and then cleared. A failure
                // is logged and does not stop the Excel rows from being cached.
                String serializeResult = CacheStoreManager.serializeCurrentWorkStore();
                this.setFileCache(serializeResult, time);
                CacheStoreManager.clearStore();
            } catch (Exception e) {
                LOG.error("bcm_dimension_batch_import clear dry run cache  error: " + e.getMessage(), e);
            }
            // Extension properties added during the import are stripped first, so they do not end
            // up in the cached Excel data.
            RowDataExtUtil.clearAllExtProps(this.allImportBills);
            this.setFileCacheForExcelData(this.allImportBills, time);
        }
        CtrlOrgImportSuccessSubscriber.removeListeners(this.modelId, this.dimensionId);
        ImportContextHolder.clearBatchCache();
        ImportContextHolder.removeCurrent();
    }

    /**
     * Writes the dry-run rows, the log id and the dry-run parameters to the app cache. It then
     * appends a history record to a single shared history set. Nothing is written when no bill
     * passed validation.
     */
    private void setFileCacheForExcelData(Set<ImportBillData> allImportBills, String time) {
        if (!CollectionUtils.isEmpty(allImportBills)) {
            Set<JSONObject> allJson = new HashSet(16);
            Iterator billIter = allImportBills.iterator();

            while (billIter.hasNext()) {
                ImportBillData allImportBill = (ImportBillData) billIter.next();
                // A currency value held as a DynamicObject is replaced by its number before JSON
                // serialization. The bill data is changed in place.
                DynamicObject currency = (DynamicObject) allImportBill.getData().get("currency");
                if (currency != null) {
                    allImportBill.getData().put("currency", currency.getString("number"));
                }

                allJson.add(allImportBill.getData());
            }

            String importExcelData = JacksonUtils.toJson(allJson);
            // The content and log keys join a prefix, the user id, the dimension id and the
            // timestamp with no separator. A reader has to rebuild them the same way.
            String contentKey = "dim_import_ret1" + RequestContext.get().getUserId() + this.dimensionId + time;
            String logLookKey = "dim_import_ret1_log" + RequestContext.get().getUserId() + this.dimensionId + time;
            AppCacheServiceHelper.put(contentKey, importExcelData, this.timeout);
            AppCacheServiceHelper.put(logLookKey, this.ctx.getLogId(), this.timeout);
            this.cacheExecuteDryRumParams(this.ctx, time);
            HistoryRecord historyRecord = new HistoryRecord();
            historyRecord.setModelId(String.valueOf(this.modelId));
            historyRecord.setDimensionName(this.dimension.getString("name"));
            historyRecord.setDimensionId(this.dimensionId + "");
            historyRecord.setUserId(RequestContext.get().getUserId());
            // The file name is the last "/" segment of the first import URL. This needs at least
            // one URL in the context.
            String[] urlInfo = ((String) this.ctx.getAllUrls().iterator().next()).split("/");
            String fileName = urlInfo[urlInfo.length - 1];
            historyRecord.setFileName(fileName);
            historyRecord.setTime(time);
            // This key uses its own short expiry rather than timeout and holds only the latest
            // view time.
            AppCacheServiceHelper.put("view_import_time", time, 6000);
            String historyRecordKey = "dim_import_ret1historyContent";
            // The history set is read, extended and written back as a whole under one key shared
            // by every user and dimension.
            Object lastCacheStr = AppCacheServiceHelper.get(historyRecordKey);
            String historyRdStr;
            if (lastCacheStr != null) {
                Set<HistoryRecord> alreadyRecords = JacksonUtils.fromJson((String) lastCacheStr, Set.class);
                alreadyRecords.add(historyRecord);
                historyRdStr = JacksonUtils.toJson(alreadyRecords);
            } else {
                Set<HistoryRecord> allRecord = new HashSet(16);
                allRecord.add(historyRecord);
                historyRdStr = JacksonUtils.toJson(allRecord);
            }

            AppCacheServiceHelper.put(historyRecordKey, historyRdStr, this.timeout);
        }
    }

    /**
     * Copies the dry-run parameters from the page cache of the dimension manager view, when the
     * import options carry one. The value is stored with no explicit expiry.
     */
    private void cacheExecuteDryRumParams(ImportContext ctx, String time) {
        String dryRunParamsKey = "dryRun_import_parms" + RequestContext.get().getUserId() + this.dimensionId + time + "dryRumParams";
        Object viewObject = ctx.getOption().get("dimension_manager_view");
        if (viewObject != null) {
            String dryRunParams = ((IFormView) viewObject).getPageCache().get("dryRun_import_parms");
            AppCacheServiceHelper.put(dryRunParamsKey, dryRunParams);
        }

    }

    private void setFileCache(String serializeResult, String time) {
        AppCacheServiceHelper.put("dim_import_ret1" + RequestContext.get().getUserId() + this.dimensionId + time + "content", serializeResult, this.timeout);
    }

    /**
     * Model and dimension are loaded only while still null, so repeated calls reuse them.
     * Validators and handlers, however, are rebuilt on every call.
     */
    public void initImportContext() {
        if (Objects.isNull(this.model)) {
            this.model = this.getCurrentModel();
            if (Objects.isNull(this.model)) {
                throw new KDBizException(ImportMsgUtils.specificModelFirst(), new Object[0]);
            }

            this.modelId = this.model.getLong("id");
        }

        if (Objects.isNull(this.dimension)) {
            this.dimension = this.getCurrentDimension();
            if (Objects.isNull(this.dimension)) {
                throw new KDBizException(ImportMsgUtils.specificDimensionFirst(), new Object[0]);
            }

            this.dimensionId = this.dimension.getLong("id");
        }

        // The context is bound through ImportContextHolder. Validators, handlers and static
        // helpers such as isDryRun read it from there instead of from this plugin.
        DimensionImportContext context = new DimensionImportContext(this.model, this.dimension, this.entityName, ImportHelper.getImportType(this.ctx), this.appId, this.isModelManager, this.newMembNums, null);
        ImportContextHolder.setImportContext(context);
        this.validators = new ArrayList(16);
        this.validators.add(new MemberNumExistValidator());
        this.validators.add(new SupportValidator());
        this.validators.add(new ModelAndDimensionConsistentValidator());
        this.validators.add(new CheckFieldNullValidator());
        this.validators.add(new ParentNumberExistAndSetValidator());
        // Intercompany member trees skip the system, share, circle, integration, permission-class,
        // non-share and dynamic-setting checks.
        if (!"bcm_icmembertree".equals(context.getEntityName())) {
            this.validators.add(new SystemMemberValidator());
            this.validators.add(new ShareMemberValidator());
            this.validators.add(new CircleValidator());
            this.validators.add(new DataIntegrationValidator());
            this.validators.add(new PageHasPermClassAllowInValidator());
            this.validators.add(new NonShareMemberValidator());
            this.validators.add(new DynamicSettingValidator());
        }

        this.validators.add(new PropertyValueValidator());
        this.validators.add(new LastLogicValidator());
        this.validators.add(new ShieldRuleContentValidator());
        this.customizeValidators(context, this.validators);
        // The comparator subtracts o1's weight from o2's, which sorts in descending weight.
        // Example: weights 10 and 5 run the weight-10 validator first.
        this.validators.sort((o1, o2) -> o2.getWeight() - o1.getWeight());
        this.handlers = new ArrayList(5);
        this.handlers.add(new CommonPostImportHandler(context));
        this.handlers.add(new EntityPostImportHandler(context));
        this.handlers.add(new PermClassImportHandler(context));
        this.customizeHandlers(context, this.handlers);
        // Persist data is pre-loaded asynchronously, so initialisation returns before that loading
        // completes.
        BatchProcessHelper.handleAsync(PersistProxy.instance::preInitData);
    }

    protected DynamicObject getCurrentModel() {
        // A missing or zero BcmModelId option is rejected before any load. A null result from the
        // cached load is caught by the caller.
        Long importModelId = (Long) this.ctx.getOption().get("BcmModelId");
        if (!Objects.isNull(importModelId) && importModelId != 0L) {
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number,shownumber", (new QFilter("id", "=", importModelId)).toArray());
        } else {
            throw new KDBizException(ImportMsgUtils.specificModelFirst(), new Object[0]);
        }
    }

    /**
     * Mirrors getCurrentModel for the dimension and also loads membermodel, which
     * refreshDimChangeTime and writeLog read.
     */
    private DynamicObject getCurrentDimension() {
        Long importDimensionId = (Long) this.ctx.getOption().get("BcmDimensionId");
        if (!Objects.isNull(importDimensionId) && importDimensionId != 0L) {
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,membermodel", (new QFilter("id", "=", importDimensionId)).toArray());
        } else {
            throw new KDBizException(ImportMsgUtils.specificDimensionFirst(), new Object[0]);
        }
    }

    /**
     * Turns any exception a validator run throws into that bill's failure message, so one bad row
     * cannot fail the whole parallel batch.
     */
    private List<Optional<String>> validateBatchBills(List<ImportBillData> bills) {
        List<Optional<String>> billValidateResults = new ArrayList(bills.size());
        for (ImportBillData bill : bills) {
            try {
                billValidateResults.add(this.validateBillData(bill));
            } catch (Exception e) {
                LOG.error("Failed to validate bill: " + bill.getData() + " for " + e.getMessage(), e);
                billValidateResults.add(Optional.of(e.getMessage()));
            }
        }
        return billValidateResults;
    }

    /**
     * Chooses the id strategy from the import type. NEW always gets fresh ids. OVERRIDE and
     * OVERRIDENEW look up existing members first. Any other type leaves ids as they are.
     */
    protected void beforeValidation(List<ImportBillData> importedBills) {
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        switch (importType) {
            case NEW:
                this.updateWithNewId(importedBills);
                break;
            case OVERRIDE:
                this.updateWithExistId(importedBills, false);
                break;
            case OVERRIDENEW:
                this.updateWithExistId(importedBills, true);
                break;
            default:
                break;
        }
    }

    private void updateWithNewId(List<ImportBillData> newBills) {
        if (CollectionUtils.isEmpty(newBills)) {
            return;
        }
        // Ids are generated in one call and attached by position. Example: 3 bills receive ids[0],
        // ids[1] and ids[2] in list order.
        long[] ids = DBServiceHelper.genLongIds(this.entityName, newBills.size());
        for (int i = 0; i < newBills.size(); i++) {
            RowDataExtUtil.addId(newBills.get(i), ids[i]);
        }
    }

    /**
     * Attaches the id and existing record of the stored member to each bill. A share bill is
     * matched by number, parent number and long number, because one number can appear under
     * several parents. A non-share bill is matched by number alone.
     */
    private void updateWithExistId(List<ImportBillData> existBills, boolean isOverrideNew) {
        List<ImportBillData> nonSharedBills = new ArrayList(existBills.size());
        List<ImportBillData> sharedBills = new ArrayList(16);
        existBills.forEach((x) -> {
            if (ImportHelper.isShareType(x.getData())) {
                sharedBills.add(x);
            } else {
                nonSharedBills.add(x);
            }
        });
        if (!CollectionUtils.isEmpty(sharedBills)) {
            sharedBills.forEach((x) -> {
                String parentNum = ImportHelper.getImportBillProp(x, "parent.number").toString();
                String longNumber = ImportHelper.getImportBillProp(x, "longnumber").toString();
                Optional<DynamicObject> existingOpt = PersistProxy.instance.getEditableShareMember(x.getData().getString("number"), parentNum, longNumber);
                if (existingOpt.isPresent()) {
                    RowDataExtUtil.addId(x, ((DynamicObject) existingOpt.get()).getLong("id"));
                    RowDataExtUtil.addExistingRecord(x, (DynamicObject) existingOpt.get());
                } else {
                    // A share bill with no editable match gets a fresh id, even under OVERRIDE.
                    this.updateWithNewId(Collections.singletonList(x));
                }

            });
        }

        if (!CollectionUtils.isEmpty(nonSharedBills)) {
            nonSharedBills.forEach((x) -> {
                String number = (String) x.getData().get("number");
                Optional<DynamicObject> nonShareMember = PersistProxy.instance.getNonShareMember(number, false);
                if (nonShareMember.isPresent()) {
                    RowDataExtUtil.addId(x, ((DynamicObject) nonShareMember.get()).getLong("id"));
                    RowDataExtUtil.addExistingRecord(x, (DynamicObject) nonShareMember.get());
                } else {
                    // When no member has the number, OVERRIDENEW assigns a fresh global id so the
                    // fallback insert can use it. OVERRIDE stores 0, and the bill stays without an
                    // existing record, so the override path later reports it as not existing.
                    if (isOverrideNew) {
                        RowDataExtUtil.addId(x, DBServiceHelper.genGlobalLongId());
                    } else {
                        RowDataExtUtil.addId(x, 0L);
                    }
                }
            });
        }
    }

    /**
     * Subclass hook that runs after each real batch save. It receives the validated bills and
     * their index-sorted results.
     */
    protected void afterSaveBatch(List<ImportBillData> importedBills, List<ImportResultEntry> resultEntries) {
    }

    /**
     * Dispatches the validated bills by import type and returns one entry per bill sorted by list
     * index. Any exception marks every bill in the batch as failed with that exception.
     */
    private List<ImportResultEntry> saveBatch(List<ImportBillData> billDataList) {
        long sTick = System.currentTimeMillis();
        List<ImportResultEntry> resultEntries = new ArrayList(billDataList.size());
        List<ImportBillIndexWrap> billWraps = ImportBillIndexWrap.buildWrapList(billDataList);
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        try {
            if (ImportOperateType.NEW == importType) {
                resultEntries = this.insertNewBatch(billWraps);
            } else if (ImportOperateType.OVERRIDE == importType) {
                resultEntries = this.overrideBatch(billWraps);
            } else if (ImportOperateType.OVERRIDENEW == importType) {
                List<ImportResultEntry> rawOverrideResults = this.overrideBatch(billWraps);
                // OVERRIDENEW retries each bill the override rejected, as an insert. Example:
                // bills 0, 1 and 2 where override rejects 1 lead to bill 1 being inserted, and the
                // merged, sorted result holds indices 0, 1 and 2.
                List<ImportBillIndexWrap> failedOverrideBillWraps = (List) rawOverrideResults.stream().filter(ImportResultEntry::isErr).map((x) -> new ImportBillIndexWrap(billDataList.get(x.getIndex()), x.getIndex())).collect(Collectors.toList());
                List<ImportResultEntry> insertResults = this.insertNewBatch(failedOverrideBillWraps);
                resultEntries.addAll(rawOverrideResults.stream().filter((x) -> !x.isErr()).collect(Collectors.toList()));
                resultEntries.addAll(insertResults);
            }
        } catch (Exception e) {
            LOG.error("dimension_import_submit allfailed:" + e.getMessage(), e);
            resultEntries = (List) billWraps.stream().map((x) -> ImportResultEntry.error(e, x.getListIndex())).collect(Collectors.toList());
        }

        // The share and non-share override paths append their results in separate groups. Sorting
        // restores bill order for the index-based matching in save.
        resultEntries.sort(Comparator.comparingInt(ImportResultEntry::getIndex));
        LOG.info(this.genLogPrefix("saveBatch.operate") + String.format(" batchSize: %s, cost time: %s", billDataList.size(), System.currentTimeMillis() - sTick));
        // Each successfully persisted member is cached locally. Share members are keyed by long
        // number, because their number is not unique, and other members are keyed by number.
        resultEntries.forEach((x) -> {
            if (x.getImportedMemTreeDy().isPresent()) {
                DynamicObject persistentMemberTreeDy = (DynamicObject) x.getImportedMemTreeDy().get();
                if (ImportHelper.isShareType(String.valueOf(persistentMemberTreeDy.get("storagetype")))) {
                    LocalCacheHelper.put(this.getClass().getSimpleName() + "checkParentNumber" + this.entityName + "longnumber" + persistentMemberTreeDy.getString("longnumber"), x);
                } else {
                    LocalCacheHelper.put(this.getClass().getSimpleName() + "checkParentNumber" + this.entityName + "number" + persistentMemberTreeDy.getString("number"), x);
                }

            }
        });
        return resultEntries;
    }

    /**
     * Runs the validators in weight order and stops at the first message. An exception from a
     * validator becomes the returned message and is not propagated.
     */
    protected Optional<String> validateBillData(ImportBillData billData) {
        Iterator validatorIter = this.validators.iterator();

        while (validatorIter.hasNext()) {
            IDimensionImportValidator validator = (IDimensionImportValidator) validatorIter.next();

            try {
                Optional<String> failedMsg = validator.proxyValidate(billData);
                if (!failedMsg.isPresent()) {
                    continue;
                }

                return failedMsg;
            } catch (Exception e) {
                LOG.error("Failed to import on exception:" + e.getMessage(), e);
                return Optional.of(ImportHelper.buildExceptionMsg(e, 2, true));
            }
        }

        return Optional.empty();
    }

    /**
     * Subclass hook that can add or remove validators before they are sorted by weight.
     */
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
    }

    /**
     * Subclass hook to add post-import handlers after the three common ones.
     */
    protected void customizeHandlers(DimensionImportContext context, List<IDimensionImportHandler> existingHandlers) {
    }

    /**
     * Moves bills from leftRowdatas into rowdatas until the save-batch row budget is used up. A
     * bill that depends on a bill not yet taken is skipped. Example: budget 5000 with 4998 used
     * leaves 2. A bill spanning rows 10 to 12 counts 3, takes the budget to -1 and ends the loop.
     */
    protected void filterFromLeftRowDatas(List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {
        int batchSize = this.getMaxSaveBatchSize();
        int needRowsCount = batchSize - countBatchRows(rowdatas);
        DimensionDependencyResolver dependencyResolver = new DimensionDependencyResolver(leftRowdatas);
        Throwable e = null;

        try {
            Iterator<ImportBillData> leftRowdataIter = leftRowdatas.iterator();

            while (leftRowdataIter.hasNext() && needRowsCount > 0) {
                ImportBillData billdata = (ImportBillData) leftRowdataIter.next();
                int billRowSpan = billdata.getEndIndex() - billdata.getStartIndex() + 1;
                if (!dependencyResolver.checkBillIsDependPrevious(billdata)) {
                    dependencyResolver.notifyBillSelected(billdata);
                    rowdatas.add(billdata);
                    leftRowdataIter.remove();
                    // A bill counts at least one row even if its start and end indices would give
                    // a smaller span.
                    needRowsCount -= Math.max(1, billRowSpan);
                }
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            // Reproduces try-with-resources: the resolver is always closed, and an exception from
            // close is attached to the primary failure instead of replacing it.
            if (dependencyResolver != null) {
                if (e != null) {
                    try {
                        dependencyResolver.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dependencyResolver.close();
                }
            }
        }

        // When every remaining bill depends on another, the first one is forced in, so a batch is
        // never empty while rows remain.
        if (rowdatas.isEmpty() && !leftRowdatas.isEmpty()) {
            rowdatas.add(leftRowdatas.remove(0));
        }

    }

    /**
     * Builds and persists new members. Members are saved in one transaction, then OLAP members are
     * created, the batch cache is updated and the insert handlers run. A member whose id is still
     * 0 after saving is reported as failed.
     */
    private List<ImportResultEntry> insertNewBatch(List<ImportBillIndexWrap> billDataList) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return Collections.emptyList();
        }
        long packDataTick = System.currentTimeMillis();
        List<PersistEntry> persistEntries = BatchProcessHelper.batchHandle(billDataList, 2000, 500, this::handleAssembleNewMemberEntity, null, BatchProcessHelper.Scene.CPU);
        // Assembly runs in chunks that may finish out of order. Sorting by list index makes the
        // sequence numbers below follow the file order.
        persistEntries.sort(Comparator.comparingInt((o) -> o.getBillWrap().getListIndex()));

        for (PersistEntry persistEntry : persistEntries) {
            ImportBillData bill = persistEntry.getBillWrap().getBill();
            Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
            // Only members with no existing record get a sequence. Each call takes the next
            // maximum under that parent, so siblings in one batch receive increasing values.
            if (!existingDy.isPresent()) {
                DynamicObject parent = (DynamicObject) RowDataExtUtil.getParent(bill).get();
                long parentId = parent.getLong("id");
                persistEntry.getMemberTreeDy().set("dseq", BatchImportReadOnlyCache.getNexMemberMaxSeq(parentId));
            }
        }

        LOG.info(this.genLogPrefix("insert.packData") + String.format("batchSize: %s, cost time: %s", billDataList.size(), System.currentTimeMillis() - packDataTick));
        List<DynamicObject> extShareMems = null;
        TXHandle tx = TX.requiresNew("insertNewBatch");
        Throwable e = null;

        try {
            try {
                try {
                    PersistProxy.instance.batchSave(persistEntries);
                    // Extend-structure members and dry runs do not touch OLAP. In those cases only
                    // the persistence proxy records the save.
                    if (!ImportContextHolder.isDryRun() && !"bcm_structofextend".equals(this.entityName)) {
                        List<String> batchMembers = (List) persistEntries.stream().map((x) -> {
                            return x.getBillWrap().getBill().getData().get("number").toString().trim();
                        }).collect(Collectors.toList());
                        long oTick = System.currentTimeMillis();
                        try {
                            OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(this.model), ImportHelper.getNumber(this.dimension), (String[]) batchMembers.toArray(new String[0]));
                        } catch (Exception ex) {
                            LOG.error(String.format("failed to update OLAP on model: %s, dimension: %s with params: %s", ImportHelper.getNumber(this.model), ImportHelper.getNumber(this.dimension), String.join("|", batchMembers)), ex);
                            // The OLAP failure is logged with the full member list and rethrown.
                            // This reaches the rollback handler below, so the database save is
                            // undone too.
                            throw ex;
                        }

                        LOG.info(this.genLogPrefix("insert.create.olap") + String.format(" batchSize: %s, cost time: %s", batchMembers.size(), System.currentTimeMillis() - oTick));
                        // For the Entity dimension a derived number is also created in OLAP for
                        // each member. Derived numbers with exactly one underscore are grouped for
                        // the lock scope. Example: "A_B" adds B under key A, while "A_B_C" is
                        // ignored.
                        if (ImportHelper.getNumber(this.dimension).equalsIgnoreCase("Entity")) {
                            List<String> memberNums = (List) persistEntries.stream().map((x) -> OlapPresetHelper.getDeriveNum(x.getMemberTreeDy(), SilentJSONUtils.cast(x.getBillWrap().getBill().getData().get("parent").toString(), LinkedHashMap.class).get("number").toString().trim())).collect(Collectors.toList());
                            OlapServiceHelper.batchCreateDimensionMembers(ImportHelper.getNumber(this.model), ImportHelper.getNumber(this.dimension), (String[]) memberNums.toArray(new String[0]));
                            Map<String, Set<String>> orgMap = new HashMap(16);
                            memberNums.stream().filter((f) -> f.contains("_")).forEach((n) -> {
                                String[] str = n.split("_");
                                if (str.length == 2) {
                                    ((Set<String>) orgMap.computeIfAbsent(str[0], (o) -> new HashSet(16))).add(str[1]);
                                }

                            });
                            LockScopeServiceHelper.addOrgToLockScope(this.modelId, orgMap);
                        }
                    }

                    // In an extend structure, members at level 2 with grouptype 2 get share
                    // members saved alongside them. These are then also pushed into the batch
                    // cache.
                    if ("bcm_structofextend".equals(this.entityName)) {
                        List<DynamicObject> intrGroups = (List) persistEntries.stream().filter((x) -> {
                            return "2".equals(x.getMemberTreeDy().getString("level")) && "2".equals(x.getMemberTreeDy().getString("grouptype"));
                        }).map((x) -> {
                            return x.getMemberTreeDy();
                        }).collect(Collectors.toList());
                        if (intrGroups.size() > 0) {
                            extShareMems = ExtDimensionHelper.savePreSharedMembers(intrGroups);
                        }
                    }
                } catch (Throwable e1) {
                    LOG.error("dimension_import_submit rollback, error:" + e1.getMessage(), e1);
                    // Any failure inside the transaction marks it for rollback and is rethrown as
                    // KDBizException. saveBatch then reports the whole batch as failed.
                    tx.markRollback();
                    throw new KDBizException(e1.getMessage());
                }

                // Stage settings are synchronized for account and user-defined trees while the
                // transaction is still open.
                if ("bcm_accountmembertree".equals(this.entityName) || "bcm_userdefinedmembertree".equals(this.entityName)) {
                    DataLockHelper.synchroStageSetting(this.modelId);
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            }
        } finally {
            if (tx != null) {
                if (e != null) {
                    try {
                        tx.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    tx.close();
                }
            }

        }

        long tick = System.currentTimeMillis();
        if (!ImportContextHolder.isDryRun()) {
            // The batch cache is updated only after the transaction has closed, and only outside
            // dry runs. Later batches can then resolve these members as parents.
            ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers((List) persistEntries.stream().map(PersistEntry::getMemberTreeDy).collect(Collectors.toList()));
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(extShareMems)) {
                ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers(extShareMems);
            }
        }

        LOG.info(this.genLogPrefix("db.cache.updateMembers") + String.format(" batchSize: %s, cost time: %s", persistEntries.size(), System.currentTimeMillis() - tick));
        if (!ImportContextHolder.isDryRun()) {
            Iterator handlerIter = this.handlers.iterator();

            while (handlerIter.hasNext()) {
                IDimensionImportHandler handler = (IDimensionImportHandler) handlerIter.next();
                tick = System.currentTimeMillis();
                // Handlers run in the order they were added. An exception here leaves the
                // transaction committed but fails the batch through saveBatch.
                handler.postInsert(persistEntries);
                LOG.info(this.genLogPrefix("insert.postInsert" + handler.getClass().getSimpleName()) + String.format(" batchSize: %s, cost time: %s", persistEntries.size(), System.currentTimeMillis() - tick));
            }
        }

        List<ImportResultEntry> resultEntries = new ArrayList(billDataList.size());
        Iterator persistEntryIter = persistEntries.iterator();

        while (persistEntryIter.hasNext()) {
            PersistEntry persistEntry = (PersistEntry) persistEntryIter.next();
            DynamicObject memberTreeDy = persistEntry.getMemberTreeDy();
            int billListIndex = persistEntry.getBillWrap().getListIndex();
            long curSucId = memberTreeDy.getLong("id");
            if (curSucId == 0L) {
                resultEntries.add(ImportResultEntry.error(ImportMsgUtils.unexpectedInsertFail(), billListIndex));
            } else {
                resultEntries.add(ImportResultEntry.success(curSucId, memberTreeDy, billListIndex));
            }
        }

        // The ids of every persisted entry are recorded as new ids for this batch. This includes
        // any entry reported with id 0.
        ImportContextHolder.addBatchNewIds((Set) persistEntries.stream().map((x) -> x.getMemberTreeDy().getLong("id")).collect(Collectors.toSet()));
        return resultEntries;
    }

    /**
     * Builds a member and a member-tree object for each bill. The order matters: the system-field
     * step gives the tree object a global id, and assemMemberTree then replaces it with the id
     * assigned to the bill.
     */
    private List<PersistEntry> handleAssembleNewMemberEntity(List<ImportBillIndexWrap> billDataList) {
        List<PersistEntry> persistEntries = new ArrayList(billDataList.size());
        List<DynamicObject> memberTreeDys = new ArrayList(billDataList.size());

        for (ImportBillIndexWrap billIndexWrap : billDataList) {
            Map<String, Object> data = billIndexWrap.getBill().getData();
            DynamicObject memberTreeDy = BusinessDataServiceHelper.newDynamicObject(this.entityName);
            DynamicObject memberDy = BusinessDataServiceHelper.newDynamicObject(this.memberEntityName);
            this.assemMemberDySysField(data, memberDy);
            this.assemMemberDySysField(data, memberTreeDy);
            this.assemMemberTree(billIndexWrap.getBill(), memberTreeDy, memberDy, true);
            this.assemEffDate(billIndexWrap.getBill(), memberTreeDy, true);
            this.assemCopyfrom(billIndexWrap.getBill(), memberTreeDy);
            memberTreeDys.add(memberTreeDy);
            persistEntries.add(new PersistEntry(billIndexWrap, memberTreeDy, memberDy));
        }

        // For entity trees, part rows are created for the whole chunk at once instead of one save
        // per member.
        batchSetEnPartValue(this.entityName, memberTreeDys);
        return persistEntries;
    }

    /**
     * Splits bills by share type because the two kinds are stored differently. The results come
     * back grouped, share results first, and saveBatch re-sorts them.
     */
    private List<ImportResultEntry> overrideBatch(List<ImportBillIndexWrap> billDataList) {
        List<ImportBillIndexWrap> shareBills = new ArrayList(16);
        List<ImportBillIndexWrap> nonshareBills = new ArrayList(32);
        billDataList.forEach((x) -> {
            if (ImportHelper.isShareType(x.getBill().getData())) {
                shareBills.add(x);
            } else {
                nonshareBills.add(x);
            }

        });
        List<ImportResultEntry> shareImportEntries = this.overrideShareMemberBatch(shareBills);
        List<ImportResultEntry> nonShareImportEntries = this.overrideNonShareMemberBatch(nonshareBills);
        List<ImportResultEntry> allEntries = new ArrayList(nonShareImportEntries.size());
        allEntries.addAll(shareImportEntries);
        allEntries.addAll(nonShareImportEntries);
        return allEntries;
    }

    /**
     * Overwrites share members. Rejects any non-share bill. Bills without an existing record fail,
     * and the rest are reloaded, adjusted and saved in one transaction.
     */
    private List<ImportResultEntry> overrideShareMemberBatch(List<ImportBillIndexWrap> billDataList) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return Collections.emptyList();
        }
        if (billDataList.stream().anyMatch((x) -> !ImportHelper.isShareType(x.getBill().getData()))) {
            throw new IllegalStateException("current data has non share members.");
        }
        List<ImportResultEntry> importEntries = new ArrayList(billDataList.size());
        List<ImportBillIndexWrap> validBills = new ArrayList(billDataList.size());
        billDataList.forEach((x) -> {
            Optional<String> invalidMsg = this.isShareMemberValidForOverride(x);
            if (invalidMsg.isPresent()) {
                importEntries.add(new ImportResultEntry(0L, (String) invalidMsg.get(), x.getListIndex()));
            } else {
                validBills.add(x);
            }

        });
        if (!CollectionUtils.isEmpty(validBills)) {
            // Model parameter CM039 decides whether an imported aggoprt may change an existing
            // share member.
            boolean aggStatus = ConfigServiceHelper.getBoolParam(this.modelId, "CM039");
            List<DynamicObject> needSyncAgg = new ArrayList(16);
            List<DynamicObject> needSyncBizRecord = new ArrayList(16);
            List<Pair<DynamicObject, DynamicObject>> originUpdatePairDys = (List) validBills.stream().map((x) -> {
                DynamicObject updateMember = BusinessDataServiceHelper.loadSingle(x.getBill().getData().getLong("id"), this.entityName);
                // A deep copy is taken before any change, so the modify log can compare the old
                // and new states.
                DynamicObject originDy = (DynamicObject) OrmUtils.clone(updateMember, updateMember.getDataEntityType(), true, false);
                // Only members whose parent is not itself a share node take the aggoprt and
                // business-record changes. Others are saved as loaded.
                if (!StorageTypeEnum.SHARE.index.equals(updateMember.getString("parent.storagetype"))) {
                    if (aggStatus && x.getBill().getData().getInteger("aggoprt") != null && updateMember.getInt("aggoprt") != ((Integer) x.getBill().getData().getInteger("aggoprt")).intValue()) {
                        updateMember.set("aggoprt", x.getBill().getData().getInteger("aggoprt"));
                        needSyncAgg.add(updateMember);
                    }
                    // setBizChangeRecord returns true in every case, so each matching entity
                    // member is queued for syncing business records, whether or not its cell was
                    // filled.
                    if ("bcm_entitymembertree".equals(this.entityName) && this.setBizChangeRecord(x, updateMember)) {
                        needSyncBizRecord.add(updateMember);
                    }
                }
                return new Pair(originDy, updateMember);
            }).collect(Collectors.toList());
            if (!needSyncAgg.isEmpty()) {
                ShareMemberHelper.syncSameParentMembers(needSyncAgg);
            }
            if (!needSyncBizRecord.isEmpty()) {
                this.synchroBizRecords(needSyncBizRecord);
            }
            // The updated objects keep the order of validBills, which the success loop below uses
            // to pair each object with its bill index.
            List<DynamicObject> waitingImportDys = (List) originUpdatePairDys.stream().map((x) -> x.p2).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(waitingImportDys)) {
                TXHandle tx = TX.requiresNew("overrideShareMemberBatch");
                Throwable e = null;

                try {
                    try {
                        PersistProxy.instance.batchSaveOrUpdate(waitingImportDys);
                    } catch (Throwable e1) {
                        LOG.error("dimension_import_submit share_member rollback, error:" + e1.getMessage(), e1);
                        tx.markRollback();
                        throw new KDBizException(e1.getMessage());
                    }
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (tx != null) {
                        if (e != null) {
                            try {
                                tx.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            tx.close();
                        }
                    }

                }

                // In a dry run the batch cache and the modify log are left untouched, but success
                // entries are still produced.
                if (!ImportContextHolder.isDryRun()) {
                    ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers(waitingImportDys);
                    CommonPostImportHandler.handModifyLogAsync(originUpdatePairDys, DimMemberOperateTypeEnum.IMPORT_EDIT);
                }
            }
            for (int i = 0; i < validBills.size(); ++i) {
                DynamicObject updateDy = waitingImportDys.get(i);
                importEntries.add(ImportResultEntry.success(updateDy.getLong("id"), updateDy, (validBills.get(i)).getListIndex()));
            }
        }
        return importEntries;
    }

    /**
     * Copies each member's business change records onto every other tree node in the model with
     * the same number and parent number. Each copy is a deep clone. All updates are saved in one
     * call at the end.
     */
    protected void synchroBizRecords(List<DynamicObject> members) {
        List<DynamicObject> updateMembers = new ArrayList(16);
        members.forEach((member) -> {
            QFilter filter = new QFilter("model", "=", this.modelId);
            filter.and("number", "=", member.getString("number"));
            filter.and("parent.number", "=", member.getString("parent.number"));
            // The member itself is excluded, so only its siblings with the same number are
            // overwritten.
            filter.and("id", "!=", member.getLong("id"));
            Set<Long> ids = (Set) QueryServiceHelper.query(this.entityName, "id,parent.number", filter.toArray()).stream().map((m) -> m.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] updateObj = (DynamicObject[]) ((DynamicObject[]) BusinessDataReader.load(ids.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bcm_entitymembertree")));
            if (updateObj != null && updateObj.length != 0) {
                DynamicObject[] dynamicObjects = updateObj;
                int length = updateObj.length;

                for (int i = 0; i < length; ++i) {
                    DynamicObject doc = dynamicObjects[i];
                    DynamicObjectCollection bizChangeRds = member.getDynamicObjectCollection("bizchangerds");
                    DynamicObjectCollection bizRecords = new DynamicObjectCollection();
                    bizChangeRds.forEach((biz) -> {
                        bizRecords.add((DynamicObject) OrmUtils.clone(biz, true, true));
                    });
                    doc.set("bizchangerds", bizRecords);
                    updateMembers.add(doc);
                }

            }
        });
        if (!updateMembers.isEmpty()) {
            SaveServiceHelper.save(updateMembers.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Rebuilds the member's business change records from the Excel cell. The text has records
     * separated by ";\n", fields by "|", and one trailing character that is dropped. Example:
     * "X|d1;\nY|d2|d3;" gives record 1 type X starting d1, and record 2 type Y starting d2 and
     * ending d3.
     */
    private boolean setBizChangeRecord(ImportBillIndexWrap billIndexWrap, DynamicObject updateMember) {
        String bizRecordsFromExcel = (String) ((ImportBillIndexWrap) billIndexWrap).getBill().getData().get("bizchangerds");
        if (StringUtils.isNotEmpty(bizRecordsFromExcel)) {
            String bizRecordsStr = bizRecordsFromExcel.substring(0, bizRecordsFromExcel.length() - 1);
            String[] bizStr = bizRecordsStr.split(";\n");
            DynamicObjectCollection bizRecords = updateMember.getDynamicObjectCollection("bizchangerds");
            DynamicObjectCollection newRecords = new DynamicObjectCollection();

            for (int i = 0; i < bizStr.length; ++i) {
                String[] bizJson = bizStr[i].split("\\|");
                // An existing record at the same position is reused when its change type matches.
                // Otherwise a new record of the same type is created. Records with no counterpart
                // are dropped by the clear below.
                DynamicObject oldRecord = i < bizRecords.size() ? (DynamicObject) bizRecords.get(i) : null;
                DynamicObject bizRecordNew;
                if (oldRecord == null || !oldRecord.getString("changetype").equals(bizJson[0])) {
                    bizRecordNew = new DynamicObject(bizRecords.getDynamicObjectType());
                } else {
                    bizRecordNew = oldRecord;
                }

                bizRecordNew.set("changetype", bizJson[0]);
                bizRecordNew.set("bizeffdate", ImportText2DateUtils.dateStr2Date(bizJson[1]));
                if (bizJson.length > 2) {
                    bizRecordNew.set("bizexpdate", ImportText2DateUtils.dateStr2Date(bizJson[2]));
                }

                // Sequence numbers are rewritten from 1 in cell order, whatever sequence the
                // reused records had before.
                bizRecordNew.set("seq", i + 1);
                newRecords.add(bizRecordNew);
            }

            bizRecords.clear();
            bizRecords.addAll(newRecords);
        }

        return true;
    }

    /**
     * A share bill can be overwritten only if updateWithExistId found a matching editable share
     * member.
     */
    private Optional<String> isShareMemberValidForOverride(ImportBillIndexWrap billIndexWrap) {
        if (!RowDataExtUtil.getExistingRecord(billIndexWrap.getBill()).isPresent()) {
            return Optional.of(ImportMsgUtils.sourceMemberNotExistOrNonShareType());
        } else {
            return Optional.empty();
        }
    }

    private boolean isShareMemberDataChangedForOverride(ImportBillIndexWrap billIndexWrap) {
        DynamicObject oldRecord = (DynamicObject) RowDataExtUtil.getExistingRecord(billIndexWrap.getBill()).get();
        return ((Integer) billIndexWrap.getBill().getData().getInteger("aggoprt")).intValue() != oldRecord.getInt("aggoprt");
    }

    /**
     * Overwrites non-share members that have an existing record. Bills without one come back as
     * "number does not exist" errors. For the Account dimension, scale rows are synced in the same
     * transaction.
     */
    private List<ImportResultEntry> overrideNonShareMemberBatch(List<ImportBillIndexWrap> billDataList) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return Collections.emptyList();
        }
        if (billDataList.stream().anyMatch((x) -> ImportHelper.isShareType(x.getBill().getData()))) {
            throw new IllegalStateException("current data has share members.");
        }
        // Assembly runs in chunks. Each entry keeps its bill wrap, and the wrap's list index is
        // what the results use.
        List<OverrideResultEntry> rawOverrideEntries = BatchProcessHelper.batchHandle(billDataList, 2000, 500, this::handleAssembleOverrideMemberEntity, null, BatchProcessHelper.Scene.CPU);
        List<OverrideResultEntry> needOverrideEntries = (List) rawOverrideEntries.stream().filter(OverrideResultEntry::isNeedOverride).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(needOverrideEntries)) {
            TXHandle tx = TX.requiresNew("overrideNonShareMemberBatch");
            Throwable e = null;
            try {
                try {
                    List<DynamicObject> overrideDys = needOverrideEntries.stream().map(OverrideResultEntry::getOverridDy).collect(Collectors.toList());
                    PersistProxy.instance.batchSaveOrUpdate(overrideDys);
                    // force import Account dimension, to update  bcm_accountscale
                    if (ImportHelper.getNumber(this.dimension).equalsIgnoreCase("Account")) {
                        List<String> overrideDysNumber = needOverrideEntries.stream().map(x -> x.getBillWrap().getBill().getData().get("number").toString().trim()).collect(Collectors.toList());
                        String selectFields = "id,model,accountnumber,scale";
                        QFBuilder accountQFBuilder = new QFBuilder();
                        accountQFBuilder.add(new QFilter("model", "=", modelId));
                        accountQFBuilder.add(new QFilter("accountnumber", "in", overrideDysNumber));
                        DynamicObject[] accountscale = BusinessDataServiceHelper.load("bcm_accountscale", selectFields, accountQFBuilder.toArray());
                        Map<String, Integer> accountMap = new HashMap<>(accountscale.length);
                        for (DynamicObject account : accountscale) {
                            accountMap.put(account.getString("accountnumber"), account.getInt("scale"));
                        }
                        for (OverrideResultEntry data : needOverrideEntries) {
                            // Only bills whose data has an accountscale value take part. A value
                            // that getInteger reads as null marks an existing row for deletion and
                            // adds nothing for a new number.
                            if (data.getBillWrap().getBill().getData().get(ACCOUNTSCALE) != null) {
                                String number = data.getBillWrap().getBill().getData().getString("number");
                                if (accountMap.get(number) != null) {
                                    if (data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE) != null) {
                                        accountMap.replace(number, data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE));
                                    } else {
                                        accountMap.replace(number, null);
                                    }
                                } else {
                                    if (data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE) != null) {
                                        accountMap.put(number, data.getBillWrap().getBill().getData().getInteger(ACCOUNTSCALE));
                                    }
                                }
                            }
                        }
                        // Example: stored rows A=2 and B=4. Bill A has scale 3 and bill C has
                        // scale 1, and B carries none. A is updated to 3, B is saved again with 4,
                        // and C is inserted with 1.
                        for (DynamicObject account : accountscale) {
                            if (accountMap.get(account.getString("accountnumber")) != null) {
                                account.set("scale", accountMap.get(account.getString("accountnumber")));
                                SaveServiceHelper.update(account);
                                accountMap.remove(account.getString("accountnumber"));
                            } else {
                                QFBuilder qfBuilder = new QFBuilder();
                                qfBuilder.add(new QFilter("model", "=", modelId));
                                qfBuilder.add(new QFilter("accountnumber", "=", account.getString("accountnumber")));
                                DeleteServiceHelper.delete("bcm_accountscale", qfBuilder.toArray());
                                accountMap.remove(account.getString("accountnumber"));
                            }
                        }
                        for (Map.Entry<String, Integer> key : accountMap.entrySet()) {
                            DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("bcm_accountscale");
                            newData.set("model", modelId);
                            newData.set("accountnumber", key.getKey());
                            newData.set("scale", key.getValue());
                            SaveServiceHelper.save(new DynamicObject[]{newData});
                        }
                    }
                } catch (Throwable e1) {
                    LOG.error("dimension_import_submit nonshare_member rollback, error:" + e1.getMessage(), e1);
                    tx.markRollback();
                    throw new KDBizException(e1.getMessage());
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (tx != null) {
                    if (e != null) {
                        try {
                            tx.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        tx.close();
                    }
                }
            }
            // The cache update and the handlers run only after the transaction has closed and only
            // outside dry runs. Skipped entries never reach the handlers.
            if (!ImportContextHolder.isDryRun()) {
                long upCacheTick = System.currentTimeMillis();
                ImportContextHolder.getOrCreateBatchDbCacheInstance().updateMembers((List)needOverrideEntries.stream().map(OverrideResultEntry::getOverridDy).collect(Collectors.toList()));
                LOG.info(this.genLogPrefix("override.nonsharemember.updateCache") + String.format("batchSize: %s, cost time: %s", needOverrideEntries.size(), System.currentTimeMillis() - upCacheTick));
            }
            if (!ImportContextHolder.isDryRun()) {
                Iterator handlerIter = this.handlers.iterator();
                while(handlerIter.hasNext()) {
                    IDimensionImportHandler handler = (IDimensionImportHandler)handlerIter.next();
                    long handlerStartTick = System.currentTimeMillis();
                    handler.postOverride(needOverrideEntries);
                    LOG.info(this.genLogPrefix("override.handler." + handler.getClass().getSimpleName()) + String.format("log-size: %s, cost time: %s", needOverrideEntries.size(), System.currentTimeMillis() - handlerStartTick));
                }
            }
        }
        List<ImportResultEntry> importEntries = new ArrayList(rawOverrideEntries.size());
        for (OverrideResultEntry entry : rawOverrideEntries) {
            if (entry.isNeedOverride()) {
                DynamicObject overrideDy = entry.getOverridDy();
                importEntries.add(ImportResultEntry.success(overrideDy.getLong("id"), overrideDy, entry.getBillWrap().getListIndex()));
            } else {
                importEntries.add(ImportResultEntry.error(ImportMsgUtils.currentNumberNotExists(), entry.getBillWrap().getListIndex()));
            }
        }
        return importEntries;
    }

    /**
     * Each existing member is reloaded by id and a shallow backup is taken before the bill's
     * values are applied. The backup, together with the parent numbers before and after, is what
     * the override handlers receive.
     */
    private List<OverrideResultEntry> handleAssembleOverrideMemberEntity(List<ImportBillIndexWrap> billDataList) {
        List<OverrideResultEntry> rawOverrideEntries = new ArrayList(billDataList.size());
        for (ImportBillIndexWrap billIndexWrap : billDataList) {
            Optional<DynamicObject> existRecordDy = RowDataExtUtil.getExistingRecord(billIndexWrap.getBill());
            if (existRecordDy.isPresent()) {
                DynamicObject existDy = BusinessDataServiceHelper.loadSingle(existRecordDy.get().getLong("id"), this.entityName);
                DynamicObject existRecordBak = (DynamicObject) OrmUtils.clone(existDy, existDy.getDataEntityType(), false, false);
                // For account trees the backup's accountpart is replaced by a new object holding
                // only its id and offset flag.
                if ("bcm_accountmembertree".equals(ImportContextHolder.getEntityName())) {
                    DynamicObject partDy = existRecordBak.getDynamicObject("accountpart");
                    if (partDy != null) {
                        DynamicObject newPartDy = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
                        newPartDy.set("id", partDy.get("id"));
                        newPartDy.set("isaccountoffset", partDy.get("isaccountoffset"));
                        existRecordBak.set("accountpart", newPartDy);
                    }
                }
                // The parent is read from the long number before and after assembly, so a move to
                // another parent can be detected.
                String oldParentNumber = this.getParentNumberByDyn(existDy);
                this.assemMemberTree(billIndexWrap.getBill(), existDy, null, false);
                this.assemEffDate(billIndexWrap.getBill(), existDy, false);
                String newParentNumber = this.getParentNumberByDyn(existDy);
                rawOverrideEntries.add(new OverrideResultEntry(billIndexWrap, oldParentNumber, newParentNumber, existRecordBak, existDy, true));
            } else {
                rawOverrideEntries.add(OverrideResultEntry.isSkip(billIndexWrap));
            }
        }
        return rawOverrideEntries;
    }

    /**
     * Fills a member-tree object from a bill. Existing members keep their id and get the storage
     * type from the bill, defaulting to 2. New members take the bill's id and become leaves. Level
     * and long number always follow the parent. Example: parent level 1 and long number "R!A",
     * with number "B", give level 2 and "R!A!B".
     */
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        Map<String, Object> data = bill.getData();
        if (data.get("name") != null) {
            memberTreeDy.set("name", data.get("name"));
        }
        if (memberDy != null) {
            memberTreeDy.set("member", memberDy);
        }
        if (data.get("simplename") != null) {
            memberTreeDy.set("simplename", data.get("simplename"));
        }
        // The parent must already be attached to the bill's extension data. An empty Optional
        // would throw NoSuchElementException here.
        DynamicObject parent = (DynamicObject) RowDataExtUtil.getParent(bill).get();
        Object aggoprt = data.get("aggoprt");
        long parentId = parent.getLong("id");
        int parentLevel = parent.getInt("level");
        String parentLongNum = parent.getString("longnumber");
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        if (existingDy.isPresent()) {
            int storageType = data.get("storagetype") == null ? 2 : Integer.parseInt(data.get("storagetype").toString());
            memberTreeDy.set("parent", parentId);
            memberTreeDy.set("storagetype", storageType);
            // Storage type 3 builds from the base member through the subclass. Any other type
            // applies the Excel-specific fields.
            if (storageType == 3) {
                this.assemByBaseMember(memberTreeDy, (String) data.get("number"));
            } else {
                this.assemBySpecialExcel(bill, memberTreeDy);
            }
            // An empty aggoprt cell on an existing member keeps the stored value, while a new
            // member defaults to 1.
            if (aggoprt == null) {
                aggoprt = ((DynamicObject) existingDy.get()).get("aggoprt");
            }
            memberTreeDy.set("level", parentLevel + 1);
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            this.setShieldRuleProperty(memberTreeDy, bill, storageType);
        } else {
            memberTreeDy.set("id", RowDataExtUtil.getId(bill));
            memberTreeDy.set("parent", parentId);
            memberTreeDy.set("storagetype", data.get("storagetype") == null ? 2 : data.get("storagetype"));
            if (Objects.isNull(parentLevel)) {
                DynamicObject dy = PersistProxy.instance.getById(parentId, false);
                parent.set("level", dy.getString("level"));
                parent.set("longnumber", dy.getString("longnumber"));
            }
            memberTreeDy.set("level", parentLevel + 1);
            memberTreeDy.set("isleaf", true);
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            if (ImportHelper.isShareType(data)) {
                // A new share member copies its data from the non-share member with the same
                // number, which has to exist for get to succeed.
                DynamicObject existingStoreData = (DynamicObject) PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(memberTreeDy), false).get();
                this.assemBySpecialExcelForShareMember(existingStoreData, memberTreeDy);
            } else {
                this.assemBySpecialExcel(bill, memberTreeDy);
            }
            if (aggoprt == null) {
                aggoprt = 1;
            }
        }
        boolean updateAgg = ConfigServiceHelper.getBoolParam(this.modelId, "CM039");
        // An existing member takes a new aggoprt only when model parameter CM039 is on. New
        // members always take one.
        if (aggoprt != null && (updateAgg || !existingDy.isPresent())) {
            memberTreeDy.set("aggoprt", aggoprt);
        }
        // Each defined property goes to a numbered field. Example: sequence 3 with value id 77
        // sets "dpropertyid3" to 77.
        Map<String, Pair<Integer, Long>> definedPropSeqIdMap = RowDataExtUtil.getDefinedProps(bill);
        Iterator propEntryIter = definedPropSeqIdMap.entrySet().iterator();
        while (propEntryIter.hasNext()) {
            Map.Entry<String, Pair<Integer, Long>> seqIdEntry = (Map.Entry) propEntryIter.next();
            Integer seq = (Integer) ((Pair) seqIdEntry.getValue()).p1;
            Long propValueId = (Long) ((Pair) seqIdEntry.getValue()).p2;
            memberTreeDy.set("dpropertyid" + seq, propValueId);
        }
    }

    /**
     * Shield rules are saved only outside dry runs and only when the import template maps a
     * shielddim column. A mapped but empty cell still reaches saveShieldRule.
     */
    protected void setShieldRuleProperty(DynamicObject memberTreeDy, ImportBillData bill, int storageType) {
        if (!ImportContextHolder.isDryRun()) {
            boolean hasColOfShieldDim = bill.getEntityMapping().getCols().containsKey("shielddim");
            if (!hasColOfShieldDim) {
                return;
            }
            Object excelShieldDim = bill.getData().get("shielddim");
            this.saveShieldRule(String.valueOf(this.modelId), this.dimensionId, String.valueOf(storageType), excelShieldDim, memberTreeDy.getLong("id"));
        }
    }

    /**
     * Only storage and unshare types are handled. A null cell saves nothing. A cell that formats
     * to an empty set saves the member with rule id 0.
     */
    protected void saveShieldRule(String modelId, long dimId, String storageType, Object shielddim, long memberId) {
        if (StorageTypeEnum.STORAGE.index.equals(storageType) || StorageTypeEnum.UNSHARE.index.equals(storageType)) {
            ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
            long srId = 0L;
            if (shielddim != null) {
                Set<String> shieldDimSet = ShieldRuleContentValidator.excelDimsFormatFilter(shielddim, modelId, dimId);
                if (shieldDimSet.size() > 0) {
                    String shields = String.join(",", shieldDimSet);
                    srId = srb.getShieldRule(this.dimensionId, shields);
                }

                srb.save(dimId, memberId, srId);
            }

        }
    }

    /**
     * A share member records its source member's id in copyfrom and takes its name. For entity
     * trees it also takes the independent-organisation flag. Nothing changes when no non-share
     * member has that number.
     */
    private void assemCopyfrom(ImportBillData bill, DynamicObject memberTreeDy) {
        if (ImportHelper.isShareType(bill.getData())) {
            Optional<DynamicObject> existingMemberOpt = PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(memberTreeDy), false);
            if (existingMemberOpt.isPresent()) {
                memberTreeDy.set("copyfrom", ((DynamicObject) existingMemberOpt.get()).getLong("id"));
                memberTreeDy.set("name", ((DynamicObject) existingMemberOpt.get()).getString("name"));
                if ("bcm_entitymembertree".equals(ImportContextHolder.getEntityName())) {
                    memberTreeDy.set("isindependentorg", ((DynamicObject) existingMemberOpt.get()).getString("isindependentorg"));
                }
            }
        }
    }
    public abstract void assemByBaseMember(DynamicObject memberTreeDy, String number);

    /**
     * The description is copied whenever the key exists, so a null value also clears it. The
     * import-member type is set only while the id is still 0.
     */
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        if (bill.getData().keySet().contains("description")) {
            memberTreeDy.set("description", bill.getData().get("description"));
        }

        if (memberTreeDy.getLong("id") == 0L) {
            memberTreeDy.set("issysmember", DimMemTypeEnum.IMPORTMEM.getIndex());
        }

        memberTreeDy.set("modifier", RequestContext.get().getUserId());
    }

    public abstract void assemBySpecialExcelForShareMember(DynamicObject existingStoreData, DynamicObject memberTreeDy);

    /**
     * Gives the object a new global id and the bill's number and name, bound to the current model
     * and dimension. The common fields are then initialised by the helper.
     */
    public void assemMemberDySysField(Map<String, Object> data, DynamicObject memberDy) {
        memberDy.set("id", DBServiceHelper.genGlobalLongId());
        memberDy.set("number", data.get("number"));
        memberDy.set("name", data.get("name"));
        memberDy.set("model", this.modelId);
        memberDy.set("dimension", this.dimensionId);
        DimensionServiceHelper.initCommonDyObject(memberDy);
    }

    /**
     * Returns the second-to-last segment of the long number, for example "A" from "R!A!B". The
     * long number needs at least two segments.
     */
    private String getParentNumberByDyn(DynamicObject dy) {
        String oldLongNumber = dy.getString("longnumber");
        String[] split = oldLongNumber.split("!");
        return split[split.length - 2];
    }
    /**
     * Empty hook that subclasses override to apply effective dates. isInit is true for new members
     * and false for overrides.
     */
    public void assemEffDate(ImportBillData bill, DynamicObject treeMem, boolean isInit) {
    }
    /**
     * Single-member form of batchSetEnPartValue for entity trees. It saves a part row outside dry
     * runs, and it sets the generated id on the tree object even in a dry run.
     */
    public static void setEnPartValue(String entityName, DynamicObject memberTreeDy){
        if ("bcm_entitymembertree".equals(entityName)) {
            Long id = DBServiceHelper.genGlobalLongId();
            if (!ImportContextHolder.isDryRun()) {
                DynamicObject part = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
                part.set("id", id);
                part.set("mergernode", Integer.valueOf(0));
                part.set("isoffsetentry", Integer.valueOf(0));
                SaveServiceHelper.save(new DynamicObject[]{part});
            }
            memberTreeDy.set("entitypart", id);
        }
    }
    public abstract String getMemberName();
    /**
     * Example: entity "x", batch 2 and operation "save.valid" give "dimension_import:: entity: x,
     * batch: 2, operate: save.valid".
     */
    public String genLogPrefix(String operationName) {
        return String.format("dimension_import:: entity: %s, batch: %s, operate: %s", this.entityName, this.curBatch, operationName);
    }
    @Deprecated
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
        // Reads the dimension's membermodel, so it needs initImportContext to have loaded the
        // dimension first.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, this.modelId, this.dimension.getString("membermodel"));
        logService.addLog(logInfo);
    }
    @Override
    public String getBizEntityNumber() {
        return null;
    }
    @Override
    public String getBizAppId() {
        return null;
    }
    /**
     * The associated storage member is cleared first, so a bill without one removes any earlier
     * value.
     */
    protected void setAssoValue(ImportBillData bill, DynamicObject memberTreeDy) {
        memberTreeDy.set("assostoremem", null);
        Optional<DynamicObject> assoDy = RowDataExtUtil.getAssoDy(bill);
        if (assoDy.isPresent()) {
            memberTreeDy.set("assostoremem", assoDy.get());
        }
    }

    /**
     * Generates one global id per tree object. Outside dry runs it builds a part row for each id,
     * links it to the tree object, and saves all parts in one call. In a dry run the tree objects
     * get no entitypart.
     */
    public static void batchSetEnPartValue(String entityName, List<DynamicObject> memberTreeDys) {
        if ("bcm_entitymembertree".equals(entityName)) {
            long[] ids = GlobalIdUtil.genGlobalLongIds(memberTreeDys.size());
            List<DynamicObject> orgParts = new ArrayList(memberTreeDys.size());
            for (int i = 0; i < memberTreeDys.size(); ++i) {
                if (!ImportContextHolder.isDryRun()) {
                    DynamicObject part = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
                    part.set("id", ids[i]);
                    part.set("mergernode", Integer.valueOf(0));
                    part.set("isoffsetentry", Integer.valueOf(0));
                    orgParts.add(part);
                    memberTreeDys.get(i).set("entitypart", ids[i]);
                }
            }
            if (orgParts.size() > 0) {
                SaveServiceHelper.save((DynamicObject[]) ((DynamicObject[]) (orgParts.toArray(new DynamicObject[0]))));
            }
        }
    }
}
