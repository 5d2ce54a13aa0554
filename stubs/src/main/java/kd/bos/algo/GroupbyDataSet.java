// Stand-in for the platform's GroupbyDataSet (kd.bos.algo): groups rows by fields and adds sums, counts, max and min.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] keys) {
        this.meta = meta;
        this.rows = rows;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new String[] { "sum", field, alias });
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        aggs.add(new String[] { "count", null, alias });
        return this;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        aggs.add(new String[] { "max", field, alias });
        return this;
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        aggs.add(new String[] { "min", field, alias });
        return this;
    }

    public DataSet finish() {
        int[] k = new int[keys.length];
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            k[i] = meta.getFieldIndex(keys[i]);
            fields.add(new Field(keys[i], meta.getField(k[i]).getDataType()));
        }
        for (String[] a : aggs) {
            DataType t = "count".equals(a[0]) ? DataType.LongType
                    : "sum".equals(a[0]) ? DataType.BigDecimalType : meta.getField(a[1]).getDataType();
            fields.add(new Field(a[2], t));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            Object[] keyVals = new Object[k.length];
            for (int i = 0; i < k.length; i++) {
                keyVals[i] = r[k[i]];
            }
            Object[] out = groups.get(Arrays.asList(keyVals));
            if (out == null) {
                out = Arrays.copyOf(keyVals, k.length + aggs.size());
                for (int j = 0; j < aggs.size(); j++) {
                    String op = aggs.get(j)[0];
                    out[k.length + j] = "count".equals(op) ? (Object) 0L : "sum".equals(op) ? BigDecimal.ZERO : null;
                }
                groups.put(Arrays.asList(keyVals), out);
            }
            for (int j = 0; j < aggs.size(); j++) {
                String[] a = aggs.get(j);
                int o = k.length + j;
                Object v = a[1] == null ? null : r[meta.getFieldIndex(a[1])];
                switch (a[0]) {
                    case "count":
                        out[o] = (Long) out[o] + 1;
                        break;
                    case "sum":
                        out[o] = v == null ? out[o] : ((BigDecimal) out[o]).add(new BigDecimal(v.toString()));
                        break;
                    case "max":
                        out[o] = out[o] == null || MemoryDataSet.compareValues(v, out[o]) > 0 ? v : out[o];
                        break;
                    default:
                        out[o] = out[o] == null || MemoryDataSet.compareValues(v, out[o]) < 0 ? v : out[o];
                }
            }
        }
        return new MemoryDataSet(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(groups.values()));
    }
}
