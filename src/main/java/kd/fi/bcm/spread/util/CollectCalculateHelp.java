/*
 * Holds one shared, thread-safe set of formula numbers that support batch fetching, which callers
 * read and fill directly.
 */
package kd.fi.bcm.spread.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 采集计算
 */
public class CollectCalculateHelp {

    /** 支持批量提数的公式编码 */
    public static final Set<String> batchSupportFormulas = ConcurrentHashMap.newKeySet();

    private CollectCalculateHelp() {
    }
}
