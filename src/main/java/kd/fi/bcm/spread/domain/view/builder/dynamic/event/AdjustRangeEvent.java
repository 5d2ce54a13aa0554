/*
 * Carries one row or column insertion or deletion so areas can shift their ranges, with an
 * optional check flag.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic.event;

/**
 * 表格插入或删除行列后区域的调整：位置（行或列号）、方向（0 行、1 列）、变化数（插入为正、删除为负）
 */
public class AdjustRangeEvent {

    private final int position;
    private final int operation;
    private final int size;
    /** 调整时是否校验区域（删除的行列不能超出区域） */
    private boolean check;

    public AdjustRangeEvent(int position, int operation, int size) {
        this.position = position;
        this.operation = operation;
        this.size = size;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Only operation 0 is a row; every other value is treated as a column.
     */
    public boolean isRow() {
        return operation == 0;
    }

    public int getSize() {
        return size;
    }

    /**
     * False unless setCheck(true) was called.
     */
    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
