package kd.fi.bcm.common.enums.integration;

/**
 * 集成产品（集成方案的来源/目标 bcm_isproduct.number）
 */
public enum IntegrateProductEnum {

    /** EAS 总账 */
    EASACCProduct("EASACC"),
    /** EAS 报表 */
    EASREPProduct("EASREP"),
    /** Excel 导入 */
    EXCELIMPORTProduct("EXCELIMPORT"),
    /** 金蝶精斗云 */
    JQProduct("JQ"),
    /** 金蝶精斗云（在线） */
    JQONLINEProduct("JQONLINE"),
    /** 中间库 */
    MIDLIBProduct("MIDLIB"),
    /** 星瀚总账 */
    NGACCProduct("NGACC"),
    /** 星瀚总账（现金流量） */
    NGACC_CProduct("NGACC_C"),
    /** 星瀚 */
    NGProduct("NG"),
    /** 星瀚合并体系 */
    NGCMMODELProduct("NGCMMODEL"),
    /** 星瀚报表体系 */
    NGFRMODELProduct("NGFRMODEL"),
    /** 星瀚预算体系 */
    NGBGMODELProduct("NGBGMODEL"),
    /** 拓展数据 */
    XExtendProduct("XExtend");

    private final String number;

    IntegrateProductEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
