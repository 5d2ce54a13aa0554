/*
 * Links each preset dimension number to the member tree entity that holds its members and to a
 * localized name. It converts in three ways: number to entity, entity to number, and a number in
 * any case to its canonical spelling.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度编码与其成员树实体的对应
 */
public enum DimEntityNumEnum {

    ENTITY("Entity", "bcm_entitymembertree", "组织"),
    ACCOUNT("Account", "bcm_accountmembertree", "科目"),
    YEAR("Year", "bcm_fymembertree", "财年"),
    PERIOD("Period", "bcm_periodmembertree", "期间"),
    SCENARIO("Scenario", "bcm_scenemembertree", "情景"),
    CURRENCY("Currency", "bcm_currencymembertree", "币种"),
    PROCESS("Process", "bcm_processmembertree", "过程"),
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree", "审计线索"),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree", "变动类型"),
    INTERCOMPANY("InternalCompany", "bcm_icmembertree", "往来组织"),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree", "本方组织"),
    DATASORT("DataSort", "bcm_userdefinedmembertree", "数据分类"),
    MULTIGAAP("MultiGAAP", "bcm_userdefinedmembertree", "多准则"),
    METRIC("Metric", "bcm_userdefinedmembertree", "度量"),
    DATETYPE("DateType", "bcm_userdefinedmembertree", "日期类型"),
    EXTENDS("Extends", "bcm_userdefinedmembertree", "扩展");

    private final String number;
    private final String entityNum;
    private final String name;

    DimEntityNumEnum(String number, String entityNum, String name) {
        this.number = number;
        this.entityNum = entityNum;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getName() {
        // The resource key comes from the ordinal: ENTITY uses "DimEntityNumEnum_0" and EXTENDS
        // uses "DimEntityNumEnum_15", so reordering the constants shifts the keys.
        return ResManager.loadKDString(name, "DimEntityNumEnum_" + ordinal(), "fi-bcm-common");
    }

    /** 维度编码对应的成员实体，自定义维度为 bcm_userdefinedmembertree */
    public static String getEntieyNumByNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            // callers may pass the number lower-cased (InvestFormulaRegisterHelper)
            if (e.number.equalsIgnoreCase(number)) {
                return e.entityNum;
            }
        }
        // Any number without a preset entry, including null and custom dimension numbers, gets the
        // user-defined member entity; "DataSort" gets the same entity from its own constant.
        return "bcm_userdefinedmembertree";
    }

    /** 成员实体对应的维度编码，未知实体为 null（自定义维度实体对应多个维度，取不到编码） */
    public static String getNumberByEntieyNum(String entityNum) {
        for (DimEntityNumEnum e : values()) {
            // E.g. "bcm_accountmembertree" gives "Account"; the user-defined entity always yields
            // null even though five constants use it.
            if (e.entityNum.equals(entityNum) && !"bcm_userdefinedmembertree".equals(entityNum)) {
                return e.number;
            }
        }
        return null;
    }

    /** 忽略大小写取预置维度编码，未知编码原样返回 */
    public static String getNumberByLowercaseNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            // E.g. "account" becomes "Account"; an unknown "myDim" comes back unchanged, and null
            // gives null.
            if (e.number.equalsIgnoreCase(number)) {
                return e.number;
            }
        }
        return number;
    }
}
