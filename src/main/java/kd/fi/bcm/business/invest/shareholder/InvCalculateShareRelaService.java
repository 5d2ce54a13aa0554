/*
 * Loads the undeleted direct holdings of the given orgs once, on first use, into a nested map of
 * org, shareholder, investee and percentage that both doCheck and doCalculate read. doCheck sums
 * each investee's percentages across shareholders within an org. For each org, doCalculate builds
 * static rows from the direct percentages and dynamic rows from accumulate's path products. It
 * then deletes that org's existing rows of the chosen stock types and saves the new rows.
 */
package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 持股比例重算：按合并组织的直接持股关系(bcm_invrelation)生成静态持股(直接比例)与动态持股(含间接的综合比例)，
 * 结果保存在 bcm_invsharerela（stocktype：1 静态，2 动态）
 */
public class InvCalculateShareRelaService {

    private static final String RESULT = "bcm_invsharerela";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final InvRelationSearchConfig config;
    private final boolean calcStatic;
    private final boolean calcDynamic;
    private final int calcType;
    private final int calcRange;
    /**
     * The orgs to process; the holdings query is filtered by this set as well, so an org outside
     * it has no relations loaded.
     */
    private final Set<Long> orgIds;
    /** 合并组织 -> 股东 -> 被投资公司 -> 直接持股比例(%) */
    private Map<Long, Map<Long, Map<Long, BigDecimal>>> relations;

    public InvCalculateShareRelaService(InvRelationSearchConfig config, boolean calcStatic, boolean calcDynamic, int calcType,
            int calcRange, Set<Long> orgIds) {
        this.config = config;
        this.calcStatic = calcStatic;
        this.calcDynamic = calcDynamic;
        this.calcType = calcType;
        this.calcRange = calcRange;
        this.orgIds = orgIds;
    }

    /** 计算后是否执行规则：本服务不带规则执行 */
    public boolean isSupportRuleExc() {
        return false;
    }

    /**
     * 检查：同一合并组织下被投资公司的直接持股比例合计不能超过100%
     */
    public List<String> doCheck() {
        List<String> msgs = new ArrayList<>(4);
        getRelations().forEach((org, holders) -> {
            Map<Long, BigDecimal> totals = new HashMap<>(16);
            // Example: holders A at 60 and B at 50 in investee X sum to 110, which is above
            // HUNDRED, so X is reported for that org.
            holders.values().forEach(investees -> investees.forEach((investee, scale) -> totals.merge(investee, scale, BigDecimal::add)));
            totals.forEach((investee, total) -> {
                // A total of exactly 100 passes; only a strictly greater total is reported.
                if (total.compareTo(HUNDRED) > 0) {
                    msgs.add(String.format(ResManager.loadKDString("组织%1$s中被投资公司%2$s的持股比例合计超过100%%。",
                            "InvCalculateShareRelaService_0", "fi-bcm-business"), number(org), number(investee)));
                }
            });
        });
        return msgs;
    }

    /**
     * 重算并保存各合并组织的持股结果，返回每个组织的结果说明
     */
    public List<String> doCalculate() {
        List<String> msgs = new ArrayList<>(orgIds.size());
        for (Long org : orgIds) {
            // An org with no loaded relations gets an empty map, so it still has its existing rows
            // of the chosen types deleted and reports zero counts.
            Map<Long, Map<Long, BigDecimal>> holders = getRelations().getOrDefault(org, new HashMap<>(0));
            List<DynamicObject> rows = new ArrayList<>(16);
            if (calcStatic) {
                holders.forEach((holder, investees) -> investees.forEach((investee, scale) -> rows.add(newRow(org, holder, investee, "1", scale))));
            }
            // Rows before this index are static, so the dynamic count is rows.size() minus it.
            int staticCount = rows.size();
            if (calcDynamic) {
                for (Long holder : holders.keySet()) {
                    Map<Long, BigDecimal> combined = new LinkedHashMap<>(16);
                    // Each shareholder starts at ratio 1 with its own visited set, so combined
                    // ends up with its total effective holding in every reachable investee.
                    accumulate(holders, holder, BigDecimal.ONE, new HashSet<>(), combined);
                    combined.forEach((investee, ratio) -> rows.add(newRow(org, holder, investee, "2",
                            ratio.multiply(HUNDRED).setScale(4, RoundingMode.HALF_UP))));
                }
            }
            QFilter filter = new QFilter("model", "=", config.getModelId()).and("scenario", "=", config.getScenarioId())
                    .and("year", "=", config.getYearId()).and("period", "=", config.getPeriodId()).and("orgunit", "=", org);
            List<String> types = new ArrayList<>(2);
            if (calcStatic) {
                types.add("1");
            }
            if (calcDynamic) {
                types.add("2");
            }
            // Deletion is limited to the chosen stock types, so recalculating only static rows
            // keeps existing dynamic rows.
            DeleteServiceHelper.delete(RESULT, new QFilter[]{filter, new QFilter("stocktype", "in", types)});
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            msgs.add(String.format(ResManager.loadKDString("组织%1$s生成静态持股%2$s条、动态持股%3$s条。", "InvCalculateShareRelaService_1",
                    "fi-bcm-business"), number(org), staticCount, rows.size() - staticCount));
        }
        return msgs;
    }

    /** 沿持股链累计综合比例：每条路径上比例相乘，多条路径相加；visited 防止循环持股 */
    private void accumulate(Map<Long, Map<Long, BigDecimal>> holders, Long from, BigDecimal ratio, Set<Long> visited,
            Map<Long, BigDecimal> combined) {
        // Example: A holds 80 in B and B holds 60 in C, so B gets 1 x 80 / 100 = 0.8 and C gets
        // 0.8 x 60 / 100 = 0.48; a second path to C adds its product to that same entry.
        visited.add(from);
        holders.getOrDefault(from, new HashMap<>(0)).forEach((investee, scale) -> {
            // A company already on the current path is skipped, which stops cycles such as A to B
            // to A; visited is copied per branch, so a company can still be reached along a
            // different path.
            if (!visited.contains(investee)) {
                // Intermediate ratios keep 10 decimals, rounded half-up, before the final 4-place
                // rounding in doCalculate.
                BigDecimal next = ratio.multiply(scale).divide(HUNDRED, 10, RoundingMode.HALF_UP);
                combined.merge(investee, next, BigDecimal::add);
                accumulate(holders, investee, next, new HashSet<>(visited), combined);
            }
        });
    }

    private DynamicObject newRow(Long org, Long holder, Long investee, String type, BigDecimal scale) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RESULT);
        row.set("model", config.getModelId());
        row.set("scenario", config.getScenarioId());
        row.set("year", config.getYearId());
        row.set("period", config.getPeriodId());
        row.set("orgunit", org);
        row.set("shareholder", holder);
        row.set("investeecompany", investee);
        row.set("stocktype", type);
        row.set("sharescale", scale);
        row.set("calctype", String.valueOf(calcType));
        row.set("calcrange", String.valueOf(calcRange));
        return row;
    }

    private Map<Long, Map<Long, Map<Long, BigDecimal>>> getRelations() {
        // Loaded once per instance and reused afterwards, so changes to the source data after the
        // first call are not seen.
        if (relations == null) {
            relations = new HashMap<>(orgIds.size());
            QFilter filter = new QFilter("model", "=", config.getModelId()).and("scenario", "=", config.getScenarioId())
                    .and("year", "=", config.getYearId()).and("period", "=", config.getPeriodId())
                    .and("orgunit", "in", orgIds).and("isdelete", "=", "0");
            for (DynamicObject row : QueryServiceHelper.query("bcm_invrelation", "orgunit,shareholder,investeecompany,sharescale",
                    new QFilter[]{filter})) {
                BigDecimal scale = row.getBigDecimal("sharescale");
                // Rows with the same org, shareholder and investee are summed, and a null
                // sharescale counts as zero.
                relations.computeIfAbsent(row.getLong("orgunit"), k -> new HashMap<>(16))
                        .computeIfAbsent(row.getLong("shareholder"), k -> new HashMap<>(16))
                        .merge(row.getLong("investeecompany"), scale == null ? BigDecimal.ZERO : scale, BigDecimal::add);
            }
        }
        return relations;
    }

    private String number(Long orgId) {
        return MemberReader.findEntityMemberById(config.getModelId(), orgId).getNumber();
    }
}
