// Stand-in for the platform's F7ItemFillBackArgs (kd.bos.form.spread): an item picked in a lookup cell of a spreadsheet.
package kd.bos.form.spread;

public class F7ItemFillBackArgs {
    private final int r;
    private final int c;
    private final long id;
    private final String number;
    private final String name;

    public F7ItemFillBackArgs(int r, int c, long id, String number, String name) {
        this.r = r;
        this.c = c;
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
