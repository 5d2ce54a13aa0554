// Stand-in for the platform's DecimalReportColumn (kd.bos.entity.report): a number column, optionally summed.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
    private int summary;

    /** 1: the list shows the column's total. */
    public void setSummary(int summary) {
        this.summary = summary;
    }

    public int getSummary() {
        return summary;
    }
}
