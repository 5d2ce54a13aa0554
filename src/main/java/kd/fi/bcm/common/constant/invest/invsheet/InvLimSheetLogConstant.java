/*
 * Holds the log entity name and the operation types of its entries, each with an integer code and
 * a name translated through ResManager.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;

/**
 * 股比变更日志(bcm_invlimsheetlog)常量
 */
public class InvLimSheetLogConstant {

    public static final String ENTITY = "bcm_invlimsheetlog";

    /**
     * 日志的操作类型
     */
    public enum Operation {
        ACCESS(1, "打开", "InvLimSheetLogConstant_1"),
        SAVE(2, "保存", "InvLimSheetLogConstant_2"),
        RULE(3, "执行规则", "InvLimSheetLogConstant_3"),
        DELETE_LIST(4, "列表删除", "InvLimSheetLogConstant_4");

        private final int code;
        private final String name;
        private final String resKey;

        /**
         * code is the stored integer, and name is the default text used when resKey has no
         * translation.
         */
        Operation(int code, String name, String resKey) {
            this.code = code;
            this.name = name;
            this.resKey = resKey;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            // Translated on every call through resKey in the fi-bcm-common resources.
            return ResManager.loadKDString(name, resKey, "fi-bcm-common");
        }
    }

    private InvLimSheetLogConstant() {
    }
}
