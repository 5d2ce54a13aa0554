package kd.fi.bcm.spread.util;

import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/** The source mark (FSOURCE, an {@link kd.fi.bcm.common.enums.OlapSourceEnum} type) of a report cell. */
public final class ReportSourceUtil {

    private ReportSourceUtil() {
    }

    /** The source type of the value at this member combination; 0 when it has none (or no value). */
    public static long getSource(String modelNum, Map<String, String> memMap) {
        if (memMap == null || memMap.isEmpty()) {
            return 0L;
        }
        String measure = FacTabFieldDefEnum.FIELD_SOURCE.getField();
        SelectCommandInfo info = new SelectCommandInfo();
        info.addMeasures(measure);
        memMap.forEach((dim, member) -> {
            // A null or empty member is skipped, leaving that dimension unfiltered.
            if (member != null && !member.isEmpty()) {
                info.addFilter(dim, member);
            }
        });
        List<Map<String, Object>> rows = new OlapCommand(modelNum).executeReader(info);
        // Only the first row is read; further matching rows are ignored.
        if (rows.isEmpty() || rows.get(0).get(measure) == null) {
            return 0L;
        }
        Object value = rows.get(0).get(measure);
        // Numbers go through longValue, so any fraction is dropped. Other values are parsed after
        // trimming, and non-numeric text throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
}
