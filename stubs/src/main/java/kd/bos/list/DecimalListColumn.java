// Stand-in for the platform's DecimalListColumn (kd.bos.list): a number column of a list.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow = true;
    private String displayFormatString;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
    }
}
