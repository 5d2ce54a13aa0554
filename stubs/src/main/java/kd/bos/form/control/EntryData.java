// Stand-in for the platform's EntryData (kd.bos.form.control): the rows an entry grid shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getEndIndex() {
        return dataEntitys.length;
    }

    /** The rows as plain values: "rows" holds one list per row, the row index first, then the row's values. */
    public Map<String, Object> getData() {
        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject d : dataEntitys) {
            List<Object> values = new ArrayList<>();
            values.add(rows.size());
            for (IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                values.add(d.get(p));
            }
            rows.add(values);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rows", rows);
        return data;
    }
}
