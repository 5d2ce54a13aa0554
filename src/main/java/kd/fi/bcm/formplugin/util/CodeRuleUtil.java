/*
 * Generates numbers for new records. One method builds a date-based serial counted from today's
 * records. The other builds unused suffixed numbers for new dimension members, checking existing
 * numbers with queries.
 */
package kd.fi.bcm.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 编码规则
 */
public class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    /**
     * 按日期流水的编码：yyyyMMdd + 当天（按 dateField 计）第几条的 4 位序号，如 202501010003
     */
    public static String getCodeRuleNumber(String entityName, String dateField) {
        Date now = TimeServiceHelper.now();
        Calendar start = Calendar.getInstance();
        start.setTime(now);
        // Start of the current day from the server time, in the JVM's default time zone. Records
        // whose dateField is at or after it count as today's.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        int count = QueryServiceHelper.query(entityName, "id",
                new QFilter[]{new QFilter(dateField, ">=", start.getTime())}).size();
        // The serial is the count plus one, padded to four digits, so three records today give
        // yyyyMMdd followed by 0004. %04d only sets a minimum width, so from 10000 on the serial
        // has five digits.
        return new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%04d", count + 1);
    }

    /**
     * 维度成员的编码规则：新成员编码为 加至成员编码_三位流水（如 A01_001），跳过成员实体中已有的编码；按 count 给出
     */
    public static String[] getDimensionNumber(String entity, kd.bos.dataentity.entity.DynamicObject member, int count) {
        String[] numbers = new String[count];
        int seq = 0;
        for (int i = 0; i < count; i++) {
            String number;
            // seq is not reset between results, so each returned number is different and each
            // search starts after the previous one. For member A01 with A01_001 taken and count 2,
            // the result is A01_002 and A01_003 when those are free. Past 999 the suffix grows to
            // four digits.
            do {
                number = member.getString("number") + "_" + String.format("%03d", ++seq);
            } while (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("number", "=", number)}));
            numbers[i] = number;
        }
        return numbers;
    }
}
