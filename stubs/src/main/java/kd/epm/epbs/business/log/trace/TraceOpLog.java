// Stand-in for the sibling base library's operation log of a trace (kd.epm.epbs.business.log.trace): who did what under a trace id.
package kd.epm.epbs.business.log.trace;

import java.io.Serializable;
import java.util.Date;

public class TraceOpLog implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String username;
    private final String opname;
    private final Date opdate;

    public TraceOpLog(String username, String opname, Date opdate) {
        this.username = username;
        this.opname = opname;
        this.opdate = opdate;
    }

    public String getUsername() {
        return username;
    }

    public String getOpname() {
        return opname;
    }

    public Date getOpdate() {
        return opdate;
    }
}
