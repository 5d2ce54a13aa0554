/*
 * Validates and imports linkage mapping records for a consolidation model through the platform's
 * import plugin hooks. beforeImportData validates one record: it resolves the model, templates,
 * dimension members, group weights, effective dates, scenarios and applicable entities. Along the
 * way it replaces JSON references in the record map with loaded DynamicObjects and stores the
 * model id and the prepared effective-date, scenario and applicable-entity rows in instance
 * fields. importData then picks add, override or override-and-add from the option's import type
 * and saves inside a transaction. It builds the saved object from the mutated map and those
 * fields, so it depends on validation having run first for the same record.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.ApplyEntityHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Instance fields carry per-record state from beforeImportData to importData; each validation run
 * overwrites them, so the two hooks must be called in that order for one record before the next
 * record is validated.
 */
public class LinkageMappingImport implements IImportPlugin {
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String ACCOUNT = "account";
    private static final String MY_COMPANY = "mycompany";
    private static Log log = LogFactory.getLog(LinkageMappingImport.class);
    /**
     * Effective-date rows produced by checkeffectivedate, each holding applytype, yearscope and
     * the resolved effectiveyear and effectiveperiod members; buildEffectiveData copies them into
     * the "effective" entry.
     */
    private List<Map<String, Object>> effectivedate;
    /**
     * Scenario rows produced by checkScenarios; their keys are the field names of the "scenarios"
     * entry, because buildApply copies every key straight onto a new row.
     */
    private List<Map<String, Object>> scenarioList;
    /**
     * Applicable-entity rows produced by checkApplyEntity, holding either an entity member stub or
     * a property and property-value stub pair; buildApply copies them into the "applyentity"
     * entry.
     */
    private List<Map<String, Object>> applyEntityList;
    private String entityName = "bcm_linkagemapping";
    /**
     * Stays 0 until invalidate finds the model; every member query, the duplicate check in
     * getUniqueFilters and the saved model field read it afterwards.
     */
    private Long modelId = 0L;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        boolean check;
        try {
            // Any exception thrown during validation is logged as full stack text and the record
            // is rejected, so one malformed record does not stop the whole import.
            check = invalidate(data, importlogs);
        } catch (Exception e) {
            // 防止异常没有被捕获
            importlogs.add(new ImportLog(printError(e)));
            return false;
        }
        return check;
    }

    private String printError(Throwable t) {
        return ThrowableHelper.toString(t);
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, adding exactly one log
     * entry and returning false. As it goes, it overwrites entry fields in data with loaded
     * DynamicObjects (template, account, changetype, mycompany, intercompany, audittrial,
     * userdefinedN). It also fills the effectivedate, scenarioList and applyEntityList fields that
     * buildDyn reads later.
     */
    private boolean invalidate(Map<String, Object> data, List<ImportLog> importlogs) {
        String number = (String) data.get(NUMBER);
        String name = (String) data.get("name");
        if (StringUtils.isBlank(number) || StringUtils.isBlank(name)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("名称或编码不能为空。",
                    "LinkageMappingImport_1", FI_BCM_FORMPLUGIN, new Object[0])));
            return false;
        }
        // checkStrLenth returns true when the text is too long, so a number or name of 51
        // characters fails and one of exactly 50 passes.
        if (checkStrLenth(number, 50) || checkStrLenth(name, 50)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("名称或编码不能超过50个字符。",
                    "LinkageMappingImport_2", FI_BCM_FORMPLUGIN, new Object[0])));
            return false;
        }
        if (!BCMNumberRule.checkNumber(number)) {
            String msg = ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，"
                    + "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "LinkageMappingImport_3", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        JSONObject modelJson = (JSONObject) data.get(MODEL);
        if (null == modelJson || modelJson.isEmpty()) {
            String msg = ResManager.loadKDString("体系不能为空！",
                    "LinkageMappingImport_4", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        // The model is found by its shownumber; a model JSON without that key still reaches this
        // lookup and fails with the "not found" message.
        DynamicObject model = getModelData(data);
        if (model == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的体系编码。",
                    "LinkageMappingImport_5", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        // The model id is stored before the entry loop because every template and member lookup
        // below filters on it.
        modelId = model.getLong("id");

        // The same entryentity value is read both as a List of maps and as a JSONArray, which
        // works because a fastjson JSONArray is a List. The value is expected to be present; any
        // cast or iteration error is caught and logged by beforeImportData.
        List<Map<String, Object>> entryentityJson = (List<Map<String, Object>>) data.get("entryentity");
        // groupNums collects the distinct group numbers, and grpWeightMap sums the weights per
        // group. The dimension cache maps an entry field key to a number-to-member map and is
        // shared across all rows, so each dimension is queried once per record.
        Set<Integer> groupNums = new HashSet<>(20);
        Map<Integer, Integer> grpWeightMap = new HashMap<>();
        Map<String, Map<String, DynamicObject>> checkDimensionMemberCache = new HashMap<>();
        // All templates referenced by any entry are loaded in one query and keyed by number, so
        // the per-row check below is a map lookup.
        Map<String, DynamicObject> tempCache = getCache("bcm_templateentity", (JSONArray) data.get("entryentity"), "template", modelId);
        for (Map<String, Object> entryJson : entryentityJson) {
            Map<String, Object> dataJson = entryJson;
            // A missing group name, or one longer than 10 characters, rejects the record; an empty
            // string still passes this check.
            if (dataJson.get("groupname") == null || ((String) dataJson.get("groupname")).length() > 10) {
                importlogs.add(new ImportLog("组名应在1-10个字符以内"));
                return false;
            }
            JSONObject templateJson = (JSONObject) dataJson.get("template");

            if (null != templateJson) {
                String tempnumber = templateJson.getString(NUMBER);
                DynamicObject template = tempCache.get(tempnumber);
                if (template == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat(ResManager.loadKDString("模板的编码不存在。",
                            "LinkageMappingImport_6", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_3", FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                // 判断是否对该模板无权限
                if (isNoPermTemplate(modelId, template.getLong("id"))) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("模板编码（%s）为“无权”或“只读”状态，不可导入。", "LinkageMappingImport_7", FI_BCM_FORMPLUGIN, new Object[]{tempnumber})));
                    return false;
                }
                // The JSON reference is swapped for the loaded template so buildEntryentityData
                // can set it directly; rows without a template get an explicit null.
                dataJson.put("template", template);
            } else {
                dataJson.put("template", null);
            }


            // 判断科目成员
            DynamicObject account = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, ACCOUNT, "Account");
            if (account == null) {
                importlogs.add(new ImportLog("科目成员在系统中不存在"));
                return false;
            }
            dataJson.put(ACCOUNT, account);
            // 判断变动类型成员
            if (MemberReader.isExistChangeTypeDimension(modelId)) {
                // A change type member must exist and also be a leaf, so buildEntryentityData
                // always stores it with range 10.
                DynamicObject changeType = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "changetype", "ChangeType");
                if (null == changeType) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("变动类型成员的编码在系统中不存在。",
                            "LinkageMappingImport_8", FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                if (!changeType.getBoolean("isleaf")) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("变动类型成员必须是明细节点。",
                            "LinkageMappingImport_9", FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                dataJson.put("changetype", changeType);
            }

            // This existence query runs once per entry row; when the model has no MyCompany
            // dimension the field is neither checked nor replaced, and buildEntryentityData then
            // skips it.
            if (QueryServiceHelper.exists("bcm_dimension", new QFilter(MODEL, "=", modelId).and(NUMBER, "=", "MyCompany").toArray())) {
                // 判断我方组织成员
                DynamicObject myCompany = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, MY_COMPANY, "MyCompany");
                if (myCompany == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("我方组织成员在系统中不存在",
                            "LinkageMappingImport_10", FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                dataJson.put(MY_COMPANY, myCompany);
            }

            // 判断往来组织成员
            DynamicObject icCompany = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "intercompany", "InternalCompany");
            if (icCompany == null) {
                importlogs.add(new ImportLog(ResManager.loadResFormat("往来组织成员在系统中不存在",
                        "LinkageMappingImport_11", FI_BCM_FORMPLUGIN, new Object[0])));
                return false;
            }
            dataJson.put("intercompany", icCompany);
            // 判断审计线索成员
            if (MemberReader.isExistAuditTrailDimension(modelId)) {
                DynamicObject att = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "audittrial", "AuditTrail");
                if (att == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("审计线索成员在系统中不存在",
                            "LinkageMappingImport_12", FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                // datasource is available here because getCheckDimensionMemberCache adds it to the
                // select list for the audit trail member entity.
                int datasource = att.getInt("datasource");
                //数据源不能为报表录入、表间调整、自动计算
                if (DataSourceEnum.REPORTENTRY.getCode() == datasource
                        || DataSourceEnum.TABLEADJUSTMENT.getCode() == datasource
                        || DataSourceEnum.AUTOMATICCALCULATION.getCode() == datasource) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("审计线索成员不符合分录调整的审计线索要求",
                            "LinkageMappingImport_13", FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                dataJson.put("audittrial", att);
            }
            // 自定义维度
            Map<String, String> dimensionMap = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
            int i = 1;
            for (String dimKey : dimensionMap.keySet()) {
                DynamicObject userdefine = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "userdefined" + i, dimKey);
                if (ObjectUtils.isEmpty(userdefine)) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("自定义维度%s编码不存在",
                            "LinkageMappingImport_14", FI_BCM_FORMPLUGIN, new Object[]{i})));
                    return false;
                }
                // The counter is advanced only after a successful put, so the next dimension key
                // reads the next numbered field.
                dataJson.put("userdefined" + i++, userdefine);
            }
            //检查权重
            Integer grpnum = getNumber(dataJson.get("groupnum"));
            if (grpnum == null || grpnum < 1 || grpnum > 10) {
                importlogs.add(new ImportLog(ResManager.loadResFormat("分组编码不正确，编码只能是1-10的数字。",
                        "LinkageMappingImport_15", FI_BCM_FORMPLUGIN, new Object[0])));
                return false;
            }
            Integer weight = getNumber(dataJson.get("weight"));
            String linkagetype = (String) dataJson.get("linkagetype");
            // Rows with linkage type "3" have weight and operator cleared and take no part in the
            // group weight sum. Every other row needs a weight from 1 to 100 and a non-empty
            // operator.
            if ("3".equals(linkagetype)) {
                dataJson.put("weight", null);
                dataJson.put("operator", null);
            } else {
                if (weight == null || weight < 1 || weight > 100) {
                    importlogs.add(new ImportLog("联动类型为“目标”," + "权重需要填写数值1-100"));
                    return false;
                }
                if (ObjectUtils.isEmpty(dataJson.get("operator"))) {
                    importlogs.add(new ImportLog("联动类型为“目标”," + "影响不能为空"));
                    return false;
                }
            }
            // 计算权重和
            grpWeightMap.compute(grpnum, (k, v) -> {
                if ("3".equals(linkagetype)) {
                    return v;
                }
                return v == null ? weight : (weight + v);
            });
            groupNums.add(grpnum);
        }
        // At least two distinct group numbers must appear across all rows, whatever their linkage
        // types.
        if (groupNums.size() < 2) {
            importlogs.add(new ImportLog("至少需要两组数据"));
            return false;
        }
        // 检查联动类型为目标的组权重和
        Iterator<Map.Entry<Integer, Integer>> iter = grpWeightMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Integer> entry = iter.next();
            Integer value = entry.getValue();
            if (value == null || value == 100) {
                continue;
            }
            Integer key = entry.getKey();
            importlogs.add(new ImportLog("组" + key + "目标权重和不等于100"));
            return false;
        }
        // These three checks also rebuild the instance lists used at save time. Effective dates
        // and applicable entities may be empty, but at least one scenario is required.
        String msg = checkeffectivedate(data);
        if (StringUtils.isNotEmpty(msg)) {
            importlogs.add(new ImportLog(msg));
            return false;
        }
        String msgScene = checkScenarios(data);
        if (StringUtils.isNotEmpty(msgScene)) {
            importlogs.add(new ImportLog(msgScene));
            return false;
        }
        String msgApplyEntity = checkApplyEntity(data);
        if (StringUtils.isNotEmpty(msgApplyEntity)) {
            importlogs.add(new ImportLog(msgApplyEntity));
            return false;
        }
        checkDimensionMemberCache.clear();
        return true;
    }

    /**
     * Each row needs entityisexcept, entitynum and entityrange. entitynum is either an entity
     * member number or a "property:value" code pair, and each resolved row is stored with a
     * sequence starting at 1.
     */
    private String checkApplyEntity(Map<String, Object> data) {
        // The list is reset on every call, so a record without applyentity rows cannot inherit the
        // previous record's rows.
        applyEntityList = new ArrayList<>(16);
        JSONArray entityJson = (JSONArray) data.get("applyentity");
        if (entityJson == null || entityJson.isEmpty()) {
            return "";
        }
        //查询组织属性
        DynamicObjectCollection entityProperty = ApplyEntityHelper.getSysProperty(modelId, "Entity");
        // Properties and property values are indexed by number; when two share a number, the first
        // returned is kept.
        Map<String, DynamicObject> propertyMap = entityProperty.stream().collect(Collectors.toMap(k -> k.getString(NUMBER), v -> v, (v1, v2) -> v1));
        //查询组织属性值
        DynamicObjectCollection entityPropertyValue = ApplyEntityHelper.getSysPropertyValue(modelId, "Entity");
        Map<String, DynamicObject> propertyValueMap = entityPropertyValue.stream().collect(Collectors.toMap(k -> k.getString(NUMBER), v -> v, (v1, v2) -> v1));
        String modelNumber = MemberReader.findModelNumberById(modelId);
        int seq = 1;
        for (Object item : entityJson) {
            Object isexcept = ((JSONObject) item).get("entityisexcept");
            Object entitynum = ((JSONObject) item).get("entitynum");
            Object entityrange = ((JSONObject) item).get("entityrange");
            if (ObjectUtils.isEmpty(isexcept) || ObjectUtils.isEmpty(entitynum) || ObjectUtils.isEmpty(entityrange)) {
                return ResManager.loadKDString("适用组织填写不完整。", "LinkageMappingImport_16", FI_BCM_FORMPLUGIN, new Object[0]);
            }
            Map<String, Object> rowObj = new HashMap<>(16);
            rowObj.put("seq", seq++);
            rowObj.put("entityisexcept", isexcept);
            rowObj.put("entityrange", entityrange);
            //判断entitynum里是否有冒号
            if (entitynum.toString().contains(":")) {
                //有冒号，走自定义属性查询
                String[] split = entitynum.toString().split(":");
                DynamicObject property = propertyMap.get(split[0]);
                DynamicObject propertyValue = propertyValueMap.get(split[1]);
                if (propertyValue == null || property == null) {
                    return ResManager.loadKDString("适用组织的“自定义属性”的编码填写不正确。", "LinkageMappingImport_17", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                //给属性及属性值对象赋值
                DynamicObject propertyDyn = BusinessDataServiceHelper.newDynamicObject("bcm_definedproperty");
                propertyDyn.set("id", property.getLong("id"));
                rowObj.put("property", propertyDyn);
                DynamicObject propertyValueDyn = BusinessDataServiceHelper.newDynamicObject("bcm_definedpropertyvalue");
                propertyValueDyn.set("id", propertyValue.getLong("id"));
                rowObj.put("propertyvalue", propertyValueDyn);
            } else {
                //无冒号，走正常编码查询流程
                IDNumberTreeNode entityTreeNode = MemberReader.findEntityMemberByNum(modelNumber, entitynum.toString());
                if (entityTreeNode == IDNumberTreeNode.NotFoundTreeNode) {
                    return ResManager.loadKDString("适用组织的“编码”填写不正确。", "LinkageMappingImport_18", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                DynamicObject entityDyn = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
                entityDyn.set("id", entityTreeNode.getId());
                rowObj.put("entitymeb", entityDyn);
            }
            applyEntityList.add(rowObj);
        }
        return "";
    }

    /**
     * Scenarios are mandatory. Each row needs isexcept, scenarioscope and a scenariomeb carrying a
     * number that exists in the model's scenario tree. The resolved rows get sequences 1, 2, 3,
     * and so on.
     */
    private String checkScenarios(Map<String, Object> data) {
        scenarioList = new ArrayList<>(16);
        JSONArray scenariosJson = (JSONArray) data.get("scenarios");
        if (scenariosJson == null || scenariosJson.isEmpty()) {
            return ResManager.loadKDString("适用情景不能为空。", "LinkageMappingImport_19", FI_BCM_FORMPLUGIN, new Object[0]);
        }
        int seq = 1;
        for (Object entryJson : scenariosJson) {
            Object isexcept = ((JSONObject) entryJson).get("isexcept");
            Object scenariomeb = ((JSONObject) entryJson).get("scenariomeb");
            Object scope = ((JSONObject) entryJson).get("scenarioscope");
            if (ObjectUtils.isEmpty(isexcept) || ObjectUtils.isEmpty(scenariomeb) || ObjectUtils.isEmpty(scope)) {
                return ResManager.loadKDString("适用情景填写不完整。", "LinkageMappingImport_20", FI_BCM_FORMPLUGIN, new Object[0]);
            }
            String sceneNum = ((JSONObject) scenariomeb).getString(NUMBER);
            if (StringUtils.isEmpty(sceneNum)) {
                return ResManager.loadKDString("适用情景填写不完整。", "LinkageMappingImport_20", FI_BCM_FORMPLUGIN, new Object[0]);
            }

            IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId), sceneNum);
            if (scene == IDNumberTreeNode.NotFoundTreeNode) {
                return ResManager.loadKDString("系统中不存在导入的情景编码。", "LinkageMappingImport_21", FI_BCM_FORMPLUGIN, new Object[0]);
            }

            Map<String, Object> rowObj = new HashMap<>(16);
            rowObj.put("seq", seq);
            rowObj.put("isexcept", isexcept);
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
            member.set("id", scene.getId());
            rowObj.put("scenariomeb", member);
            rowObj.put("scenarioscope", scope);
            seq++;
            scenarioList.add(rowObj);
        }
        // 判断情景成员可用数据是否为空
        return checkEffectiveScenario(scenarioList);
    }

    /**
     * Each row is expanded into the (id, number) members its scope covers, using
     * MembRangeItem.matchItems. Applicable rows add to one set and exclusion rows to another, and
     * the exclusions are then removed. Example: "all members under S1" yields {A, B}; excluding A
     * leaves {B}, which passes, but excluding both A and B leaves an empty set and returns the
     * error.
     */
    private String checkEffectiveScenario(List<Map<String, Object>> settings) {
        if (!settings.isEmpty()) {
            // key=membkey ,value = [(membid, membnumber) ...]
            Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);
            Set<Pair<Long, String>> applyScenarios = new HashSet<>(16);
            Set<Pair<Long, String>> noScenarios = new HashSet<>(16);
            settings.forEach(map -> {
                IDNumberTreeNode sceneTreeNode = MemberReader.findScenaMemberById(modelId, ((DynamicObject) map.get("scenariomeb")).getLong("id"));
                // A non-leaf member with the single-member scope (RangeEnum.VALUE_10) contributes
                // nothing. If every row is like that, the applicable set stays empty and the check
                // fails.
                if (!sceneTreeNode.isLeaf() && (Integer.parseInt(map.get("scenarioscope").toString()) == RangeEnum.VALUE_10.getValue())) {
                    // 非明细节点选单个时跳过
                    return;
                }
                MembRangeItem item = new MembRangeItem("bcm_scenemembertree", ((DynamicObject) map.get("scenariomeb")).getLong("id"), ((DynamicObject) map.get("scenariomeb")).getString(NUMBER),
                        Integer.parseInt(map.get("scenarioscope").toString()), false, modelId);
                String key = item.genKey("");
                // Expansions are cached by the item's key, so repeated member and scope
                // combinations are expanded only once.
                Set<Pair<Long, String>> nums = membRangeItemCache.computeIfAbsent(key, v -> {
                    Set<Pair<Long, String>> numberSet = new HashSet<>(16);
                    item.matchItems(c -> {
                        numberSet.add(Pair.onePair(c.getId(), c.getNumber()));
                    });
                    return numberSet;
                });
                if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(map.get("isexcept").toString())) {
                    applyScenarios.addAll(nums);
                } else {
                    noScenarios.addAll(nums);
                }
            });
            applyScenarios.removeAll(noScenarios);
            if (applyScenarios.isEmpty()) {
                return ResManager.loadKDString("情景解析后为空，请检查配置。",
                        "LinkageMappingImport_22", FI_BCM_FORMPLUGIN, new Object[0]);
            }
        }
        return "";
    }

    /**
     * Returns null for null input or for anything Integer.parseInt rejects, such as "1.5" or "x",
     * so callers only need a null check.
     */
    private Integer getNumber(Object obj) {
        Integer res = null;
        try {
            if (obj != null) {
                res = Integer.parseInt(obj.toString());
            }
        } catch (Exception ignore) {
        }
        return res;
    }

    /**
     * Rows with both applytype and yearscope empty are skipped, but a row with only one of them
     * fails. The year and period are each optional, but at least one must be given, and both are
     * resolved from batch-loaded caches by number. A missing or empty "effective" array is
     * accepted and leaves the list empty.
     */
    private String checkeffectivedate(Map<String, Object> data) {
        effectivedate = new ArrayList<>();
        JSONArray effectiveJson = (JSONArray) data.get("effective");
        if (effectiveJson == null || effectiveJson.size() <= 0) {
            return "";
        }
        // Each of these two queries loads every year or period number referenced by the array at
        // once.
        Map<String, DynamicObject> effectiveyearCache = getCache("bcm_fymembertree", effectiveJson,
                "effectiveyear", modelId);
        Map<String, DynamicObject> effectiveperiodCache = getCache("bcm_periodmembertree", effectiveJson,
                "effectiveperiod", modelId);
        for (Object entryJson : effectiveJson) {
            Map<String, Object> effectivedateMap = new HashMap<>();
            final Object applytype = ((JSONObject) entryJson).get("applytype");
            final Object yearscope = ((JSONObject) entryJson).get("yearscope");
            if (ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)) {
                continue;
            } else {
                if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
                    return ResManager.loadKDString("分组名称，财年范围不能为空", "LinkageMappingImport_23",
                            FI_BCM_FORMPLUGIN, new Object[0]);
                }
            }
            effectivedateMap.put("applytype", applytype);
            effectivedateMap.put("yearscope", yearscope);
            final JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
            final JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
            DynamicObject year = null;
            DynamicObject period = null;
            if (null != yearJson) {
                year = effectiveyearCache.get(yearJson.getString(NUMBER));
                if (year == null) {
                    return ResManager.loadResFormat(ResManager.loadKDString("财年编码不存在", "LinkageMappingImport_24", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_4", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                effectivedateMap.put("effectiveyear", year);
            }
            if (null != periodJson) {
                period = effectiveperiodCache.get(periodJson.getString(NUMBER));
                if (period == null) {
                    return ResManager.loadResFormat(ResManager.loadKDString("期间编码不存在", "LinkageMappingImport_25", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_5", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                effectivedateMap.put("effectiveperiod", period);
            }
            if (ObjectUtils.isEmpty(year) && ObjectUtils.isEmpty(period)) {
                return ResManager.loadKDString("财年期间不能都为空", "LinkageMappingImport_26",
                        FI_BCM_FORMPLUGIN, new Object[0]);
            }
            effectivedate.add(effectivedateMap);
        }
        return "";
    }

    /**
     * 单条查询维度成员
     */
    @Deprecated
    private DynamicObject checkDimensionMember(Map<String, Object> data, String dimensionnumber) {
        JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
        if (null != scenJson && !scenJson.isEmpty()) {
            switch (dimensionnumber) {
                case "intercompany":
                    dimensionnumber = "InternalCompany";
                    break;
                case "audittrial":
                    dimensionnumber = "audittrail";
                    break;
                default:
            }
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);
            String select = "id,isleaf,name,number"
                    + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? ",dimension" : "");
            return BusinessDataServiceHelper.loadSingleFromCache(entity, select,
                    new QFilter(MODEL, "=", modelId).and(NUMBER, "=", scenJson.get(NUMBER)).toArray());
        }
        return null;
    }

    /**
     * 维度成员忽略共享
     */
    private DynamicObject getCheckDimensionMemberCache(Map<String, Map<String, DynamicObject>> checkDimensionMemberCache,
                                                       List<Map<String, Object>> entryentityJson, Map<String, Object> data, String dimensionnumber, String dimKey) {

        if (!MapUtils.isNotEmpty(data) || data.get(dimensionnumber) == null) {
            return null;
        }
        JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
        String key = scenJson.getString(NUMBER);

        // A cache hit returns the map lookup even when it is null, so a number that failed to load
        // fails the same way on every row.
        if (checkDimensionMemberCache.containsKey(dimensionnumber)) {
            // 同维度
            Map<String, DynamicObject> dyMap = checkDimensionMemberCache.get(dimensionnumber);
            return dyMap.get(key);
        }

        Set numberSet = new HashSet();
        if (entryentityJson == null) {
            numberSet.add(key);
        } else {
            // 一次查出所有分录中该维度的成员
            String finalDimensionnumber = dimensionnumber;
            // Rows lacking the field contribute a null number through the empty JSONObject
            // default, so the IN set may contain null.
            numberSet = entryentityJson.stream().map(r -> ((JSONObject) r.getOrDefault(finalDimensionnumber, new JSONObject())).get(NUMBER)).collect(Collectors.toSet());
        }


        // The original field key is kept for caching because dimensionnumber is rewritten below to
        // the dimension number.
        String dimenNumberKey = dimensionnumber;
        switch (dimensionnumber) {
            case "intercompany":
                dimensionnumber = "InternalCompany";
                break;
            case "audittrial":
                dimensionnumber = "audittrail";
                break;
        }

        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);

        String select = "id,isleaf,name,number" + ",storagetype"
                + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? ",dimension" : "");
        if ("bcm_audittrialmembertree".equalsIgnoreCase(entity)) {
            select += ",datasource";
        }

        QFBuilder qb = new QFBuilder(MODEL, "=", modelId).and(NUMBER, "in", numberSet);
        // Excluding shared-storage members makes a number resolve to its primary member instead of
        // a shared copy; entity tree members are exempt from this filter.
        if (!"bcm_entitymembertree".equalsIgnoreCase(entity)) {
            qb.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());

            if ("bcm_userdefinedmembertree".equalsIgnoreCase(entity)) {
                // All user-defined dimensions use one member entity, so the dimension number
                // decides which dimension's member matches.
                qb.add("dimension.number", "=", dimKey);
            }
        }

        DynamicObject[] dyArray = BusinessDataServiceHelper.load(entity, select, qb.toArray());
        Map<String, DynamicObject> collect = new HashMap<>(dyArray.length);
        for (DynamicObject dy : dyArray) {
            // If a number matches more than one loaded member, the first one in load order is
            // kept.
            collect.computeIfAbsent(dy.getString(NUMBER), a -> dy);
        }

        checkDimensionMemberCache.put(dimenNumberKey, collect);

        return collect.get(key);
    }

    /**
     * A null string counts as too long, so a missing value is rejected like an overlong one.
     */
    private boolean checkStrLenth(String name, int length) {
        if (name == null) {
            return true;
        }
        return name.length() > length;
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        String action = (String) option.get("importtype");
        switch (action) {
            case "overridenew":// 覆盖并新增
                return overridenew(data, option, importlogs);
            case "override":// 覆盖
                return override(data, option, importlogs);
            case "new":// 新增
                return addNew(data, option, importlogs);
            default:
                break;
        }
        return new ArrayList<>();
    }

    /**
     * 新增
     * 编码已存在时不新增
     */
    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        DynamicObjectCollection temp = QueryServiceHelper.query(entityName, "id",
                getUniqueFilters(data));
        try (TXHandle tx = TX.required()) {
            try {
                if (temp != null && !temp.isEmpty()) {
                    String msg = ResManager.loadKDString("编码存在重复，无法新增",
                            "LinkageMappingImport_27", FI_BCM_FORMPLUGIN, new Object[0]);
                    importlogs.add(new ImportLog(msg));
                } else {
                    DynamicObject newDyn = buildDyn(data, option, importlogs, false);
                    // 保存对象
                    if (newDyn != null) {
                        // The save returns the saved objects, and the id of the single saved
                        // record is reported as the success result.
                        DynamicObject[] sucessIds = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{newDyn});
                        success.add(sucessIds[0].get("id"));
                    }
                }
            } catch (Exception e) {
                // The transaction is marked for rollback before the exception is rethrown, so a
                // failure in building or saving leaves no partial write; the caller receives the
                // exception.
                tx.markRollback();
                throw e;
            }
        }
        return success;

    }

    /**
     * 覆盖
     * 直接删除，然后新增
     */
    private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                boolean isModify = deleteRepeatData(data);
                if (isModify) {
                    DynamicObject newDyn = buildDyn(data, option, importlogs, true);
                    // 保存对象
                    if (newDyn != null) {
                        DynamicObject[] sucessIds = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{newDyn});
                        success.add(sucessIds[0].get("id"));
                    }
                } else {
                    String msg = ResManager.loadKDString("本条数据不存在，覆盖失败",
                            "LinkageMappingImport_28", FI_BCM_FORMPLUGIN, new Object[0]);
                    importlogs.add(new ImportLog(msg));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;
    }

    /**
     * 覆盖并新增
     */
    private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option,
                                     List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                boolean isModify = deleteRepeatData(data);
                DynamicObject newDyn = buildDyn(data, option, importlogs, isModify);
                // 保存对象
                if (newDyn != null) {
                    DynamicObject[] sucessIds = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{newDyn});
                    success.add(sucessIds[0].get("id"));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;
    }

    /**
     * loadSingle serves as the existence test; when a match is found, every record matching the
     * same model and number filters is deleted, and true is returned.
     */
    public boolean deleteRepeatData(Map<String, Object> data) {
        QFilter[] filters = getUniqueFilters(data);
        DynamicObject createData = BusinessDataServiceHelper.loadSingle(entityName, "id,creator,createtime", filters);
        if (createData != null) {
            DeleteServiceHelper.delete(entityName, filters);
            return true;
        }
        return false;
    }

    /**
     * Model id plus number form the uniqueness key for add, override and delete. modelId comes
     * from the preceding validation of this record.
     */
    private QFilter[] getUniqueFilters(Map<String, Object> data) {
        QFilter modelFilter = new QFilter(MODEL, "=", modelId);
        QFilter nameQf = new QFilter(NUMBER, "=", data.get(NUMBER));
        QFilter[] filters = new QFilter[]{modelFilter, nameQf};
        return filters;
    }

    /**
     * A localized name map is flattened to its LocaleString text and trimmed, and a missing status
     * defaults to 0. The object is then filled in order: entry rows, effective dates, scenarios
     * with applicable entities, and finally the modifier and modify time from the current request.
     */
    private DynamicObject buildDyn(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs,
                                   boolean isModify) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        Object name = data.get("name");
        if (name instanceof Map) {
            dyn.set("name", LocaleString.fromMap((Map<String, String>) name).toString().trim());
        } else {
            dyn.set("name", name.toString().trim());
        }
        dyn.set(NUMBER, data.get(NUMBER));
        dyn.set(MODEL, modelId);
        dyn.set("status", data.get("status") == null ? 0 : data.get("status"));
        dyn.set("description", data.get("description"));
        // 保存子表信息
        dyn = buildEntryentityData(data, dyn, importlogs);
        if (dyn == null) {
            return dyn;
        }
        buildEffectiveData(data, dyn, importlogs);
        buildApply(data, dyn, importlogs);
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        return dyn;
    }

    /**
     * Collects the number under entryKey from each array element and loads all matches in the
     * model with one IN query, keyed by number with the first kept. When no element has the key,
     * it runs no query and returns an empty map.
     */
    private Map<String, DynamicObject> getCache(String entityName, JSONArray entryentityJson, String entryKey,
                                                Long modelId) {
        Map<String, DynamicObject> resultMap = new HashMap<>();
        Set queryParam = new HashSet();
        for (Object entryJson : entryentityJson) {
            final JSONObject dataJson = (JSONObject) entryJson;
            final JSONObject jsonObject = (JSONObject) dataJson.get(entryKey);
            if (null != jsonObject) {
                queryParam.add(jsonObject.getString(NUMBER));
            }
        }
        if (CollectionUtils.isNotEmpty(queryParam)) {
            QFilter q = new QFilter(NUMBER, "in", queryParam);
            QFilter f = new QFilter(MODEL, "=", modelId);
            final Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityName, "id,number",
                    new QFilter[]{q, f});
            if (map != null) {
                map.values().forEach(r -> {
                    DynamicObject object = resultMap.computeIfAbsent(r.getString(NUMBER), a -> r);
                });
            }

        }
        return resultMap;
    }

    /**
     * The read-only and no-permission template id set is cached in ThreadCache per model, so the
     * permission lookup runs once per thread and model rather than once per row.
     */
    private boolean isNoPermTemplate(long modelId, long templateId) {
        Set<Long> noPermTemplateSet = (Set<Long>) ThreadCache.get("templatePerm" + modelId, () ->
                PermClassCache.getPermClassIds(modelId, "bcm_templateentity",
                        new DataTypeEnum[]{DataTypeEnum.READ, DataTypeEnum.NO}));
        return noPermTemplateSet.contains(templateId);
    }

    /**
     * Creates one entry row per JSON entry, reading the DynamicObjects that invalidate placed in
     * the map. Each row also gets a dimshow text made of one "【label！member】 " segment per
     * dimension present.
     */
    private DynamicObject buildEntryentityData(Map<String, Object> data, DynamicObject dyn,
                                               List<ImportLog> importlogs) {
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("entryentity");
        JSONArray entryentityJson = (JSONArray) data.get("entryentity");
        if (entryentityJson == null) {
            return dyn;
        }
        for (Object entryJson : entryentityJson) {
            DynamicObject newEntryObj = entry.addNew();
            final JSONObject dataJson = (JSONObject) entryJson;
            List<String> dimShows = new ArrayList<>(10);
            newEntryObj.set("template", dataJson.get("template"));
            newEntryObj.set("groupnum", dataJson.get("groupnum"));
            newEntryObj.set("groupname", dataJson.get("groupname"));
            newEntryObj.set("linkagetype", dataJson.get("linkagetype"));
            newEntryObj.set("weight", dataJson.getInteger("weight"));
            newEntryObj.set("operator", dataJson.get("operator"));
            // The range code is 10 for a leaf member and 90 for a non-leaf; the first assignment
            // is immediately replaced by the leaf test.
            newEntryObj.set("accountrange", 10);
            final DynamicObject account = (DynamicObject) dataJson.get(ACCOUNT);
            newEntryObj.set("accountrange", account.getBoolean("isleaf") ? 10 : 90);
            newEntryObj.set(ACCOUNT, account);
            String rangeText = getRangeText(account);
            // For a non-leaf member, the range text template has its %s replaced by the member
            // name; for a leaf member, the bare name is used.
            String dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("科目", "LinkageMappingImport_29", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_9", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
                    + (!rangeText.isEmpty() ? String.format(rangeText, account.get("name")) : account.get("name")) + "】 ";
            dimShows.add(dimShow);

            // A change type is always a leaf after validation, so its range is fixed at 10.
            if (MemberReader.isExistChangeTypeDimension(modelId) && dataJson.get("changetype") instanceof DynamicObject) {
                newEntryObj.set("changetyperange", 10);
                final DynamicObject changetype = (DynamicObject) dataJson.get("changetype");
                newEntryObj.set("changetype", changetype);
                rangeText = getRangeText(changetype);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("变动类型", "LinkageMappingImport_30", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_10", FI_BCM_FORMPLUGIN, new Object[0])
                        + "！" + (!rangeText.isEmpty() ? String.format(rangeText, changetype.get("name")) : changetype.get("name")) + "】 ";
                dimShows.add(dimShow);
            }
            // mycompany holds a DynamicObject only when invalidate found the MyCompany dimension;
            // otherwise the row keeps no my-company value or range.
            if (!ObjectUtils.isEmpty(dataJson.get(MY_COMPANY)) && dataJson.get(MY_COMPANY) instanceof DynamicObject) {
                final DynamicObject mycompany = (DynamicObject) dataJson.get(MY_COMPANY);
                newEntryObj.set(MY_COMPANY, mycompany);
                rangeText = getRangeText(mycompany);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("我方组织", "LinkageMappingImport_31", FI_BCM_FORMPLUGIN, new Object[0]),
                        "LinkageMappingImport_11", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
                        + (!rangeText.isEmpty() ? String.format(rangeText, mycompany.get("name")) : mycompany.get("name")) + "】 ";
                dimShows.add(dimShow);
                newEntryObj.set("mycompanyrange", mycompany.getBoolean("isleaf") ? 10 : 90);
            }
            if (dataJson.get("intercompany") instanceof DynamicObject) {
                final DynamicObject intercompany = (DynamicObject) dataJson.get("intercompany");
                newEntryObj.set("intercompany", intercompany);
                rangeText = getRangeText(intercompany);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("往来组织", "LinkageMappingImport_32", FI_BCM_FORMPLUGIN, new Object[0]),
                        "LinkageMappingImport_12", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
                        + (!rangeText.isEmpty() ? String.format(rangeText, intercompany.get("name")) : intercompany.get("name")) + "】 ";
                dimShows.add(dimShow);
                newEntryObj.set("intercompanyrange", intercompany.getBoolean("isleaf") ? 10 : 90);
            }
            if (dataJson.get("audittrial") instanceof DynamicObject) {
                final DynamicObject att = (DynamicObject) dataJson.get("audittrial");
                if (att != null) {
                    newEntryObj.set("audittrial", att);
                    rangeText = getRangeText(att);
                    dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("审计线索", "LinkageMappingImport_33", FI_BCM_FORMPLUGIN, new Object[0]),
                            "LinkageMappingImport_12", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
                            + (!rangeText.isEmpty() ? String.format(rangeText, att.get("name")) : att.get("name")) + "】 ";
                    dimShows.add(dimShow);
                }
            }
            // 自定义维度
            for (int i = 1; i <= 6; i++) {
                if (dataJson.get("userdefined" + i) instanceof DynamicObject) {
                    DynamicObject userdfine = (DynamicObject) dataJson.get("userdefined" + i);
                    if (userdfine != null) {
                        rangeText = getRangeText(userdfine);
                        newEntryObj.set("userdefined" + i, userdfine);
                        newEntryObj.set("userdefinedrange" + i, userdfine.getBoolean("isleaf") ? 10 : 90);
                        dimShows.add("【" + userdfine.getString("dimension.name") + "！"
                                + (!rangeText.isEmpty() ? String.format(rangeText, userdfine.get("name")) : userdfine.get("name")) + "】 ");
                    }
                }
            }
            // Blank segments are skipped and the rest are concatenated in dimension order to form
            // the row's display text.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dimShows.size(); i++) {
                if (StringUtils.isBlank(dimShows.get(i))) {
                    continue;
                }
                sb.append(dimShows.get(i));
            }
            newEntryObj.set("dimshow", sb.toString());
            newEntryObj.set("seq", 1);
        }
        return dyn;
    }

    /**
     * isleaf is parsed through its text form. A leaf member gets an empty string, and a non-leaf
     * member gets a format template with one %s for the member name.
     */
    private String getRangeText(DynamicObject member) {
        boolean isleaf = Boolean.parseBoolean(member.get("isleaf").toString());
        return isleaf ? "" : ResManager.loadKDString("%s的所有下级明细成员", "LinkageMappingImport_34", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Copies each prepared row into a new "effective" entry row, with an empty yearscope
     * defaulting to 2.
     */
    private void buildEffectiveData(Map<String, Object> data, DynamicObject dyn, List<ImportLog> importlogs) {
        final DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
        effectivedate.stream().forEach(p -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("applytype", p.get("applytype"));
            DynamicObject year = (DynamicObject) p.get("effectiveyear");
            newEntryObj.set("effectiveyear", year);
            newEntryObj.set("yearscope", ObjectUtils.isEmpty(p.get("yearscope")) ? Integer.valueOf(2) : p.get("yearscope"));
            DynamicObject period = (DynamicObject) p.get("effectiveperiod");
            newEntryObj.set("effectiveperiod", period);
        });
    }

    /**
     * Every map key is used as a field name on the new row, so the keys built in checkScenarios
     * and checkApplyEntity must match the entry fields exactly. Applicable-entity rows are
     * optional and skipped when the list is empty.
     */
    private void buildApply(Map<String, Object> data, DynamicObject dyn, List<ImportLog> importlogs) {
        DynamicObjectCollection scenarios = dyn.getDynamicObjectCollection("scenarios");
        scenarioList.forEach(map -> {
            DynamicObject rowObj = scenarios.addNew();
            map.entrySet().forEach(entry -> {
                rowObj.set(entry.getKey(), entry.getValue());
            });
        });
        if (applyEntityList == null || applyEntityList.isEmpty()) {
            return;
        }
        DynamicObjectCollection applyEntity = dyn.getDynamicObjectCollection("applyentity");
        applyEntityList.forEach(map -> {
            DynamicObject rowObj = applyEntity.addNew();
            map.entrySet().forEach(entry -> {
                rowObj.set(entry.getKey(), entry.getValue());
            });
        });
    }

    /**
     * Looks up the model by its shownumber only, returning its id, or null when no model matches.
     */
    private DynamicObject getModelData(Map<String, Object> data) {
        JSONObject modelJson = (JSONObject) data.get(MODEL);
        String number = (String) modelJson.get("shownumber");
        QFilter numberFilter = new QFilter("shownumber", "=", number);
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id", new QFilter[]{numberFilter});
        if (model != null) {
            return model;
        }
        return null;
    }
}
