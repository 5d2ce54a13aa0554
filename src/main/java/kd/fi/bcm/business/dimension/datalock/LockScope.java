/*
 * Holds a batch of lock scope rows and the organization numbers set for each. Decides whether a
 * given year, period, currency, organization and lock-dimension member falls under them. Every
 * scope is checked, so all matching scopes are returned, not just the first.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;

/**
 * 一组锁定范围（bcm_lockscope 行及其组织），判断某个 财年/期间/币别/组织/分段维成员 是否被锁定
 */
public class LockScope {

    private final List<DynamicObject> scopes;
    private final Map<Long, Set<String>> scopeOrgs;

    public LockScope(List<DynamicObject> scopes, Map<Long, Set<String>> scopeOrgs) {
        this.scopes = scopes;
        this.scopeOrgs = scopeOrgs;
    }

    /**
     * 是否锁定，及命中的锁定范围（范围名, 分段维成员）；范围上空值或 "*" 表示全部
     */
    public Pair<Boolean, List<Pair<String, String>>> isLock(String year, String period, String currency, String orgNum,
            String lockDimMember) {
        List<Pair<String, String>> hits = new ArrayList<>(2);
        for (DynamicObject scope : scopes) {
            Set<String> orgs = scopeOrgs.get(scope.getLong("id"));
            // A scope with no organization entry, an empty set or "*" covers all organizations.
            boolean orgHit = orgs == null || orgs.isEmpty() || orgs.contains("*") || orgs.contains(orgNum);
            if (matches(scope.getString("year"), year) && matches(scope.getString("period"), period)
                    && matches(scope.getString("currency"), currency) && orgHit
                    && lockDimMatches(scope.getString("lockdim"), lockDimMember)) {
                hits.add(Pair.onePair(scope.getString("scopename"), scope.getString("lockdim")));
            }
        }
        return Pair.onePair(!hits.isEmpty(), hits);
    }

    /** 分段维成员：范围上保存为成员编码的 JSON 数组（如 ["1001"]）时按其中的成员判断，空数组或含 "*" 表示全部 */
    private static boolean lockDimMatches(String scopeValue, String member) {
        // A stored ["1001"] matches member 1001 but not 1002, while [] or ["*"] matches any
        // member. Text not starting with "[" falls back to plain matching.
        if (scopeValue != null && scopeValue.trim().startsWith("[")) {
            List<String> members = com.alibaba.fastjson.JSON.parseArray(scopeValue, String.class);
            return members.isEmpty() || members.contains("*") || members.contains(member);
        }
        return matches(scopeValue, member);
    }

    private static boolean matches(String scopeValue, String value) {
        // Null, empty or "*" on the scope matches anything. Otherwise the match is exact and
        // case-sensitive, and a null value never matches a specific one.
        return scopeValue == null || scopeValue.isEmpty() || "*".equals(scopeValue) || scopeValue.equals(value);
    }
}
