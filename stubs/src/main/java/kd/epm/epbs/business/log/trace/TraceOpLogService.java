// Stand-in for the sibling base library's TraceOpLogService (kd.epm.epbs.business.log.trace): operation logs by trace id, read
// from the application's log entity (fields traceid (hex), opname, opdate, opdesc, detail, creator).
package kd.epm.epbs.business.log.trace;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;

public abstract class TraceOpLogService {

    /** The log entity of the application. */
    protected abstract String getOpLogEntity();

    public DynamicObjectCollection queryTraceOpLogByTraceid(String traceId) {
        return QueryServiceHelper.query(getOpLogEntity(), "id,traceid,opname,opdate,opdesc,detail,creator.name username",
                new QFilter[]{new QFilter("traceid", "=", traceId)}, "opdate desc");
    }

    /** Gives each write its operation log (the latest one of its trace id); opName / userName, when given, must match. */
    public void fillTracemsg(List<TransactionTraceInfo> infoList, String opName, String userName) {
        for (TransactionTraceInfo info : infoList) {
            if (info.getTraceId() == null) {
                continue;
            }
            for (DynamicObject log : queryTraceOpLogByTraceid(Long.toHexString(info.getTraceId()))) {
                if ((opName == null || opName.equals(log.getString("opname")))
                        && (userName == null || userName.equals(log.getString("username")))) {
                    info.setOpLog(new TraceOpLog(log.getString("username"), log.getString("opname"), log.getDate("opdate")));
                    break;
                }
            }
        }
    }
}
