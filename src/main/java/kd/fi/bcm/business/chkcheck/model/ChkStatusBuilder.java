/*
 * Recomputes report check status for the context's organization by passing ids read from the
 * context to ChkCheckStatusHelper.syncChkResult, once per currency.
 */
package kd.fi.bcm.business.chkcheck.model;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 组织勾稽状态同步：按上下文（modelId、scenarioId、yearId、periodId、orgId）的勾稽报告重算报表勾稽结果。
 * withPcCurrency 为 true 时除个别币（ecCurrency）外也同步折算币（pcCurrency）。
 */
public class ChkStatusBuilder {

    private final ICalContext ctx;
    private final boolean withPcCurrency;

    public ChkStatusBuilder(ICalContext ctx, boolean withPcCurrency) {
        this.ctx = ctx;
        this.withPcCurrency = withPcCurrency;
    }

    /** createMissing 为 false 时只更新已有的状态记录 */
    public void syncStatus(boolean createMissing) {
        sync(ctx.getProperty("ecCurrency"), createMissing);
        String pcCurrency = ctx.getProperty("pcCurrency");
        // The second pass runs only when the translated currency is set and differs from the local
        // one, so one currency is never synced twice.
        if (withPcCurrency && pcCurrency != null && !pcCurrency.equals(ctx.getProperty("ecCurrency"))) {
            sync(pcCurrency, createMissing);
        }
    }

    private void sync(String currencyNumber, boolean createMissing) {
        long modelId = ctx.<Long>getProperty("modelId");
        // A null currency number passes a null currency id; otherwise the number is resolved
        // within the model to a member id.
        Long currencyId = currencyNumber == null ? null
                : MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), currencyNumber).getId();
        Long cslSchemeId = null;
        Long orgId = ctx.getProperty("orgId");
        // Without an organization no scheme lookup happens and 0 is sent as the scheme id.
        if (orgId != null) {
            cslSchemeId = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
                    new QFilter[]{new QFilter("id", "=", orgId)}).getLong("cslscheme");
        }
        ChkCheckStatusHelper.syncChkResult(modelId, ctx.<Long>getProperty("scenarioId"), ctx.<Long>getProperty("yearId"),
                ctx.<Long>getProperty("periodId"), cslSchemeId == null ? 0L : cslSchemeId, orgId, currencyId, createMissing);
    }
}
