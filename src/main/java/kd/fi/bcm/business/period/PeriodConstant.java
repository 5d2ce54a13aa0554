/*
 * Holds a field list for querying organization members, and the class cannot be instantiated.
 */
package kd.fi.bcm.business.period;

/**
 * 期间管理常量
 */
public class PeriodConstant {

    private PeriodConstant() {
    }

    /** 查询组织成员（bcm_entitymembertree）的字段 */
    public static String getOrgSelectStr() {
        return "id,number,name,parent,level,isleaf,storagetype,currency";
    }
}
