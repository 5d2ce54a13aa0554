// Stand-in for the platform's DBServiceHelper (kd.bos.servicehelper): new ids.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }
}
