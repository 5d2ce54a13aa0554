/*
 * Names the four row and column edits, and derives the grid method name and the row and insert
 * flags from the constant.
 */
package kd.fi.bcm.common.enums;

/**
 * 表格的行列操作：插入、删除行或列
 */
public enum RowColExcuteEnum {

    INSERTROW,
    INSERTCOL,
    DELETEROW,
    DELETECOL;

    /** 表格控件上做该操作的方法名 */
    public String getMethod() {
        switch (this) {
            case INSERTROW:
                return "insertRow";
            case INSERTCOL:
                return "insertCol";
            case DELETEROW:
                return "delRow";
            // The default branch serves DELETECOL and any constant added later, which would also
            // get "delCol".
            default:
                return "delCol";
        }
    }

    /** 是否为行操作 */
    public boolean isRow() {
        return this == INSERTROW || this == DELETEROW;
    }

    /** 是否为插入 */
    public boolean isInsert() {
        return this == INSERTROW || this == INSERTCOL;
    }
}
