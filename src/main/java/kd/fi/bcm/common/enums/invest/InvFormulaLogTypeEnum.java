/*
 * Maps each log type code of the execution log list to the entity that holds its records, so a
 * caller can pick the entity to query from a stored code.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 执行日志的类别（执行日志列表 logtype）与其日志实体：数据采集日志、投资底稿公式日志
 */
public enum InvFormulaLogTypeEnum {

    DataCollectLog("0", "bcm_datacollectlog"),
    InvSheetFormulaLog("1", "bcm_invsheetformulalog");

    private final String logType;
    private final String logEntity;

    InvFormulaLogTypeEnum(String logType, String logEntity) {
        this.logType = logType;
        this.logEntity = logEntity;
    }

    public String getLogType() {
        return logType;
    }

    public String getLogEntity() {
        return logEntity;
    }

    /** 按 logtype 取，没有时为 null */
    public static InvFormulaLogTypeEnum getEnumByNumber(String logType) {
        for (InvFormulaLogTypeEnum e : values()) {
            // The match is exact: "0" gives DataCollectLog, while "2" or null gives null.
            if (e.logType.equals(logType)) {
                return e;
            }
        }
        return null;
    }
}
