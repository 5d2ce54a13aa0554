// Stand-in for the platform's LookUpDataArgs (kd.bos.form.spread): text typed into a lookup cell of a spreadsheet (cell, text, like-pattern ends, rows asked for).
package kd.bos.form.spread;

public class LookUpDataArgs {
    private final int r;
    private final int c;
    private final String value;
    private int countStart;
    private int countEnd;

    public LookUpDataArgs(int r, int c, String value, int countStart, int countEnd) {
        this.r = r;
        this.c = c;
        this.value = value;
        this.countStart = countStart;
        this.countEnd = countEnd;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public String getValue() {
        return value;
    }

    /** What goes before the text in a like pattern. */
    public String getLeft() {
        return "%";
    }

    /** What goes after the text in a like pattern. */
    public String getRight() {
        return "%";
    }

    public int getCountStart() {
        return countStart;
    }

    public int getCountEnd() {
        return countEnd;
    }

    public void setCountEnd(int countEnd) {
        this.countEnd = countEnd;
    }
}
