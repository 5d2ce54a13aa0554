/*
 * Per-thread memoization keyed by a prefix, a type and up to three key values. Member lookups by
 * id or by number go through get, which builds the key and hands the supplier to the platform
 * ThreadCache.
 */
package kd.fi.bcm.common.cache;

import java.util.Arrays;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * 线程级缓存：同一请求内重复查找的成员节点与计算结果只取一次
 */
public class BcmThreadCache {

    private static final String PREFIX = "bcm_threadcache|";

    private BcmThreadCache() {
    }

    /** 按维度编码与成员 id 查找成员，找不到为 IDNumberTreeNode.NotFoundTreeNode */
    public static IDNumberTreeNode findNodeById(String modelNum, String dimNum, Long id) {
        return get("node_id", modelNum, dimNum, id, () -> MemberReader.findMemberById(modelNum,
                MemberReader.getEntityNumberByDim(modelNum, dimNum), id));
    }

    /** 按维度编码与成员编码查找成员，找不到为 IDNumberTreeNode.NotFoundTreeNode */
    public static IDNumberTreeNode findMemberByNum(String modelNum, String dimNum, String number) {
        return get("node_num", modelNum, dimNum, number, () -> MemberReader.findMemberByNumber(modelNum, dimNum, number));
    }

    public static <T> T get(String type, Object key1, Object key2, Supplier<T> supplier) {
        return get(type, key1, key2, null, supplier);
    }

    /** 以类别与各键值组成的键缓存 supplier 的结果 */
    public static <T> T get(String type, Object key1, Object key2, Object key3, Supplier<T> supplier) {
        // Example: type node_id with M, D and 5 gives "bcm_threadcache|node_id|[M, D, 5]". The
        // three-value form pads with null, so a null key and a missing key share the same cache
        // key.
        String key = PREFIX + type + '|' + Arrays.asList(key1, key2, key3);
        return ThreadCache.get(key, supplier);
    }
}
