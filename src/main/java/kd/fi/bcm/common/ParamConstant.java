/*
 * Calculation parameter constants: process member lists, the context dimension fields of the
 * fetch-formula screen with their dimension types, and the extension fields. MethodEnum maps each
 * extension field comparison between its saved code, its formula method name and its format
 * pattern.
 */
package kd.fi.bcm.common;

/**
 * 计算参数常量
 */
public class ParamConstant {

    /**
     * 合并过程：合并报表
     */
    public static final String MergeProcess = "EIRpt";

    private ParamConstant() {
    }

    /** 报表过程（组织报表与其调整） */
    public static final java.util.List<String> RptProcess = java.util.Collections.unmodifiableList(java.util.Arrays.asList("IRpt", "RAdj"));

    /** 折算后报表过程（组织报表与其调整） */
    public static final java.util.List<String> ERptProcess = java.util.Collections.unmodifiableList(java.util.Arrays.asList("EIRpt", "ERAdj"));

    /** 取数公式界面上的上下文维度字段，与 CONTEXT_DIMENSIONS_ENUM 一一对应 */
    public static final String[] CONTEXT_DIMENSIONS = {"scenario", "year", "period", "entity", "currency", "process", "audittrail"};

    /**
     * Index i here and in CONTEXT_DIMENSIONS name the same dimension, seven in each, so reordering
     * or adding one needs the same change in the other.
     */
    public static final kd.fi.bcm.common.enums.DimTypesEnum[] CONTEXT_DIMENSIONS_ENUM = {
            kd.fi.bcm.common.enums.DimTypesEnum.SCENARIO, kd.fi.bcm.common.enums.DimTypesEnum.YEAR,
            kd.fi.bcm.common.enums.DimTypesEnum.PERIOD, kd.fi.bcm.common.enums.DimTypesEnum.ENTITY,
            kd.fi.bcm.common.enums.DimTypesEnum.CURRENCY, kd.fi.bcm.common.enums.DimTypesEnum.PROCESS,
            kd.fi.bcm.common.enums.DimTypesEnum.AUDITTRIAL};

    /** 取数公式界面上的拓展数据模型与数据字段 */
    public static final String[] EXTEND_DIMENSIONS = {"extendsmodel", "extendsfield"};

    /**
     * 拓展字段的判断方式：code 为界面保存值，input 为公式中的方法名，expression 为公式写法（字段, 值）；
     * except 为真的写在排除范围里
     */
    public enum MethodEnum {
        INCLUDE("1", "include", false),
        NOT_INCLUDE("2", "notInclude", true),
        LIKE("3", "like", false),
        NOT_LIKE("4", "notLike", true),
        GREATER_THAN("5", "greaterThan", false),
        GREATER_THAN_EQUAL("6", "greaterThanEqual", true),
        LESS_THAN("7", "lessThan", false),
        LESS_THAN_EQUAL("8", "lessThanEqual", true),
        IS_EMPTY("9", "isEmpty", false),
        IS_NOT_EMPTY("10", "isNotEmpty", false);

        private final String code;
        private final String input;
        /**
         * Picks the range the method belongs to: true for the exclusion range, false for the
         * inclusion range.
         */
        private final boolean except;

        MethodEnum(String code, String input, boolean except) {
            this.code = code;
            this.input = input;
            this.except = except;
        }

        public String getCode() {
            return code;
        }

        /** "字段.方法(值)"；为空、不为空没有值："字段.方法()" */
        public String getExpression() {
            // Example: LIKE, with field f and value v filled in through String.format, gives
            // "f.like(v)"; IS_EMPTY has one placeholder and gives "f.isEmpty()".
            return this == IS_EMPTY || this == IS_NOT_EMPTY ? "%s." + input + "()" : "%s." + input + "(%s)";
        }

        /**
         * Searches the ten values in order; an unknown or null code gives null.
         */
        public static MethodEnum getByCode(String code) {
            for (MethodEnum m : values()) {
                if (m.code.equals(code)) {
                    return m;
                }
            }
            return null;
        }

        /** 包含范围里的方法；不认识时为 null */
        public static MethodEnum getInMethodEnumByInput(String input) {
            return getByInput(input, false);
        }

        /** 排除范围里的方法；不认识时为 null */
        public static MethodEnum getExceptMethodEnumByInput(String input) {
            return getByInput(input, true);
        }

        private static MethodEnum getByInput(String input, boolean except) {
            for (MethodEnum m : values()) {
                // The input is trimmed and the except flag must also match, so
                // getInMethodEnumByInput("notInclude") gives null and only the except lookup finds
                // it; a null input matches nothing.
                if (m.except == except && m.input.equals(input == null ? null : input.trim())) {
                    return m;
                }
            }
            return null;
        }
    }
}
