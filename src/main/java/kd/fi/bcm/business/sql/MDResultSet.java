/*
 * Holds the rows of a multidimensional query as maps from field name to value and offers two ways
 * to read them. One is a forward cursor: next() must be called before each getString or getObject.
 * The other is asMap, which ignores the cursor and keys every row by its joined dimension members.
 */
package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * 多维数据查询结果：逐行读取（维度与度量的值），或按维度成员组合成键取度量值
 */
public class MDResultSet {

    private final List<String> selectFields;
    private final List<String> measures;
    private final List<Map<String, Object>> rows;
    /**
     * Starts before the first row, so reading before the first next() call, or after next() has
     * returned false, indexes outside the row list and fails.
     */
    private int cursor = -1;

    public MDResultSet(List<String> selectFields, List<String> measures, List<Map<String, Object>> rows) {
        this.selectFields = selectFields;
        this.measures = measures;
        this.rows = rows;
    }

    public boolean next() {
        cursor++;
        return cursor < rows.size();
    }

    /** 当前行维度成员或度量值的文本，没有值时为 null */
    public String getString(String field) {
        Object v = rows.get(cursor).get(field);
        return v == null ? null : v.toString();
    }

    public Object getObject(String field) {
        return rows.get(cursor).get(field);
    }

    public int size() {
        return rows.size();
    }

    /** 维度成员按查询字段顺序以 "|" 相连为键，值为第一个度量 */
    public Map<String, Object> asMap() {
        return asMap("|", selectFields);
    }

    /** 维度成员按 fields 顺序以 separator 相连为键，值为第一个度量 */
    public Map<String, Object> asMap(String separator, List<String> fields) {
        // Sized for all rows at once, so rows with distinct keys fill the map without it having to
        // grow.
        Map<String, Object> map = new HashMap<>(rows.size() * 2 + 1);
        // Only the first measure is read; with no measures every key maps to null.
        String measure = measures.isEmpty() ? null : measures.get(0);
        for (Map<String, Object> row : rows) {
            StringJoiner key = new StringJoiner(separator);
            // String.valueOf turns a missing member into the text "null"; for example, fields
            // [Entity, Period] with Period absent give the key "E1|null".
            fields.forEach(f -> key.add(String.valueOf(row.get(f))));
            // Rows with the same key overwrite each other, so the last such row wins.
            map.put(key.toString(), measure == null ? null : row.get(measure));
        }
        return map;
    }

    @Override
    public String toString() {
        return new ArrayList<>(Arrays.asList(selectFields, measures)) + " " + rows;
    }
}
