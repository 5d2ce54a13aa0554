/*
 * Reads, clears and recomputes rows of bcm_chkstatus, where each row holds a checkresult and
 * chkresult pair for one scheme, organization, template and currency. getChkStatusMap loads the
 * rows for a set of organizations into a map keyed by key(), and getStatus looks one report up in
 * that map, so both must build keys from the same four parts in the same order. resetCheckStatus
 * deletes the rows named in a calculation context. dealChkStsAfterChangeReport passes each changed
 * report's organization and currency to syncChkResult, which derives chkresult from bcm_chkreport
 * and saves it. New rows for the organization's own currency are filed under scheme 0, which is
 * where getStatus looks when isEC is set.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.Pair;

/**
 * 报表勾稽检查状态（bcm_chkstatus）：按合并体系、组织、模板、币种记录检查结果（checkresult）与勾稽结果（chkresult）。
 * 结果取值：0 未检查，1 通过，2 不通过。
 */
public class ChkCheckStatusHelper {

    private static final String ENTITY = "bcm_chkstatus";

    private ChkCheckStatusHelper() {
    }

    /**
     * Joins the four ids with "|" in scheme, org, template, currency order, so 100, 5, 7, 3 gives
     * "100|5|7|3". A Long and a String of the same value give the same key, which lets getStatus
     * find rows keyed from getLong values.
     */
    private static String key(Object cslSchemeId, Object orgId, Object templateId, Object currencyId) {
        return cslSchemeId + "|" + orgId + "|" + templateId + "|" + currencyId;
    }

    /** 组织范围内各报表的检查状态，键为 体系|组织|模板|币种 */
    public static Map<String, Pair<Integer, Integer>> getChkStatusMap(Long modelId, Collection<Long> orgIds, Long yearId,
            Long scenarioId, Long periodId, Map<Long, Long> orgId2CurId, long cslSchemeId) {
        Map<String, Pair<Integer, Integer>> result = new HashMap<>(16);
        // A null or empty org list returns an empty map without querying.
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // Only model, scenario, year, period and org restrict the query, so every scheme and
        // currency of those orgs is loaded; the scheme is told apart by the key instead.
        QFilter filter = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("entity", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "cslscheme,entity,template,currency,checkresult,chkresult",
                new QFilter[]{filter})) {
            // If two rows produce the same key, the row read later replaces the earlier one.
            result.put(key(row.getLong("cslscheme"), row.getLong("entity"), row.getLong("template"), row.getLong("currency")),
                    Pair.onePair(row.getInt("checkresult"), row.getInt("chkresult")));
        }
        return result;
    }

    /** 一张报表的状态，未记录为 (0, 0)；isEC 时体系取 0（默认币不分合并体系） */
    public static Pair<Integer, Integer> getStatus(String cslSchemeId, String orgId, long templateId, String currencyId,
            Map<String, Pair<Integer, Integer>> statusMap, boolean isEC) {
        // With isEC the scheme part is "0", so org 5, template 7, currency 3 looks up "0|5|7|3"
        // whatever scheme is passed. A missing key yields (0, 0), meaning not checked for both
        // results.
        Pair<Integer, Integer> status = statusMap.get(key(isEC ? "0" : cslSchemeId, orgId, templateId, currencyId));
        return status == null ? Pair.onePair(0, 0) : status;
    }

    /** 清除上下文中 org2TempNums（组织编码 -> 模板编码）所列报表在该币种下的检查状态 */
    public static void resetCheckStatus(ICalContext ctx) {
        Map<String, List<String>> org2TempNums = ctx.getProperty("org2TempNums");
        Long currencyId = ctx.getProperty("currencyId");
        // Nothing is deleted unless the context is a CalContext, because model, scenario, year and
        // period come from its getters.
        if (org2TempNums == null || org2TempNums.isEmpty() || !(ctx instanceof CalContext)) {
            return;
        }
        CalContext cal = (CalContext) ctx;
        // One delete per organization number, covering all template numbers listed for it.
        org2TempNums.forEach((org, temps) -> {
            QFilter filter = new QFilter("model", "=", cal.getModelId()).and("scenario", "=", cal.getScenarioId())
                    .and("year", "=", cal.getYearId()).and("period", "=", cal.getPeriodId())
                    .and("entity.number", "=", org).and("template.number", "in", temps);
            // Without a currencyId the delete covers every currency and every scheme of those
            // reports.
            if (currencyId != null) {
                filter.and("currency", "=", currencyId);
            }
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{filter});
        });
    }

    /**
     * 勾稽报告结果（强制通过、恢复验证）变更后，按报告的组织、币种与公式所属模板重算勾稽结果（chkresult）
     */
    public static void dealChkStsAfterChangeReport(long modelId, long scenarioId, long yearId, long periodId, long cslSchemeId,
            DynamicObject[] reports) {
        // Tracks org|currency pairs already synced, so three reports for org 5 in currency 3 and
        // one in currency 4 give two syncChkResult calls.
        java.util.Set<String> done = new java.util.HashSet<>(16);
        for (DynamicObject report : reports) {
            long orgId = report.getLong("org.id");
            long currencyId = report.getLong("currency.id");
            if (done.add(orgId + "|" + currencyId)) {
                syncChkResult(modelId, scenarioId, yearId, periodId, cslSchemeId, orgId, currencyId, true);
            }
        }
    }

    /**
     * 由组织在期间内的勾稽报告（bcm_chkreport，启用的公式）重算各模板的勾稽结果：有“不通过”报告为 2，否则为 1。
     * currencyId 为 null 时不分币种；createMissing 为 false 时只更新已有的状态记录。
     */
    public static void syncChkResult(long modelId, long scenarioId, long yearId, long periodId, long cslSchemeId, long orgId,
            Long currencyId, boolean createMissing) {
        QFilter filter = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("org", "=", orgId).and("chkformula.status", "=", "1");
        if (currencyId != null) {
            filter.and("currency", "=", currencyId);
        }
        // 键：模板|币种 -> 是否全部通过
        Map<String, Boolean> passMap = new HashMap<>(16);
        for (DynamicObject report : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_chkreport",
                "currency,chkresulttype,chkformula,chkformula.multitemplate", new QFilter[]{filter})) {
            // Only chkresulttype "2" counts as a failure; any other value, null included, counts
            // as a pass.
            boolean pass = !"2".equals(report.getString("chkresulttype"));
            for (DynamicObject template : report.getDynamicObject("chkformula").getDynamicObjectCollection("multitemplate")) {
                // A formula can belong to several templates, and each of them gets the outcome.
                // merge with logicalAnd keeps a key false once any report fails, so outcomes pass,
                // fail, pass for template 7 in currency 3 leave "7|3" false.
                passMap.merge(template.getLong("fbasedataid.id") + "|" + report.getLong("currency.id"), pass, Boolean::logicalAnd);
            }
        }
        // Existing rows are looked up under both the given scheme and scheme 0, since own-currency
        // rows are filed under 0.
        QFilter statusFilter = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("entity", "=", orgId).and("cslscheme", "in", new Object[]{cslSchemeId, 0L});
        Map<String, DynamicObject> statusMap = new HashMap<>(16);
        for (DynamicObject status : kd.bos.servicehelper.BusinessDataServiceHelper.load(ENTITY, "template,currency,chkresult",
                new QFilter[]{statusFilter})) {
            // Keyed template|currency to match passMap's keys; the scheme is not part of the key.
            statusMap.put(status.getLong("template.id") + "|" + status.getLong("currency.id"), status);
        }
        List<DynamicObject> changed = new java.util.ArrayList<>();
        passMap.forEach((key, pass) -> {
            DynamicObject status = statusMap.get(key);
            if (status == null) {
                if (!createMissing) {
                    return;
                }
                // parts[0] is the template id and parts[1] the currency id, in the order passMap's
                // key was written.
                String[] parts = key.split("\\|");
                status = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(ENTITY);
                status.set("model", modelId);
                status.set("scenario", scenarioId);
                status.set("year", yearId);
                status.set("period", periodId);
                status.set("entity", orgId);
                // 组织本位币的状态不分合并体系，记在体系 0 下（与 getStatus 的读取一致）
                DynamicObject orgCurrency = kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
                // If the org's currency id is 3, key "7|3" gets scheme 0 and key "7|4" gets
                // cslSchemeId.
                status.set("cslscheme", orgCurrency != null && orgCurrency.getLong("id") == Long.parseLong(parts[1]) ? 0L : cslSchemeId);
                status.set("template", Long.parseLong(parts[0]));
                status.set("currency", Long.parseLong(parts[1]));
            }
            // Every matched key is written and saved, even when chkresult already held the same
            // value; true maps to 1 and false to 2.
            status.set("chkresult", pass ? 1 : 2);
            changed.add(status);
        });
        // One batch save, skipped when no key matched or was created.
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
