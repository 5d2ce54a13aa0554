// Stand-in for the sibling base library's OlapOpLogHelper (kd.epm.epbs.business.log.olap): finds the cube writes of a cell in the
// stand-in's write log, table t_epbs_olaptrace (fcube, fkey = "Dim:Member;..." sorted by dimension as in t_olap_cell, ftraceid, ftime).
package kd.epm.epbs.business.log.olap;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OlapOpLogHelper {
    private OlapOpLogHelper() {
    }

    /**
     * The latest writes (at most top) of the cell of dimMap on or after startDate (yyyy-MM-dd); traceId (hex) given: only that
     * write. The trace ids' operation logs are not filled here.
     */
    public static OlapTraceResult queryTransactionTraceInfo(long modelId, String modelNumber, Map<String, String> dimMap,
                                                           String startDate, int top, String traceId) {
        OlapTraceResult result = new OlapTraceResult();
        StringBuilder key = new StringBuilder();
        new TreeMap<>(dimMap).forEach((d, m) -> key.append(d).append(':').append(m).append(';'));
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ftraceid, ftime FROM t_epbs_olaptrace WHERE fcube = ? AND fkey = ?");
        params.add(modelNumber);
        params.add(key.toString());
        if (startDate != null && !startDate.isEmpty()) {
            sql.append(" AND ftime >= ?");
            params.add(Timestamp.valueOf(startDate.trim() + (startDate.trim().length() == 10 ? " 00:00:00" : "")));
        }
        if (traceId != null && !traceId.isEmpty()) {
            sql.append(" AND ftraceid = ?");
            params.add(Long.parseLong(traceId, 16));
        }
        sql.append(" ORDER BY ftime DESC LIMIT ").append(Math.max(top, 1));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DB.query(DBRoute.of("bcm"), sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                Timestamp time = rs.getTimestamp(2);
                result.getInfoList().add(new TransactionTraceInfo(rs.getLong(1), time == null ? null : format.format(time)));
            }
            return null;
        });
        return result;
    }
}
