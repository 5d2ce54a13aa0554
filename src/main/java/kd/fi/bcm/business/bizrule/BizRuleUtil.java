/*
 * Builds the script function text for a member range by appending "()" to the range's number from
 * RangeEnum.
 */
package kd.fi.bcm.business.bizrule;

import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 规则脚本的写法
 */
public class BizRuleUtil {

    private BizRuleUtil() {
    }

    /** 成员范围在脚本中的函数：范围编码加括号，如 "30()"（本身及子代） */
    public static String getFunctionNameByScope(int scope) {
        return RangeEnum.getRangeByVal(scope).getNumber() + "()";
    }
}
