/*
 * Gets ids from the platform ID generator, one at a time, as an array of a requested size, or as
 * decimal text.
 */
package kd.fi.bcm.common.util;

import kd.bos.id.ID;

/**
 * 全局唯一 id
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        // A count of zero gives an empty array, and a negative count makes the allocation throw.
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(ID.genLongId());
    }
}
