// Stand-in for the platform's AbstractReportColumn (kd.bos.entity.report): a column of a report list.
package kd.bos.entity.report;

import java.io.Serializable;

public abstract class AbstractReportColumn implements Serializable {
    private static final long serialVersionUID = 1L;
}
