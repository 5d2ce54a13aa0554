/*
 * Microservice entry points for adjustment entries; each public method reads ids from the
 * parameter map with LongUtil and answers with a new result map. calRateDiff and continueEntry
 * handle entries one by one and report a business failure as "number:reason" without stopping the
 * batch; saveAdjustData reports entries without rows the same way and writes the rest in one call.
 * createAutoAdjust hands generation to InvElimSpreadGenerateService and only counts and joins its
 * results. continueEntry first collects source ids per continuation type and then passes them to
 * ContinueOperation, which reuses the carry-forward operation's copy logic. The class keeps no
 * state between calls.
 */
package kd.fi.bcm.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustChargeOperation;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 调整抵销分录服务(微服务 fi/bcm AdjustMsService)：参数为 {model, scenario, year, period, ...} 的 Map，返回 Map。
 * <ul>
 * <li>createAutoAdjust：组织(org)当期所选模块的投资抵销底稿与所选通用底稿生成自动分录(InvElimSpreadGenerateService)；返回 billCount(底稿数)、
 * successCount(生成了分录的底稿数)、errorMsg(未生成的原因)</li>
 * <li>continueEntry：组织范围(continueOrgScope)内的延续分录延续到当期(continueType 为 yearcontinue/periodcontinue，
 * 没有时两种都做)：按期延续取上一期间、按年延续取上一财年同期间的该类分录，复制为当期分录(extendfrom 为来源编码)，
 * 当期已有其延续分录的不再延续；返回 billCount、successCount、detailMsg(失败时 OperationResult 的 JSON)</li>
 * <li>calRateDiff：选中的外币分录(有折算前币种)按当期折算汇率重算各行，与已折算金额的差额记为汇率差行
 * (entryrowtype 2，同行维度)，先删去分录原有的汇率差行；返回 successIds 与 errors(“编码:原因”)</li>
 * <li>saveAdjustData：选中分录的分录行写入多维数据(触及的单元格置为同一期间入库过的全部分录在其上借方 - 贷方的合计，再次入库不变)；返回 successCount 与 errorMsg</li>
 * </ul>
 */
public class AdjustMsServiceImpl {

    /** 汇率差行的行类型 */
    private static final String RATE_DIFF_ROW = "2";

    public Map<String, Object> createAutoAdjust(Map<String, Object> params) {
        long modelId = LongUtil.toLong(params.get("model"));
        long scenarioId = LongUtil.toLong(params.get("scenario"));
        long yearId = LongUtil.toLong(params.get("year"));
        long periodId = LongUtil.toLong(params.get("period"));
        long orgId = LongUtil.toLong(params.get("org"));
        // 所选模块：投资底稿的分录是抵销分录(isCreateElim)，取组织的全部投资底稿(isInvSheetPaperSelected)或所选投资模板
        // (isInvestTempSelected、investedtemplates)的底稿；列表的批量生成不带模块，取全部投资底稿
        boolean allPapers = !Boolean.FALSE.equals(params.get("isInvSheetPaperSelected"));
        // Template ids are read only when the template flag is exactly true; otherwise the list
        // stays empty.
        List<Long> templateIds = Boolean.TRUE.equals(params.get("isInvestTempSelected"))
                ? LongUtil.toLongList((Collection<?>) params.get("investedtemplates")) : new ArrayList<>(0);
        QFilter filter = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("entity", "=", orgId).and(allPapers ? null : new QFilter("template", "in", templateIds));
        // There are no investment papers when elimination entries are explicitly off, or when
        // templates were asked for but none were given, so no query runs with an empty template
        // list.
        List<DynamicObject> sheets = Boolean.FALSE.equals(params.get("isCreateElim")) || !allPapers && templateIds.isEmpty() ? new ArrayList<>(0)
                : new ArrayList<>(java.util.Arrays.asList(BusinessDataServiceHelper.load("bcm_invlimsheetentity", "id,number,template,from",
                new QFilter[]{filter}, "number")));
        // 所选的通用底稿(isCommonPaperSelected、commonpapers)：抵销类业务类型(OFFSET*)的在选了抵销分录、其余的在选了调整分录(isCreateAdjust)时生成
        List<DynamicObject> papers = !Boolean.TRUE.equals(params.get("isCommonPaperSelected")) ? new ArrayList<>(0)
                : java.util.Arrays.stream(BusinessDataServiceHelper.load("bcm_papertemplate", "id,number,name,bussnesstype,templatecatalog,data,"
                + "commembentry.comdimension,commembentry.commembid", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in",
                LongUtil.toLongList((Collection<?>) params.get("commonpapers")))}, "executeorder")).filter(p -> !Boolean.FALSE.equals(params.get(
                String.valueOf(p.getString("bussnesstype")).startsWith("OFFSET") ? "isCreateElim" : "isCreateAdjust"))).collect(Collectors.toList());
        Map<String, Object> res = new HashMap<>(4);
        // Papers of both kinds are counted before any generation, so this is the denominator for
        // successCount.
        res.put("billCount", sheets.size() + papers.size());
        // The method returns early without building the service, and the message names the org by
        // its number.
        if (sheets.isEmpty() && papers.isEmpty()) {
            res.put("successCount", 0);
            res.put("errorMsg", String.format(ResManager.loadKDString("组织%s当期没有可生成自动分录的底稿。", "AdjustMsServiceImpl_0", "fi-bcm-business"),
                    MemberReader.findEntityMemberById(modelId, orgId).getNumber()));
            return res;
        }
        // The service is built with the investment papers; generate works on them and
        // generateCommon works on the selected common papers.
        InvElimSpreadGenerateService service = new InvElimSpreadGenerateService(modelId, scenarioId, yearId, periodId, orgId, sheets);
        Tuple<Integer, Set<Long>, String> result = service.generate();
        Tuple<Integer, Set<Long>, String> common = service.generateCommon(papers);
        // Common papers count as reported by the service in p1; investment papers are counted
        // below by template.
        int success = common.p1;
        for (DynamicObject sheet : sheets) {
            DynamicObject template = sheet.getDynamicObject("template");
            // A paper counts as a success when its template id is in the generated set p2, so two
            // papers that share a template both count.
            if (template != null && result.p2.contains(template.getLong("id"))) {
                success++;
            }
        }
        res.put("successCount", success);
        // Both messages are concatenated and trimmed, and an all-blank result adds no errorMsg
        // key.
        String errorMsg = (result.p3 + common.p3).trim();
        if (!errorMsg.isEmpty()) {
            res.put("errorMsg", errorMsg);
        }
        return res;
    }

    public Map<String, Object> continueEntry(Map<String, Object> params) {
        long modelId = LongUtil.toLong(params.get("model"));
        long scenarioId = LongUtil.toLong(params.get("scenario"));
        long yearId = LongUtil.toLong(params.get("year"));
        long periodId = LongUtil.toLong(params.get("period"));
        // An empty scope yields no sources (see continueSources).
        Set<Long> orgIds = new HashSet<>(LongUtil.toLongList((Collection<?>) params.get("continueOrgScope")));
        Object continueType = params.get("continueType");
        List<Long> sources = new ArrayList<>(8);
        // A null type runs both kinds; any other value that matches neither runs none and gives
        // zero counts.
        if (continueType == null || AdjustOperTypeEnum.PERIODCONTINUEOPERATION.getOperation().equals(continueType)) {
            // Period continuation looks one period back in the same year; year continuation looks
            // one year back at the same period.
            sources.addAll(continueSources(modelId, scenarioId, yearId, periodId, orgIds, JournalTypeEnum.PERIOD, 0, -1));
        }
        if (continueType == null || AdjustOperTypeEnum.YEARCONTINUEOPERATION.getOperation().equals(continueType)) {
            sources.addAll(continueSources(modelId, scenarioId, yearId, periodId, orgIds, JournalTypeEnum.YEAR, -1, 0));
        }
        ContinueOperation operation = new ContinueOperation(modelId, scenarioId, yearId, periodId, sources);
        List<String> errors = operation.continueAll();
        Map<String, Object> res = new HashMap<>(4);
        res.put("billCount", sources.size());
        // Each error line stands for one failed source, so successes are the difference: 5 sources
        // and 2 errors give 3.
        res.put("successCount", sources.size() - errors.size());
        if (!errors.isEmpty()) {
            // Failure details are sent as a serialized OperationResult, with all messages joined
            // by ';'.
            OperationResult result = new OperationResult();
            result.setBillCount(sources.size());
            result.setSuccess(false);
            result.setMessage(String.join(";", errors));
            res.put("detailMsg", JSON.toJSONString(result));
        }
        return res;
    }

    /**
     * 要延续到当期的分录：上一期间(财年、期间偏移)中该延续类型、组织在范围内、当期还没有其延续分录的分录
     */
    private static List<Long> continueSources(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds,
            JournalTypeEnum type, int yearOffset, int periodOffset) {
        List<Long> ids = new ArrayList<>(4);
        kd.bos.dataentity.Tuple<Long, Long> last = PeriodUtils.getPeriodByOffset(modelId, null, yearId, periodId, yearOffset, periodOffset);
        // There are no sources when the scope is empty or when either part of the offset period is
        // 0, so the queries below never filter on a zero period.
        if (orgIds.isEmpty() || last.item1 == 0L || last.item2 == 0L) {
            return ids;
        }
        // These are the numbers that current-period entries name in extendfrom, across all orgs
        // and journal types of the scenario.
        Set<String> continued = new HashSet<>(8);
        QueryServiceHelper.query("bcm_rptadjust", "extendfrom", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)})
                .forEach(a -> continued.add(a.getString("extendfrom")));
        // Results are ordered by number, so the sources, and therefore their error lines, follow
        // entry number order.
        for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id,number", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", last.item1), new QFilter("period", "=", last.item2),
                new QFilter("journaltype", "=", type.getKey()), new QFilter("entity", "in", orgIds)}, "number")) {
            // A source that was already continued is skipped, so rerunning continuation does not
            // copy it twice.
            if (!continued.contains(adjust.getString("number"))) {
                ids.add(adjust.getLong("id"));
            }
        }
        return ids;
    }

    /** 延续：与结转相同，把分录复制到当期并记下来源编码 */
    private static class ContinueOperation extends AdjustChargeOperation {

        ContinueOperation(long modelId, long scenarioId, long yearId, long periodId, List<Long> adjustIds) {
            super(modelId, scenarioId, yearId, periodId, adjustIds);
        }

        /** 逐条延续，返回失败信息“编码:原因” */
        List<String> continueAll() {
            List<String> errors = new ArrayList<>(2);
            // Entries are loaded in one batch and then looked up by id, which keeps the order of
            // adjustIds.
            Map<Long, DynamicObject> adjusts = loadAdjusts(adjustIds);
            for (Long id : adjustIds) {
                DynamicObject adjust = adjusts.get(id);
                try {
                    excuteSingle(adjust);
                } catch (KDBizException e) {
                    errors.add(adjust.getString("number") + ":" + e.getMessage());
                }
            }
            return errors;
        }
    }

    public Map<String, Object> calRateDiff(Map<String, Object> params) {
        long modelId = LongUtil.toLong(params.get("model"));
        List<Long> successIds = new ArrayList<>(4);
        List<String> errors = new ArrayList<>(2);
        List<Long> adjustIds = LongUtil.toLongList((Collection<?>) params.get("adjustIds"));
        // Each entry is processed on its own, so one failure does not stop the rest.
        for (DynamicObject adjust : BusinessDataServiceHelper.load(adjustIds.toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"))) {
            try {
                calRateDiff(modelId, adjust);
                successIds.add(adjust.getLong("id"));
            } catch (KDBizException e) {
                errors.add(adjust.getString("number") + ":" + e.getMessage());
            }
        }
        Map<String, Object> res = new HashMap<>(4);
        res.put("successIds", successIds);
        res.put("errors", errors);
        return res;
    }

    private static void calRateDiff(long modelId, DynamicObject adjust) {
        // The source currency is the entry's pre-conversion currency; rows in any other currency
        // can get diff rows.
        DynamicObject source = adjust.getDynamicObject("cvtbeforecurrency");
        if (source == null) {
            throw new KDBizException(ResManager.loadKDString("分录没有折算前币种，不计算汇率差。", "AdjustMsServiceImpl_1", "fi-bcm-business"));
        }
        long adjustId = adjust.getLong("id");
        // Rows are loaded in showseq order, so diff rows are built in display order.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "=", adjustId)}, "showseq", -1);
        DynamicObject[] rows = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjustdata"));
        Map<Long, BigDecimal> rates = new LinkedHashMap<>(2);
        List<DynamicObject> diffRows = new ArrayList<>(rows.length);
        // This is the largest showseq among ordinary rows, and new diff rows are numbered after
        // it: rows 1 to 4 give diff rows 5 and 6. Existing diff rows are left out because they are
        // deleted below.
        int seq = 0;
        for (DynamicObject row : rows) {
            if (!RATE_DIFF_ROW.equals(row.getString("entryrowtype"))) {
                seq = Math.max(seq, row.getInt("showseq"));
            }
        }
        for (DynamicObject row : rows) {
            DynamicObject currency = row.getDynamicObject("currency");
            // Rows without a currency, rows already in the source currency, and old diff rows are
            // skipped; the old diff rows are replaced below.
            if (currency == null || currency.getLong("id") == source.getLong("id") || RATE_DIFF_ROW.equals(row.getString("entryrowtype"))) {
                continue;
            }
            // There is one rate lookup per target currency per entry; a missing rate throws before
            // anything is deleted or saved, so the entry keeps its old diff rows.
            BigDecimal rate = rates.computeIfAbsent(currency.getLong("id"), target -> rate(modelId, adjust, source, currency));
            // Debit and credit are compared separately: 100 before conversion at rate 6.5 against
            // 649 converted gives 650.00 - 649 = 1.00.
            BigDecimal debit = diff(row.getBigDecimal("cvtbeforedebit"), rate, row.getBigDecimal("debit"));
            BigDecimal credit = diff(row.getBigDecimal("cvtbeforecredit"), rate, row.getBigDecimal("credit"));
            // Rows whose converted amounts already match produce no diff row.
            if (debit.signum() == 0 && credit.signum() == 0) {
                continue;
            }
            // The diff row starts as a copy of the row, so it keeps the row's dimensions; only the
            // amounts, rate, type and sequence change.
            DynamicObject diffRow = (DynamicObject) OrmUtils.clone(row, true, true);
            diffRow.set("debit", debit);
            diffRow.set("credit", credit);
            // summoney is debit minus credit, so 1.00 and 0 give 1.00.
            diffRow.set("summoney", debit.subtract(credit));
            diffRow.set("cvtbeforedebit", BigDecimal.ZERO);
            diffRow.set("cvtbeforecredit", BigDecimal.ZERO);
            diffRow.set("cvtbeforesummoney", BigDecimal.ZERO);
            diffRow.set("rate", rate);
            diffRow.set("entryrowtype", RATE_DIFF_ROW);
            diffRow.set("showseq", ++seq);
            diffRows.add(diffRow);
        }
        // Old diff rows are deleted first so repeated runs replace them rather than add to them;
        // this also clears them when no new diff rows are found.
        DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "=", adjustId),
                new QFilter("entryrowtype", "=", RATE_DIFF_ROW)});
        SaveServiceHelper.save(diffRows.toArray(new DynamicObject[0]));
    }

    /** 折算前金额按汇率折算后与已折算金额的差 */
    private static BigDecimal diff(BigDecimal before, BigDecimal rate, BigDecimal converted) {
        // No pre-conversion amount means no difference, even when a converted amount is set.
        if (before == null || before.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // The converted side is rounded half up to 2 places before subtracting, and a null
        // converted amount counts as zero.
        return before.multiply(rate).setScale(2, RoundingMode.HALF_UP).subtract(converted == null ? BigDecimal.ZERO : converted);
    }

    /** 分录财年期间的折算汇率(bcm_exchangerate)，没有时抛出业务异常 */
    private static BigDecimal rate(long modelId, DynamicObject adjust, DynamicObject source, DynamicObject target) {
        // The rate is keyed by model, the entry's year and period, and the currency pair.
        DynamicObject row = QueryServiceHelper.queryOne("bcm_exchangerate", "rate", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("year", "=", adjust.getDynamicObject("year").getLong("id")),
                new QFilter("period", "=", adjust.getDynamicObject("period").getLong("id")),
                new QFilter("sourcecurrency", "=", source.getLong("id")), new QFilter("targetcurrency", "=", target.getLong("id"))});
        if (row == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有%1$s折%2$s的汇率。", "AdjustMsServiceImpl_2", "fi-bcm-business"),
                    source.getString("number"), target.getString("number")));
        }
        return row.getBigDecimal("rate");
    }

    public Map<String, Object> saveAdjustData(Map<String, Object> params) {
        long modelId = LongUtil.toLong(params.get("model"));
        List<Long> ids = new ArrayList<>(4);
        List<String> errors = new ArrayList<>(2);
        List<Long> adjustIds = LongUtil.toLongList((Collection<?>) params.get("adjustIds"));
        // Ids with no entry are not returned by the query and are reported in neither result.
        for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id,number", new QFilter[]{new QFilter("id", "in", adjustIds)})) {
            // An entry without rows is reported and left out of the write.
            if (QueryServiceHelper.exists("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "=", adjust.getLong("id"))})) {
                ids.add(adjust.getLong("id"));
            } else {
                errors.add(adjust.getString("number") + ":" + ResManager.loadKDString("分录没有分录行。", "AdjustMsServiceImpl_3", "fi-bcm-business"));
            }
        }
        if (!ids.isEmpty()) {
            // One call writes all checked entries for the given scenario, year and period.
            AdjustCheckServiceHelper.doSysToMddWithTraceLog(AdjustOperTypeEnum.SAVEOPERATION.getName(), new HashMap<>(0), modelId,
                    LongUtil.toLong(params.get("scenario")), LongUtil.toLong(params.get("year")), LongUtil.toLong(params.get("period")), ids, false);
        }
        Map<String, Object> res = new HashMap<>(4);
        // This counts the entries passed to the write, not confirmed results.
        res.put("successCount", ids.size());
        if (!errors.isEmpty()) {
            res.put("errorMsg", String.join("\n", errors));
        }
        return res;
    }
}
