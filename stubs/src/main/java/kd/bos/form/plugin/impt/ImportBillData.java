// Stand-in for the platform's ImportBillData (kd.bos.form.plugin.impt): one imported row (its field values) and its row range in the file.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    private ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping entityMapping) {
        this(data, startIndex, endIndex);
        this.entityMapping = entityMapping;
    }

    /** The file's columns this row was read with; a row built without one has the columns of its own data. */
    public ImportEntityMapping getEntityMapping() {
        return entityMapping != null ? entityMapping : new ImportEntityMapping(data.keySet());
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
