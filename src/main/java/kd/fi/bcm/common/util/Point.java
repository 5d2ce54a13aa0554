package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * 表格坐标：x 为列、y 为行（都从 0 起）
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
