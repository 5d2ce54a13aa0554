/*
 * Maps the preset scenario members to their numbers and finds a member by number.
 */
package kd.fi.bcm.common.enums;

/**
 * 预置情景成员：月报、季报、半年报、年报
 */
public enum ScenarioMemberEnum {

    MRPT("MRpt"),
    QRPT("QRpt"),
    SRPT("SRpt"),
    YDRPT("YDRpt");

    public final String number;

    ScenarioMemberEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 非预置情景返回null
     */
    public static ScenarioMemberEnum getMemberByNumber(String number) {
        for (ScenarioMemberEnum member : values()) {
            // The comparison is case-sensitive, so "MRPT" gives null while "MRpt" gives MRPT; a
            // null number also gives null.
            if (member.number.equals(number)) {
                return member;
            }
        }
        return null;
    }
}
