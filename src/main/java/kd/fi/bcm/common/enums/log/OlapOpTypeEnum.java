/*
 * Codes the multidimensional data operation types as "1" to "5", each with a localized
 * description.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多维数据操作日志的操作类型
 */
public enum OlapOpTypeEnum {

    REPORT_SAVE("1", "报表保存"),
    ADJUST("2", "调整抵销"),
    MERGE("3", "合并"),
    INTEGRATION("4", "数据集成"),
    BIZ_RULE("5", "业务规则");

    private final String code;
    private final String desc;

    OlapOpTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        // Builds the key from the code; for example, MERGE loads OlapOpTypeEnum_3.
        return ResManager.loadKDString(desc, "OlapOpTypeEnum_" + code, "fi-bcm-common");
    }
}
