/*
 * Holds one group of rows for a check record in the detail grid: the group key, the row list
 * filled by CheckDetailHelper.packageRowData, and each entry's dimension combination. Both
 * collections are mutable and returned directly, so callers fill them through the getters.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * 对账明细表中一条对账记录的一组分录行（同一分组键）：行数据与各分录的维度组合
 * 行数据为分录（DynamicObject）；本方/对方分列时为 Pair（p1 本方分录，p2 对方分录，缺的一方为 null）
 */
public class GroupData {

    private final String groupKey;
    private final List<Object> data = new ArrayList<>(8);
    /** 分录 id -> 维度编码 -> 成员（id，编码） */
    private final Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap = new HashMap<>(8);

    public GroupData(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public List<Object> getData() {
        return data;
    }

    public Map<Long, Map<String, Set<Pair<Long, String>>>> getDimCombineMap() {
        return dimCombineMap;
    }
}
