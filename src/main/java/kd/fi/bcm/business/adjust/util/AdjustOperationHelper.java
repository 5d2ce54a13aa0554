/*
 * Finds which selected entries touch organisations under a stage lock for the context's period.
 * Context ids are first resolved to member numbers. Lock scopes of type "0" for that model,
 * scenario, year and period are then loaded, together with the orgs of each scope. Finally the
 * entries' data rows are read and each row's entity number is matched against the locked orgs. The
 * result table and the optional per-entry handler both come from this single pass over the rows.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.google.common.collect.HashBasedTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 分录操作的校验
 */
public class AdjustOperationHelper {

    private AdjustOperationHelper() {
    }

    /**
     * 分录数据落在分阶段锁定(锁定类型 "0")范围内的组织：分录 id -> 组织 id -> 锁定范围名称。
     * 每个有锁定的分录调用一次 lockHandler，参数为(分录 id, [(范围名称, 阶段)])
     */
    public static HashBasedTable<Long, Long, List<String>> batchCheckOlapDataLockByIds(String opName, AdjustOperationContext ctx,
            Collection<Long> adjustIds, Function<Pair<Long, Collection<Pair<String, String>>>, String> lockHandler) {
        HashBasedTable<Long, Long, List<String>> result = HashBasedTable.create();
        // No ids means no queries at all.
        if (adjustIds == null || adjustIds.isEmpty()) {
            return result;
        }
        String modelNumber = MemberReader.findModelNumberById(ctx.getModelId());
        // The lock tables hold scenario, year and period as numbers, so the context ids are
        // converted first.
        String scene = MemberReader.findScenaMemberById(modelNumber, ctx.getScenarioId()).getNumber();
        String year = MemberReader.findFyMemberById(modelNumber, ctx.getYearId()).getNumber();
        String period = MemberReader.findPeriodMemberById(modelNumber, ctx.getPeriodId()).getNumber();
        Map<String, List<Pair<String, String>>> lockedOrgs = new HashMap<>(16);
        // One org query runs per lock scope found.
        for (DynamicObject scope : QueryServiceHelper.query("bcm_lockscope", "id,scopename,stage.name", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), new QFilter("scene", "=", scene), new QFilter("year", "=", year),
                new QFilter("period", "=", period), new QFilter("type", "=", "0")})) {
            for (DynamicObject org : QueryServiceHelper.query("bcm_lockscopeorg", "org",
                    new QFilter[]{new QFilter("lockscope", "=", scope.getLong("id"))})) {
                // Keyed by org number. An org locked in several scopes collects one (scope name,
                // stage name) pair per scope.
                lockedOrgs.computeIfAbsent(org.getString("org"), k -> new ArrayList<>())
                        .add(Pair.onePair(scope.getString("scopename"), scope.getString("stage.name")));
            }
        }
        // Nothing is locked in this period, so entry data is not read.
        if (lockedOrgs.isEmpty()) {
            return result;
        }
        Map<Long, Set<Pair<String, String>>> locksOfAdjust = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "adjust,entity.id,entity.number",
                new QFilter[]{new QFilter("adjust", "in", adjustIds)})) {
            List<Pair<String, String>> locks = lockedOrgs.get(row.getString("entity.number"));
            if (locks != null) {
                // Only scope names go into the table; stage names reach only the handler.
                List<String> names = new ArrayList<>(locks.size());
                locks.forEach(p -> names.add(p.p1));
                // Several data rows of the same entry and org rewrite the same cell with the same
                // names, so the table keeps one cell per entry-org pair.
                result.put(row.getLong("adjust"), row.getLong("entity.id"), names);
                // One set per entry gathers the pairs from all of its locked orgs.
                locksOfAdjust.computeIfAbsent(row.getLong("adjust"), k -> new HashSet<>()).addAll(locks);
            }
        }
        if (lockHandler != null) {
            // Runs only after all rows are read, in the map's order of entry ids; the handler's
            // return value is ignored.
            locksOfAdjust.forEach((id, locks) -> lockHandler.apply(Pair.onePair(id, locks)));
        }
        return result;
    }
}
