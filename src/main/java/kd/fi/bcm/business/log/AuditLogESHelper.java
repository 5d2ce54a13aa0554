/*
 * Builds Elasticsearch filter conditions for multidimensional audit-log queries. One builder adds
 * a term filter on the transaction tag. The other builds, for each process, the set of currencies
 * to query, where the special currencies EC and DC are widened with the actual currency resolved
 * for the organisation.
 */
package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 多维数据审计日志的查询条件
 */
public class AuditLogESHelper {

    /**
     * 按组织换算的特殊币种：EC 组织本位币，DC 上级组织本位币
     */
    public static final Set<String> SPECIAL_CURRENCY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("EC", "DC")));

    private AuditLogESHelper() {
    }

    /**
     * 按流水标识过滤（历史查询）
     */
    public static void buildTransactionTag(BoolQueryBuilder conditionBuilder, String transactionTag) {
        // A null tag becomes an empty-string term, so the filter is still applied and matches only
        // documents whose tag is empty.
        conditionBuilder.filter(QueryBuilders.termQuery("transactiontag", transactionTag == null ? "" : transactionTag));
    }

    /**
     * 组织与各过程下，特殊币种对应的币种组：特殊币种本身及其按组织换算的实际币种（取不到时只有本身）
     */
    public static List<CurrencyConditionGrp> buildCurrencyConditionGroup(Long modelId, String entityNumber, Set<String> processNumbers,
            Set<String> currencyNumbers) {
        // One group per process, in the iteration order of processNumbers, so callers that rely on
        // order must pass an ordered set.
        List<CurrencyConditionGrp> groups = new ArrayList<>(processNumbers.size());
        // The organisation is resolved once and reused for every process and currency.
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), entityNumber);
        for (String process : processNumbers) {
            // The copy always keeps every requested currency, including EC and DC themselves, and
            // extra currencies are appended after them. For example, {EC, CNY} with EC resolving
            // to USD gives {EC, CNY, USD}, and a result already in the set is not added twice.
            Set<String> currencies = new LinkedHashSet<>(currencyNumbers);
            for (String currency : currencyNumbers) {
                if (!SPECIAL_CURRENCY.contains(currency)) {
                    continue;
                }
                String actual = TransMemberUtil.getTransOrgAndCurbyOrgId(org, modelId, process, currency).p2;
                if (actual != null) {
                    currencies.add(actual);
                }
            }
            groups.add(new CurrencyConditionGrp(currencies));
        }
        return groups;
    }

    /**
     * 一个过程下要查询的币种（按过程的顺序）
     */
    public static class CurrencyConditionGrp {
        private final Set<String> currencyNums;

        public CurrencyConditionGrp(Set<String> currencyNums) {
            this.currencyNums = currencyNums;
        }

        public Set<String> getCurrencyNums() {
            return currencyNums;
        }
    }
}
