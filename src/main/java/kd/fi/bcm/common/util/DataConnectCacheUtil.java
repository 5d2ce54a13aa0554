/*
 * Keeps one thread-safe map, shared by all callers in the process, from data source number to
 * connection object; checkDataSource drops the entry for one number.
 */
package kd.fi.bcm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多维数据源连接缓存：按数据源编码缓存连接信息
 */
public class DataConnectCacheUtil {

    private static final Map<String, Object> CONNECTIONS = new ConcurrentHashMap<>();

    private DataConnectCacheUtil() {
    }

    /**
     * 数据源变更或测试前清除其缓存的连接，下次使用时重新建立
     */
    public static void checkDataSource(String number) {
        // ConcurrentHashMap rejects null keys, so a null number is ignored instead of being passed
        // to remove.
        if (number != null) {
            CONNECTIONS.remove(number);
        }
    }
}
