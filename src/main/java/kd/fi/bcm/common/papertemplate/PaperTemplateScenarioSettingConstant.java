/*
 * Holds the codes used by the scenario rows of paper template settings: the member range code for
 * "only itself", and the except flag that marks a row as applicable or not.
 */
package kd.fi.bcm.common.papertemplate;

/**
 * 底稿模板适用情景设置
 */
public class PaperTemplateScenarioSettingConstant {

    /**
     * 适用情景行的成员范围（scope，RangeEnum 的值）：仅本身
     */
    public enum MemRangeEnum {
        /**
         * The code is read from RangeEnum when this enum is initialised, so it follows whatever
         * value RangeEnum gives VALUE_10.
         */
        ONLY_SELF(kd.fi.bcm.common.enums.RangeEnum.VALUE_10.getValue());

        private final int code;

        MemRangeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 适用情景行的是否例外（isexcept）：0 适用，1 不适用
     */
    public enum ExceptEnum {
        APPLICABLE("0"),
        NOT_APPLICABLE("1");

        private final String code;

        ExceptEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
