// Stand-in for the platform's CellSet (kd.bos.olap.common): cube cells to save, one member per dimension and a value per measure.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CellSet {

    private final String[] dimensions;
    private final String[] measures;
    private final Map<List<String>, Object[]> cells = new LinkedHashMap<>();
    private boolean fromQuery = true;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions;
        this.measures = measures;
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public String[] getMeasures() {
        return measures;
    }

    /** Sets a measure of the cell with these members (in dimension order); null clears it. */
    public void set(String[] members, String measure, Object value) {
        Object[] values = cells.computeIfAbsent(new ArrayList<>(Arrays.asList(members)), k -> new Object[measures.length]);
        values[Arrays.asList(measures).indexOf(measure)] = value;
    }

    public Object get(String[] members, String measure) {
        Object[] values = cells.get(Arrays.asList(members));
        return values == null ? null : values[Arrays.asList(measures).indexOf(measure)];
    }

    public void remove(String[] members) {
        cells.remove(Arrays.asList(members));
    }

    public int getCount() {
        return cells.size();
    }

    /** The cells: members in dimension order -> values in measure order. */
    public Map<List<String>, Object[]> getCells() {
        return cells;
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(dimensions)).append(Arrays.toString(measures));
        cells.forEach((k, v) -> sb.append('\n').append(k).append(" = ").append(Arrays.toString(v)));
        return sb.toString();
    }
}
