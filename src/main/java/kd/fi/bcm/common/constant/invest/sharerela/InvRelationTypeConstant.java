/*
 * Holds the entity number of the share relation type records and the codes stored in their catalog
 * and status fields. Each enum only maps a constant to its stored string through getCode.
 */
package kd.fi.bcm.common.constant.invest.sharerela;

/**
 * 股比关系类型(bcm_invrelatype)常量
 */
public class InvRelationTypeConstant {

    /**
     * Entity number used when loading or querying share relation type records; the enum codes
     * below are values of that entity's fields.
     */
    public static final String ENTITY = "bcm_invrelatype";

    /**
     * 分类：静态股比 / 动态股比
     */
    public enum CatalogEnum {
        relation("relation"),
        change_type("change_type");

        private final String code;

        CatalogEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 状态：启用 / 停用(删除即停用)
     */
    public enum StatusEnum {
        ENABLE("1"),
        DISABLE("0");

        private final String code;

        StatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
