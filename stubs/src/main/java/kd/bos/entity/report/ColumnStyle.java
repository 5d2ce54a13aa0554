// Stand-in for the platform's ColumnStyle (kd.bos.entity.report): how a report column is drawn.
package kd.bos.entity.report;

import java.io.Serializable;

public class ColumnStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
