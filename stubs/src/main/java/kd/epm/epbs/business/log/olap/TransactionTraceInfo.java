// Stand-in for the sibling base library's TransactionTraceInfo (kd.epm.epbs.business.log.olap): one cube write (trace id, time) found for a cell.
package kd.epm.epbs.business.log.olap;

import java.io.Serializable;

import kd.epm.epbs.business.log.trace.TraceOpLog;

public class TransactionTraceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long traceId;
    private final String time;
    private TraceOpLog opLog;

    public TransactionTraceInfo(Long traceId, String time) {
        this.traceId = traceId;
        this.time = time;
    }

    public Long getTraceId() {
        return traceId;
    }

    public String getTime() {
        return time;
    }

    /** The operation log of the write, filled by TraceOpLogService.fillTracemsg; null when none was logged. */
    public TraceOpLog getOpLog() {
        return opLog;
    }

    public void setOpLog(TraceOpLog opLog) {
        this.opLog = opLog;
    }
}
