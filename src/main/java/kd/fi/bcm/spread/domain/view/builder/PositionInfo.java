package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * 表格上的一个区域（行列都含两端），扩展区域带扩展信息
 */
public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;
    private ExtendInfo extendInfo;

    public PositionInfo(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    public boolean contains(int row, int col) {
        return row >= startRow && row <= endRow && col >= startCol && col <= endCol;
    }

    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }

    /** 区域地址，如 "B3:F10" */
    public String getAreaRange() {
        return kd.fi.bcm.common.util.ExcelUtils.xy2Pos(startCol, startRow) + ":" + kd.fi.bcm.common.util.ExcelUtils.xy2Pos(endCol, endRow);
    }
}
