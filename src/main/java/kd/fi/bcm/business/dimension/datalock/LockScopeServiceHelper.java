/*
 * Creates, queries and removes lock scopes in bcm_lockscope, with scenario, year and period stored
 * as member numbers, plus their organization rows in bcm_lockscopeorg. archiving and antiArchiving
 * turn ids into numbers, then write or delete the relational row and mirror the change into the
 * multidimensional store through OlapServiceHelper, matching the two by scope name. queryLockScope
 * gathers scopes and their organizations into a LockScope for lock checks.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.LockScopeTypeEnum;

/**
 * 锁定范围（bcm_lockscope，情景/财年/期间按编码保存）
 */
public class LockScopeServiceHelper {

    private LockScopeServiceHelper() {
    }

    /**
     * 情景、财年、期间是否已有归档锁定
     */
    public static boolean isExistArchiving(long modelId, String sceneNum, String yearNum, String periodNum) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scene", "=", sceneNum);
        filter.and("year", "=", yearNum);
        filter.and("period", "=", periodNum);
        filter.and("type", "=", LockScopeTypeEnum.ARCHIVING.getValue());
        // Only scopes of the archiving type count; other lock scopes on the same period do not.
        return QueryServiceHelper.exists("bcm_lockscope", filter.toArray());
    }

    /**
     * 情景|财年|期间|币别 组合键，空值按空串
     */
    public static String getCombineKey(String scene, String year, String period, String currency) {
        // For example, ("S1", null, "P1", "C1") gives "S1||P1|C1".
        return String.join("|", scene == null ? "" : scene, year == null ? "" : year, period == null ? "" : period,
                currency == null ? "" : currency);
    }

    /**
     * 锁定范围id -> 配置的组织编码
     */
    public static Map<Long, Set<String>> getLockOrgNums(Set<Long> scopeIds) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        // An empty id set returns an empty map without issuing a query.
        if (scopeIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_lockscopeorg", "lockscope,org",
                new QFilter("lockscope", "in", scopeIds).toArray())) {
            // Each scope id maps to the set of its org numbers. Scopes without org rows get no
            // key, which LockScope reads as all organizations.
            result.computeIfAbsent(row.getLong("lockscope"), k -> new HashSet<>()).add(row.getString("org"));
        }
        return result;
    }

    /**
     * 分段维度编码，未设置分段维度时为空串
     */
    public static String getLockDimNumber(long modelId) {
        long dimId = DataLockHelper.getLockDim(modelId);
        return dimId == 0L ? "" : MemberReader.getDimensionNumById(dimId);
    }

    /**
     * 组织及其全部下级组织的编码
     */
    public static Set<String> getParentChilds(String modelNum, Set<String> orgNums) {
        // The given numbers are kept even when not found in the Entity dimension, and each found
        // one adds every descendant.
        Set<String> result = new HashSet<>(orgNums);
        for (String orgNum : orgNums) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, "Entity", orgNum);
            // The not-found result is a shared marker object, compared by identity.
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                node.getAllChildren().forEach(c -> result.add(c.getNumber()));
            }
        }
        return result;
    }

    /**
     * 归档：情景、财年、期间整体锁定(组织、币别、分段维度为全部成员)，关系库记一条归档锁定范围并同步到多维库
     */
    public static void archiving(long modelId, long sceneId, long yearId, long periodId) {
        String[] nums = getScopeNumbers(modelId, sceneId, yearId, periodId);
        // Archiving the same scenario, year and period again does nothing.
        if (isExistArchiving(modelId, nums[0], nums[1], nums[2])) {
            return;
        }
        // This name, built from the three numbers, links the row to the multidimensional scope and
        // is what antiArchiving later drops.
        String scopeName = "ARCH_" + nums[0] + "_" + nums[1] + "_" + nums[2];
        DynamicObject scope = BusinessDataServiceHelper.newDynamicObject("bcm_lockscope");
        scope.set("model", modelId);
        scope.set("scene", nums[0]);
        scope.set("year", nums[1]);
        scope.set("period", nums[2]);
        scope.set("type", LockScopeTypeEnum.ARCHIVING.getValue());
        scope.set("scopename", scopeName);
        scope.set("modifier", RequestContext.get().getCurrUserId());
        scope.set("modifytime", new Date());
        // No currency, lock-dimension or organization values are written, which LockScope treats
        // as covering all values.
        SaveServiceHelper.save(new DynamicObject[]{scope});
        Map<String, String[]> content = new TreeMap<>();
        content.put("Scenario", new String[]{nums[0]});
        content.put("Year", new String[]{nums[1]});
        content.put("Period", new String[]{nums[2]});
        // In the multidimensional store the whole slice is covered with "*" for currency and
        // entity, and the sorted map orders dimension names alphabetically.
        content.put("Currency", new String[]{"*"});
        content.put("Entity", new String[]{"*"});
        String lockDim = getLockDimNumber(modelId);
        // The lock dimension is added only when the model has one.
        if (!lockDim.isEmpty()) {
            content.put(lockDim, new String[]{"*"});
        }
        Map<String, Map<String, String[]>> scopes = new HashMap<>(1);
        scopes.put(scopeName, content);
        OlapServiceHelper.createLockDataScope(MemberReader.findModelNumberById(modelId), scopes);
    }

    /**
     * 反归档：删除情景、财年、期间的归档锁定范围(关系库与多维库)
     */
    public static void antiArchiving(long modelId, long sceneId, long yearId, long periodId) {
        String[] nums = getScopeNumbers(modelId, sceneId, yearId, periodId);
        QFilter filter = new QFilter("model", "=", modelId).and("scene", "=", nums[0]).and("year", "=", nums[1])
                .and("period", "=", nums[2]).and("type", "=", LockScopeTypeEnum.ARCHIVING.getValue());
        Set<String> names = new HashSet<>(4);
        // Scope names are collected before the delete because they are needed afterwards to drop
        // the matching multidimensional scopes.
        QueryServiceHelper.query("bcm_lockscope", "scopename", filter.toArray()).forEach(r -> names.add(r.getString("scopename")));
        DeleteServiceHelper.delete("bcm_lockscope", filter.toArray());
        if (!names.isEmpty()) {
            OlapServiceHelper.dropLockDataScope(MemberReader.findModelNumberById(modelId), names);
        }
    }

    private static String[] getScopeNumbers(long modelId, long sceneId, long yearId, long periodId) {
        // Index 0 is the scenario number, 1 the year and 2 the period. Each id must resolve in the
        // member cache.
        return new String[]{MemberReader.findScenaMemberById(modelId, sceneId).getNumber(),
                MemberReader.findFyMemberById(modelId, yearId).getNumber(),
                MemberReader.findPeriodMemberById(modelId, periodId).getNumber()};
    }

    /**
     * 新增的组织进入其上级所在的分段锁定范围：上级编码 -> 新组织编码
     */
    public static void addOrgToLockScope(long modelId, Map<String, Set<String>> orgMap) {
        if (orgMap == null || orgMap.isEmpty()) {
            return;
        }
        // Keys are parent org numbers and values are the new org numbers. Only org rows of this
        // model's scopes are considered.
        QFilter filter = new QFilter("org", "in", orgMap.keySet())
                .and("lockscope", "in", scopeIdsOfModel(modelId));
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>(16);
        for (DynamicObject scopeOrg : QueryServiceHelper.query("bcm_lockscopeorg", "lockscope,org", filter.toArray())) {
            // Each parent row yields one row per new org under the same scope. For parent P in
            // scopes 7 and 9 with new orgs N1 and N2, four rows are created.
            for (String org : orgMap.get(scopeOrg.getString("org"))) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_lockscopeorg");
                row.set("lockscope", scopeOrg.getLong("lockscope"));
                row.set("org", org);
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static Set<Long> scopeIdsOfModel(long modelId) {
        Set<Long> ids = new HashSet<>(16);
        QueryServiceHelper.query("bcm_lockscope", "id", new QFilter("model", "=", modelId).toArray()).forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /**
     * 分段维度编码，未设置时为空串
     */
    public static String getLockDimNumber_HasEmpty(long modelId) {
        return getLockDimNumber(modelId);
    }

    /**
     * 情景下这些财年、期间、币别（范围上币别为空也算）的锁定范围
     */
    public static LockScope queryLockScope(long modelId, String sceneNum, Set<String> years, Set<String> periods, Set<String> cys) {
        Set<String> currencies = new HashSet<>(cys);
        // Copying leaves the caller's set untouched. The added empty string also brings in scopes
        // with no currency, which cover every currency.
        currencies.add("");
        QFilter filter = new QFilter("model", "=", modelId).and("scene", "=", sceneNum).and("year", "in", years)
                .and("period", "in", periods).and("currency", "in", currencies);
        java.util.List<DynamicObject> scopes = new java.util.ArrayList<>(QueryServiceHelper.query("bcm_lockscope",
                "id,year,period,currency,lockdim,scopename", filter.toArray()));
        Set<Long> ids = new HashSet<>(scopes.size());
        scopes.forEach(s -> ids.add(s.getLong("id")));
        // Organizations are loaded for exactly the scopes found, then combined with them into one
        // LockScope.
        return new LockScope(scopes, getLockOrgNums(ids));
    }

    /**
     * 体系是否设置了分段维度
     */
    public static boolean isExistLockDim(long modelId) {
        return DataLockHelper.getLockDim(modelId) != 0L;
    }
}
