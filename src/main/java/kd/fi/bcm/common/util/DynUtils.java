/*
 * Small helpers for DynamicObject data: joining one field across rows, formatting amount columns
 * in lists, and reading the id of a base-data field.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;

/**
 * DynamicObject 的小工具
 */
public class DynUtils {

    private DynUtils() {
    }

    /**
     * 取各对象的 field 值用 delimiter 连接，如 joinString(",", "number", rows) -> "R01,R02"
     */
    public static String joinString(String delimiter, String field, Collection<DynamicObject> dyns) {
        // An empty collection gives an empty string.
        return dyns.stream().map(d -> d.getString(field)).collect(Collectors.joining(delimiter));
    }

    /**
     * 列表金额列的显示：千分位、两位小数；零不显示
     */
    public static void formatNumber(PackageDataEvent e) {
        Object value = e.getFormatValue();
        if (value instanceof BigDecimal) {
            BigDecimal amount = (BigDecimal) value;
            // Any zero, whatever its scale (for example 0.00), shows blank because signum is
            // tested; 1234.5 shows as 1,234.50, and values that are not BigDecimal stay as they
            // are.
            e.setFormatValue(amount.signum() == 0 ? "" : new DecimalFormat("#,##0.00").format(amount));
        }
    }

    /** 基础资料字段 key 的 id，为空时 0 */
    public static long getBaseId(DynamicObject dy, String key) {
        Object value = dy.get(key);
        // A loaded reference gives its id field; otherwise the stored value is read as the raw id,
        // so text that is not numeric throws NumberFormatException.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
