/*
 * Maps the two balance directions to their stored codes "1" and "2", readable through the public
 * index field or getOIndex.
 */
package kd.fi.bcm.common.enums;

/**
 * 科目的余额方向(drcrdirect)
 */
public enum DrCRDirectEnum {
    /** 借加贷减(借方科目) */
    BORROW_PLUS_lOAN_MINUS("1"),
    /** 贷加借减(贷方科目) */
    LOAN_PLUS_BORROW_MINUS("2");

    public final String index;

    DrCRDirectEnum(String index) {
        this.index = index;
    }

    public String getOIndex() {
        return index;
    }
}
