/*
 * Maps each numeric data-source code of a cell to a short number shown as a badge and to a
 * localized name. Int codes are looked up through getSourceEnumByType. The static getNumber and
 * getName accept any object, parse it through of, and return an empty string instead of null when
 * nothing matches. The instance getters serve a constant that is already known.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多维数据的取值来源（存于来源度量 fsource）：编码用于单元格角标，名称用于提示
 */
public enum OlapSourceEnum {

    F1(1, "F1", "公式取数", "OlapSourceEnum_0"),
    I1(2, "I1", "手工录入", "OlapSourceEnum_1"),
    J1(3, "J1", "调整分录", "OlapSourceEnum_2"),
    X1(4, "X1", "外部数据", "OlapSourceEnum_3"),
    R1(5, "R1", "业务规则", "OlapSourceEnum_4"),
    M1(6, "M1", "查询分析录入", "OlapSourceEnum_5");

    private final int type;
    private final String number;
    private final String name;
    private final String resId;

    OlapSourceEnum(int type, String number, String name, String resId) {
        this.type = type;
        this.number = number;
        this.name = name;
        this.resId = resId;
    }

    public int getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }

    public static OlapSourceEnum getSourceEnumByType(int type) {
        for (OlapSourceEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        // Codes outside 1 to 6 give null.
        return null;
    }

    /**
     * Trims the object's text and parses it as an int, so " 3 " gives J1; null, or non-numeric
     * text such as "J1" itself, gives null.
     */
    private static OlapSourceEnum of(Object type) {
        if (type == null) {
            return null;
        }
        try {
            return getSourceEnumByType(Integer.parseInt(type.toString().trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 来源值对应的编码，无法识别时为空串 */
    public static String getNumber(Object type) {
        OlapSourceEnum source = of(type);
        return source == null ? "" : source.number;
    }

    /** 来源值对应的名称，无法识别时为空串 */
    public static String getName(Object type) {
        OlapSourceEnum source = of(type);
        return source == null ? "" : source.getName();
    }
}
