/*
 * Two static cycle checks over long numbers separated by "!". staticCheckCycle scans given paths
 * for a repeated code. check queries a member and a proposed parent and tests whether the member's
 * code already lies on the parent's path.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成员循环检查：长编码(以 ! 分隔的祖先路径)中某编码出现两次即为循环，例如 A!B!A
 */
public class DimensionCircleCheckAlgorithm {

    private DimensionCircleCheckAlgorithm() {
    }

    /**
     * 有循环风险的成员(长编码的末级编码)
     */
    public static Collection<String> staticCheckCycle(Collection<String> longNumbers) {
        // The LinkedHashSet keeps input order and drops duplicate results.
        Set<String> risky = new LinkedHashSet<>(16);
        for (String longNumber : longNumbers) {
            if (longNumber == null) {
                continue;
            }
            // Path "A!B!A": A and B are added to seen, the second A fails to add, so the last
            // segment "A" is reported; for "X!A!B!A!C" the reported member is "C".
            String[] path = longNumber.split("!");
            Set<String> seen = new HashSet<>(path.length);
            for (String number : path) {
                if (!seen.add(number)) {
                    risky.add(path[path.length - 1]);
                    // Stopping at the first repeat means each path adds at most one member.
                    break;
                }
            }
        }
        return risky;
    }

    /**
     * 把 sourceId 成员共享到 targetParentId 下是否成环：目标上级就是该成员或在其下级中(目标的长编码路径含该成员编码)；
     * 成环时返回该成员编码
     */
    public static Optional<String> check(long modelId, String entityName, long sourceId, long targetParentId) {
        DynamicObject source = QueryServiceHelper.queryOne(entityName, "number", new QFilter("id", "=", sourceId).toArray());
        DynamicObject target = QueryServiceHelper.queryOne(entityName, "longnumber", new QFilter("id", "=", targetParentId).toArray());
        // When either member is missing no cycle is reported.
        if (source == null || target == null) {
            return Optional.empty();
        }
        String number = source.getString("number");
        // Source number B with target longnumber "A!B!C" returns B. A target equal to the source
        // also matches, since its own code is the last segment.
        for (String node : target.getString("longnumber").split("!")) {
            if (node.equals(number)) {
                return Optional.of(number);
            }
        }
        return Optional.empty();
    }
}
