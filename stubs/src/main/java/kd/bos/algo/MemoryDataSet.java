// Stand-in for the platform's in-memory DataSet (kd.bos.algo): rows in a list with a read position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.dataset.PersistedArrayRow;

public class MemoryDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemoryDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows not yet read. */
    public List<Object[]> remaining() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new PersistedArrayRow(meta, rows.get(pos++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public DataSet copy() {
        return new MemoryDataSet(meta, new ArrayList<>(remaining()));
    }

    private DataSet consume(List<Object[]> out) {
        close();
        return new MemoryDataSet(meta, out);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (function.test(new PersistedArrayRow(meta, r))) {
                out.add(r);
            }
        }
        return consume(out);
    }

    /**
     * This stub's filter reads only simple comparisons of one field with a literal, joined by
     * "and". The platform's DataSet filter accepts fuller expressions.
     */
    @Override
    public DataSet filter(String expression) {
        String[] parts = expression.split("(?i)\\s+and\\s+");
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            boolean ok = true;
            for (String p : parts) {
                ok &= test(p.trim(), r);
            }
            if (ok) {
                out.add(r);
            }
        }
        return consume(out);
    }

    private boolean test(String cond, Object[] r) {
        String[] ops = { "!=", "<>", ">=", "<=", "==", "=", ">", "<" };
        for (String op : ops) {
            int i = cond.indexOf(op);
            if (i > 0) {
                Object left = r[meta.getFieldIndex(cond.substring(0, i).trim())];
                String lit = cond.substring(i + op.length()).trim();
                int c = compare(left, lit.startsWith("'") ? lit.substring(1, lit.length() - 1) : lit);
                switch (op) {
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">=":
                        return c >= 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case "<":
                        return c < 0;
                    default:
                        return c == 0;
                }
            }
        }
        throw new IllegalArgumentException("DataSet.filter: cannot read " + cond);
    }

    private static int compare(Object v, String lit) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).compareTo(new BigDecimal(lit));
        }
        if (v instanceof Boolean) {
            return Boolean.compare((Boolean) v, "1".equals(lit) || "true".equalsIgnoreCase(lit));
        }
        return String.valueOf(v).compareTo(lit);
    }

    @Override
    public DataSet select(String... fields) {
        List<String> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Arrays.asList(f.split(",")));
        }
        int[] idx = new int[items.size()];
        Field[] out = new Field[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // "field", "field as alias" or "field alias"
            String[] p = items.get(i).trim().split("(?i)\\s+(as\\s+)?");
            idx[i] = meta.getFieldIndex(p[0].trim());
            out[i] = new Field(p.length > 1 ? p[1].trim() : meta.getField(idx[i]).getName(), meta.getField(idx[i]).getDataType());
        }
        List<Object[]> rowsOut = new ArrayList<>();
        for (Object[] r : remaining()) {
            Object[] n = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                n[i] = r[idx[i]];
            }
            rowsOut.add(n);
        }
        close();
        return new MemoryDataSet(new RowMeta(out), rowsOut);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            int i = meta.getFieldIndex(p[0]);
            Comparator<Object[]> one = (a, b) -> compareValues(a[i], b[i]);
            cmp = cmp.thenComparing(p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? one.reversed() : one);
        }
        List<Object[]> out = new ArrayList<>(remaining());
        out.sort(cmp);
        return consume(out);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> r = remaining();
        return consume(new ArrayList<>(r.subList(0, Math.min(n, r.size()))));
    }

    @Override
    public DataSet range(int start, int length) {
        List<Object[]> r = remaining();
        int from = Math.min(start, r.size());
        return consume(new ArrayList<>(r.subList(from, Math.min(from + length, r.size()))));
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(remaining());
        while (other.hasNext()) {
            Row r = other.next();
            Object[] v = new Object[meta.getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return consume(out);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (seen.add(Arrays.asList(r))) {
                out.add(r);
            }
        }
        return consume(out);
    }

    /** Adds a field holding a copy of another field, or a constant (a quoted text or a number). */
    @Override
    public DataSet addField(String field, String alias) {
        int src = meta.getFieldIndex(field.trim(), false);
        Object constant = null;
        if (src < 0) {
            String s = field.trim();
            constant = s.startsWith("'") ? s.substring(1, s.length() - 1) : "null".equalsIgnoreCase(s) ? null : new BigDecimal(s);
        }
        Field[] fs = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fs[fs.length - 1] = new Field(alias, src >= 0 ? meta.getField(src).getDataType() : DataType.of(constant));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            Object[] n = Arrays.copyOf(r, r.length + 1);
            n[r.length] = src >= 0 ? r[src] : constant;
            out.add(n);
        }
        close();
        return new MemoryDataSet(new RowMeta(fs), out);
    }

    @Override
    public DataSet removeFields(String... fields) {
        List<String> keep = new ArrayList<>();
        Set<String> drop = new LinkedHashSet<>();
        for (String f : fields) {
            drop.add(f.toLowerCase());
        }
        for (Field f : meta.getFields()) {
            if (!drop.contains(f.getName().toLowerCase())) {
                keep.add(f.getName());
            }
        }
        return select(keep.toArray(new String[0]));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        GroupbyDataSet g = new GroupbyDataSet(meta, new ArrayList<>(remaining()), fields == null ? new String[0] : fields);
        close();
        return g;
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    @Override
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field, false);
        if (!distinct || i < 0) {
            return remaining().size();
        }
        Set<Object> seen = new LinkedHashSet<>();
        for (Object[] r : remaining()) {
            seen.add(r[i]);
        }
        return seen.size();
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareValues(a, b) == 0;
        }
        return Objects.equals(a, b);
    }
}
