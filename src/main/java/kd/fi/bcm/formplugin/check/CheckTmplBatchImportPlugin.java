/*
 * Imports reconciliation templates (bcm_checktmpl) in batches. Each incoming row is checked field
 * by field against the model's dimensions, members and catalogs, then turned into either a new
 * template object or a loaded existing one. Rows that pass are saved together in one transaction.
 * beforeSave resets the per-call caches and duplicate sets. save then sends each row through
 * validateBillData, which resolves the model, checks uniqueness against the database according to
 * the import mode, and hands off to buildDynInfo for header fields, effective periods, scenarios
 * and entry rows. Resolving a model fills the shared cache map with its dimensions, template
 * catalogs, custom property members and adjust catalogs, and the catalog and custom-member lookups
 * later read only from that map.
 */
package kd.fi.bcm.formplugin.check;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;

/**
 * State has two lifetimes. The cache map and the name and number sets are replaced in beforeSave.
 * memberItemCache and memberReaderCache are never cleared or reassigned by this class, so they
 * keep their entries for as long as the plugin instance lives.
 */
public class CheckTmplBatchImportPlugin extends BatchImportPlugin {

	/**
	 * Used only by validateBillData to log unexpected exceptions from buildDynInfo. Inside
	 * beforeSave and save, the parameter named logger hides this field.
	 */
	private static final Log logger = LogFactory.getLog(CheckTmplBatchImportPlugin.class);

    // 模板明细静态字段
    private static final String[] staticFields = {"datasort", "multigaap", "changetype", "elim_mycompany", "elim_changetype"
            ,"diffitem","detailscope","entrygroup","entrymyop","mappingaccount"};

    // 自定义维度映射字段
    private static Set<String> fieldmappeds = new HashSet<>(Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));

    // 差额方向列表
    private static Set<String> diffModes = Arrays.stream(DiffModeEnum.values()).filter(DiffModeEnum::isVisible).map(e -> e.getValue() + "").collect(Collectors.toSet());

    // 审计线索维度范围
    private static Set<String> atScops = new HashSet<>(Arrays.asList("10", "90"));

    // 对账配置 fieldmapped -> check_config
    private static final Map<String, String> checkconfigs = new ImmutableMap.Builder<String, String>()
            .put("dim1", "1").put("dim2", "2").put("dim3", "3").put("dim4", "4").put("dim5", "5").put("dim6", "6")
            .put("AuditTrail", "7")
            .build();

    // 默认关键字段
    private static final String NUMBER = "model,number";

    /**
     * Returned from getBatchImportSize, so each call to beforeSave and save handles at most this
     * many rows, as the beforeSave javadoc states.
     */
    public static final int BATCH_SIZE = 1000;      // 每次批量处理的数量

    // 缓存
    @SuppressWarnings("unchecked")
    public <T> void addCache(String key, T v) {
        // Neither the put nor the read checks types. getCache casts to whatever type the caller
        // expects, so a reader must use the exact map type that initCache stored under the key. A
        // mismatch fails with ClassCastException where the value is used, not here.
        this.cache.put(key, v);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCache(String key) {
        return (T) this.cache.get(key);
    }

    /**
     * Keys are the model id's decimal text followed directly by the catalog number. For example,
     * model 100 and catalog TC01 give 100TC01. cacheModeInfo writes this form and getEntityIdByNum
     * reads it.
     */
    private static final String CACHE_TEMPLATECATALOG_MAP = "templatecatalog_map";    // 模板分类缓存 modelId+number->id
    /**
     * Filled by getModeId. The first miss for a model number also calls cacheModeInfo, so any
     * model present here already has its dimension, catalog and property-member caches loaded.
     */
    private static final String CACHE_MODEL_MAP = "model_map";                        // 体系缓存     number->id
    /**
     * Keyed by the model id as a string. setEntryentity builds its dimension-number map from it,
     * and getCheckConfig resolves dimension numbers to fieldmapped values from it.
     */
    private static final String CACHE_DIM_MAP = "dim_map";                            // 体系维度缓存  modelId->维度集合(id,number,fieldmapped,membermodel)
    /**
     * Only getMemberByNumCache reads this, and only when asked for a custom property member.
     * Dimensions with no number were dropped when it was filled.
     */
    private static final String CACHE_PROPERTYMEMBER_MAP = "propertymember_map";      // 自定义属性成员缓存 modelId->维度编码->number->DynamicObject
    /**
     * Same model-id-plus-number key as the template catalog map. It is filled only with the adjust
     * catalogs that pass AdjustCatalogUtil's permission filter.
     */
    private static final String CACHE_ADJUSTCATALOG_MAP = "adjustcatalog_map";        // 分录分类缓存 modelId+number ->id

    private Map<String, Object> cache = new HashMap<>(16);      // 导入缓存

    /**
     * 成员范围 key -> 范围内成员编码
     */
    private Map<String, Set<String>> memberItemCache = new HashMap<>(16);

    /**
     * model+dim+number->IDNumberTreeNode
     */
    private Map<String, IDNumberTreeNode> memberReaderCache = new HashMap<>(16);

    /**
     * Puts a fresh, empty map under every key. getModeId loads a model's data only when the model
     * map misses, so clearing all five maps together keeps them in step. Clearing only some of
     * them would leave models that count as known but have no dimensions or catalogs.
     */
    private void initCache() {
        addCache(CACHE_MODEL_MAP, new HashMap<String, Long>(16));
        addCache(CACHE_TEMPLATECATALOG_MAP,
                new HashMap<String, Long>(16));
        addCache(CACHE_DIM_MAP, new HashMap<String, DynamicObjectCollection>(16));
        addCache(CACHE_PROPERTYMEMBER_MAP, new HashMap<String, Map<String, Map<String, DynamicObject>>>(16));
        addCache(CACHE_ADJUSTCATALOG_MAP, new HashMap<String, Long>());
    }

    /**
     * 名称重复校验
     */
    private Set<String> existNameSet = new HashSet<String>(16);

    /**
     * 编码重复校验
     */
    private Set<String> existNumberSet = new HashSet<String>(16);

    /**
     * Together with isForceBatch, makes the framework pass rows to save in chunks of up to
     * BATCH_SIZE.
     */
    @Override
    protected int getBatchImportSize() {
        // 批量导入一次的操作数量
        return BATCH_SIZE;
    }

    @Override
    protected boolean isForceBatch() {
        // 自定义控制是否使用批量导入方法
        return true;
    }

    /**
     * Keeps the framework's default. The mode actually applied is read in save through
     * ImportHelper.getImportType.
     */
    @Override
    public String getDefaultImportType() {
        return super.getDefaultImportType();
    }

    /**
     * Rows are matched on model plus template number. This agrees with validateBillData, which
     * finds an existing template by the same two values.
     */
    public String getDefaultKeyFields() {
        return NUMBER;
    }

    /**
     * The keyfields control is locked, so the user cannot change the model,number key that the
     * uniqueness lookups assume.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockUIs = new ArrayList<String>(2);

        lockUIs.add("keyfields");

        return lockUIs;
    }

    /**
     * @param billdatas 导入的数据。批量导入一次的数量上限为行参batchImportSize指定的值
     * @param logger    导入日志
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The parent hook runs first. The previous call's caches and duplicate sets are then
        // discarded, so duplicate detection inside the import file only spans the rows handed to
        // this call.
        super.beforeSave(billdatas, logger);
        initCache();
        existNameSet = new HashSet<String>(16);
        existNumberSet = new HashSet<String>(16);
    }

    /**
     * @param rowdatas 待导入数据, 数量上限为行参batchImportSize指定的值
     * @param logger   导入日志
     * @return 导入结果
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The mode (new, override, or override-or-new) decides in validateBillData whether an
        // existing template with the same number is an error or the object to update.
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        List<Map<String, Object>> datas = new ArrayList<>(16);
        Boolean b = TRUE;
        // validateBillData adds a row's object here only when every check passed. Failed rows
        // still appear in datas with their message but are not saved.
        List<DynamicObject> needSaveData = new ArrayList<DynamicObject>(16);
        // One BillResult is refilled for each row and turned into a map with toMap right after it
        // is filled. Row indexes restart at 0 in every call.
        BillResult item = new BillResult();
        int dataIndex = 0;
        for (ImportBillData rowdata : rowdatas) {
            Pair<Boolean, String> res = validateBillData(rowdata, importType, needSaveData);
            // The overall flag turns false at the first failed row and stays false. For example,
            // rows that pass, fail and pass give true, false, false.
            b = b && res.p1;
            item.setData(rowdata.getData());
            item.setIndex(dataIndex++);
            item.setSucess(res.p1);
            item.setMessage(res.p2);
            datas.add(item.toMap());
        }

        if (needSaveData.size() > 0) {
            // All valid rows of the call are saved in one transaction. If the save throws,
            // markRollback undoes the whole batch and the exception propagates. In that case none
            // of the rows persist, even those whose own result reported success.
            try (TXHandle tx = TX.required()) {
                // 开启事务，防止出现异常，部分数据没有回滚
                try {
                    SaveServiceHelper.save(needSaveData.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }

        // Success is true only when every row of the call passed validation. The data list holds
        // one map per row, in input order.
        ApiResult result = new ApiResult();
        result.setSuccess(b);
        result.setData(datas);
        return result;
    }

    /**
     * 校验单据
     *
     * @param rowdata 单据数据
     * @return Pair.p1 是否通过 p2 校验信息
     */
    private Pair<Boolean, String> validateBillData(ImportBillData rowdata, ImportOperateType importType, List<DynamicObject> needSaveData) {
        // Checks run in a fixed order and stop at the first failure: model, template number, name,
        // database uniqueness, and then everything in buildDynInfo. Only a fully successful build
        // adds the object to needSaveData.
        JSONObject data = rowdata.getData();
        // 1.体系校验
        JSONObject modelJson = (JSONObject) data.get("model");
        if (modelJson == null || modelJson.isEmpty()) {
            return Pair.onePair(FALSE, ResManager.loadKDString("体系不能为空。",
                    "CheckTmplBatchImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

        // When the model first appears in the batch, getModeId also loads its dimensions and
        // catalogs into the cache. Every later step relies on that, including the catalog lookups
        // and the dimension map used for scope rows.
        Long modelId = getModeId(modelJson);

        if (modelId == null) {
            return Pair.onePair(FALSE, ResManager.loadKDString("系统中不存在导入的体系编码。",
                    "CheckTmplBatchImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

        // 2.模板编码、名称校验
        if (StringUtils.isEmpty(data.getString("number"))) {
            // The number must be non-empty, at most 30 characters long, and accepted by
            // CheckHelper.isLetterDigit. The three checks run in that order.
            return Pair.onePair(FALSE, ResManager.loadKDString("模板编码不能为空。",
                    "CheckTmplBatchImportPlugin_27", "fi-bcm-formplugin", new Object[0]));
        } else if (data.getString("number").length() > 30) {
            return Pair.onePair(FALSE, ResManager.loadKDString("字段“编码”输入长度超出限定范围[0,30]",
                    "CheckTmplBatchImportPlugin_33", "fi-bcm-formplugin", new Object[0]));
        } else if (!CheckHelper.isLetterDigit(data.getString("number"))) {
            return Pair.onePair(FALSE, ResManager.loadKDString("字段“编码”只能输入字母跟数字。",
                    "CheckTmplBatchImportPlugin_60", "fi-bcm-formplugin", new Object[0]));
        }

        // 名称多语言处理
        Object name = data.get("name");
        // A multilingual name arrives as a map and is flattened with
        // LocaleString.fromMap(...).toString(); any other value uses its own toString. The trimmed
        // text is what the length, emptiness and uniqueness checks see, and getUniqueFilters and
        // buildDynInfo repeat the same conversion.
        String nameStr = "";
        if (name == null) {
            return Pair.onePair(FALSE, ResManager.loadKDString("模板名称不能为空。",
                    "CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin", new Object[0]));
        } else if (name instanceof Map) {
            nameStr = LocaleString.fromMap((Map) name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }

        // Length is tested before emptiness. A name made only of spaces trims to zero length and
        // gets the empty-name message, not the length message.
        if (nameStr.length() > 50) {
            return Pair.onePair(FALSE, ResManager.loadKDString("字段“名称”输入长度超出限定范围[0,50]",
                    "CheckTmplBatchImportPlugin_34", "fi-bcm-formplugin", new Object[0]));
        }

        if (nameStr.length() == 0) {
            return Pair.onePair(FALSE, ResManager.loadKDString("模板名称不能为空。",
                    "CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin", new Object[0]));
        }

        // Both lookups are limited to the current model. The name lookup ignores the number and
        // the number lookup ignores the name, so the two results can be different templates.
        DynamicObject sameNameTmpl = QueryServiceHelper.queryOne("bcm_checktmpl", "id",
                getUniqueFilters(data, modelId, "name"));
        DynamicObject sameNumTmpl = QueryServiceHelper.queryOne("bcm_checktmpl", "id",
                getUniqueFilters(data, modelId, "number"));

        // A blank object is prepared up front. A fresh insert keeps it; an update replaces it with
        // the stored template.
        DynamicObject newTmpl = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpl");

        // In new mode, both the number and the name must be unused in this model. An existing
        // number is reported before an existing name.
        if (ImportOperateType.NEW == importType) {
            // 新增
            if (sameNumTmpl != null) {
                return Pair.onePair(FALSE, ResManager.loadKDString("导入的模板编码已存在，新增数据失败。",
                        "CheckTmplBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
            if (sameNameTmpl != null) {
                return Pair.onePair(FALSE, ResManager.loadKDString("导入的模板名称已存在，新增数据失败。",
                        "CheckTmplBatchImportPlugin_12", "fi-bcm-formplugin", new Object[0]));
            }
            newTmpl.set("createtime", TimeServiceHelper.now());
        } else if (ImportOperateType.OVERRIDE == importType) {
            // 覆写
            if (sameNumTmpl == null) {
                // Override mode needs an existing template with this number. A template with the
                // same name is allowed only if it is that same template. For example, number T1
                // and name A both on id 5 passes, but name A on id 6 fails.
                return Pair.onePair(FALSE, ResManager.loadKDString("导入的模板编码不存在，更新数据失败。",
                        "CheckTmplBatchImportPlugin_48", "fi-bcm-formplugin", new Object[0]));
            }
            if (sameNameTmpl != null && sameNameTmpl.getLong("id") != sameNumTmpl.getLong("id")) {
                return Pair.onePair(FALSE, ResManager.loadKDString("导入的模板名称已存在，更新数据失败。",
                        "CheckTmplBatchImportPlugin_49", "fi-bcm-formplugin", new Object[0]));
            }
            // The stored template is loaded in full. buildDynInfo then overwrites its fields and
            // clears and refills its collections, so no second template with the same number is
            // inserted.
            newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"), "bcm_checktmpl");
        } else if (ImportOperateType.OVERRIDENEW == importType) {
            // 覆盖新增
            if (sameNumTmpl != null) {
                // Override-or-new treats an existing number like override, including the same-name
                // check. A missing number is treated like new, so the name must then be unused.
                if (sameNameTmpl != null && sameNameTmpl.getLong("id") != sameNumTmpl.getLong("id")) {
                    return Pair.onePair(FALSE, ResManager.loadKDString("导入的模板名称已存在，更新数据失败。",
                            "CheckTmplBatchImportPlugin_49", "fi-bcm-formplugin", new Object[0]));
                }
                newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"), "bcm_checktmpl");
            } else if (sameNameTmpl != null) {
                // 模板编码不存在 多语言模板名称存在
                return Pair.onePair(FALSE, ResManager.loadKDString("导入的模板名称已存在，新增数据失败。",
                        "CheckTmplBatchImportPlugin_12", "fi-bcm-formplugin", new Object[0]));
            } else {
                // createtime is set only when a new template is created. Updates keep the original
                // value and only modifytime changes.
                newTmpl.set("createtime", TimeServiceHelper.now());
            }
        }

        // KDBizException comes from convertToMember and createDetailScopeEntry for malformed scope
        // rows, and its message goes to the user unchanged. Any other exception, such as a bad
        // cast or a non-numeric scope, is wrapped in the generic failure text and logged.
        Pair<Boolean, String> buildRes = Pair.onePair(TRUE, "");
        try {
            buildRes = buildDynInfo(data, newTmpl, modelId);
        } catch (KDBizException e) {
            buildRes = Pair.onePair(FALSE, e.getMessage());
        } catch (Exception e) {
            buildRes = Pair.onePair(FALSE,
                    String.format(ResManager.loadKDString("导入失败：%s", "CheckTmplBatchImportPlugin_6",
                            "fi-bcm-formplugin", new Object[0]), e));
            logger.error(e);
        }
        // A failed build may already have modified newTmpl. It is dropped here and never reaches
        // the save.
        if (buildRes.p1) {
            needSaveData.add(newTmpl);
        }
        return buildRes;
    }

    /**
     * 模板必填项及选填项校验
     *
     * @param data   单据数据
     * @param dyn    要导入的模板
     * @param modelId 体系
     * @return Pair.p1 是否通过 p2 校验信息
     */
    private Pair<Boolean, String> buildDynInfo(JSONObject data, DynamicObject dyn, Long modelId) {
        // 体系
        dyn.set("model", modelId);

        // datalang 名称多语言
        Object name = data.get("name");
        // name is non-null here because validateBillData already returned for a null name, so the
        // same flattening as there gives the same text.
        String nameStr = "";
        if (name instanceof Map) {
            nameStr = LocaleString.fromMap((Map) name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }

        // 名称是否重复
        if (existNameSet.contains(nameStr)) {
            // These two sets catch duplicates inside the current batch. The database lookups in
            // validateBillData cannot see them because nothing in the batch has been saved yet.
            // For example, two rows both numbered T9 pass the database check, and the second one
            // fails here.
            String msg = String.format(ResManager.loadKDString("导入文件里模板名称 %S 重复。",
                    "CheckTmplBatchImportPlugin_42", "fi-bcm-formplugin", new Object[0]), nameStr);
            return Pair.onePair(FALSE, msg);
        }

        // 编码是否重复
        if (existNumberSet.contains(data.getString("number"))) {
            String msg = String.format(ResManager.loadKDString("导入文件里模板编码 %S 重复。",
                    "CheckTmplBatchImportPlugin_43", "fi-bcm-formplugin", new Object[0]), data.getString("number"));
            return Pair.onePair(FALSE, msg);
        }

        dyn.set("name", nameStr);
        dyn.set("number", data.get("number"));
        // The name and number are recorded before the catalog and later checks run. The sets
        // therefore hold every row of this batch that got past the duplicate test, whether or not
        // it was finally saved.
        existNameSet.add(nameStr);
        existNumberSet.add(data.getString("number"));

        // 模板分类
        if (data.get("templatecatalog") == null) {
            return Pair.onePair(FALSE, ResManager.loadKDString("模板分类不能为空。",
                    "CheckTmplBatchImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        // The catalog number is looked up only in the cache that cacheModeInfo filled for this
        // model, under the model id plus number. A catalog of another model, or one created after
        // the cache was filled, is reported as missing.
        Long templatecatalogId = getEntityIdByNum((JSONObject) data.get("templatecatalog"), modelId, CACHE_TEMPLATECATALOG_MAP);
        if (templatecatalogId == null) {
            return Pair.onePair(FALSE, ResManager.loadKDString("模板分类编码不存在。",
                    "CheckTmplBatchImportPlugin_8", "fi-bcm-formplugin", new Object[0]));
        } else {
            dyn.set("templatecatalog", templatecatalogId);
        }

        // 分录分类
        JSONObject adjustcatalogJson = (JSONObject) data.get("adjustcatalog");
        // The adjust catalog is optional: a missing object, a missing number key or an empty
        // number skips it. A number that is given must be found in the permission-filtered cache,
        // otherwise the row fails.
        if (adjustcatalogJson != null && adjustcatalogJson.containsKey("number")
                && StringUtils.isNotEmpty(adjustcatalogJson.getString("number"))) {
            Long adjustCatalogId = getEntityIdByNum((JSONObject) data.get("adjustcatalog"), modelId, CACHE_ADJUSTCATALOG_MAP);
            if (adjustCatalogId == null) {
                return Pair.onePair(FALSE, ResManager.loadKDString("分录分类编码无权或不存在。",
                        "CheckTmplBatchImportPlugin_63", "fi-bcm-formplugin", new Object[0]));
            } else {
                dyn.set("adjustcatalog", adjustCatalogId);
            }
        }

        // 期间
        if (data.get("period") != null) {
            // Period is optional, and unknown period numbers inside it are skipped by setPeriod
            // without an error.
            setPeriod(dyn, (JSONObject) data.get("period"), modelId);
        }

        // 差额算法
        if (StringUtils.isEmpty(data.getString("issingledc"))) {
            // Only "0" and "1" are accepted, and the text is stored as given.
            return Pair.onePair(FALSE, ResManager.loadKDString("差额算法不能为空。",
                    "CheckTmplBatchImportPlugin_32", "fi-bcm-formplugin", new Object[0]));
        } else if (!"0".equals(data.getString("issingledc")) && !"1".equals(data.getString("issingledc"))) {
            return Pair.onePair(FALSE, ResManager.loadKDString("系统中不存在导入的差额算法。",
                    "CheckTmplBatchImportPlugin_35", "fi-bcm-formplugin", new Object[0]));
        } else {
            dyn.set("issingledc", data.get("issingledc"));
        }

        // 差额方向
        if (StringUtils.isEmpty(data.getString("diffmode"))) {
            // The value must be one of the visible DiffModeEnum values, whose string forms are
            // kept in diffModes. Value "11" additionally requires the model parameter
            // isCheckMaxLineReplace to be on, otherwise it is reported as nonexistent.
            return Pair.onePair(FALSE, ResManager.loadKDString("差额方向不能为空。",
                    "CheckTmplBatchImportPlugin_29", "fi-bcm-formplugin", new Object[0]));
        } else if (!diffModes.contains(data.getString("diffmode"))) {
            return Pair.onePair(FALSE, ResManager.loadKDString("系统中不存在导入的差额方向。",
                    "CheckTmplBatchImportPlugin_36", "fi-bcm-formplugin", new Object[0]));
        } else if (!ConfigServiceHelper.getBoolParam(modelId, "isCheckMaxLineReplace") && "11".equals(data.getString("diffmode"))) {
			return Pair.onePair(FALSE, ResManager.loadKDString("系统中不存在导入的差额方向。",
					"CheckTmplBatchImportPlugin_36", "fi-bcm-formplugin", new Object[0]));
		} else {
            dyn.set("diffmode", data.get("diffmode"));
        }

        // 差异方式: 仅差额方向为 1/2/9/10 时需要填写
        if (!(data.getInteger("diffmode") == 1 ||  data.getInteger("diffmode") == 2
                || data.getInteger("diffmode") == 9 || data.getInteger("diffmode") == 10)) {
            // diffmethod is required only when diffmode is 1, 2, 9 or 10; for any other direction
            // it is stored as 0 whatever the row says. For example, diffmode 4 with diffmethod
            // filled in still stores 0. getInteger always has a numeric value here because
            // diffmode already passed the checks above.
            dyn.set("diffmethod", 0);           // 默认值
        } else if (StringUtils.isEmpty(data.getString("diffmethod"))){
            return Pair.onePair(FALSE, ResManager.loadKDString("差异方式不能为空。",
                    "CheckTmplBatchImportPlugin_69", "fi-bcm-formplugin", new Object[0]));
        } else if (Arrays.stream(DiffMethodEnum.values()).noneMatch(e -> (e.getValue()+"").equals(data.getString("diffmethod")))){
            // The value must match a DiffMethodEnum value. Like diffmode 11, the max-mapping
            // method is accepted only when isCheckMaxLineReplace is on for the model.
            return Pair.onePair(FALSE, ResManager.loadKDString("系统中不存在导入的差额方式。",
                    "CheckTmplBatchImportPlugin_70", "fi-bcm-formplugin", new Object[0]));
        } else if (!ConfigServiceHelper.getBoolParam(modelId, "isCheckMaxLineReplace") && (DiffMethodEnum.MAXMAPPING.getValue() + "").equals(data.getString("diffmethod"))) {
			return Pair.onePair(FALSE, ResManager.loadKDString("系统中不存在导入的差额方式。",
					"CheckTmplBatchImportPlugin_70", "fi-bcm-formplugin", new Object[0]));
		} else {
            // Stored as the raw string. setEntryentity reads it back with getInt and compares it
            // with MAXMAPPING to decide whether mapping accounts are required.
            dyn.set("diffmethod", data.getString("diffmethod"));
        }

        // 对账配置
        if (data.get("checkconfignumber") != null) {
            // 与fieldmapped不一样。 单据上是checkconfig，一个字符串的值相当于导入的checkconfignumber
            if (data.get("checkconfignumber").toString().length() > 30) {
                // The 30-character limit applies to the whole comma-separated text, not to each
                // item.
                return Pair.onePair(FALSE, ResManager.loadKDString("字段“对账配置”输入长度超出限定范围[0,30]",
                        "CheckTmplBatchImportPlugin_41", "fi-bcm-formplugin", new Object[0]));
            }
            // Each comma-separated item is turned into a config code by getCheckConfig. For
            // example, dim2,AuditTrail becomes 2,7, and a dimension number is translated through
            // its fieldmapped value.
            getCheckConfig(dyn, data.get("checkconfignumber").toString().split(","), modelId, data.getInteger("diffmode"));
        }

        // 对账模式
        if (StringUtils.isEmpty(data.getString("balance"))) {
            return Pair.onePair(FALSE, ResManager.loadKDString("对账模式不能为空。",
                    "CheckTmplBatchImportPlugin_30", "fi-bcm-formplugin", new Object[0]));
        } else {
            // Only emptiness is checked for balance; any non-empty value is stored.
            dyn.set("balance", data.get("balance"));
        }

        // 是否联动
        if (StringUtils.isEmpty(data.getString("islinkage"))) {
            return Pair.onePair(FALSE, ResManager.loadKDString("是否联动不能为空。",
                    "CheckTmplBatchImportPlugin_31", "fi-bcm-formplugin", new Object[0]));
        } else if (!"0".equals(data.getString("islinkage")) && !"1".equals(data.getString("islinkage")) && !"2".equals(data.getString("islinkage"))) {
            // islinkage accepts exactly "0", "1" or "2".
            return Pair.onePair(FALSE, ResManager.loadKDString("系统中不存在导入的联动方式。",
                    "CheckTmplBatchImportPlugin_11", "fi-bcm-formplugin", new Object[0]));
        } else {
            dyn.set("islinkage", data.get("islinkage"));
        }

        // 分录类型
        if (StringUtils.isEmpty(data.getString("journaltype"))) {
            return Pair.onePair(FALSE, ResManager.loadKDString("分录类型不能为空。",
                    "CheckTmplBatchImportPlugin_54", "fi-bcm-formplugin", new Object[0]));
        } else {
            dyn.set("journaltype", data.get("journaltype"));
        }

        // 说明
        String description = null == data.get("description") ? "" : ((Map<String, String>) data.get("description")).get("zh_CN");
        // Only the zh_CN entry of the description map is imported. A missing map and a missing
        // entry both become an empty string. The text is stored only after the isenable check
        // below passes.
        if (description == null) {
            description = "";
        }
        if (description.length() > 255) {
            return Pair.onePair(FALSE, ResManager.loadKDString("字段“说明”输入长度超出限定范围[0,255]",
                    "CheckTmplBatchImportPlugin_38", "fi-bcm-formplugin", new Object[0]));
        }

        // 是否启用
        String isenable = data.getString("isenable");
        // isenable must be exactly "1" or "0". A missing value fails with the same message as any
        // other value.
        if (!"1".equals(isenable) && !"0".equals(isenable)) {
            return Pair.onePair(FALSE, ResManager.loadKDString("字段“是否启用”请填写“启用”或“禁用”。",
                    "CheckTmplBatchImportPlugin_47", "fi-bcm-formplugin", new Object[0]));
        } else {
            dyn.set("isenable", isenable);
        }

        dyn.set("description", description);
        // These values come from the current request. On an update the organisation is overwritten
        // as well, not only the modifier and modify time.
        dyn.set("createorg", Long.valueOf(RequestContext.get().getOrgId()));
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());

        // 生效期间
        Pair<Boolean, String> r = setEffective(data, dyn, modelId);
        if (r.p1) {
            // 适用情景
            Pair<Boolean, String> r2 = setScenarios(data, dyn, modelId);
            if (r2.p1) {
                // 表体数据
                return setEntryentity(data, dyn, modelId);
            }
            return r2;
        } else {
            return r;
        }
    }

    /**
     * 适用情景
     *
     * @param data
     * @param dyn
     */
    private Pair<Boolean, String> setScenarios(JSONObject data, DynamicObject dyn, Long modelId) {
        // The collection is cleared first, so an overridden template ends up with exactly the
        // imported scenarios and none of its old ones.
        DynamicObjectCollection scenarios = dyn.getDynamicObjectCollection("scenarios");
        scenarios.clear();

        JSONArray scenariosJson = (JSONArray) data.get("scenarios");
        // The array itself is required, but an empty array passes and leaves the template with no
        // scenario rows.
        if (scenariosJson == null) {
            return Pair.onePair(FALSE, ResManager.loadKDString("适用情景不能为空。",
                    "CheckTmplBatchImportPlugin_61", "fi-bcm-formplugin", new Object[0]));
        }

        int seq = 1;
        for (Object entryJson : scenariosJson) {
            Object isexcept = ((JSONObject) entryJson).get("isexcept");
            Object scenariomeb = ((JSONObject) entryJson).get("scenariomeb");
            Object scope = ((JSONObject) entryJson).get("scenarioscope");

            // isexcept, scenariomeb and scenarioscope must all be non-empty, and scenariomeb must
            // also carry a non-empty number.
            if (ObjectUtils.isEmpty(isexcept) || ObjectUtils.isEmpty(scenariomeb) || ObjectUtils.isEmpty(scope)) {
                return Pair.onePair(FALSE, ResManager.loadKDString("适用情景填写不完整。",
                        "CheckTmplBatchImportPlugin_62", "fi-bcm-formplugin", new Object[0]));
            }

            String sceneNum = ((JSONObject) scenariomeb).getString("number");
            if (StringUtils.isEmpty(sceneNum)) {
                return Pair.onePair(FALSE, ResManager.loadKDString("适用情景填写不完整。",
                        "CheckTmplBatchImportPlugin_62", "fi-bcm-formplugin", new Object[0]));
            }

            // The number is resolved in the Scenario dimension through the MemberReader cache.
            // Custom property members are not tried here.
            IDNumberTreeNode scene = this.getMemberByNumCache(modelId, "Scenario", sceneNum, false);
            if (scene == null) {
                String msg = ResManager.loadKDString("系统中不存在导入的情景编码。",
                        "CheckTmplBatchImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(FALSE, msg);
            }

            // Scenario rows are numbered from 1, unlike effective rows, which start at 0.
            DynamicObject rowObj = scenarios.addNew();
            rowObj.set("seq", seq);
            rowObj.set("isexcept", isexcept);

            // The scenario member is set as a reference object that has only the resolved id.
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
            member.set("id", scene.getId());
            rowObj.set("scenariomeb", member);

            rowObj.set("scenarioscope", scope);
            seq++;
        }
        return Pair.onePair(TRUE, "");
    }

    /**
     * 生效期间
     *
     * @param data
     * @param dyn
     */
    private Pair<Boolean, String> setEffective(JSONObject data, DynamicObject dyn, Long modelId) {
        // Cleared for the same reason as scenarios: an update must not keep the old effective
        // rows.
        DynamicObjectCollection effective = dyn.getDynamicObjectCollection("effective");
        effective.clear();

        JSONArray effectiveJson = (JSONArray) data.get("effective");
        // Unlike scenarios, the effective array is optional. When it is absent, the template has
        // no effective rows and this step succeeds.
        if (effectiveJson != null) {
            int seq = 0;
            for (Object entryJson : effectiveJson) {
                Object applytype = ((JSONObject) entryJson).get("applytype");
                Object yearscope = ((JSONObject) entryJson).get("yearscope");

                if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
                    return Pair.onePair(FALSE, ResManager.loadKDString("适用类型或财年范围不能为空。",
                            "CheckTmplBatchImportPlugin_55", "fi-bcm-formplugin", new Object[0]));
                }

                IDNumberTreeNode year = null;
                IDNumberTreeNode period = null;
                JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
                JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
                // Year and period are each optional, but a number that is given must resolve, and
                // at least one of the two must be present. For example, a row with only an
                // existing period number stores a null effectiveyear.
                if (yearJson != null) {
                    year = this.getMemberByNumCache(modelId, "Year", yearJson.getString("number"), false);
                    if (year == null) {
                        return Pair.onePair(FALSE, ResManager.loadKDString("财年编码不存在。",
                                "CheckTmplBatchImportPlugin_56", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                if (periodJson != null) {
                    period = this.getMemberByNumCache(modelId, "Period", periodJson.getString("number"), false);
                    if (period == null) {
                        return Pair.onePair(FALSE, ResManager.loadKDString("期间编码不存在。",
                                "CheckTmplBatchImportPlugin_57", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                if (ObjectUtils.isEmpty(year) && ObjectUtils.isEmpty(period)) {
                    return Pair.onePair(FALSE, ResManager.loadKDString("财年编码期间编码不能都为空。",
                            "CheckTmplBatchImportPlugin_58", "fi-bcm-formplugin", new Object[0]));
                }

                DynamicObject rowObj = effective.addNew();
                rowObj.set("seq", seq);
                rowObj.set("effectiveyear", year == null ? null : year.getId());
                rowObj.set("applytype", applytype);
                rowObj.set("yearscope", yearscope);
                rowObj.set("effectiveperiod", period == null ? null : period.getId());
                seq++;
            }
        }
        return Pair.onePair(TRUE, "");
    }

    /**
     * 设置表体明细数据
     * @param data
     * @param dyn
     * @param modelId
     */
    private Pair<Boolean, String> setEntryentity(JSONObject data, DynamicObject dyn, Long modelId) {
        // Existing entries are cleared, then the work runs in three phases: build each row from
        // the static fields, check the diff-item rows as a whole, then check the grouping and
        // own/other-party rules. isMappingBig comes from the diffmethod that buildDynInfo already
        // stored.
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        entryentity.clear();
        boolean isMappingBig = dyn.getInt("diffmethod") == DiffMethodEnum.MAXMAPPING.getValue();

        // The entry array is required and must hold at least one row.
        if (!data.containsKey("entryentity")
                || ((JSONArray) data.get("entryentity")).isEmpty()) {
            String msg = ResManager.loadKDString("请填写完整单据体信息。",
                    "CheckTmplBatchImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(FALSE, msg);
        }

        JSONArray entryentityJsonArr = (JSONArray) data.get("entryentity");
        int seq = 0;

        // 1.静态字段设置
        for (Object rowObject : entryentityJsonArr) {
            JSONObject rowJSONObject = (JSONObject) rowObject;
            // Entry rows are numbered from 1 because seq is incremented before use.
            DynamicObject newEntryObj = (DynamicObject) entryentity.addNew();
            newEntryObj.set("seq", ++seq);

            // Fields are handled in staticFields order, and that order matters. diffitem comes
            // before detailscope, entrygroup, entrymyop and mappingaccount, so its null check has
            // already run when those branches cast it. newEntryObj also already carries it when
            // mappingaccount is tested.
            for (String field : CheckTmplBatchImportPlugin.staticFields) {
                Object fieldValue = rowJSONObject.get(field);
                if (field.equals("datasort")) {
                    // datasort is required only when the model has that dimension. In that case
                    // the value must be present and its number must resolve to a member, whose id
                    // is stored. When the model lacks the dimension, the field is ignored even if
                    // filled.
                    if (this.isExistDimension(modelId, DimTypesEnum.DATASORT.getNumber())) {
                        if (fieldValue == null) {
                            String msg = String.format(ResManager.loadKDString("请填写单据体%s",
                                    "CheckTmplBatchImportPlugin_10", "fi-bcm-formplugin", new Object[0]),
                                    DimTypesEnum.DATASORT.getName());
                            return Pair.onePair(FALSE, msg);
                        }

                        IDNumberTreeNode datasortObj = this.getMemberByNumCache(
								modelId, DimTypesEnum.DATASORT.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                        if (datasortObj == null) {
                            String msg = String.format(ResManager.loadKDString("填写的单据体%1$s维度编码%2$s成员不存在",
                                    "CheckTmplBatchImportPlugin_44", "fi-bcm-formplugin", new Object[0]),
                                    DimTypesEnum.DATASORT.getName(), ((JSONObject) fieldValue).getString("number"));
                            return Pair.onePair(FALSE, msg);
                        }
                        newEntryObj.set(field, datasortObj.getId());
                    }
                } else if (field.equals("multigaap")) {
                    // multigaap follows the same rule as datasort: it is required and resolved
                    // only when the model has the multi-GAAP dimension.
                    if (this.isExistDimension(modelId, DimTypesEnum.MULTIGAAP.getNumber())) {
                        if (fieldValue == null) {
                            String msg = String.format(ResManager.loadKDString("请填写单据体%s",
                                    "CheckTmplBatchImportPlugin_10", "fi-bcm-formplugin", new Object[0]),
                                    DimTypesEnum.MULTIGAAP.getName());
                            return Pair.onePair(FALSE, msg);
                        }

                        IDNumberTreeNode multigaapObj = this.getMemberByNumCache(
                                modelId, DimTypesEnum.MULTIGAAP.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                        if (multigaapObj == null) {
                            String msg = String.format(ResManager.loadKDString("填写的单据体%1$s维度编码%2$s成员不存在",
                                    "CheckTmplBatchImportPlugin_44", "fi-bcm-formplugin", new Object[0]),
                                    DimTypesEnum.MULTIGAAP.getName(), ((JSONObject) fieldValue).getString("number"));
                            return Pair.onePair(FALSE, msg);
                        }
                        newEntryObj.set(field, multigaapObj.getId());
                    }
                } else if (field.equals("elim_mycompany")) {
                    // elim_mycompany is optional. An unknown member number is ignored without an
                    // error, and the id goes into the mycompany field, not a field named
                    // elim_mycompany.
                    if (this.isExistDimension(modelId, DimTypesEnum.MYCOMPANY.getNumber())) {

                        if (fieldValue != null) {
                            IDNumberTreeNode mycompangObj = this.getMemberByNumCache(
                                    modelId, DimTypesEnum.MYCOMPANY.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                            if (mycompangObj != null) {
                                newEntryObj.set("mycompany", mycompangObj.getId());
                            }
                        }
                    }
                } else if (field.equals("changetype") || field.equals("elim_changetype")) {
                    // changetype and elim_changetype are both resolved in the change-type
                    // dimension and stored under their own field names. Each is required whenever
                    // that dimension exists.
                    if (this.isExistDimension(modelId, DimTypesEnum.CHANGETYPE.getNumber())) {
                        if (fieldValue == null) {
                            String msg = String.format(ResManager.loadKDString("请填写单据体%s",
                                            "CheckTmplBatchImportPlugin_10", "fi-bcm-formplugin", new Object[0]),
                                    DimTypesEnum.CHANGETYPE.getName());
                            return Pair.onePair(FALSE, msg);
                        }

                        IDNumberTreeNode changeTypeObj = this.getMemberByNumCache(
								modelId, DimTypesEnum.CHANGETYPE.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                        if (changeTypeObj == null) {
                            String msg = String.format(ResManager.loadKDString("填写的单据体%1$s维度编码%2$s成员不存在",
                                    "CheckTmplBatchImportPlugin_44", "fi-bcm-formplugin", new Object[0]),
                                    DimTypesEnum.CHANGETYPE.getName(), ((JSONObject) fieldValue).getString("number"));
                            return Pair.onePair(FALSE, msg);
                        }
                        newEntryObj.set(field, changeTypeObj.getId());
                    }
                } else if (field.equals("diffitem")) {
                    if (fieldValue == null) {
                        String msg = ResManager.loadKDString("差额项不能为空。",
                                "CheckTmplBatchImportPlugin_45", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(FALSE, msg);
                    } else {
                        // diffitem must be present on every row. This branch runs before the later
                        // branches that cast rowJSONObject's diffitem to boolean.
                        newEntryObj.set(field, (Boolean) fieldValue);
                    }
                } else if (field.equals("mappingaccount") && isMappingBig && !newEntryObj.getBoolean("diffitem")) {
                    if (fieldValue == null) {
                        String msg = ResManager.loadKDString("请填写单据体“映射差额科目”。",
                                "CheckTmplBatchImportPlugin_66", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(FALSE, msg);
                    }
                    IDNumberTreeNode accountNode = this.getMemberByNumCache(
                            modelId, DimTypesEnum.ACCOUNT.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                    if (accountNode == null || accountNode == IDNumberTreeNode.NotFoundTreeNode) {
                        String msg = String.format(ResManager.loadKDString("填写的单据体“映射差额科目”编码%1$s成员不存在。",
                                        "CheckTmplBatchImportPlugin_67", "fi-bcm-formplugin", new Object[0]),
                                ((JSONObject) fieldValue).getString("number"));
                        return Pair.onePair(FALSE, msg);
                    } else {
                        // The mapping account must be a leaf, have the offset flag set (a missing
                        // flag counts as false), and have a storage type among
                        // StorageTypeEnum.getRealStorageEnumIndexs().
                        boolean isaccountoffset = accountNode.getProperty("accountpart.isaccountoffset") == null ? false
                                : (Boolean) accountNode.getProperty("accountpart.isaccountoffset");
                        if (!(accountNode.isLeaf() && isaccountoffset
                                && StorageTypeEnum.getRealStorageEnumIndexs()
                                .contains(accountNode.getStorageType().index))) {
                            String msg = String.format(ResManager.loadKDString("填写的单据体“映射差额科目”成员需为打开了抵销属性的明细成员。",
                                            "CheckTmplBatchImportPlugin_68", "fi-bcm-formplugin", new Object[0]),
                                    ((JSONObject) fieldValue).getString("number"));
                            return Pair.onePair(FALSE, msg);
                        }
                    }
                    newEntryObj.set(field, accountNode.getId());
                } else if (field.equals("entrygroup")){
                    // 分组
                    if (fieldValue == null) {
                        String msg = ResManager.loadKDString("分组不能为空。",
                                "CheckTmplBatchImportPlugin_50", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(FALSE, msg);
                    }
                    // A non-diff row may not use group "0". Diff rows may, and group 0 then serves
                    // as the catch-all checked after the row loop.
                    if (!(boolean)rowJSONObject.get("diffitem") && "0".equals(fieldValue)) {
                        String msg = ResManager.loadKDString("非差额项“分组”不能为“不区分”。",
                                "CheckTmplBatchImportPlugin_52", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(FALSE, msg);
                    }
                    newEntryObj.set(field, fieldValue);
                } else if (field.equals("entrymyop")){
                    // 本方对方
                    if (fieldValue == null) {
                        String msg = ResManager.loadKDString("本方对方不能为空。",
                                "CheckTmplBatchImportPlugin_51", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(FALSE, msg);
                    }
                    // Whatever is imported, diff-item rows store "0" here. The own/other-party
                    // check at the end only looks at non-diff rows.
                    if ((boolean)rowJSONObject.get("diffitem")) {
                        // 差额项固定为 "0"
                        fieldValue = "0";
                    }
                    newEntryObj.set(field, fieldValue);
                } else if (field.equals("detailscope")){
                    // 多选范围
                    Object detailscopeObj = rowJSONObject.get("detailscope");
                    Object elimdetailscopeObj = rowJSONObject.get("elimdetailscope");
                    if (detailscopeObj == null) {
                        String msg = ResManager.loadKDString("请填写单据体对账多选范围",
                                "CheckTmplBatchImportPlugin_13", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(FALSE, msg);
                    }
                    if (elimdetailscopeObj == null) {
                        String msg2 = ResManager.loadKDString("请填写单据体抵销多选范围",
                                "CheckTmplBatchImportPlugin_14", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(FALSE, msg2);
                    }

                    Map<String, DynamicObjectCollection> dimCache = this.getCache(CACHE_DIM_MAP);
                    // The dimensions come from the cache that cacheModeInfo filled for this model.
                    // If two dimensions share a number, the first one is kept.
                    DynamicObjectCollection dims = dimCache.get(modelId.toString());
                    Map<String, DynamicObject> dimMap = dims.stream().collect(Collectors.toMap(e -> e.getString("number"), v -> v, (o1, o2) -> o1));

                    DynamicObjectCollection details = newEntryObj.getDynamicObjectCollection("detailscope");
                    DynamicObjectCollection elimdetails = newEntryObj.getDynamicObjectCollection("elimdetailscope");

                    Pair<Boolean, String> r = validateDetailscope(modelId, rowJSONObject, dimMap);
                    if (!r.p1) {
                        return r;
                    }

                    // Reconciliation rows read unprefixed keys and fill unprefixed fields;
                    // elimination rows read and fill elim-prefixed ones. createDetailScopeEntry
                    // throws KDBizException for a bad item, and validateBillData turns that into
                    // the row's message.
                    for (Object item : (JSONArray)detailscopeObj) {
                        createDetailScopeEntry(details, item, modelId, "", "", dimMap);
                    }
                    for (Object item : (JSONArray)elimdetailscopeObj) {
                        createDetailScopeEntry(elimdetails, item, modelId, "elim", "elim", dimMap);
                    }

                }
            }
        }

        // 2.差额项数据校验
        List<DynamicObject> diffitems = entryentity.stream().filter( e -> e.getBoolean("diffitem")).collect(Collectors.toList());
        // A template needs at least one diff-item row and at least one non-diff row. For example,
        // three rows that are all diff items fail the second check.
        if (diffitems.isEmpty()) {
            String msg = ResManager.loadKDString("模板缺少“差额项”。",
                    "CheckTmplBatchImportPlugin_15", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(FALSE, msg);
        }
        if (entryentity.stream().allMatch( e -> e.getBoolean("diffitem"))) {
            String msg = ResManager.loadKDString("模板缺少非“差额项”。",
                    "CheckTmplBatchImportPlugin_16", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(FALSE, msg);
        }

        /*
         * 差额项分组校验
         */
        Set<String> entryGroup = new HashSet<>(16);
        // entryGroup collects the groups of non-diff rows. diffEntryGroup maps each diff-row group
        // to that row's first elimination account id, and a missing group counts as "1". Being a
        // HashMultimap, the same account id twice in one group counts once.
        Multimap<String, Long> diffEntryGroup = HashMultimap.create();
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            // Reads the elimdetailscope rows built above whose elimsign is elimaccounttree.
            // validateDetailscope has already required an account item in the elimination scope.
            List<Long> elimAccountList = getAccount(dynamicObject, false);
            if (dynamicObject.getBoolean("diffitem")) {
                diffEntryGroup.put(dynamicObject.getString("entrygroup") == null ? "1" : dynamicObject.getString("entrygroup"), elimAccountList.get(0));
            } else {
                entryGroup.add(dynamicObject.getString("entrygroup") == null ? "1" : dynamicObject.getString("entrygroup"));
            }
        }
        // Each group used by non-diff rows may have at most two diff items, and two must be one
        // debit-type and one not unless diffmode is 4. A group with no diff items of its own
        // passes only if a diff item exists in the catch-all group 0.
        for (String group : entryGroup) {
            Collection<Long> accounts = diffEntryGroup.get(group);
            if (accounts != null && accounts.size() > 0) {
                String groupName = "0".equals(group) ? ResManager.loadKDString("不区分", "CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[0]) : group;
                if (accounts.size() > 2) {
                    String msg = String.format(ResManager.loadKDString("分组%s的“差额项”最多设置2项。", "CheckTmplEditPlugin_65", "fi-bcm-formplugin", new Object[0]), groupName);
                    return Pair.onePair(FALSE, msg);
                }
                // The inequality is true only when both accounts share a direction. Two debit-type
                // accounts give anyMatch(isDc)=true and anyMatch(!isDc)=false, which differ and
                // fail. One of each gives true and true, which passes.
                if (accounts.size() == 2 && dyn.getInt("diffmode") != 4
                        && (accounts.stream().anyMatch(p -> isDc(modelId, p)) != accounts.stream().anyMatch(p -> !isDc(modelId, p)))) {
                    String msg = String.format(ResManager.loadKDString("分组%s的“差额项”勾选2项时，必须是一借一贷。",
                            "CheckTmplEditPlugin_63", "fi-bcm-formplugin", new Object[0]), groupName);
                    return Pair.onePair(FALSE, msg);
                }
            } else {
                if (!diffEntryGroup.containsKey("0")) {
                    String msg = String.format(ResManager.loadKDString("分组%s未配置差额项。", "CheckTmplEditPlugin_86", "fi-bcm-formplugin", new Object[0]), group);
                    return Pair.onePair(FALSE, msg);
                }
            }
        }
        // diffEntryGroup 是否匹配
        Set<String> diffGroupKeys = new HashSet<>(diffEntryGroup.keySet());
        boolean containAllEntryGroup = diffGroupKeys.containsAll(entryGroup);
        diffGroupKeys.removeAll(entryGroup);
        if (diffGroupKeys.size() > 0) {
            if (containAllEntryGroup) {
                if (diffGroupKeys.contains("0")) {
                    String msg = ResManager.loadKDString("所有分组都已配置差额项，无需配置不区分分组差额项。", "CheckTmplEditPlugin_87",
                            "fi-bcm-formplugin", new Object[0]);
                    return Pair.onePair(FALSE, msg);
                } else {
                    String msg = String.format(ResManager.loadKDString("差额项配置的分组%s不存在对应分组的非差额项行。",
                            "CheckTmplEditPlugin_89", "fi-bcm-formplugin", new Object[0]), String.join("、", diffGroupKeys));
                    return Pair.onePair(FALSE, msg);
                }
            } else {
                diffGroupKeys.remove("0");
                if (diffGroupKeys.size() > 0) {
                    String msg = String.format(ResManager.loadKDString("差额项配置的分组%s不存在对应分组的非差额项行。",
                            "CheckTmplEditPlugin_89", "fi-bcm-formplugin", new Object[0]), String.join("、", diffGroupKeys));
                    return Pair.onePair(FALSE, msg);
                }
            }
        }
        // Group 0 gets the same count and direction rules. HashMultimap.get returns an empty
        // collection for a missing key, so with no group-0 diff items neither test fires.
        if (diffEntryGroup.get("0") != null) {
            Collection<Long> accounts = diffEntryGroup.get("0");
            if (accounts.size() > 2) {
                String msg = String.format(ResManager.loadKDString("分组%s的“差额项”最多设置2项。", "CheckTmplEditPlugin_65", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("不区分", "CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[0]));
                return Pair.onePair(FALSE, msg);
            }
            if (accounts.size() == 2 && dyn.getInt("diffmode") != 4
                    && (accounts.stream().anyMatch(p -> isDc(modelId, p)) != accounts.stream().anyMatch(p -> !isDc(modelId, p)))) {
                String msg = String.format(ResManager.loadKDString("分组%s的“差额项”勾选2项时，必须是一借一贷。", "CheckTmplEditPlugin_63", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("不区分", "CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[0]));
                return Pair.onePair(FALSE, msg);
            }
        }

        // 非差额项“本方” “对方”校验
        List<DynamicObject> list1 = entryentity.stream().filter(e -> !e.getBoolean("diffitem")).filter(e -> "0".equals(e.getString("entrymyop"))).collect(Collectors.toList());
        List<DynamicObject> list2 = entryentity.stream().filter(e -> !e.getBoolean("diffitem")).filter(e -> !"0".equals(e.getString("entrymyop"))).collect(Collectors.toList());
        // Non-diff rows may not mix "0" with other own/other-party values. For example, one
        // non-diff row with "0" and another with "1" fails; all "0" or all non-"0" passes.
        if (list1.size() > 0 && list2.size() > 0) {
            //模板设置了“本方”或“对方”时，不许非差额项行里再设置“本方&对方”。
            String msg = ResManager.loadKDString("模板设置了“本方”或“对方”时，不许非差额项行里再设置“本方&对方”。",
                    "CheckTmplBatchImportPlugin_53", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(FALSE, msg);
        }

        return Pair.onePair(TRUE, "");
    }

    /**
     * 获取对账科目
     * @param dyn
     * @param accountBolean
     * @return
     */
    private List<Long> getAccount(DynamicObject dyn, boolean accountBolean) {
        // With accountBolean false the prefix is elim. It then reads elimdetailscope rows whose
        // elimsign equals elimaccounttree and returns their elimmemberid values in row order. With
        // true it reads the unprefixed fields and compares against accounttree.
        String account = accountBolean ? "" : "elim";

        List<Long> dpropertyid = new ArrayList<Long>(10);
        DynamicObjectCollection dn = dyn.getDynamicObjectCollection(account + "detailscope");
        dn.stream().filter(p -> (account + "accounttree").equals(p.getString(account + "sign")))
                .forEach(p -> dpropertyid.add(p.getLong(account + "memberid")));
        return dpropertyid;
    }

    private static boolean isDc(Long modelId, Long accountId) {
        // True when the account's drcrdirect property equals the index of BORROW_PLUS_lOAN_MINUS.
        // The account is looked up by id in the model's bcm_accountmembertree; otherwise the
        // setEntryentity group checks count it as the other direction.
        return DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(MemberReader.findMemberById(modelId,
                "bcm_accountmembertree", accountId).getProperty("drcrdirect"));
    }

    /**
     * 多选范围信息校验
     *
     * @param modelId
     * @param rowJSONObject 导入的一行数据
     * @param dimMap
     * @return
     */
    private Pair<Boolean, String> validateDetailscope(Long modelId, JSONObject rowJSONObject, Map<String, DynamicObject> dimMap) {
        // Each scope item is a map whose dimension (or elimdimension) entry carries the dimension
        // number. Items are picked out per dimension by filtering on that number, so an item
        // naming an unknown dimension is simply not matched here.
        Boolean isDiffitem = rowJSONObject.getBoolean("diffitem");
        JSONArray detailscope = rowJSONObject.getJSONArray("detailscope");
        JSONArray elimdetailscope = rowJSONObject.getJSONArray("elimdetailscope");

        // 科目维度范围 (对账)
        List<Object> accountDetailscope = detailscope.stream().filter(
                o -> DimTypesEnum.ACCOUNT.getNumber().equals(((Map)((Map) o).get("dimension")).get("number"))
        ).collect(Collectors.toList());
        // 科目维度范围 (抵销)
        List<Object> accountElimDetailscope = elimdetailscope.stream().filter(
                o -> DimTypesEnum.ACCOUNT.getNumber().equals(((Map)((Map) o).get("elimdimension")).get("number"))
        ).collect(Collectors.toList());
        // The account dimension must appear in both the reconciliation scope and the elimination
        // scope.
        if (accountDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。",
                    "CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(FALSE, msg);
        }
        if (accountElimDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。",
                    "CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(FALSE, msg);
        }

        // 根据范围计算出科目成员
        List<IDNumberTreeNode> accountMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.ACCOUNT.getNumber()), accountDetailscope, "");
        List<IDNumberTreeNode> accountElimMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.ACCOUNT.getNumber()), accountElimDetailscope, "elim");

        // Reconciliation members only need the offset flag. Elimination members must also be
        // leaves with a real storage type, so a parent account on the elimination side contributes
        // nothing.
        Set<IDNumberTreeNode> filteredAccountMem = accountMembers.stream().filter(e -> (boolean)e.getProperty("accountpart.isaccountoffset")).collect(Collectors.toSet());
        Set<IDNumberTreeNode> filteredAccountElimMem = accountElimMembers.stream().filter(e -> StorageTypeEnum.getRealStorageEnumIndexs().contains(e.getStorageType().index))
                .filter(e -> e.isLeaf()).filter(e -> (boolean)e.getProperty("accountpart.isaccountoffset"))
                .collect(Collectors.toSet());

        // Checks run in order. For example, reconciliation resolving to 3 offset accounts passes
        // with 3 or 1 elimination leaves and fails with 2. A diff-item row must resolve to exactly
        // one account on each side.
        if (filteredAccountMem.size() == 0) {
            String msg = String.format(ResManager.loadKDString("对账多选范围科目维度解析成员后为空，请检查填写的科目范围成员是否是打开了抵销属性的成员。",
                    "CheckTmplBatchImportPlugin_20", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(FALSE, msg);
        } else if (filteredAccountElimMem.size() == 0) {
            String msg = String.format(ResManager.loadKDString("抵销多选范围科目维度解析成员后为空，请检查填写的科目范围成员是否是打开了抵销属性的明细成员。",
                    "CheckTmplBatchImportPlugin_21", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(FALSE, msg);
        } else if (!(filteredAccountElimMem.size() == 1 || filteredAccountMem.size() == filteredAccountElimMem.size())) {
            // 抵销范围可以只有一个
            String msg = String.format(ResManager.loadKDString("抵销%1$s范围需和对账%2$s范围相同或者只能为一个%3$s%4$s成员",
                    "CheckTmplBatchImportPlugin_22", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.ACCOUNT.getName(),
                    DimTypesEnum.ACCOUNT.getName(), ResManager.loadKDString("明细",
                            "CheckTmplBatchImportPlugin_23", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.ACCOUNT.getName());
            return Pair.onePair(FALSE, msg);
        } else if (isDiffitem && (filteredAccountMem.size() > 1 || filteredAccountElimMem.size() > 1)) {
            // 差额项只能设置一个明细成员
            String msg = String.format(ResManager.loadKDString("差额项%s只能设置一个明细成员。",
                    "CheckTmplBatchImportPlugin_24", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.ACCOUNT.getName());
            return Pair.onePair(FALSE, msg);
        }
        accountMembers.clear();
        accountElimMembers.clear();
        filteredAccountMem.clear();
        filteredAccountElimMem.clear();

        // Audit-trail rules apply only when the model has that dimension. Both sides must name it,
        // and the elimination side may have only one audit-trail item.
        if (isExistDimension(modelId, DimTypesEnum.AUDITTRIAL.getNumber())) {
            // 审计线索范围校验
            List<Object> auditTrailDetailscope = detailscope.stream().filter(
                    o -> DimTypesEnum.AUDITTRIAL.getNumber().equals(((Map)((Map) o).get("dimension")).get("number"))
            ).collect(Collectors.toList());
            List<Object> auditTrailElimDetailscope = elimdetailscope.stream().filter(
                    o -> DimTypesEnum.AUDITTRIAL.getNumber().equals(((Map)((Map) o).get("elimdimension")).get("number"))
            ).collect(Collectors.toList());

            if (auditTrailDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。",
                        "CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),
                        DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(FALSE, msg);
            } else if (auditTrailElimDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。",
                        "CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin", new Object[0]),
                        DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(FALSE, msg);
            } else if (auditTrailElimDetailscope.size() > 1) {
                String msg = String.format(ResManager.loadKDString("抵销审计线索成员只能为一个明细审计线索成员。",
                        "CheckTmplBatchImportPlugin_59", "fi-bcm-formplugin", new Object[0]),
                        DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(FALSE, msg);
            }

            // 根据范围计算出审计线索成员
            List<IDNumberTreeNode> auditTrailMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.AUDITTRIAL.getNumber()), auditTrailDetailscope, "");
            List<IDNumberTreeNode> auditTrailElimMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.AUDITTRIAL.getNumber()), auditTrailElimDetailscope, "elim");

            // Every resolved elimination audit-trail member must be a leaf. The counts must be
            // equal or the elimination side must be one; for a diff item the elimination side must
            // be at most one. For example, 4 reconciliation members with 1 elimination leaf pass.
            if (auditTrailElimMembers.stream().anyMatch(e -> !e.isLeaf())) {
                String msg = String.format(ResManager.loadKDString("抵销多选范围审计线索维度只能填写明细成员。",
                        "CheckTmplBatchImportPlugin_25", "fi-bcm-formplugin", new Object[0]),
                        DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(FALSE, msg);
            } else if (!(auditTrailMembers.size() == auditTrailElimMembers.size() || auditTrailElimMembers.size() == 1)) {
                // 抵销范围可以只有一个
                String msg = String.format(ResManager.loadKDString("抵销%1$s范围需和对账%2$s范围相同或者只能为一个%3$s%4$s成员",
                        "CheckTmplBatchImportPlugin_22", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.AUDITTRIAL.getName(),
                        DimTypesEnum.AUDITTRIAL.getName(), ResManager.loadKDString("明细",
                                "CheckTmplBatchImportPlugin_23", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.AUDITTRIAL.getName());
                return Pair.onePair(FALSE, msg);
            } else if (isDiffitem && auditTrailElimMembers.size() > 1){
                // 差额项只能设置一个明细成员
                String msg = String.format(ResManager.loadKDString("差额项%s只能设置一个明细成员。",
                        "CheckTmplBatchImportPlugin_24", "fi-bcm-formplugin", new Object[0]),
                        DimTypesEnum.AUDITTRIAL.getName());
                return Pair.onePair(FALSE, msg);
            }
            auditTrailMembers.clear();
            auditTrailElimDetailscope.clear();
        }

        // 内部交易维度范围
        List<Object> icDetailscope = detailscope.stream().filter(
                o -> DimTypesEnum.INTERCOMPANY.getNumber().equals(((Map)((Map) o).get("dimension")).get("number"))
        ).collect(Collectors.toList());
        // 内部交易维度范围 (抵销)
        List<Object> icElimDetailscope = elimdetailscope.stream().filter(
                o -> DimTypesEnum.INTERCOMPANY.getNumber().equals(((Map)((Map) o).get("elimdimension")).get("number"))
        ).collect(Collectors.toList());
        // Intercompany only has to appear on both sides; its members are not expanded or counted.
        if (icDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。",
                    "CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.INTERCOMPANY.getNumber());
            return Pair.onePair(FALSE, msg);
        } else if (icElimDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。",
                    "CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.INTERCOMPANY.getNumber());
            return Pair.onePair(FALSE, msg);
        }

        // 自定义维度范围 (dim1 - dim6)
        Set<String> cusdimNumbers = dimMap.values().stream().filter(dim -> fieldmappeds.contains(dim.getString("fieldmapped")))
                .map(dim -> dim.getString("number")).collect(Collectors.toSet());

        // Every dimension whose fieldmapped is dim1 to dim6 must appear in both scopes. Which
        // members are chosen is not checked here.
        for (String cusDimNum : cusdimNumbers) {
            List<Object> custDimDetailscope = detailscope.stream().filter(
                    o -> cusDimNum.equals(((Map)((Map) o).get("dimension")).get("number"))
            ).collect(Collectors.toList());
            // 自定义维度范围 (抵销)
            List<Object> custDimElimDetailscope = elimdetailscope.stream().filter(
                    o -> cusDimNum.equals(((Map)((Map) o).get("elimdimension")).get("number"))
            ).collect(Collectors.toList());
            if (custDimDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。",
                        "CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),
                        cusDimNum);
                return Pair.onePair(FALSE, msg);
            } else if (custDimElimDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。",
                        "CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin", new Object[0]),
                        cusDimNum);
                return Pair.onePair(FALSE, msg);
            }
        }

        return Pair.onePair(TRUE, "");
    }

    /**
     * 根据范围表述转维度成员
     *
     * @param dim
     * @param detailItems 当前维度的范围行
     * @return
     */
    private List<IDNumberTreeNode> convertToMember(Long modelId, DynamicObject dim, List<Object> detailItems, String elim) {
        // Resolves each item's anchor member, expands it by its scope code through MembRangeItem,
        // and unions the member numbers over all items. The numbers are then mapped back to tree
        // nodes, and numbers that do not resolve as standard members are left out of the result.
        List<IDNumberTreeNode> result = new ArrayList<>(16);

        Set<String> memberNums = new HashSet<>(16);
        IDNumberTreeNode dy;
        // All lookups use dim's number, not the dimension number written in the item. Callers pass
        // items already filtered to that dimension.
        String dimNumber = dim.getString("number");
        for (Object item : detailItems) {
            String dimNum = (String) ((Map) ((Map) item).get(elim + "dimension")).get("number");
            boolean isCust = false;
            String scope = (String) ((Map) item).get(elim + "scope");

            // 校验
            if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum) && !CheckTmplBatchImportPlugin.atScops.contains(scope)) {
                throw new KDBizException(ResManager.loadKDString("审计线索的成员范围只能选10或90。",
                        "CheckTmplBatchImportPlugin_46", "fi-bcm-formplugin", new Object[0]));
            }
            // sign=$@@member
            String Signs[] = ((Map) item).get(elim + "sign").toString().split("@@");
            if (Signs.length < 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign",
                        ((Map) item).get(elim + "sign")));
            }
            String signum = Signs[1]; // 成员
            // On the elimination side the marker must begin with elim. An unprefixed marker is
            // rejected even if the member exists.
            if ("elim".equals(elim) && !Signs[0].startsWith(elim)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign",
                        ((Map) item).get(elim + "sign")));
            }
            // 标准维度成员
            IDNumberTreeNode member = this.getMemberByNumCache(modelId, dimNumber, signum, false);
            // If the number is not a standard member, it is retried as a custom property member
            // using only the segment after the first colon. For example, P:a1:b looks up a1, and a
            // number without a colon is retried unchanged.
            if (member == null) {
                // 自定义维度
                signum = signum.contains(":") ? signum.split(":")[1] : signum;  // 客户-成员编码为 客户:a002
                member = this.getMemberByNumCache(modelId, dimNumber, signum, true);
                isCust = true;
            }

            // 是否存在范围
            if (member == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign",
                        ((Map) item).get(elim + "sign")));
            }

            Set<String> itemNumSet = new HashSet<>(16);
            // The scope is parsed with Integer.parseInt, so a non-numeric scope throws
            // NumberFormatException. validateBillData reports that through its generic failure
            // message.
            MembRangeItem membRangeItem = new MembRangeItem(dim.getString("membermodel")
                    , member.getId(), signum, Integer.parseInt(scope), isCust, modelId);
            // Expanded ranges are cached by genKey(""), and this cache is never cleared by the
            // class. The same anchor and scope in any later row or batch reuse the first
            // expansion.
            if (memberItemCache.containsKey(membRangeItem.genKey(""))) {
                itemNumSet.addAll(memberItemCache.get(membRangeItem.genKey("")));
            } else {
                // 解析范围内成员
                membRangeItem.matchItems(e -> itemNumSet.add(e.getNumber()));
                memberItemCache.put(membRangeItem.genKey(""), itemNumSet);
            }
            memberNums.addAll(itemNumSet);
        }

        // 成员范围
        for (String memNum : memberNums) {
            dy = this.getMemberByNumCache(modelId, dimNumber, memNum, false);
            if (dy != null) {
                result.add(dy);
            }
        }

        return result;
    }

    /**
     * 添加多选范围行
     * @param details
     * @param json
     * @param modelId
     * @param elim
     * @param tarSign
     * @param dimMap
     */
    private void createDetailScopeEntry(DynamicObjectCollection details, Object json, Long modelId, String elim, String tarSign, Map<String, DynamicObject> dimMap) {

        // The item's dimension must be one of the model's dimensions. An unknown number throws
        // with the sign text, not the dimension, in the message.
        String dimNum = (String) ((Map) ((Map) json).get(elim + "dimension")).get("number");
        DynamicObject dimension = dimMap.get(dimNum);

        if (dimension == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                    "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign",
                    ((Map) json).get(elim + "sign")));
        }

        // 添加多选范围行
        DynamicObject newEntryDetailObj = (DynamicObject) details.addNew();
        // The scope code is copied as given. Only convertToMember parses it, and only for the
        // account and audit-trail items it expands.
        newEntryDetailObj.set(tarSign + "scope", ((Map) json).get(elim + "scope"));

        // sign=$@@member
        String Signs[] = ((Map) json).get(elim + "sign").toString().split("@@");
        if (Signs.length < 2) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                    "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign",
                    ((Map) json).get(elim + "sign")));
        }
        // Only the marker part is stored in the sign field; the member is stored as an id below.
        String sign = Signs[0]; // 范围标识
        String signum = Signs[1]; // 成员
        newEntryDetailObj.set(tarSign + "sign", sign);

        // member 成员存在性校验
        IDNumberTreeNode member = this.getMemberByNumCache(modelId, dimNum, signum, false);
        if (member == null) {
            // 搜索自定义维度成员
            signum = signum.contains(":") ? signum.split(":")[1] : signum;  // 客户-成员编码为 客户:a002
            member = this.getMemberByNumCache(modelId, dimNum, signum, true);
        }
        // 是否存在成员
        if (member == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                    "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign",
                    ((Map) json).get(elim + "sign")));
        }
        newEntryDetailObj.set(tarSign + "memberid", member.getId());
        // 维度
        DynamicObject dimdy = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        dimdy.set("id", dimension.getLong("id"));
        newEntryDetailObj.set(tarSign + "dimension", dimdy);
    }

    /**
     * Replaces the template's period list with the members named in a comma-separated number
     * string. Unknown numbers are skipped without an error, so P1,XX,P3 with XX missing yields two
     * rows.
     */
    private void setPeriod(DynamicObject dyn, JSONObject period, Long modelId) {
        DynamicObjectCollection periodCol = dyn.getDynamicObjectCollection("period");
        periodCol.clear();

        String[] numbers = period.get("number").toString().split(",");
        for (String num : numbers) {
            IDNumberTreeNode periodObj = this.getMemberByNumCache(modelId, "Period", num, false);
            if (periodObj != null) {
                DynamicObject perioddyn = periodCol.addNew();
                perioddyn.set("fbasedataid_id", periodObj.getId());
            }
        }
    }

    /**
     * 获取体系id，并添加缓存
     * @param modelJson
     * @return
     */
    private Long getModeId(JSONObject modelJson) {
        // The model is found by its shownumber, not its number. A missing key, a null value or an
        // unknown number all give null, which validateBillData reports as a nonexistent model.
        if (modelJson.containsKey("shownumber") && modelJson.get("shownumber") != null) {
            String modelNumber = (String) modelJson.get("shownumber");
            Map<String, Long> modeCache = this.getCache(CACHE_MODEL_MAP);
            Long aLong = modeCache.get(modelNumber);

            if (aLong != null) {
                return aLong;
            }
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id",
                    new QFilter("shownumber", "=", modelNumber).toArray());
            if (model != null) {
                modeCache.put(modelNumber, model.getLong("id"));
                this.addCache(CACHE_MODEL_MAP, modeCache);
                // Runs only on the first miss for this model number in the batch. Later rows of
                // the same model reuse both the id and the loaded caches.
                cacheModeInfo(model.getLong("id"));
                return model.getLong("id");
            }
        }
        return null;
    }

    /**
     * 根据编码查找成员（带缓存）
     * @param modelId
     * @param dimNum
     * @param memberNum
     * @param isCus 是否自定义维度
     * @return
     */
    @SuppressWarnings("unchecked")
    private IDNumberTreeNode getMemberByNumCache(Long modelId, String dimNum, String memberNum, boolean isCus) {
        // The custom branch reads only the property-member cache. It returns null if the model,
        // the dimension or the member is absent, and it never falls back to MemberReader.
        if (isCus) {
            // 自定义维度成员先从缓存找
            Map<String, Map<String, Map<String, DynamicObject>>> memberCache = this.getCache(CACHE_PROPERTYMEMBER_MAP);
            Map<String, Map<String, DynamicObject>> mapMap = memberCache.get(modelId.toString());

            if (mapMap != null) {
                Map<String, DynamicObject> dynamicObjectMap = mapMap.get(dimNum);
                if (dynamicObjectMap != null) {
                    DynamicObject dy = dynamicObjectMap.get(memberNum);
                    if (dy != null) {
                        // A minimal node is built with only the id and number set. Callers use
                        // just getId on custom members.
                        return new IDNumberTreeNode(dy.getLong("id"), dy.getString("number"), ""
                                , -1, -1, null, null, false, null, -1l, "");
                    }
                    return null;
                }
            }

            return null;
        }

        // Standard members are cached under model number, dimension number and member number
        // joined by #, for example M1#Account#1001.
        String modelNum = MemberReader.findModelNumberById(modelId);
        String cacheKey = String.join("#", modelNum, dimNum, memberNum);
        IDNumberTreeNode node = this.memberReaderCache.get(cacheKey);

        if (node == null) {
            // NotFoundTreeNode is stored too, so a missing member is not looked up again. It is
            // turned into null below, so callers only ever see null for a miss.
            node = MemberReader.findMemberByNumber(modelNum, dimNum, memberNum);
            this.memberReaderCache.put(cacheKey, node);
        }

        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        return node;
    }

    /**
     * 维度、模板分类、自定义属性成员、分录分类 ->缓存
     *
     * @param modelId
     */
    private void cacheModeInfo(long modelId) {
        //  维度缓存
        Map<String, DynamicObjectCollection> dimCache = this.getCache(CACHE_DIM_MAP);
        // All dimensions of the model are cached with the id, number, fieldmapped and membermodel
        // columns that the scope and check-config logic read.
        DynamicObjectCollection dim = QueryServiceHelper.query("bcm_dimension", "id,number,fieldmapped,membermodel", new QFilter("model", "=", modelId).toArray());
        dimCache.put(modelId + "", dim);
        this.addCache(CACHE_DIM_MAP, dimCache);

        //  模板分类缓存
        Map<String, Long> templateCatalogCache = this.getCache(CACHE_TEMPLATECATALOG_MAP);
        QFBuilder filters = new QFBuilder("model", "=", modelId);
        // Every template catalog of the model is cached under the model id followed by the catalog
        // number.
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_checktmplcatalog", "id,number", filters.toArray());
        for (DynamicObject catalog : collection) {
            templateCatalogCache.put(modelId + catalog.getString("number"), catalog.getLong("id"));
        }
        this.addCache(CACHE_TEMPLATECATALOG_MAP, templateCatalogCache);

        //  自定义属性成员缓存
        Map<String, Map<String, Map<String, DynamicObject>>> propertyMemberCache = this.getCache(CACHE_PROPERTYMEMBER_MAP);
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,dimension.number", qFilter.toArray());
        // Property values with no dimension number are skipped. Duplicate member numbers within a
        // dimension keep the first row.
        Map<String, List<DynamicObject>> listMap = dynamicObjects.stream().filter(e -> e.getString("dimension.number") != null).collect(Collectors.groupingBy(e -> e.getString("dimension.number")));
        Map<String, Map<String, DynamicObject>> cachePropertyMem = new HashMap<String, Map<String, DynamicObject>>(16);
        listMap.forEach((key, list) ->
                cachePropertyMem.put(key, list.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e, (o11, o21) -> o11)))
        );
        propertyMemberCache.put(modelId + "", cachePropertyMem);
        this.addCache(CACHE_PROPERTYMEMBER_MAP, propertyMemberCache);

        // 分录分类缓存
        Map<String, Long> adjustCatalogMapCache = this.getCache(CACHE_ADJUSTCATALOG_MAP);
        // Only adjust catalogs that AdjustCatalogUtil's permission filter allows are cached.
        // getEntityIdByNum therefore cannot tell a catalog the user may not use from one that does
        // not exist.
        DynamicObjectCollection adjustCatalogs = QueryServiceHelper.query(
                "bcm_templatecatalog","id,number",
                new QFilter[]{AdjustCatalogUtil.getAdjustCatalogFilterWithPerm(modelId)});
        adjustCatalogs.forEach(d -> adjustCatalogMapCache.put(modelId + d.getString("number"), d.getLong("id")));
        this.addCache(CACHE_ADJUSTCATALOG_MAP, adjustCatalogMapCache);

    }

    /**
     * 模板 checkconfig - 对账配置
     * @param dyn 模板
     * @param checkconfig 对账配置数组
     * @param modelId 体系Id
     * @param diffMode 差额方向
     */
    private void getCheckConfig(DynamicObject dyn, String[] checkconfig, Long modelId, Integer diffMode) {
        // If no dimensions are cached for the model, checkconfig is left as it was. Otherwise it
        // is replaced with the joined codes.
        Map<String, DynamicObjectCollection> dimCache = this.getCache(CACHE_DIM_MAP);
        DynamicObjectCollection dim = dimCache.get(modelId.toString());

        if (dim != null){
            // check_config
            List<String> list = new ArrayList<String>(16);
            // 生成check_config
            for (String e : checkconfig){
                if (StringUtils.isNotEmpty(e)) {
                    // An item such as dim3 or AuditTrail maps straight to its code. Any other item
                    // is treated as a dimension number and translated through that dimension's
                    // fieldmapped value. Empty items, as in dim1,,dim2, are skipped.
                    if (CheckTmplBatchImportPlugin.checkconfigs.containsKey(e)) {
                        // 如果是映射字段名称，直接拿
                        list.add(CheckTmplBatchImportPlugin.checkconfigs.get(e));
                    } else {
                        // 不是映射字段名称，需要查看维度编码
                        List<String> collect = dim.stream()
                                .filter( n -> StringUtils.isNotEmpty(n.getString("fieldmapped")))
                                .filter( n -> n.getString("number").equals(e))
                                .map(n -> n.getString("fieldmapped")).collect(Collectors.toList());
                        // When no dimension matches, nothing is added. Otherwise only the first
                        // match's fieldmapped is translated. For example, a dimension numbered CUS
                        // whose fieldmapped is dim3 contributes 3.
                        list.addAll(collect.isEmpty() ? collect : Collections.singleton(CheckTmplBatchImportPlugin.checkconfigs.get(collect.get(0))));
                    }
                }
            }
            dyn.set("checkconfig", Joiner.on(",").join(list));
        }
    }

    /**
     * 根据编码 (体系id+编码 作为key) 去缓存里找id
     * @param dataJson
     * @param modelId
     * @param cacheKey
     * @return number -> id
     */
    private Long getEntityIdByNum(JSONObject dataJson, Long modelId, String cacheKey) {
        // Only the cache is consulted, never the database. A missing or null number, or a key not
        // cached for this model, returns null.
        if (dataJson.containsKey("number") && dataJson.get("number") != null) {
            String number = (String) dataJson.get("number");

            Map<String, Long> cacheMap = this.getCache(cacheKey);
            if (cacheMap.containsKey(modelId.toString() + number)) {
                return cacheMap.get(modelId.toString() + number);
            }
        }
        return null;
    }

    /**
     * 模板唯一性校验
     * @param data
     * @param modelId
     * @param type - name / number
     * @return
     */
    private QFilter[] getUniqueFilters(JSONObject data, Long modelId, String type) {
        // The number filter is always built but returned only for the number type. The name type
        // pairs the model filter with the flattened, trimmed name, computed the same way as in
        // validateBillData.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter numQf = new QFilter("number", "=", data.get("number"));
        if ("number".equals(type)) {
            return new QFilter[] { modelFilter, numQf };
        }
        Object name = data.get("name");
        String nameStr;
        if (name instanceof Map) {
            nameStr = LocaleString.fromMap((Map)name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }
        QFilter nameQf = new QFilter("name", "=", nameStr);
        return new QFilter[] { modelFilter, nameQf };
    }

    /**
     * 维度是否存在
     * @param modelId
     * @param dimNum
     * @return
     */
    private boolean isExistDimension(Long modelId, String dimNum) {
        // The model number is resolved through MemberReader on every call. setEntryentity calls
        // this once per dimension-bound field of every entry row.
        return MemberReader.isExistDimension(MemberReader.findModelNumberById(modelId), dimNum);
    }

}
