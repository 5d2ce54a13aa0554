/*
 * Key-value cache contract with loading on a miss and removal by exact key or by key prefix.
 */
package kd.fi.bcm.common.cache;

import java.util.function.Supplier;

/**
 * 应用缓存：按键存取，缺失时加载
 */
public interface ICache {

    Object getIfPresent(String key);

    Object getOrLoad(String key, Supplier<?> loader);

    void put(String key, Object value);

    void invalidateByKey(String key);

    void invalidateStartsWithKey(String prefix);
}
