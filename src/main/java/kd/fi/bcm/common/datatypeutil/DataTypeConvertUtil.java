/*
 * Turns string ids into Long ids, trimming each one and dropping null or blank entries.
 */
package kd.fi.bcm.common.datatypeutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 数据类型转换
 */
public class DataTypeConvertUtil {

    private DataTypeConvertUtil() {
    }

    /** 字符串 id 转为 Long，空串跳过 */
    public static List<Long> convert(Collection<String> ids) {
        // A null collection throws here; a non-numeric entry such as "abc" throws
        // NumberFormatException, while " 12 " becomes 12, and duplicates and iteration order are
        // kept.
        List<Long> result = new ArrayList<>(ids.size());
        for (String id : ids) {
            if (id != null && !id.trim().isEmpty()) {
                result.add(Long.valueOf(id.trim()));
            }
        }
        return result;
    }
}
