/*
 * Holds the inputs for AbstractStatus and loads organization reports from bcm_reportentity on
 * demand. setFilterMembers and setOrgIds set the query-wide inputs and both drop the report cache.
 * setEntityMemberId and init set the per-row inputs and leave the cache alone. getOrgReports
 * either queries the current organization alone, or, with caching on, fills the cache once for
 * every listed organization and adds any organization it lacks.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;

/**
 * 求用户任务状态的上下文：任务条件（场景、年、期间）、当前组织与活动、活动的保存状态。
 * 同一上下文可逐行复用：setEntityMemberId 与 init 按行重设；开启缓存时各类型活动的全部组织的报表状态只读一次。
 */
public class StatusContext {

    private long modelId;
    private Map<String, Long> filterMembers = new HashMap<>(4);
    private Long currencyId;
    /**
     * Organizations grouped by activity type. Only the union of all the sets is used, and only
     * when the cache is first filled.
     */
    private Map<TaskActivityTypeEnum, Set<Long>> orgIds = new HashMap<>(4);
    private boolean cache;
    private Long entityMemberId;
    private TaskTemplateActModel act;
    private String actStatus;
    /** 缓存：组织 id -> 报表（reportstatus, template, cycletable） */
    private Map<Long, java.util.List<DynamicObject>> reportCache;

    /** 任务条件：维度编码 -> 成员 id；currencyId 为 null 时不限币种；报表不分合并体系，schemeId 不影响报表状态 */
    public void setFilterMembers(long modelId, Map<String, Long> filterMembers, Long schemeId, Long currencyId) {
        this.modelId = modelId;
        this.filterMembers = filterMembers == null ? new HashMap<>(4) : filterMembers;
        this.currencyId = currencyId;
        // Changing the conditions discards reports that were read under the old ones.
        this.reportCache = null;
    }

    public void setOrgIds(Map<TaskActivityTypeEnum, Set<Long>> orgIds) {
        this.orgIds = orgIds == null ? new HashMap<>(4) : orgIds;
        // A new set of organizations needs a fresh combined load.
        this.reportCache = null;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

    /**
     * Does not clear the cache. A lookup for an organization that is not yet cached adds it.
     */
    public void setEntityMemberId(Long entityMemberId) {
        this.entityMemberId = entityMemberId;
    }

    /** 当前行的活动及该活动上保存的状态值（可为 null） */
    public void init(TaskTemplateActModel act, String actStatus) {
        this.act = act;
        this.actStatus = actStatus;
    }

    public Long getEntityMemberId() {
        return entityMemberId;
    }

    public TaskTemplateActModel getAct() {
        return act;
    }

    public String getActStatus() {
        return actStatus;
    }

    /** 当前组织在任务条件（场景、年、期间）下的报表；开启缓存时一次读出同类型活动全部组织的报表 */
    public java.util.List<DynamicObject> getOrgReports() {
        if (!cache) {
            // Without caching, every call queries again, even for the same organization.
            return loadReports(java.util.Collections.singleton(entityMemberId)).getOrDefault(entityMemberId, new java.util.ArrayList<>(0));
        }
        if (reportCache == null) {
            Set<Long> orgs = new HashSet<>();
            orgIds.values().forEach(orgs::addAll);
            // The current organization is added so that the first load covers it even when it
            // belongs to none of the sets.
            orgs.add(entityMemberId);
            reportCache = loadReports(orgs);
        }
        // Organizations missing from the cache, including those with no reports at all, are
        // queried one at a time here.
        if (!reportCache.containsKey(entityMemberId)) {
            reportCache.putAll(loadReports(java.util.Collections.singleton(entityMemberId)));
        }
        // An organization without reports yields an empty list, never null.
        return reportCache.getOrDefault(entityMemberId, new java.util.ArrayList<>(0));
    }

    private Map<Long, java.util.List<DynamicObject>> loadReports(Set<Long> orgs) {
        QFilter filter = new QFilter("model", "=", modelId).and("entity", "in", orgs);
        // Scenario, Year and Period are the only dimension numbers read. A missing or null member
        // leaves that condition out, which widens the query.
        if (filterMembers.get("Scenario") != null) {
            filter.and("scene", "=", filterMembers.get("Scenario"));
        }
        if (filterMembers.get("Year") != null) {
            filter.and("fyear", "=", filterMembers.get("Year"));
        }
        if (filterMembers.get("Period") != null) {
            filter.and("period", "=", filterMembers.get("Period"));
        }
        if (currencyId != null) {
            filter.and("currency", "=", currencyId);
        }
        Map<Long, java.util.List<DynamicObject>> result = new HashMap<>(orgs.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_reportentity", "entity,template,cycletable,reportstatus",
                new QFilter[]{filter})) {
            // Rows are grouped by entity, so the map has keys only for organizations with at least
            // one report.
            result.computeIfAbsent(row.getLong("entity"), k -> new java.util.ArrayList<>()).add(row);
        }
        return result;
    }
}
