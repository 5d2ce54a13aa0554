/*
 * Converts loosely typed ids into Long values and sets of Long, and checks whether a report-driven
 * currency translation has no exchange rate row to use.
 */
package kd.fi.bcm.business.convert.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.Pair;

/**
 * 折算与类型转换工具
 */
public class ConvertUtil {

    private ConvertUtil() {
    }

    public static Long convertObjToLong(Object value) {
        if (value == null) {
            return null;
        }
        // Numbers are narrowed with longValue, so 3.9 becomes 3. Other values go through their
        // trimmed text: blank text gives null, and non-numeric text such as "1.5" makes
        // Long.valueOf throw NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    public static Long convertStrToLong(String value) {
        return convertObjToLong(value);
    }

    public static Set<Long> convertArrayToLong(Object[] values) {
        // Insertion order is kept and duplicates collapse, so ["5", 5, null, " "] yields {5}.
        Set<Long> set = new LinkedHashSet<>();
        if (values != null) {
            for (Object v : values) {
                Long l = convertObjToLong(v);
                if (l != null) {
                    set.add(l);
                }
            }
        }
        return set;
    }

    public static Set<Long> convertListToLong(Collection<?> values) {
        return convertArrayToLong(values == null ? null : values.toArray());
    }

    public static Set<Long> convertObjsToLongs(Collection<?> values) {
        return convertListToLong(values);
    }

    /**
     * 报表折算时源币到目标币没有可用汇率：汇率表 bcm_exchangerate 中没有该体系、财年、期间下源币到目标币的汇率。
     */
    public static boolean checkFromReportAndNoExchange(ExecuteContext ctx) {
        List<Pair<Long, String>> paths = ctx.getNowPaths();
        // A rate is needed only for report-driven runs with at least two path entries whose second
        // elements differ. Every other case answers false without querying.
        if (!ctx.isFromRpt() || paths == null || paths.size() < 2 || paths.get(0).p2.equals(paths.get(1).p2)) {
            return false;
        }
        // The p2 values of the first and second path entries serve as the source and target
        // currency numbers.
        QFilter filter = new QFilter("model", "=", ctx.getModel().getId()).and("year", "=", ctx.getFy().getId())
                .and("period", "=", ctx.getPeriod().getId()).and("sourcecurrency.number", "=", paths.get(0).p2)
                .and("targetcurrency.number", "=", paths.get(1).p2);
        return !QueryServiceHelper.exists("bcm_exchangerate", new QFilter[]{filter});
    }
}
