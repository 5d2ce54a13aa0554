package kd.fi.bcm.common.enums.integration;

/**
 * 集成产品（集成方案的来源/目标 bcm_isproduct.number）
 */
public enum IntegrateProductEnum {

    /** 外部总账（按科目取数） */
    EASACCProduct("EASACC"),
    /** 外部报表 */
    EASREPProduct("EASREP"),
    /** Excel 导入 */
    EXCELIMPORTProduct("EXCELIMPORT"),
    /** 小微企业云财务 */
    JQProduct("JQ"),
    /** 小微企业云财务（在线） */
    JQONLINEProduct("JQONLINE"),
    /** 中间库 */
    MIDLIBProduct("MIDLIB"),
    /** NG 总账 */
    NGACCProduct("NGACC"),
    /** NG 总账（现金流量） */
    NGACC_CProduct("NGACC_C"),
    /** NG 源系统 */
    NGProduct("NG"),
    /** NG 合并体系 */
    NGCMMODELProduct("NGCMMODEL"),
    /** NG 报表体系 */
    NGFRMODELProduct("NGFRMODEL"),
    /** NG 预算体系 */
    NGBGMODELProduct("NGBGMODEL"),
    /** 拓展数据 */
    XExtendProduct("XExtend");

    /**
     * The number is the constant name without the Product suffix, e.g. NGACC_CProduct is
     * "NGACC_C"; XExtend keeps its mixed case.
     */
    private final String number;

    IntegrateProductEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
