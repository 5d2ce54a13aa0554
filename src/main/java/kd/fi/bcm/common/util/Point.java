/*
 * A column and row pair that compares by value, so it can serve as a hash key and be serialized.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * 表格坐标：x 为列、y 为行（都从 0 起）
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * x and y are public and mutable, so changing a point while it is a map key or a set member
     * makes it impossible to find.
     */
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** {x, y} */
    public int[] toArray() {
        return new int[]{x, y};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
    }

    @Override
    public int hashCode() {
        // Equal points always hash alike, and (0,1) and (1,0) hash differently.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
