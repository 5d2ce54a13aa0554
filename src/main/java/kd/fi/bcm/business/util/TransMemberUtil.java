/*
 * Resolves an organisation id to its number, and maps the EC and DC currency members to actual
 * currency numbers through OrgCurrencyServiceHelper. It also renames report process members to the
 * processes their data is stored under.
 */
package kd.fi.bcm.business.util;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * 成员转换：按组织把 EC/DC 币种换为实际币种
 */
public class TransMemberUtil {

    private TransMemberUtil() {
    }

    /**
     * 返回（组织编码，币种编码）：EC 为组织本位币，DC 为上级组织本位币，其余币种不变；取不到时币种为 null。
     */
    public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, long orgId, String process, String currency,
            long yearId, long periodId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number",
                new QFilter[]{new QFilter("id", "=", orgId)});
        // An unknown organisation gives a null number, but the currency is still resolved.
        String orgNumber = org == null ? null : org.getString("number");
        DynamicObject cur = null;
        // EC takes the organisation's default currency and DC takes its parent's; a missing entry
        // in the returned map leaves cur null.
        if ("EC".equals(currency)) {
            cur = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(modelId, Collections.singleton(orgId)).get(orgId);
        } else if ("DC".equals(currency)) {
            cur = OrgCurrencyServiceHelper.getOrgParentCurrencys(modelId, Collections.singleton(orgId)).get(orgId);
        } else {
            // Any other currency is returned unchanged, with no currency lookup.
            return Pair.onePair(orgNumber, currency);
        }
        return Pair.onePair(orgNumber, cur == null ? null : cur.getString("number"));
    }

    /**
     * {@link #transOrgAndCurbyOrgId} of an entity member node (any year and period); the organisation of a
     * parent-child relation member is its child.
     */
    public static Pair<String, String> getTransOrgAndCurbyOrgId(kd.fi.bcm.common.cache.IDNumberTreeNode org, long modelId,
            String process, String currency) {
        if (org == null || org.getId() == null || org.getId() <= 0) {
            // Without a valid node, EC and DC cannot be resolved and become null, while other
            // currencies pass through.
            return Pair.onePair(null, "EC".equals(currency) || "DC".equals(currency) ? null : currency);
        }
        // Year and period are passed as 0.
        return transOrgAndCurbyOrgId(modelId, org.getId(), process, currency, 0L, 0L);
    }

    /**
     * 过程成员转换为NE类过程（数据所存的过程）：IRpt 存于 ERpt，EIRpt 存于 Rpt；其余不变。集合为空时不处理。
     */
    public static void toNEProcess(java.util.Set<String> processNumbers) {
        if (processNumbers == null) {
            return;
        }
        // remove returns true only when the member was present, so the replacement is added only
        // then, e.g. {IRpt, EIRpt, ERpt} becomes {ERpt, Rpt}.
        if (processNumbers.remove("IRpt")) {
            processNumbers.add("ERpt");
        }
        if (processNumbers.remove("EIRpt")) {
            processNumbers.add("Rpt");
        }
    }
}
