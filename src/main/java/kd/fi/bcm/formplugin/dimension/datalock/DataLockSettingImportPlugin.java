/*
 * Imports lock settings, one row per dimension member under a lock plan, into the
 * bcm_datalocksettingentity entity. The model comes from the BcmModelId import option in
 * beforeSave. The plan, its scenario and its dimension are looked up from the first row's plan
 * code and kept in fields for every later row. Each row is checked in turn for plan existence,
 * write permission, stage and member. Existing records are matched by model, plan and number, and
 * the matched or new objects are filled in buildDyn, with the import type deciding which save path
 * runs.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * 锁定设置导入插件
 */
public class DataLockSettingImportPlugin extends AbsCommonImport {

    /**
     * Set in beforeSave; initParam, getDbOld, buildDyn and canWrite all read it, so it is null
     * until beforeSave has run.
     */
    private Long modelId;//模型id
    /**
     * Null means the plan has not been looked up yet, 0L means the lookup found no plan, and any
     * other value is the plan's id.
     */
    private Long planId;//方案id
    private Long sceneId;//情景id
    private String modelNumber;//模型编码
    private String dimNumber;//维度编码
    private String planNumber; //方案编码


    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        // getDbOld and buildDyn query and create records through this entity name.
        this.entityName = "bcm_datalocksettingentity";
        return this;
    }

    @Override
    public Map<Object, String> saveBatch(List<ImportBillData> billDataList) {
        // OVERRIDE saves through saveOverride, OVERRIDENEW and NEW share saveOverrideNew, and any
        // other type throws.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        switch (importType) {
            case OVERRIDE:
                return saveOverride(billDataList);
            case OVERRIDENEW:
            case NEW:
                return saveOverrideNew(billDataList);
            default:
                throw new KDBizException(ResManager.loadKDString("\u5bfc\u5165\u7c7b\u578b\u6709\u8bef\u3002", "AbsCommonImport_1", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void beforeValidation(List<ImportBillData> rowdatas) {
        // Only the two flag values differ between types; import types not listed here pass through
        // without updateWithExistId being called.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        switch (importType) {
            case OVERRIDE:
                updateWithExistId(rowdatas, false);
                break;
            case OVERRIDENEW:
            case NEW:
                updateWithExistId(rowdatas, true);
                break;
        }
    }

    /**
     * 碰撞字段
     */
    @Override
    public String getDefaultKeyFields() {
        // Rows are matched to stored records by member number, the same field getDbOld filters on.
        return "number";
    }

    @Override
    protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
        super.beforeSave(billData, logger);
        // modelNumber is derived from this id, so the two stay consistent for the member lookup in
        // validateBillData.
        this.modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        this.modelNumber = MemberReader.findModelNumberById(modelId);
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        // The checks run in a fixed order and the first failure's message is returned. The plan
        // must be resolved before the permission, stage and member checks, because they read
        // planId, sceneId and dimNumber.
        JSONObject data = bill.getData();
        // 查锁定方案获取相应参数：锁定方案的主键，情景等信息
        initParam(bill);
        // 校验锁定方案编码不能为空
        if (data.getInteger("rowNum") == 4 && StringUtils.isEmpty(data.getString("plannumber")))
            return Optional.of(ResManager.loadKDString("\u9501\u5b9a\u65b9\u6848\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002", "DataLockSettingImportPlugin_0", "fi-bcm-formplugin"));
        // 校验锁定方案是否存在
        if (planId == 0L)
            return Optional.of(ResManager.loadKDString("\u9501\u5b9a\u65b9\u6848\u4e0d\u5b58\u5728\u3002", "DataLockSettingImportPlugin_1", "fi-bcm-formplugin"));
        // 校验锁定方案写入权限
        if (!canWrite())
            return Optional.of(String.format(ResManager.loadKDString("\u65e0%s\u65b9\u6848\u7684\u5199\u5165\u6743\u9650\u3002", "DataLockSettingImportPlugin_4", "fi-bcm-formplugin"), planNumber));
        // 校验锁定阶段是否存在
        if (data.get("stage") != null) {
            // The stage is only accepted if it is enabled for the plan's scenario in this model,
            // so a stage number that exists under another scenario is rejected.
            String stageNumber = ((JSONObject) data.get("stage")).getString("number");
            if (DataLockHelper.getSceneEnableStage(modelId, sceneId, stageNumber) == null) {
                return Optional.of(ResManager.loadKDString("\u9501\u5b9a\u9636\u6bb5\u4e0d\u5b58\u5728\u3002", "DataLockSettingImportPlugin_2", "fi-bcm-formplugin"));
            }
        }
        // 校验成员是否存在
        String number = data.getString("number");
        // The member is looked up in the dimension taken from the plan, not from the row.
        if (MemberReader.findMemberByNumber(this.modelNumber, this.dimNumber, number) == IDNumberTreeNode.NotFoundTreeNode)
            return Optional.of(ResManager.loadKDString("\u7ef4\u5ea6\u6210\u5458\u4e0d\u5b58\u5728\u3002", "DataLockSettingImportPlugin_3", "fi-bcm-formplugin"));
        // An empty result means the row passed every check.
        return Optional.empty();
    }

    /**
     * 初始化查询选中的锁定方案
     *
     * @param rowData 当前行
     */
    private void initParam(ImportBillData rowData) {
        // The lookup runs once per plugin instance. For example, if the first row names plan P1
        // and it is found, later rows naming another code still use P1's id. If the first lookup
        // fails, planId stays 0L and is not retried.
        if (planId == null) {
            //检验锁定方案选择是否存在
            DynamicObject plan = DataLockHelper.getDataLockPlan(modelId, rowData.getData().getString("plannumber"));
            if (plan == null) {
                planId = 0L;
            } else {
                // The scenario and dimension of the plan are cached together with its id, for the
                // stage and member checks and for buildDyn.
                planId = (Long) plan.getLong("id");
                planNumber = (String) plan.getString("number");
                sceneId = (Long) plan.getLong("scenario.id");
                dimNumber = plan.getString("dimension.number");
            }
        }
    }


    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        initParam(rowData);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("plan", "=", planId);
        filter.and("number", "=", rowData.getData().getString("number"));
        // Only the id is queried first, and the full object is loaded just when a match exists.
        // The match is unique per model, plan and number.
        DynamicObject dyn = QueryServiceHelper.queryOne(this.entityName, "id", filter.toArray());
        if (dyn != null) {
            return Optional.of(BusinessDataServiceHelper.loadSingle(dyn.getLong("id"), this.entityName));
        }
        return Optional.empty();
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        // Insert and update share one builder; whether a row reuses a stored object is decided
        // inside buildDyn.
        return buildDyn(billDataList);
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        return buildDyn(billDataList);
    }

    /**
     * 填充数据
     */
    private DynamicObject[] buildDyn(List<ImportBillData> billDataList) {
        // Rows whose storagetype is "3" are skipped, so the returned array can be shorter than the
        // input list.
        List<DynamicObject> records = new ArrayList<>(billDataList.size());
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            if ("3".equals(data.getString("storagetype"))) {
                continue;
            }
            DynamicObject dyn;
            // A row carrying existingRecordDy is updated in place and keeps its creator and create
            // time; other rows get a new object stamped with the current user and time.
            if (data.get("existingRecordDy") != null) {
                dyn = (DynamicObject) data.get("existingRecordDy");
            } else {
                dyn = BusinessDataServiceHelper.newDynamicObject(this.entityName);
                dyn.set("creator", RequestContext.get().getCurrUserId());
                dyn.set("createtime", TimeServiceHelper.now());
            }
            dyn.set("model", modelId);
            dyn.set("number", data.get("number"));
            dyn.set("plan", planId);
            if (data.get("stage") != null) {
                String stageNumber = ((JSONObject) data.get("stage")).getString("number");
                DynamicObject obj = DataLockHelper.getSceneEnableStage(modelId, sceneId, stageNumber);
                // A missing stage column or a stage not enabled for the scenario both store 0L, so
                // editstage is never left unset.
                dyn.set("editstage", obj == null ? 0L : obj.getLong("id"));
            } else {
                dyn.set("editstage", 0L);
            }
            records.add(dyn);
        }
        return records.toArray(new DynamicObject[0]);
    }


    private boolean canWrite() {
        // The result is cached in the thread cache per plan id, so the permission lookup runs at
        // most once per plan for each thread's cache rather than once per row.
        return (Boolean) ThreadCache.get("permissionCheck#" + planId, () -> {
            //管理员直接返回true
            if (MemberPermHelper.isModelManager(modelId)) {
                return true;
            }
            ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap("bcm_datalockplanentity", String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()));
            // Collects plan ids from every permission entry whose key is not the WRITEIN index.
            // For example, with entries WRITEIN→5 and another key→7, the set is {7}: plan 7 gets
            // false and plan 5 gets true.
            Set<Long> ids = permMap.entries().stream().filter(e -> (!DataTypeEnum.WRITEIN.getIndex().equals(e.getKey()))).map(m -> m.getValue()).collect(Collectors.toSet());
            return !ids.contains(planId);
        });
    }

}
