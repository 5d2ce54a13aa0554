package kd.fi.bcm.spread.domain.view;

import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 表格模型与其保存串（模板 rptdata、页面缓存中的表格）互转
 */
public class JsonSerializerUtil {

    private JsonSerializerUtil() {
    }

    public static String toJson(SpreadManager sm) {
        return ObjectSerialUtil.toByteSerialized(sm);
    }

    /** toJson 的逆过程；空串得 null */
    public static SpreadManager toSpreadManager(String data) {
        return ObjectSerialUtil.deSerializedBytes(data);
    }
}
