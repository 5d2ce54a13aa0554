/*
 * Formats, parses and compares dates for sheet cells. Most helpers create a new SimpleDateFormat
 * or Calendar on each call, using the default time zone and locale, so no formatter is shared
 * between threads. getOADateStr tries three parsers in turn: dash, slash or dot dates; Chinese
 * year-month-day text; then Date.toString output. It turns the first success into yyyy-MM-dd text,
 * which is the form isOADate accepts and parseOADate reads back.
 */
package kd.fi.bcm.spread.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间工具
 */
public class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * 按给定格式输出日期，例如 format(date, "MMddhhmmss")
     */
    public static String format(Date date, String pattern) {
        // SimpleDateFormat is not thread-safe, so a new one is made per call instead of being
        // cached in a static field.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 日期，格式 yyyy-MM-dd
     */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static int getYear(Date date) {
        return field(date, java.util.Calendar.YEAR);
    }

    /** 月份，1 到 12 */
    public static int getMonth(Date date) {
        // Calendar.MONTH counts from 0, so January comes back as 0 and becomes 1 here.
        return field(date, java.util.Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return field(date, java.util.Calendar.DAY_OF_MONTH);
    }

    private static int field(Date date, int field) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }

    /**
     * 两个日期是否同一天
     */
    public static boolean dayEquals(Date a, Date b) {
        // Two nulls count as the same day; exactly one null gives false.
        if (a == null || b == null) {
            return a == b;
        }
        // Compares formatted year, month and day text in the default time zone, so different times
        // on the same calendar day are equal.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return day.format(a).equals(day.format(b));
    }

    /**
     * 前一天的同一时刻
     */
    public static Date getDayBefore(Date date) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        // Calendar carries over month and year boundaries, so the day before the first of a month
        // is the last day of the previous month.
        cal.add(java.util.Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    /**
     * Four-digit year, one- or two-digit month and day, then optional hours:minutes, optional
     * seconds, and optional fractional seconds after a dot.
     */
    private static final java.util.regex.Pattern DATE_TEXT = java.util.regex.Pattern
            .compile("\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{1,2}(:\\d{1,2}(\\.\\d+)?)?)?");

    /** 文本是否日期（yyyy-MM-dd，可带时分秒） */
    public static boolean isOADate(String text) {
        // Surrounding whitespace is ignored; null gives false.
        return text != null && DATE_TEXT.matcher(text.trim()).matches();
    }

    /** 解析日期文本（yyyy-MM-dd，可带时分秒） */
    public static Date parseStrDate(String text) throws java.text.ParseException {
        String t = text.trim();
        // No colon uses the date-only pattern; one colon (split gives 2 parts) uses HH:mm; two
        // colons (3 parts) use HH:mm:ss. The formatter stays lenient, unlike parseDate.
        return new SimpleDateFormat(t.indexOf(':') > 0 ? (t.split(":").length > 2 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd").parse(t);
    }

    /** 按给定格式解析日期文本，例如 parseDate("20240131", "yyyyMMdd") */
    public static Date parseDate(String text, String pattern) throws java.text.ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /** 解析日期文本，日期部分可用 -、/ 或 . 分隔（可带时分秒） */
    public static Date parseStrDate2(String text) throws java.text.ParseException {
        String t = text.trim();
        int space = t.indexOf(' ');
        // Separators are swapped only in the date part before the first space, so a dot in
        // fractional seconds in the time part is left alone.
        String day = (space > 0 ? t.substring(0, space) : t).replace('/', '-').replace('.', '-');
        return parseStrDate(space > 0 ? day + t.substring(space) : day);
    }
    /** 解析中文日期文本（yyyy年M月d日） */
    public static Date parseStrDate3(String text) throws java.text.ParseException {
        return parseDate(text, "yyyy年M月d日");
    }

    /** 表格中的日期文本（见 isOADate）解析为日期 */
    public static Date parseOADate(String text) throws java.text.ParseException {
        return parseStrDate(text);
    }

    /**
     * 日期文本（yyyy-MM-dd、用 / 或 . 分隔、yyyy年M月d日、或 Date.toString 的格式）转成表格中的日期文本；认不出时为 defaultValue
     */
    public static String getOADateStr(String text, String defaultValue) {
        // Null or blank input returns defaultValue without attempting any parse.
        if (text == null || text.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // First attempt: dash, slash or dot separated dates; the RuntimeException catch also
            // covers blank or odd text that fails inside parsing.
            return convertToOADate(parseStrDate2(text));
        } catch (java.text.ParseException | RuntimeException e) {
            // 再试其他格式
        }
        try {
            // Second attempt: Chinese year-month-day text, parsed non-leniently.
            return convertToOADate(parseStrDate3(text));
        } catch (java.text.ParseException | RuntimeException e) {
            // 再试其他格式
        }
        try {
            // Last attempt: the Date.toString layout, with US locale so English day and month
            // names parse whatever the default locale is.
            return convertToOADate(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US).parse(text.trim()));
        } catch (java.text.ParseException e) {
            return defaultValue;
        }
    }

    /** 日期写入表格时的日期文本（yyyy-MM-dd，isOADate 认得） */
    public static String convertToOADate(Date date) {
        // Time of day is dropped, so a parsed date-time comes back as date-only text.
        return format(date, "yyyy-MM-dd");
    }
}
