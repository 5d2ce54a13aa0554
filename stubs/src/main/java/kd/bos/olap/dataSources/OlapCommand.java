// Stand-in for the platform's cube engine (kd.bos.olap.dataSources): cells of a cube kept in table t_olap_cell of the stand-in
// database (fcube, fkey = "Dim:Member;..." sorted by dimension, fmeasure, fvalue text, ftype N/S/B).
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.StandInDatabase;
import kd.bos.olap.common.CellSet;
import kd.bos.orm.StandInOrm;

public class OlapCommand {

    private static boolean tableReady;
    private final String cube;

    public OlapCommand(String cube) {
        this.cube = cube;
    }

    private static synchronized void ensureTable() throws SQLException {
        if (!tableReady) {
            try (java.sql.Statement st = StandInDatabase.connection().createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS t_olap_cell (fcube VARCHAR, fkey VARCHAR, "
                        + "fmeasure VARCHAR, fvalue VARCHAR, ftype CHAR(1), PRIMARY KEY (fcube, fkey, fmeasure))");
            }
            tableReady = true;
        }
    }

    /** Writes the cells (with the fixed members and measures of info); a null value deletes that measure of the cell. */
    public int executeSave(SaveCommandInfo info, CellSet cells) {
        int n = 0;
        try {
            ensureTable();
            for (Map.Entry<List<String>, Object[]> cell : cells.getCells().entrySet()) {
                TreeMap<String, String> members = new TreeMap<>(info.getFixedDimensions());
                for (int i = 0; i < cells.getDimensions().length; i++) {
                    if (cell.getKey().get(i) != null) {
                        members.put(cells.getDimensions()[i], cell.getKey().get(i));
                    }
                }
                String key = key(members);
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < cells.getMeasures().length; i++) {
                    values.put(cells.getMeasures()[i], cell.getValue()[i]);
                }
                boolean any = values.values().stream().anyMatch(v -> v != null);
                if (any) {
                    values.putAll(info.getFixedMeasures());
                }
                for (Map.Entry<String, Object> v : values.entrySet()) {
                    write(key, v.getKey(), v.getValue());
                    // a cell kept without the Metric member is read as that cell under its own measure: the write replaces it
                    if (v.getKey().equals(members.get("Metric"))) {
                        TreeMap<String, String> noMetric = new TreeMap<>(members);
                        noMetric.remove("Metric");
                        write(key(noMetric), v.getKey(), null);
                    }
                }
                n++;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in olap: " + e.getMessage(), e);
        }
        return n;
    }

    private void write(String key, String measure, Object value) throws SQLException {
        if (value == null) {
            try (PreparedStatement ps = StandInOrm.prepareSql("DELETE FROM t_olap_cell WHERE fcube = ? AND fkey = ? AND fmeasure = ?",
                    Arrays.asList(cube, key, measure))) {
                ps.executeUpdate();
            }
            return;
        }
        String type = value instanceof Number ? "N" : value instanceof Boolean ? "B" : "S";
        try (PreparedStatement ps = StandInOrm.prepareSql("MERGE INTO t_olap_cell (fcube, fkey, fmeasure, fvalue, ftype) KEY (fcube, fkey, fmeasure) VALUES (?,?,?,?,?)",
                Arrays.asList(cube, key, measure, value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString(), type))) {
            ps.executeUpdate();
        }
    }

    /**
     * Reads the cells passing the filters: one row per combination of the query's dimensions, numbers summed over
     * the other dimensions. Each row maps the dimension names to members and the measure names to values.
     */
    public List<Map<String, Object>> executeReader(SelectCommandInfo info) {
        Map<List<String>, Map<String, Object>> rows = new LinkedHashMap<>();
        try {
            ensureTable();
            try (PreparedStatement ps = StandInOrm.prepareSql("SELECT fkey, fmeasure, fvalue, ftype FROM t_olap_cell WHERE fcube = ? ORDER BY fkey",
                    Arrays.asList(cube)); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String measure = rs.getString(2);
                    if (!info.getMeasures().isEmpty() && !info.getMeasures().contains(measure)) {
                        continue;
                    }
                    Map<String, String> members = parse(rs.getString(1));
                    // the Metric dimension's members are the measures (FMONEY...): a cell passes a Metric filter under its own measure
                    Map<String, String> filtered = members;
                    if (!members.containsKey("Metric")) {
                        filtered = new HashMap<>(members);
                        filtered.put("Metric", measure);
                    }
                    if (!passes(filtered, info.getFilter())) {
                        continue;
                    }
                    List<String> out = new ArrayList<>();
                    for (String d : info.getDims()) {
                        out.add(members.get(d));
                    }
                    Map<String, Object> row = rows.computeIfAbsent(out, k -> {
                        Map<String, Object> r = new LinkedHashMap<>();
                        for (int i = 0; i < info.getDims().size(); i++) {
                            r.put(info.getDims().get(i), k.get(i));
                        }
                        return r;
                    });
                    Object v = value(rs.getString(3), rs.getString(4));
                    Object old = row.get(measure);
                    row.put(measure, old instanceof BigDecimal && v instanceof BigDecimal ? ((BigDecimal) old).add((BigDecimal) v) : v);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in olap: " + e.getMessage(), e);
        }
        return new ArrayList<>(rows.values());
    }

    private static boolean passes(Map<String, String> members, List<DimensionFilterItem> filters) {
        for (DimensionFilterItem f : filters) {
            if (f.getValues() != null && !f.getValues().isEmpty() && !f.getValues().contains(members.get(f.getName()))) {
                return false;
            }
        }
        return true;
    }

    private static Object value(String text, String type) {
        if ("N".equals(type)) {
            return new BigDecimal(text);
        }
        return "B".equals(type) ? (Object) Boolean.valueOf(text) : text;
    }

    static String key(Map<String, String> sortedMembers) {
        StringBuilder sb = new StringBuilder();
        sortedMembers.forEach((d, m) -> sb.append(d).append(':').append(m).append(';'));
        return sb.toString();
    }

    static Map<String, String> parse(String key) {
        Map<String, String> m = new HashMap<>();
        for (String part : key.split(";")) {
            int c = part.indexOf(':');
            if (c > 0) {
                m.put(part.substring(0, c), part.substring(c + 1));
            }
        }
        return m;
    }
}
