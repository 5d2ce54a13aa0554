// Stand-in for the platform's RowMeta (kd.bos.algo): the fields of a DataSet, found by name (case-insensitive) or index.
package kd.bos.algo;

import java.util.Locale;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields[i];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().toLowerCase(Locale.ROOT).equals(lower)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("DataSet: no field " + name);
        }
        return -1;
    }
}
