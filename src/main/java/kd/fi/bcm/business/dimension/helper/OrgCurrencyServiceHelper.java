/*
 * Resolves organization currencies from the entity member tree. An organization's own currency
 * comes from its currency field, and its parent currency comes from its direct parent's currency
 * field. Both paths read organization rows first, then turn the currency id into a currency member
 * row (id, number, name) through currencyById. A few methods instead return organization rows that
 * carry the currency number directly.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的币种：本位币为组织成员的 currency，上级币为直属上级组织的本位币
 */
public class OrgCurrencyServiceHelper {

    private static final String ORG = "bcm_entitymembertree";
    private static final String CURRENCY = "bcm_currencymembertree";
    private static final String CURRENCY_FIELDS = "id,number,name";

    private OrgCurrencyServiceHelper() {
    }

    private static DynamicObject currencyById(long currencyId) {
        // Id 0 means no currency is set, so null is returned without a query. The map builders
        // then leave that organization out.
        return currencyId == 0L ? null
                : QueryServiceHelper.queryOne(CURRENCY, CURRENCY_FIELDS, new QFilter[]{new QFilter("id", "=", currencyId)});
    }

    /** 报表币种：EC 取组织本位币，DC 取上级币，其余取该编码的币种成员 */
    public static DynamicObject getOrgDefaultCurrency(long modelId, long orgId, String currencyNumber) {
        // EC and DC reuse the batch methods with a single organization keyed by its id, so an
        // organization without a currency gives null.
        if ("EC".equals(currencyNumber)) {
            return getOrgDefaultCurrencys(modelId, java.util.Collections.singleton(orgId)).get(orgId);
        }
        if ("DC".equals(currencyNumber)) {
            return getOrgParentCurrencys(modelId, java.util.Collections.singleton(orgId)).get(orgId);
        }
        // Any other code is looked up as a currency member of the model by number.
        return QueryServiceHelper.queryOne(CURRENCY, CURRENCY_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId).and("number", "=", currencyNumber)});
    }

    /** 组织 id -> 本位币（没有本位币的组织不在结果中） */
    public static Map<Long, DynamicObject> getOrgDefaultCurrencys(long modelId, Collection<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Organizations not found are absent, as are those whose currency id is 0 or matches no
        // currency member.
        for (DynamicObject org : QueryServiceHelper.query(ORG, "id,currency", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            DynamicObject cur = currencyById(org.getLong("currency"));
            if (cur != null) {
                result.put(org.getLong("id"), cur);
            }
        }
        return result;
    }

    /** 组织 id -> 直属上级组织的本位币 */
    public static Map<Long, DynamicObject> getOrgParentCurrencys(long modelId, Collection<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject org : QueryServiceHelper.query(ORG, "id,parent.currency", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            // parent.currency reads the direct parent's currency id through the reference; a root
            // organization has none and is left out.
            DynamicObject cur = currencyById(org.getLong("parent.currency"));
            if (cur != null) {
                result.put(org.getLong("id"), cur);
            }
        }
        return result;
    }

    /** 组织的级次（level）与其直属上级组织的本位币编码（currency.number） */
    public static DynamicObject getParentOrgModelAndCurrency(long orgId, Long yearId, Long periodId) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "id,parent,level", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null) {
            return null;
        }
        DynamicObject parent = QueryServiceHelper.queryOne(ORG, "id,model,level,currency.number",
                new QFilter[]{new QFilter("id", "=", org.getLong("parent"))});
        if (parent == null) {
            // With no parent row, the organization's own row (id, parent, level) is returned, and
            // it has no currency number.
            return org;
        }
        // The parent row's level is replaced by the child's, so the result pairs the child's level
        // with the parent's model and currency number. For example, a child at level 3 under a
        // level-2 parent returns level 3.
        parent.set("level", org.getInt("level"));
        return parent;
    }

    /** 组织在该财年期间的本位币（币种成员 id,number,name）；组织没有本位币时为 null */
    public static DynamicObject getCurrencyDynByIdThrow(long orgId, long yearId, long periodId) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "id,currency", new QFilter[]{new QFilter("id", "=", orgId)});
        // Returns null for an unknown organization; currencyById gives null for a zero currency.
        return org == null ? null : currencyById(org.getLong("currency"));
    }

    /** 同上，财年按编码 */
    public static DynamicObject getCurrencyDynByIdThrow(long orgId, String yearNum, long periodId) {
        // Delegates with year id 0 to the overload above.
        return getCurrencyDynByIdThrow(orgId, 0L, periodId);
    }

    /** 组织成员（id,number,name 与本位币编码 currency.number） */
    public static DynamicObject getOrgById(long orgId, Long yearId, Long periodId) {
        return QueryServiceHelper.queryOne(ORG, "id,number,name,currency.number", new QFilter[]{new QFilter("id", "=", orgId)});
    }

    /** 组织直属上级的本位币（币种成员 id,number,name）；没有上级或上级没有本位币时为 null */
    public static DynamicObject getParentCurrencyDynByIdThrow(long orgId, long yearId, long periodId) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "id,parent", new QFilter[]{new QFilter("id", "=", orgId)});
        // A parent id of 0 marks a root and gives null; otherwise the parent's own currency is
        // read by the same lookup.
        return org == null || org.getLong("parent") == 0L ? null : getCurrencyDynByIdThrow(org.getLong("parent"), yearId, periodId);
    }

    /** 组织本身的体系、级次与本位币编码（currency.number）；组织不存在时为 null */
    /** 同上，财年按编码 */
    public static DynamicObject getOrgModelAndCurrency(long orgId, String yearNum, Long periodId) {
        // Delegates with year id 0 to the overload below.
        return getOrgModelAndCurrency(orgId, 0L, periodId);
    }

    public static DynamicObject getOrgModelAndCurrency(long orgId, Long yearId, Long periodId) {
        // Returns the organization's own model, level and currency number, or null when the id
        // finds no row.
        return QueryServiceHelper.queryOne(ORG, "id,model,level,currency.number", new QFilter[]{new QFilter("id", "=", orgId)});
    }
}
