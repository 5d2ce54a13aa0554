/*
 * Maps template kinds to integer types and lists the common ones as strings.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 报表模板类型，type 为模板 templatetype 字段的取值
 */
public enum TemplateTypeEnum {

    FIX(0),
    DYNA(1),
    MSN(2),
    OTHERWP(3),
    DYNAMICREPORT(4);

    private final int type;

    TemplateTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** 普通报表模板（固定表与动态表）的类型值 */
    public static List<String> getCommonTemplateType() {
        // Returns ["0", "1"] in a fixed-size list, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(String.valueOf(FIX.type), String.valueOf(DYNA.type));
    }
}
