/*
 * Turns a member item's expanded scope into an id in filter. One shared instance serves every
 * range, because each item expands its own range.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 成员范围的控制策略：把"成员 + 范围"转为成员 id 的过滤条件
 */
public class PermControlStrategy {

    /** 范围由成员项自身展开，各范围共用一个策略 */
    private static final PermControlStrategy SCOPE = new PermControlStrategy();

    private PermControlStrategy() {
    }

    /**
     * The range argument does not change which instance is returned.
     */
    public static PermControlStrategy getStrategy(RangeEnum range) {
        return SCOPE;
    }

    /**
     * 范围内成员的 id 过滤条件（范围为空时为 id in ()）
     */
    public QFilter buildFilterByScope(MembBaseItem item) {
        // Duplicate ids collapse in the set. An empty scope gives id in an empty set.
        Set<Long> ids = new HashSet<>(16);
        item.matchItems(simpleItem -> ids.add(simpleItem.getId()));
        return new QFilter("id", "in", ids);
    }
}
