// Stand-in for the platform's JoinDataSet (kd.bos.algo): joins two DataSets on equal fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] { leftField, rightField });
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        this.leftFields = leftFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Object[]> lrows = rows(left);
        List<Object[]> rrows = rows(right);
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = rightFields != null ? rightFields : new String[0];
        List<Field> fields = new ArrayList<>();
        int[] li = new int[lf.length];
        int[] ri = new int[rf.length];
        for (int i = 0; i < lf.length; i++) {
            String[] p = lf[i].trim().split("(?i)\\s+as\\s+");
            li[i] = lm.getFieldIndex(p[0].trim());
            fields.add(new Field(p.length > 1 ? p[1].trim() : lm.getField(li[i]).getName(), lm.getField(li[i]).getDataType()));
        }
        for (int i = 0; i < rf.length; i++) {
            String[] p = rf[i].trim().split("(?i)\\s+as\\s+");
            ri[i] = rm.getFieldIndex(p[0].trim());
            fields.add(new Field(p.length > 1 ? p[1].trim() : rm.getField(ri[i]).getName(), rm.getField(ri[i]).getDataType()));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : lrows) {
            boolean matched = false;
            for (Object[] r : rrows) {
                boolean ok = true;
                for (String[] c : on) {
                    ok &= MemoryDataSet.same(l[lm.getFieldIndex(c[0])], r[rm.getFieldIndex(c[1])]);
                }
                if (ok || type == JoinType.CROSS) {
                    matched = true;
                    out.add(combine(l, r, li, ri));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                out.add(combine(l, null, li, ri));
            }
        }
        return new MemoryDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    private static Object[] combine(Object[] l, Object[] r, int[] li, int[] ri) {
        Object[] v = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            v[i] = l[li[i]];
        }
        for (int i = 0; i < ri.length; i++) {
            v[li.length + i] = r == null ? null : r[ri[i]];
        }
        return v;
    }

    private static List<Object[]> rows(DataSet ds) {
        List<Object[]> rows = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            rows.add(v);
        }
        return rows;
    }

    @Override
    public String toString() {
        return "join " + type + " on " + Arrays.deepToString(on.toArray());
    }
}
