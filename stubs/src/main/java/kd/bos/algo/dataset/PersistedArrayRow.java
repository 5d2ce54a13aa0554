// Stand-in for the platform's PersistedArrayRow (kd.bos.algo.dataset): a DataSet row holding its values in an array.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class PersistedArrayRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    public PersistedArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
