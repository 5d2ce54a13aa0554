// Stand-in for the sibling base library's ShowTypeEnum (kd.epm.epbs.common.enums): how an F7 shows a member (number and name).
package kd.epm.epbs.common.enums;

public enum ShowTypeEnum {
    NUMNAME(0);

    private final int value;

    ShowTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
