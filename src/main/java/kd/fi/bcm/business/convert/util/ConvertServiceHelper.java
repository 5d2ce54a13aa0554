/*
 * Provides small helpers for report translation: a test for the single-organisation scope, and the
 * swap of EC and DC placeholders in a translation path for concrete currencies.
 */
package kd.fi.bcm.business.convert.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * 报表折算：折算路径与折算范围（1 仅本组织，2 直属下级，3 全部下级）
 */
public class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static boolean isSingleOrgConvert(String cvtScope) {
        // Null, an empty string and "1" all mean that only this organisation is translated.
        return cvtScope == null || cvtScope.isEmpty() || "1".equals(cvtScope);
    }

    /**
     * 折算路径中的 EC/DC 换为组织在该期间的实际币种：EC 为组织本位币，DC 为上级组织本位币。
     */
    public static List<Pair<Long, String>> getCurrectCvtPath(List<Pair<Long, String>> cvtPaths, Long orgId, Long yearId,
            Long periodId) {
        List<Pair<Long, String>> result = new ArrayList<>(cvtPaths.size());
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,model",
                new QFilter[]{new QFilter("id", "=", orgId)});
        // An organisation that is not found gives model 0, and the currency lookups below run with
        // that model id.
        long modelId = org == null ? 0L : org.getLong("model");
        for (Pair<Long, String> path : cvtPaths) {
            DynamicObject cur = null;
            if ("EC".equals(path.p2)) {
                cur = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(modelId, Collections.singleton(orgId)).get(orgId);
            } else if ("DC".equals(path.p2)) {
                cur = OrgCurrencyServiceHelper.getOrgParentCurrencys(modelId, Collections.singleton(orgId)).get(orgId);
            }
            // Entries other than EC and DC, and EC or DC entries with no currency found, are kept
            // unchanged. Example: (0,"EC") becomes (currency id, currency number) of the
            // organisation.
            result.add(cur == null ? path : Pair.onePair(cur.getLong("id"), cur.getString("number")));
        }
        return result;
    }
}
