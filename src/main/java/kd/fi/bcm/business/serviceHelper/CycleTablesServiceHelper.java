/*
 * Answers two lookups for consolidation table sets (套表): which sets are distributed to given
 * organizations in a model, read from bcm_cycletabledist, and which templates each set contains,
 * read from bcm_cycletabletmpl. Both map-building methods return an empty map without querying
 * when the id collection is null or empty. Both group rows by set id into sets, so duplicate rows
 * collapse. The Set variant is just the key set of the organization map.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 套表：套表包含的模板（bcm_cycletabletmpl）与套表分配的组织（bcm_cycletabledist）
 */
public class CycleTablesServiceHelper {

    private CycleTablesServiceHelper() {
    }

    /** 分配给组织范围内任一组织的套表 */
    public static Set<Long> getCycleTablesSetDisByOrg(Long modelId, Collection<Long> orgIds) {
        // modelId is unboxed to long here, so a null modelId throws before any query runs.
        return new HashSet<>(getCycleTablesDisByOrg(modelId, orgIds).keySet());
    }

    /** 套表 id -> 范围内分配到的组织 */
    public static Map<Long, Set<Long>> getCycleTablesDisByOrg(long modelId, Collection<Long> orgIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // The model condition goes through the set's own model field, so only distribution rows of
        // sets in this model count.
        QFilter filter = new QFilter("cycletable.model", "=", modelId).and("entity", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query("bcm_cycletabledist", "cycletable,entity", new QFilter[]{filter})) {
            // Example: rows (set 10, org 1), (10, 2) and (11, 1) give {10=[1,2], 11=[1]}.
            result.computeIfAbsent(row.getLong("cycletable"), k -> new HashSet<>()).add(row.getLong("entity"));
        }
        return result;
    }

    /** 套表 id -> 包含的模板 id */
    public static Map<Long, Set<Long>> getTmplDisCycleTablesDetail(long modelId, Collection<Long> cycleTableIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (cycleTableIds == null || cycleTableIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_cycletabletmpl", "cycletable,template",
                new QFilter[]{new QFilter("cycletable", "in", cycleTableIds)})) {
            result.computeIfAbsent(row.getLong("cycletable"), k -> new HashSet<>()).add(row.getLong("template"));
        }
        return result;
    }
}
