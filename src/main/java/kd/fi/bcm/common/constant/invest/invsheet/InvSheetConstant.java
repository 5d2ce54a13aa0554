/*
 * Groups the two choice enums for generating worksheets. The range codes are integers (1, 2) and
 * the way codes are strings ("1", "2"), so they must be compared with matching types.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

/**
 * 投资抵销底稿生成常量
 */
public class InvSheetConstant {

    private InvSheetConstant() {
    }

    /** 生成底稿的组织范围 */
    public enum GenerateRangEnum {
        CURRENT_ORG(1),
        CURRENT_ORG_AND_SUB(2);

        private final int code;

        GenerateRangEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** 生成方式：按模板 / 按投资关系 */
    public enum GenerateTypeEnum {
        TEMPLATE_WAY("1"),
        INVEST_WAY("2");

        private final String code;

        GenerateTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
