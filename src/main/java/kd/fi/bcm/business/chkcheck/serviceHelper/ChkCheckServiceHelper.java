/*
 * Gathers the check services that read a calculation context: two summarise stored check results
 * into CheckResultenum values, one finds the check formula settings that reference given
 * templates, and the rest are guards that throw KDBizException when an action must be blocked.
 * Every method reads context properties by name (modelId, orgId, org, scenarioId, yearId,
 * periodId, originalOrgId, selecttemplatelist, orgparent), so the caller must set them first.
 * check calls getFormulaSettingIdsByNum to decide NOFORMULA. The three flow guards share status
 * for the lookup and checkFlow for the decision.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/**
 * 勾稽检查服务
 */
public class ChkCheckServiceHelper {

    private ChkCheckServiceHelper() {
    }

    /**
     * 智能调度的勾稽检查：按上下文的组织、财年、期间、情景汇总已记录的勾稽结果（bcm_chkstatus.chkresult：1 通过，2 不通过）。
     * 有不通过的报表为 FAIL，没有任何记录为 NOFORMULA，否则 COMPLETE；消息列出不通过或无记录的组织。
     */
    public static Pair<CheckResultenum, String> intelligentScheduleCheck(ICalContext ctx) {
        // The cast needs a CalContext instance, because the entities, year, period and scenario
        // come from getters that only CalContext has; any other ICalContext fails with
        // ClassCastException.
        CalContext cal = (CalContext) ctx;
        List<Long> orgIds = new ArrayList<>();
        // Each entity pair contributes its p2 to the organisation filter.
        cal.getEntities().forEach(entity -> orgIds.add(entity.p2));
        // TreeSets drop repeated organisation numbers and keep them sorted, so the failure message
        // lists each one once and in a stable order.
        Set<String> failed = new TreeSet<>();
        Set<String> checked = new TreeSet<>();
        // One query covers every context organisation for the same year, period and scenario
        // numbers.
        QFilter filter = new QFilter("entity", "in", orgIds).and("year.number", "=", cal.getYear())
                .and("period.number", "=", cal.getPeriod()).and("scenario.number", "=", cal.getScenario());
        for (DynamicObject row : QueryServiceHelper.query("bcm_chkstatus", "entity.number,chkresult", new QFilter[]{filter})) {
            String org = row.getString("entity.number");
            checked.add(org);
            // A single row with result 2 marks its organisation as failed, even when other rows
            // for it passed.
            if (row.getInt("chkresult") == 2) {
                failed.add(org);
            }
        }
        // Failure is tested before emptiness, so any failed row yields FAIL. Example: A has result
        // 1 and B has result 2, giving FAIL with the message filled with "B".
        if (!failed.isEmpty()) {
            return Pair.onePair(CheckResultenum.FAIL, String.format(ResManager.loadKDString("组织%s勾稽检查不通过。",
                    "ChkCheckServiceHelper_0", "fi-bcm-business"), String.join(",", failed)));
        }
        // An empty checked set means the query returned no rows at all.
        if (checked.isEmpty()) {
            return Pair.onePair(CheckResultenum.NOFORMULA, ResManager.loadKDString("没有可检查的勾稽结果。",
                    "ChkCheckServiceHelper_1", "fi-bcm-business"));
        }
        return Pair.onePair(CheckResultenum.COMPLETE, "");
    }

    /**
     * 报表的勾稽检查（上下文：组织 originalOrgId，财年、期间、情景，所选报表 selecttemplatelist）：按已生成的勾稽报告
     * （bcm_chkreport）汇总每张报表的结果，键为 (组织 id, 模板 id)；模板没有引用它的勾稽公式为 NOFORMULA，
     * 有不通过（结果类型 2）的为 FAIL，否则 SUCCESS。isClick 为用户点击发起
     */
    public static java.util.Map<Pair<Long, Long>, CheckResultenum> check(ICalContext ctx, boolean isClick) {
        CalContext cal = (CalContext) ctx;
        // The property must hold a value, because it is unboxed into a primitive long.
        long orgId = ctx.<Long>getProperty("originalOrgId");
        long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(ctx.getModelNum());
        // A LinkedHashMap keeps the results in the order the reports were selected.
        java.util.Map<Pair<Long, Long>, CheckResultenum> result = new java.util.LinkedHashMap<>();
        kd.bos.dataentity.entity.DynamicObjectCollection reports = ctx.getProperty("selecttemplatelist");
        for (DynamicObject report : reports) {
            DynamicObject template = report.getDynamicObject("template");
            // Each template is looked up on its own, so its NOFORMULA state does not depend on the
            // other selected templates.
            java.util.List<Long> settings = getFormulaSettingIdsByNum(java.util.Collections.singletonList(template.getString("number")), modelId);
            CheckResultenum r;
            if (settings.isEmpty()) {
                r = CheckResultenum.NOFORMULA;
            } else {
                // Only failing report rows (type "2") are searched, restricted to the formulas
                // found for this template and to the context organisation, year, period and
                // scenario.
                QFilter f = new QFilter("org", "=", orgId).and("chkformula", "in", settings).and("year.number", "=", cal.getYear())
                        .and("period.number", "=", cal.getPeriod()).and("scenario.number", "=", cal.getScenario()).and("chkresulttype", "=", "2");
                // If no failing row exists the result is SUCCESS, including when no report has
                // been generated yet.
                r = QueryServiceHelper.exists("bcm_chkreport", new QFilter[]{f}) ? CheckResultenum.FAIL : CheckResultenum.SUCCESS;
            }
            // Every key uses the same orgId, so two selected rows with the same template id share
            // one entry and the later one wins.
            result.put(Pair.onePair(orgId, template.getLong("id")), r);
        }
        return result;
    }

    /** 公式（左、右式）引用了这些模板（@TMP.编码）的勾稽公式设置 id */
    public static java.util.List<Long> getFormulaSettingIdsByNum(java.util.List<String> templateNumbers, long modelId) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (String number : templateNumbers) {
            // The quotes in the pattern stop prefix matches: number T01 matches "@TMP.T01" but not
            // "@TMP.T010".
            String like = "%\"@TMP." + number + "\"%";
            // A setting matches when either its right or its left template text contains the
            // pattern.
            QFilter f = new QFilter("model", "=", modelId).and(new QFilter("rformulatemp", "like", like).or(new QFilter("lformulatemp", "like", like)));
            for (DynamicObject row : QueryServiceHelper.query("bcm_chkformulasetting", "id", new QFilter[]{f})) {
                // The contains check drops a setting that several templates or both sides match,
                // while keeping the order in which ids were first seen; an empty input list
                // returns an empty list.
                if (!ids.contains(row.getLong("id"))) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }

    /** 是否含中文或全角字符 */
    public static boolean isChinese(String text) {
        // The ranges cover CJK unified ideographs, CJK symbols and punctuation, and
        // halfwidth/fullwidth forms. (?s) lets .* cross line breaks, and matches needs the whole
        // string, which is why .* surrounds the class. null gives false.
        return text != null && text.matches("(?s).*[\\u4e00-\\u9fa5\\u3000-\\u303f\\uff00-\\uffef].*");
    }

    /** 公式文本中认识的公式，按出现顺序 */
    public static kd.fi.bcm.business.formula.model.FormulaPoolManager getPoolMng(String formula) {
        // Only the second element of the pair returned by the parser is handed to the pool
        // manager.
        return new kd.fi.bcm.business.formula.model.FormulaPoolManager(
                new kd.fi.bcm.business.formula.express.ExpressParser().parse(formula, new kd.fi.bcm.spread.formula.EncoderService()).p2);
    }

    /** 组织的个别币（EC）：上下文组织（orgId）的本位币编码 */
    public static String getEcCurrency(ICalContext ctx, long modelId) {
        // The value is read from orgId, not originalOrgId, which check uses.
        Long orgId = ctx.getProperty("orgId");
        return kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, orgId).getCurrency();
    }

    /** 组织的数据期间未开启时不可操作 */
    public static void checkPeriodStatus(ICalContext ctx) {
        String org = ctx.getProperty("org");
        // The period state of the "datastatus" field is checked for the organisation number held
        // in org, together with the scenario, year and period ids from the context.
        if (!kd.fi.bcm.business.period.PeriodSettingHelper.checkPeriodStatus(modelId(ctx), org, ctx.<Long>getProperty("scenarioId"),
                ctx.<Long>getProperty("yearId"), ctx.<Long>getProperty("periodId"), "datastatus")) {
            throw new kd.bos.exception.KDBizException(String.format(ResManager.loadKDString("组织%s的数据期间未开启",
                    "ChkCheckServiceHelper_2", "fi-bcm-business"), org));
        }
    }

    /** 组织的个别币流程已提交或审批中时不可操作 */
    public static void checkEcFlowStatus(ICalContext ctx) {
        // The message names the organisation number in org, while the status lookup uses the orgId
        // id.
        checkFlow(status(ctx, ctx.<Long>getProperty("orgId")).getFlow(), ctx.getProperty("org"));
    }

    /** 上级组织（orgparent）的个别币流程已提交或审批中时不可操作 */
    public static void checkParentEcFlowStatus(ICalContext ctx) {
        Long parentId = ctx.getProperty("orgparent");
        // The message shows the parent's number, which is looked up by id because the context
        // holds only the parent id.
        checkFlow(status(ctx, parentId).getFlow(),
                kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId(ctx), parentId).getNumber());
    }

    /** 组织的折算币流程已提交或审批中时不可操作 */
    public static void checkPcFlowStatus(ICalContext ctx) {
        checkFlow(status(ctx, ctx.<Long>getProperty("orgId")).getPcFlow(), ctx.getProperty("org"));
    }

    private static long modelId(ICalContext ctx) {
        return ctx.<Long>getProperty("modelId");
    }

    /**
     * All context ids other than the organisation are read inside, so the callers differ only in
     * which organisation id they pass.
     */
    private static kd.fi.bcm.business.allinone.model.McStatus status(ICalContext ctx, long orgId) {
        return kd.fi.bcm.business.allinone.model.McStatus.getMcStatus(modelId(ctx), orgId, ctx.<Long>getProperty("scenarioId"),
                ctx.<Long>getProperty("yearId"), ctx.<Long>getProperty("periodId"));
    }

    private static void checkFlow(kd.fi.bcm.business.allinone.model.McStatus.Flow flow, String org) {
        // The flow is blocked only while it is submitted or under approval; any other state
        // returns normally.
        if (flow.isSubmitOrApproval()) {
            throw new kd.bos.exception.KDBizException(String.format(ResManager.loadKDString("组织%s的流程已提交",
                    "ChkCheckServiceHelper_3", "fi-bcm-business"), org));
        }
    }
}
