/*
 * Shifts a fiscal period by a signed offset through PeriodUtils, taking and returning ids as
 * strings.
 */
package kd.fi.bcm.business.sql.util;

import kd.bos.dataentity.Tuple;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 期间的推算
 */
public class QCfilterUtils {

    private QCfilterUtils() {
    }

    /**
     * 财年期间往后推 offset 个期间(跨年时进到下一财年)：返回 [财年id, 期间id]；找不到成员时为 null
     */
    public static String[] getNextPeriod(String modelId, String yearId, String periodId, String offset) {
        // Every argument is parsed first, so a non-numeric model, year, period or offset throws
        // NumberFormatException.
        Tuple<Long, Long> next = PeriodUtils.getPeriodByOffset(Long.parseLong(modelId), null, Long.parseLong(yearId),
                Long.parseLong(periodId), 0, Integer.parseInt(offset));
        // A zero year or period id in the returned tuple means no member was found, so null is
        // returned instead of an id pair.
        if (next.item1 == 0L || next.item2 == 0L) {
            return null;
        }
        return new String[]{String.valueOf(next.item1), String.valueOf(next.item2)};
    }
}
