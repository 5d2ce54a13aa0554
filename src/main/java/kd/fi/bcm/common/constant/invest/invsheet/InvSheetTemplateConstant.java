/*
 * Collects the field lists and code enums used for investment working-paper templates. The
 * field-list methods return the open-time field array, the rule-execution field string, and the
 * full edit-time string built from the same base array. The enums map stored string codes to
 * descriptions localized through ResManager, and ShowTypeEnum and FloatFeildEnum also resolve a
 * key back to a constant, with a fallback or null when nothing matches.
 */
package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;

/**
 * 投资抵销底稿模板(bcm_papertemplate 中的投资模板)常量
 */
public class InvSheetTemplateConstant {

    /**
     * Base list shared by getSelectFields and allSelectFields; dotted names such as process.number
     * read fields of referenced data.
     */
    private static final String[] SELECT_FIELDS = {"id", "number", "name", "model", "group", "process", "process.number",
            "templatetype", "status", "spreadtype", "showtype", "floatfieldorder", "extdimid", "extdimid.number",
            "invrelationtype.fbasedataid", "invrelationtype.fbasedataid.number", "relacslscheme.fbasedataid"};

    private InvSheetTemplateConstant() {
    }

    /**
     * 打开底稿时读取模板的字段
     */
    public static String[] getSelectFields() {
        // A clone is returned, so a caller changing its array does not alter the list that other
        // callers get.
        return SELECT_FIELDS.clone();
    }

    /**
     * 执行模板规则时读取模板的字段
     */
    public static String getExcRuleFields() {
        // A fixed, shorter list that does not draw on SELECT_FIELDS.
        return "id,number,group,process.number";
    }

    /**
     * 模板编辑时加载的全部字段
     */
    public static String allSelectFields() {
        // Joins the base fields with commas and appends the edit-only fields, giving
        // "id,number,...,relacslscheme.fbasedataid,description,data,...,sequence".
        return String.join(",", SELECT_FIELDS) + ",description,data,versionnumber,effectivedate,expiringdate,mutiname,sequence";
    }

    /** 模板状态 */
    public enum BillStatusEnum {
        PRE_SAVE("0"),
        ENABLE("1"),
        DISABLE("2");

        private final String code;

        BillStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** 模板规则的执行时机 */
    public enum EexcRuleTypeEnum {
        EXECWHENOPEN("1", "打开底稿时执行的规则", "InvSheetTemplateConstant_7"),
        MANUAL("2", "手动执行的规则", "InvSheetTemplateConstant_8");

        private final String code;
        private final String desc;
        private final String resKey;

        EexcRuleTypeEnum(String code, String desc, String resKey) {
            this.code = code;
            this.desc = desc;
            this.resKey = resKey;
        }

        public String getDesc() {
            // The Chinese text is the default for resKey, loaded from the fi-bcm-common resources
            // in the current language.
            return ResManager.loadKDString(desc, resKey, "fi-bcm-common");
        }

        public String getCode() {
            return code;
        }
    }

    /** 底稿浮动方式 */
    public enum SpreadTypeEnum {
        FLOAT_COL("1", "浮动列", "InvSheetTemplateConstant_1"),
        FLOAT_ROW("2", "浮动行", "InvSheetTemplateConstant_2");

        private final String code;
        private final String desc;
        private final String resKey;

        SpreadTypeEnum(String code, String desc, String resKey) {
            this.code = code;
            this.desc = desc;
            this.resKey = resKey;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return ResManager.loadKDString(desc, resKey, "fi-bcm-common");
        }
    }

    /** 浮动成员的显示方式；number 为底稿格子的显示样式 */
    public enum ShowTypeEnum {
        NUMBER("1", "NUMBER"),
        NAME("2", "NAME"),
        NUM_AND_NAME("3", "NAMEANDNUMBER"),
        SIMPLE_NAME("4", "SIMPLENAME");

        private final String code;
        private final String number;

        ShowTypeEnum(String code, String number) {
            this.code = code;
            this.number = number;
        }

        public String getCode() {
            return code;
        }

        public String getNumber() {
            return number;
        }

        /**
         * NUM_AND_NAME when the code is unknown
         */
        public static ShowTypeEnum getShowTypeEnum(String code) {
            // Codes are compared with equals on the stored code, so a null code matches no
            // constant.
            for (ShowTypeEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            // "4" gives SIMPLE_NAME, while "9" or null falls back to NUM_AND_NAME.
            return NUM_AND_NAME;
        }
    }

    /** 浮动项字段(排序优先级可配置) */
    public enum FloatFeildEnum {
        UNITORG("unitorg", "所属组织", "InvSheetTemplateConstant_3"),
        SHAREHOLDER("shareholder", "投资单位", "InvSheetTemplateConstant_4"),
        INVESTEE("investeecompany", "被投资单位", "InvSheetTemplateConstant_5"),
        RELATIONTYPE("relationtype", "股比类型", "InvSheetTemplateConstant_6");

        private final String code;
        private final String desc;
        private final String resKey;

        FloatFeildEnum(String code, String desc, String resKey) {
            this.code = code;
            this.desc = desc;
            this.resKey = resKey;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return ResManager.loadKDString(desc, resKey, "fi-bcm-common");
        }

        /**
         * by code or by description; null when neither matches
         */
        public static FloatFeildEnum getFloatFeildEnum(String key) {
            for (FloatFeildEnum e : values()) {
                // A constant matches by code or by its localized description from getDesc, so a
                // description key matches only in the language currently loaded; "investeecompany"
                // gives INVESTEE.
                if (e.code.equals(key) || e.getDesc().equals(key)) {
                    return e;
                }
            }
            // Unlike ShowTypeEnum there is no fallback, so callers get null for an unknown key.
            return null;
        }
    }
}
