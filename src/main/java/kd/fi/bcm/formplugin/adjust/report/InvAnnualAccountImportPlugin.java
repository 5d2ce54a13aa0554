/*
 * Turns batches of imported rows into loss-carry schemes for one model and reports a success or
 * failure result for each row. save looks up the model from the first row, then createLossSchemes
 * reads each row's after-carry members, before-carry members, applicable scenes and applicable
 * entities against a member table that batchLoadDimensionMembers fills in one pass.
 * checkRepeatDimComb then rejects the batch if two open schemes share every scope. Otherwise the
 * model's stored schemes are deleted once and the batch is saved. The per-row outcomes live in
 * saveResult, which every validation step overwrites, and convertApiResult turns them into the
 * ApiResult.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;

public class InvAnnualAccountImportPlugin extends BatchImportPlugin {

    // 当前体系id
    private long model = 0L;

    /**
     * Set to false by addErrorResult whenever any row fails and passed to the ApiResult; save does
     * not reset it, so once it is false it stays false for later batches handled by the same
     * instance.
     */
    boolean isSuccess = true;

    // 以行号（从1开始）为键记录每行的导入结果
    private Map<Integer, InvAnnualBillResult> saveResult;

    // 本次引入是否已删除体系原有的方案
    private boolean isOldSchemesDeleted = false;

    @Override
    protected int getBatchImportSize() {
        // Rows reach save in batches of at most this size. The duplicate check covers one batch
        // at a time; the stored schemes are deleted only before the first saved batch.
        return 10000;
    }

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    public String getDefaultImportType() {
        return super.getDefaultImportType();
    }

    public List<String> getDefaultLockUIs() {
        List<String> lockUIs = new ArrayList<>(2);
        lockUIs.add("radiofield1");
        lockUIs.add("radiofield2");
        return lockUIs;
    }

    /**
     * Runs once per batch and assumes rowdatas is non-empty, because it reads the model from row
     * 0. Every row starts as a success, and later steps replace entries with error or success
     * results. In the repeat branch, rows still marked successful are removed from saveResult.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // index is incremented before put, so keys run from 1 while the stored index stays
        // 0-based: the first row gets key 1 and index 0.
        int index = 0;
        saveResult = new HashMap<>(16);
        for (ImportBillData rowdata : rowdatas) {
            InvAnnualBillResult result = new InvAnnualBillResult();
            result.setSucess(true);
            result.setIndex(index++);
            result.setData(rowdata.getData());
            saveResult.put(index, result);
        }

        // Only the first row's model shownumber is used, so every row in the batch is treated as
        // belonging to that model.
        String shownumber = rowdatas.get(0).getData().getJSONObject("model").getString("shownumber");
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", shownumber).toArray());
        if (modelDy != null) {
            model = modelDy.getLong("id");
            // For any import type other than NEW this map is empty, so neither branch below runs
            // and every row keeps its initial success entry.
            Map<Integer, LossCarryScheme> lossCarrySchemeMap = dealOldLossCarrySchemes(rowdatas);
            boolean isRepeat = checkRepeatDimComb(lossCarrySchemeMap, logger);
            if (isRepeat) {
                // Each repeated scheme's own row gets the duplicate message. The rowIndex >= 0
                // filter skips schemes without a valid row index.
                lossCarrySchemeMap.values().stream().filter(e -> e.isRepeat() && e.getRowIndex() >= 0)
                        .forEach(e -> addErrorResult(e.getRowIndex(), ResManager.loadKDString("存在重复的维度组合，不能保存。","InvAnnualAccountImportPlugin_1", "fi-bcm-formplugin", new Object[0])));
                // Keys of rows still marked successful after the duplicate errors are collected,
                // counted into logger.setFailed and then removed, so the returned list holds only
                // the rows that carry an error.
                List<Integer> idx = new ArrayList<>(64);
                saveResult.forEach((k,v)->{
                    if (v.isSucess()){
                        idx.add(k);
                    }
                });
                logger.setFailed(idx.size());
                idx.stream().forEach(e->saveResult.remove(e));

            } else if (!lossCarrySchemeMap.isEmpty()) {
                // Every stored scheme of the model is deleted before the first saved batch of the
                // import, so later batches add to it. The import therefore replaces the whole set
                // rather than merging with it.
                if (!isOldSchemesDeleted) {
                    DeleteServiceHelper.delete("bcm_annualaccount", new QFilter("model", "=", model).toArray());
                    isOldSchemesDeleted = true;
                }
                List<DynamicObject> saveDatas = new ArrayList<>(10);
                // seq renumbers the schemes from 1 in the map's iteration order, which replaces
                // the dseq value that was used as the map key.
                AtomicInteger seq = new AtomicInteger();
                lossCarrySchemeMap.forEach((index1, lossCarryScheme) -> {
                    // Only rows that still have an entry in saveResult are re-marked as
                    // successful.
                    if (saveResult.containsKey(lossCarryScheme.getRowIndex())) {
                        addSuccessResult(lossCarryScheme.getRowIndex());
                    }
                    lossCarryScheme.setSeq(seq.incrementAndGet());
                    saveDatas.add(lossCarryScheme.toDy());
                });
                SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
                // The model's cached schemes are cleared after saving so that later reads load the
                // replaced set.
                AdjustEntryConfig.get().clearLossCarrySchemeCache(model);
            }
        } else {
            // With no matching model, every row from key 1 to rowdatas.size() is marked as failed
            // and nothing is deleted or saved.
            for (int i = 1; i <= rowdatas.size(); i++) {
                addErrorResult(i, ResManager.loadKDString("体系不能为空","InvAnnualAccountImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
        }

        return convertApiResult();
    }


    /**
     * Only the NEW import type builds schemes from the rows; every other type yields an empty map.
     */
    private Map<Integer, LossCarryScheme> dealOldLossCarrySchemes(List<ImportBillData> rowdatas) {
        Map<Integer, LossCarryScheme> map;
        switch (ImportHelper.getImportType(this.ctx)) {
            case NEW:
                map = updateWithNewId(rowdatas);
                break;
            default:
                map = new HashMap<>(16);
                break;
        }
        return map;
    }

    /**
     * Delegates to createLossSchemes without further changes.
     */
    private Map<Integer, LossCarryScheme> updateWithNewId(List<ImportBillData> rowdatas) {
        return createLossSchemes(rowdatas);
    }

    /**
     * Builds the ApiResult from saveResult in HashMap iteration order, one map per row entry, with
     * the batch-wide isSuccess flag.
     */
    protected ApiResult convertApiResult() {
        List<Map<String, Object>> billResults = new ArrayList<>(10);

        for (InvAnnualBillResult billResult : saveResult.values()) {
            billResults.add(billResult.toMap());
        }

        ApiResult apiResult = new ApiResult();
        apiResult.setData(billResults);
        apiResult.setSuccess(isSuccess);
        return apiResult;
    }

    /**
     * Compares every pair of schemes once and flags both members of each duplicate pair. A scheme
     * already flagged is skipped as a source but is still compared as a target. Example: for rows
     * A, B and C where A and C share all scopes, the pass for A flags A and C, and the pass for C
     * is skipped.
     */
    protected boolean checkRepeatDimComb(Map<Integer, LossCarryScheme> lossCarrySchemes, ImportLogger logger) {


        Integer[] indexSet = lossCarrySchemes.keySet().toArray(new Integer[0]);

        int totalSize = lossCarrySchemes.size();
        boolean isRepeat = false;
        for (int i = 0; i < totalSize; i++) {
            int src = indexSet[i];
            LossCarryScheme rowData1 = lossCarrySchemes.get(src);
            if (rowData1.isRepeat()) {
                continue;
            }
            // k only walks positions after i, so each unordered pair is checked once.
            for (int k = 0; k < totalSize - 1 - i; k++) {
                int dsc = indexSet[i + 1 + k];
                LossCarryScheme rowData2 = lossCarrySchemes.get(dsc);
                // checkRowDataEqual returns true when the rows differ, so the negation here means
                // the two rows are duplicates.
                if (!checkRowDataEqual(rowData1, rowData2)) {
                    rowData1.setRepeat(true);
                    rowData2.setRepeat(true);
                    isRepeat = true;
                }
            }
        }

        return isRepeat;
    }

    /**
     * Returns false only when both schemes are open and their entity scopes, scene scopes and the
     * scope of every loss-carry dimension of the model are equal. If either scheme is not open, it
     * returns true, so a closed scheme never counts as a duplicate.
     */
    private boolean checkRowDataEqual(LossCarryScheme rowData1, LossCarryScheme rowData2) {
        if (rowData1.isOpen() && rowData2.isOpen()) {
            boolean isSameApplyEntity = DimensionScope.isDimensionScopeEqual(rowData1.getApplyEntityScope(), rowData2.getApplyEntityScope());
            boolean isSameApplyScene = DimensionScope.isDimensionScopeEqual(rowData1.getApplySceneScope(), rowData2.getApplySceneScope());
            // Short-circuits on the first difference. Example: equal entity scopes but different
            // scene scopes return true without comparing the dimensions.
            return !isSameApplyEntity || !isSameApplyScene ||
                    LossCarryScheme.getLossCarryDimCtx(model).getDimensions().stream()
                            .anyMatch(dim -> !DimensionScope.isDimensionScopeEqual(rowData1.getSchemeDetails().get(dim), rowData2.getSchemeDetails().get(dim)));
        } else return true;
    }

    /**
     * Builds one bcm_annualaccount object per row and wraps it in a LossCarryScheme. A row that
     * fails any check gets an error result and is left out of the returned map.
     */
    private Map<Integer, LossCarryScheme> createLossSchemes(List<ImportBillData> rowdatas) {
        Map<Integer, LossCarryScheme> lossCarrySchemeMap = new HashMap<>(16);

        /** Step 1.查询维度所有的成员 */
        Table<Dimension, String, DynamicObject> dimMembersTable = batchLoadDimensionMembers(rowdatas);

        // index is 1-based to match the keys of saveResult.
        int index = 0;
        for (ImportBillData rowdata : rowdatas) {
            index++;
            boolean isAdd = true;
            if (model == 0) {
                addErrorResult(index, ResManager.loadKDString("体系不存在。","InvAnnualAccountImportPlugin_3", "fi-bcm-formplugin", new Object[0]));
                continue;
            }

            DynamicObject annaccount = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");
            annaccount.set("model", model);
            annaccount.set("isopen", rowdata.getData().getBooleanValue("isopen"));

            // 结转后
            JSONArray jsonArrayafter = rowdata.getData().getJSONArray("annualaccountafter");
            // Only the first object of the after-carry array is read. Each of its keys names a
            // dimension by number or mapped field, and keys that match no dimension are skipped.
            if (jsonArrayafter != null && !jsonArrayafter.isEmpty()) {
                for (Map.Entry<String, Object> row : jsonArrayafter.getJSONObject(0).entrySet()) {
                    Dimension dimension = selectDimension(row.getKey());
                    if (dimension == null) {
                        continue;
                    }
                    // The value is cast directly, so a non-object value under a dimension key
                    // throws ClassCastException here.
                    JSONObject dimJson = (JSONObject) row.getValue();
                    if (dimJson == null) {
                        continue;
                    }
                    String memNum = dimJson.getString("number");
                    if (StringUtils.isNotEmpty(memNum)) {
                        DynamicObject mem = dimMembersTable.get(dimension, memNum);
                        // A member number with no loaded member fails the row. An Account member
                        // must have islosscarry set, but only when its type has that property. An
                        // AuditTrail member must have datasource "3". The break stops reading
                        // further after-carry dimensions.
                        if (mem == null) {
                            isAdd = false;
                            addErrorResult(index, String.format(ResManager.loadKDString("维度：%1$s 下编码为 %2$s 的成员不存在。","InvAnnualAccountImportPlugin_4", "fi-bcm-formplugin", new Object[0]), dimension.getName(), memNum));
                            break;
                        } else if (dimension.getNumber().equals("Account")
                                && mem.getDynamicObjectType().getProperty("islosscarry") != null
                                && !mem.getBoolean("islosscarry")) {
                            isAdd = false;
                            addErrorResult(index, ResManager.loadKDString("结转后科目必须是损益结转科目。","InvAnnualAccountImportPlugin_5", "fi-bcm-formplugin", new Object[0]));
                            break;
                        } else if (dimension.getNumber().equals("AuditTrail")
                                && !"3".equals(mem.getString("datasource"))) {
                            isAdd = false;
                            addErrorResult(index, ResManager.loadKDString("结转后审计线索必须是“分录调整类”。","InvAnnualAccountImportPlugin_6", "fi-bcm-formplugin", new Object[0]));
                            break;
                        }
                        // The member object is stored under the field that the dimension maps to
                        // on the scheme.
                        annaccount.set(dimension.getFieldmapped(), mem);
                    }
                }
            }
            // 结转前
            DynamicObjectCollection annualaccount = annaccount.getDynamicObjectCollection("annualaccountbefore");
            // Before-carry members, applicable scenes and applicable entities are all appended to
            // this one collection. Scene and entity entries are told apart by their dimension and
            // their applytype.
            JSONArray jsonArray = rowdata.getData().getJSONArray("annualaccountbefore");
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for (Object account : jsonArray) {
                    JSONObject accJson = (JSONObject) account;
                    JSONObject dimenJson = accJson.getJSONObject("dimension");
                    // Every before-carry entry must name a dimension number. An empty or unknown
                    // dimension gives the same message.
                    if (dimenJson == null || !StringUtils.isNotEmpty(dimenJson.getString("number"))) {
                        isAdd = false;
                        addErrorResult(index, ResManager.loadKDString("结转前维度组合，维度信息不能为空。","InvAnnualAccountImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    Dimension dimension = selectDimension(dimenJson.getString("number"));
                    if (dimension == null) {
                        addErrorResult(index, ResManager.loadKDString("结转前维度组合，维度信息不能为空。","InvAnnualAccountImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
                        isAdd = false;
                        break;
                    }
                    // The member key can be a plain number or the parent:number form of a defined
                    // property value, matching the keys that batchLoadDimensionMembers builds.
                    DynamicObject member = dimMembersTable.get(dimension, accJson.getString("dimmembernum"));
                    if (member == null) {
                        addErrorResult(index, ResManager.loadKDString("结转前维度成员不存在。","InvAnnualAccountImportPlugin_8", "fi-bcm-formplugin", new Object[0]));
                        isAdd = false;
                        break;
                    }
                    DynamicObject dy = annualaccount.addNew();
                    dy.set("dimension", dimension.getDynamicObject());
                    dy.set("dimmembernum", member.getString("number"));
                    dy.set("dimensionmember", member.getLong("id"));
                    // A missing scope defaults to "10", and before-carry entries always use
                    // applytype "0".
                    dy.set("scope", accJson.get("scope") == null ? "10" : accJson.getString("scope"));
                    dy.set("applytype", "0");
                }
            }

            // 适用情景
            JSONArray jsonSceneArray = rowdata.getData().getJSONArray("applysceneentry");
            if (jsonSceneArray != null && !jsonSceneArray.isEmpty()) {

                List<DynamicObject> sceneList = new ArrayList<>(16);
                for (Object sceneObj : jsonSceneArray) {
                    JSONObject sceneJson = (JSONObject) sceneObj;
                    // Applytype, scene number and scope are all required for each scene entry.
                    if (!StringUtils.isNotEmpty(sceneJson.getString("sceneapplytype"))
                            || !StringUtils.isNotEmpty(sceneJson.getString("scenenumber"))
                            || !StringUtils.isNotEmpty(sceneJson.getString("scenescope"))) {
                        isAdd = false;
                        addErrorResult(index, ResManager.loadKDString("适用情景填写不完整。","InvAnnualAccountImportPlugin_10", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    Dimension dimension = selectDimension("Scenario");
                    DynamicObject member = dimMembersTable.get(dimension, sceneJson.getString("scenenumber"));
                    if (member == null) {
                        addErrorResult(index, ResManager.loadKDString("适用情景编码不存在。","InvAnnualAccountImportPlugin_9", "fi-bcm-formplugin", new Object[0]));
                        isAdd = false;
                        break;
                    }
                    // Scene entries are stored in the shared collection and also collected in
                    // sceneList for the effective-scene check.
                    DynamicObject dy = annualaccount.addNew();
                    dy.set("dimension", dimension.getDynamicObject());
                    dy.set("dimmembernum", sceneJson.getString("scenenumber"));
                    dy.set("dimensionmember", member.getLong("id"));
                    dy.set("scope", sceneJson.getString("scenescope"));
                    dy.set("applytype", sceneJson.getString("sceneapplytype"));

                    sceneList.add(dy);
                }
                // The check also runs after a break, on the entries gathered so far. Its message
                // then replaces the earlier error for this row, because addErrorResult overwrites
                // the entry.
                String msg = checkEffectiveScenario(sceneList);
                if (StringUtils.isNotEmpty(msg)) {
                    isAdd = false;
                    addErrorResult(index, msg);
                    // continue skips the entity entries and the final isAdd step, so the row is
                    // dropped.
                    continue;
                }
            }
            // 适用组织
            JSONArray jsonEntityArray = rowdata.getData().getJSONArray("applyentityentry");
            if (jsonEntityArray != null && !jsonEntityArray.isEmpty()) {
                for (Object entityObj : jsonEntityArray) {
                    JSONObject entityJson = (JSONObject) entityObj;
                    // Applytype, entity number and scope are all required for each entity entry.
                    if (!StringUtils.isNotEmpty(entityJson.getString("entityapplytype"))
                            || !StringUtils.isNotEmpty(entityJson.getString("entitynumber"))
                            || !StringUtils.isNotEmpty(entityJson.getString("entityscope"))) {
                        isAdd = false;
                        addErrorResult(index, ResManager.loadKDString("适用组织填写不完整。","InvAnnualAccountImportPlugin_12", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    Dimension dimension = selectDimension("Entity");
                    DynamicObject member = dimMembersTable.get(dimension, entityJson.getString("entitynumber"));
                    if (member == null) {
                        addErrorResult(index, ResManager.loadKDString("适用组织编码不存在。","InvAnnualAccountImportPlugin_11", "fi-bcm-formplugin", new Object[0]));
                        isAdd = false;
                        break;
                    }
                    DynamicObject dy = annualaccount.addNew();
                    dy.set("dimension", dimension.getDynamicObject());
                    dy.set("dimmembernum", entityJson.getString("entitynumber"));
                    dy.set("dimensionmember", member.getLong("id"));
                    dy.set("scope", entityJson.getString("entityscope"));
                    dy.set("applytype", entityJson.getString("entityapplytype"));
                }
            }
            // Only rows that passed every check become schemes. Rows that failed already hold an
            // error result.
            if (isAdd) {
                LossCarryScheme loss = new LossCarryScheme(annaccount);
                loss.setModel(model);
                loss.setSeq(rowdata.getData().getIntValue("dseq"));
                loss.setRowIndex(index);
                // The map is keyed by the row's dseq, so when two rows share a dseq the later row
                // replaces the earlier one.
                lossCarrySchemeMap.put(loss.getSeq(), loss);
            }
        }
        return lossCarrySchemeMap;
    }

    /**
     * Returns a message when the applicable scenes minus the excluded scenes leave nothing, and an
     * empty string otherwise. An empty settings list always passes.
     */
    private String checkEffectiveScenario(List<DynamicObject> settings) {
        /* 适用情景与不适用情景求差集 */
        if (!settings.isEmpty()) {
            Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);
            Set<Pair<Long, String>> applyScenarios = new HashSet<>(16);
            Set<Pair<Long, String>> noScenarios = new HashSet<>(16);

            settings.forEach(dyn -> {
                IDNumberTreeNode sceneTreeNode = MemberReader.findScenaMemberById(this.model, dyn.getLong("dimensionmember"));
                // A leaf scene is always expanded. A non-leaf scene is expanded only when its
                // scope differs from RangeEnum.VALUE_10. A scope that is not numeric makes
                // parseInt throw.
                if (sceneTreeNode.isLeaf() ||
                        (!sceneTreeNode.isLeaf() && Integer.parseInt(dyn.getString("scope")) != RangeEnum.VALUE_10.getValue())) {
                    MembRangeItem item = new MembRangeItem("bcm_scenemembertree",
                            sceneTreeNode.getId(), sceneTreeNode.getNumber(), Integer.parseInt(dyn.getString("scope")), false, this.model);
                    String key = item.genKey("");
                    // Expansions are cached by the key of the range item, so the same scene and
                    // scope are expanded only once per call.
                    Set<Pair<Long, String>> nums = membRangeItemCache.computeIfAbsent(key, v -> {
                        Set<Pair<Long, String>> numberSet = new HashSet<>(16);
                        item.matchItems(c -> numberSet.add(Pair.onePair(c.getId(), c.getNumber())));
                        return numberSet;
                    });

                    // Entries whose applytype equals the APPLICABLE code feed the applicable set,
                    // and every other applytype feeds the excluded set.
                    if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(dyn.getString("applytype"))) {
                        applyScenarios.addAll(nums);
                    } else {
                        noScenarios.addAll(nums);
                    }
                }
            });

            // Example: applicable {S1, S2} minus excluded {S2} leaves {S1} and passes, while
            // applicable {S1} minus excluded {S1} leaves nothing and fails. If no entry was
            // expanded, both sets are empty and the check fails.
            applyScenarios.removeAll(noScenarios);
            if (applyScenarios.isEmpty()) {
                return ResManager.loadKDString("情景解析后为空，请检查配置。","InvAnnualAccountImportPlugin_13", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * Replaces the row's entry with a failure that keeps its original index and data. It needs an
     * existing entry for that key, or the get calls throw NullPointerException. A later call
     * replaces the message of an earlier one.
     */
    private void addErrorResult(int index, String msg) {
        isSuccess = false;
        InvAnnualBillResult result = new InvAnnualBillResult();
        result.setSucess(false);
        result.setIndex(saveResult.get(index).getIndex());
        result.setData(saveResult.get(index).getData());
        result.setMessage(String.format(ResManager.loadKDString("导入失败，失败原因如下：%s","InvAnnualAccountImportPlugin_14", "fi-bcm-formplugin", new Object[0]), msg));
        saveResult.put(index, result);
    }

    /**
     * Replaces the row's entry with a fresh success that keeps index and data and drops any
     * earlier message.
     */
    private void addSuccessResult(int index) {
        InvAnnualBillResult result = new InvAnnualBillResult();
        result.setSucess(true);
        result.setIndex(saveResult.get(index).getIndex());
        result.setData(saveResult.get(index).getData());
        saveResult.put(index, result);
    }

    /**
     * Groups member numbers by dimension for the batch query. Numbers under unknown dimensions are
     * dropped, and repeated numbers stay in the list.
     */
    private void setGroupMap(String dimnum, String member, Map<Dimension, List<String>> dimMap) {
        Dimension dimension = selectDimension(dimnum);
        if (dimension != null) {
            dimMap.computeIfAbsent(dimension, k -> new ArrayList<>(10)).add(member);
        }
    }

    /**
     * Looks the dimension up by number first and then by mapped field name. Returns null when
     * neither matches, and a null dimnum throws.
     */
    private Dimension selectDimension(String dimnum) {
        Dimension dim = LossCarryScheme.getLossCarryDimCtx(this.model).getDimensionByNumber(dimnum);
        if (dim == null) {
            // Locale.ENGLISH keeps the lowercase conversion the same whatever the default locale
            // is.
            dim = LossCarryScheme.getLossCarryDimCtx(this.model).getDimensionByField(dimnum.toLowerCase(Locale.ENGLISH));
        }
        return dim;
    }

    /**
     * Collects every member number the batch refers to, grouped by dimension, and loads them with
     * two queries per dimension. The result is keyed by dimension and number, or by parent:number
     * for defined property values.
     */
    private Table<Dimension, String, DynamicObject> batchLoadDimensionMembers(List<ImportBillData> rowdatas) {
        Map<Dimension, List<String>> dimMap = new HashMap<>(16);
        int seq = 0;
        for (ImportBillData rowdata : rowdatas) {
            // A row whose JSON cannot be read gets an error at its 1-based key, and the other rows
            // are still collected.
            try {
                JSONArray jsonArrayafter = rowdata.getData().getJSONArray("annualaccountafter");
                if (jsonArrayafter != null && !jsonArrayafter.isEmpty()) {
                    jsonArrayafter.getJSONObject(0).forEach((dimnum, dim) -> {
                        if (dim instanceof JSONObject) {
                            JSONObject dimJson = (JSONObject)dim;
                            // The "model" key of the after-carry object is not collected as a
                            // dimension member.
                            if (!"model".equalsIgnoreCase(dimnum) && StringUtils.isNotEmpty(dimJson.getString("number"))) {
                                setGroupMap(dimnum,dimJson.getString("number"), dimMap);
                            }
                        }
                    });
                }
                JSONArray jsonArray = rowdata.getData().getJSONArray("annualaccountbefore");
                if (jsonArray != null && !jsonArray.isEmpty()) {
                    jsonArray.forEach(dim -> {
                        if (dim instanceof JSONObject) {
                            JSONObject dimJson = (JSONObject)dim;
                            if (!(dimJson.getJSONObject("dimension") == null) && StringUtils.isNotEmpty(dimJson.getJSONObject("dimension").getString("number"))
                                        && StringUtils.isNotEmpty(dimJson.getString("dimmembernum"))) {
                                setGroupMap(dimJson.getJSONObject("dimension").getString("number"),dimJson.getString("dimmembernum"), dimMap);
                            }
                        }
                    });
                }
                JSONArray jsonEntityArray = rowdata.getData().getJSONArray("applyentityentry");
                if (jsonEntityArray != null && !jsonEntityArray.isEmpty()) {
                    jsonEntityArray.forEach(item->{
                        if (item instanceof JSONObject) {
                            JSONObject dimJson = (JSONObject)item;
                            // Only null is excluded here, so empty entity or scene numbers are
                            // still added to the query.
                            if (dimJson.getString("entitynumber") != null) {
                                setGroupMap("Entity",dimJson.getString("entitynumber"), dimMap);
                            }
                        }
                    });
                }
                JSONArray jsonSceneArray = rowdata.getData().getJSONArray("applysceneentry");
                if (jsonSceneArray != null && !jsonSceneArray.isEmpty()) {
                    jsonSceneArray.forEach(item->{
                        if (item instanceof JSONObject) {
                            JSONObject dimJson = (JSONObject)item;
                            if (dimJson.getString("scenenumber") != null) {
                                setGroupMap("Scenario",dimJson.getString("scenenumber"), dimMap);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // saveResult 的行号从1开始
                addErrorResult(seq + 1, e.getMessage());
            }

            // seq advances after an exception too, so later rows keep the correct key.
            seq++;
        }

        Table<Dimension, String, DynamicObject> dimMembersTable = HashBasedTable.create();
        dimMap.forEach((dimension, memers) -> {
            // For a number containing ':', the text after the last colon is queried as a defined
            // property value of this dimension.
            List<String> sysProperty = new ArrayList<>(10);
            memers.stream().forEach(memer -> {
                if (memer.contains(":")) {
                    sysProperty.add(memer.substring(memer.lastIndexOf(':') + 1));
                }
            });
            // Account members also load islosscarry and AuditTrail members also load datasource,
            // which the after-carry checks in createLossSchemes read.
            DynamicObject[] memberDys = BusinessDataServiceHelper.load(
                    dimension.getEntity(),
                    "Account".equals(dimension.getNumber()) ? "id,islosscarry,number" :
                            ("AuditTrail".equals(dimension.getNumber()) ? "id,datasource,number" : "id,number"),
                    new QFilter[]{
                            new QFilter("model", "=", model),
                            new QFilter("number", "in", memers)
                    });
            if (memberDys.length > 0) {
                Arrays.stream(memberDys).forEach(memberDy -> {
                    // Members are keyed by number, and a second member with the same number
                    // replaces the first.
                    DynamicObject object = dimMembersTable.put(dimension, memberDy.getString("number"), memberDy);
                });
            }

            memberDys = BusinessDataServiceHelper.load(
                    "bcm_definedpropertyvalue",
                    "id,number,parentid",
                    new QFilter[]{
                            new QFilter("model", "=", model),
                            new QFilter("number", "in", sysProperty),
                            new QFilter("dimension.id", "=", dimension.getId())
                    });
            if (memberDys.length > 0) {
                Arrays.stream(memberDys).forEach(memberDy -> {
                    String number = memberDy.getString("number");
                    String parentnum = memberDy.getString("parentid.number");
                    // A value with a parent is keyed as parent:number, so an imported "Color:Red"
                    // whose value Red has parent Color is found under the same key. A value
                    // without a parent is keyed by its number alone.
                    dimMembersTable.put(dimension, (StringUtils.isEmpty(parentnum) ? number : parentnum) + ':' + number,
                            memberDy);
                });
            }
        });
        return dimMembersTable;
    }

}
