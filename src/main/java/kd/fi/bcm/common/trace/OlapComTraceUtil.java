/*
 * Recovers the business rule ID from a trace ID by integer division by 1000, so "12345007" gives
 * "12345". Non-numeric text throws NumberFormatException.
 */
package kd.fi.bcm.common.trace;

/**
 * 多维写入的追溯号：业务规则执行时追溯号为 规则ID * 1000 + 序号（同一规则一次执行内的第几次写入）
 */
public class OlapComTraceUtil {

    public static final long RULE_SEQ_SIZE = 1000L;

    private OlapComTraceUtil() {
    }

    /**
     * 从追溯号（十进制文本）取出业务规则ID
     */
    public static String subRuleIdFromOlap(String traceId) {
        return String.valueOf(Long.parseLong(traceId.trim()) / RULE_SEQ_SIZE);
    }
}
