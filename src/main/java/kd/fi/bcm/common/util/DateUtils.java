/*
 * Formats the time between two dates as localized hours, minutes and seconds, and gives the first
 * and last day of the current month as dates at midnight.
 */
package kd.fi.bcm.common.util;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 耗时文本，如"1小时2分3秒"；开始或结束时间为空时为空串
     */
    public static String dealCostTime(Date begin, Date end) {
        if (begin == null || end == null) {
            return "";
        }
        // A negative span counts as zero, and leftover milliseconds are dropped.
        long seconds = Math.max(0L, (end.getTime() - begin.getTime()) / 1000);
        StringBuilder text = new StringBuilder();
        if (seconds >= 3600) {
            text.append(seconds / 3600).append(ResManager.loadKDString("小时", "DateUtils_0", "fi-bcm-common"));
        }
        // Minutes appear whenever the span reaches one minute, even when they are zero within an
        // hour: 3605 seconds gives 1 hour, 0 minutes, 5 seconds, while 45 seconds gives only 45
        // seconds.
        if (seconds >= 60) {
            text.append(seconds % 3600 / 60).append(ResManager.loadKDString("分", "DateUtils_1", "fi-bcm-common"));
        }
        text.append(seconds % 60).append(ResManager.loadKDString("秒", "DateUtils_2", "fi-bcm-common"));
        return text.toString();
    }

    /** The first day of the current month, at 00:00. */
    public static Date getThisMonthFirstDay() {
        // LocalDate.now uses the system default time zone, and the java.sql.Date result stands for
        // midnight of that day.
        return java.sql.Date.valueOf(java.time.LocalDate.now().withDayOfMonth(1));
    }

    /** The last day of the current month, at 00:00. */
    public static Date getThisMonthEndDay() {
        java.time.LocalDate now = java.time.LocalDate.now();
        // lengthOfMonth covers 28 to 31 days, so February of a leap year ends on the 29th.
        return java.sql.Date.valueOf(now.withDayOfMonth(now.lengthOfMonth()));
    }
}
