package kd.fi.bcm.common.util;

/** A rectangle of cells of one colour: top-left cell (r, c), row count rc and column count cc. */
public class CellColorRange {
    private final int r;
    private final int c;
    private final int rc;
    private final int cc;

    public CellColorRange(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public int getRc() {
        return rc;
    }

    public int getCc() {
        return cc;
    }

    @Override
    public String toString() {
        // Renders as "(r,c rcxcc)", so a range at 2,3 spanning 4 rows and 5 columns prints "(2,3
        // 4x5)".
        return "(" + r + "," + c + " " + rc + "x" + cc + ")";
    }
}
