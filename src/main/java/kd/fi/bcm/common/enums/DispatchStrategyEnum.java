/*
 * Maps dispatch step strategies to stored values and resolves a stored value back to its strategy,
 * falling back to ALWAYS.
 */
package kd.fi.bcm.common.enums;

/**
 * 调度方案执行策略：本步骤在前一步骤成功/失败/任意结果后执行
 */
public enum DispatchStrategyEnum {

    ALWAYS("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String value;

    DispatchStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 未知或为空的策略按“任意结果执行”处理
     */
    public static DispatchStrategyEnum getDispatchStrategyEnum(String value) {
        for (DispatchStrategyEnum strategy : values()) {
            // Comparison is exact, so null, "" or "3" all end at ALWAYS.
            if (strategy.value.equals(value)) {
                return strategy;
            }
        }
        return ALWAYS;
    }
}
