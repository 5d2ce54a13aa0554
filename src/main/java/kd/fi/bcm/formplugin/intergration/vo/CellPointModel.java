/*
 * Serializable holder for one counterpart cell coordinate in a cell mapping; only a getter is
 * exposed, so the value is fixed once constructed.
 */
package kd.fi.bcm.formplugin.intergration.vo;

import java.io.Serializable;

/**
 * 单元格映射中的一个对应点：对方表格上的单元格坐标
 */
public class CellPointModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 对方单元格坐标（映射数据中的 key，如 "3#5"） */
    private String coordinates;

    public CellPointModel(String coordinates) {
        this.coordinates = coordinates;
    }

    public String getCoordinates() {
        return coordinates;
    }
}
