package kd.fi.bcm.business.sql;

/**
 * 查询后再按成员过滤：返回 false 的成员所在行被去掉
 */
@FunctionalInterface
public interface ISqlLazyFilter {

    /**
     * Only one filter is kept per dimension, because SQLBuilder.addLazyFilter replaces an earlier
     * filter for the same dimension.
     */
    boolean accept(String member);
}
