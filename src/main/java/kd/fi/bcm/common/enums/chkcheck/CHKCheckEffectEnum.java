/*
 * Gives the string codes "1" and "2" for the two effect ranges of a check formula.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * 勾稽公式的生效范围：仅报告 / 批注且报告
 */
public enum CHKCheckEffectEnum {
    OnlyReport("1"),
    NoteAndReport("2");

    private final String index;

    CHKCheckEffectEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
