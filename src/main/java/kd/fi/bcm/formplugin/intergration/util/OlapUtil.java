package kd.fi.bcm.formplugin.intergration.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/** OLAP look-ups of the integration trace. */
public final class OlapUtil {

    /**
     * Static helpers only; never instantiated.
     */
    private OlapUtil() {
    }

    /**
     * Whether the value of the cell (its members of the given dimensions) was typed in the multi-dimensional
     * query analysis (source M1): such values have no trace record.
     */
    public static Boolean getMMarkStatus(String modelNum, Set<String> dims, Map<String, String> dimMap) {
        // The source field is both the queried measure and the key read back from each result row.
        String source = FacTabFieldDefEnum.FIELD_SOURCE.getField();
        SelectCommandInfo info = new SelectCommandInfo();
        info.addMeasures(source);
        // Dimensions with no member in dimMap get no filter, so the query can match several cells;
        // only the first row is read.
        for (String dim : dims) {
            String member = dimMap.get(dim);
            if (member != null) {
                info.addFilter(dim, member);
            }
        }
        List<Map<String, Object>> rows = new OlapCommand(modelNum).executeReader(info);
        // No row or a null source counts as not typed in M1, so the result is never null.
        if (rows.isEmpty() || rows.get(0).get(source) == null) {
            return Boolean.FALSE;
        }
        Object value = rows.get(0).get(source);
        // The source may come back as BigDecimal or another type; anything else is parsed from its
        // string form.
        int type = value instanceof BigDecimal ? ((BigDecimal) value).intValue() : Integer.parseInt(value.toString());
        return type == OlapSourceEnum.M1.getType();
    }
}
