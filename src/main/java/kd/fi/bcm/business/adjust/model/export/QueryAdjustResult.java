/*
 * Collects exported entries for lookup by fiscal year-period key and organization number. add
 * files each entry header with its rows under a combined key and records the entry id. search and
 * isEmpty read the groups back. Insertion order is kept both within each group and in the id set.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * 分录导出的查询结果：按“财年编码_期间编码”与组织编码分组的分录头及其分录行
 */
public class QueryAdjustResult {

    private final Map<String, List<Pair<IDynamicObjectModel, List<Row>>>> groups = new LinkedHashMap<>(16);
    private final Set<Long> adjustPkSet = new LinkedHashSet<>(16);

    /** 加入一张分录(分录头与其分录行)，按查询顺序 */
    public void add(String fyPeriodKey, String orgNumber, long adjustId, IDynamicObjectModel head, List<Row> rows) {
        // A group list is created the first time a key is used. The same entry added twice appears
        // twice in its group but only once in adjustPkSet.
        groups.computeIfAbsent(key(fyPeriodKey, orgNumber), k -> new ArrayList<>()).add(Pair.onePair(head, rows));
        adjustPkSet.add(adjustId);
    }

    public Set<Long> getAdjustPkSet() {
        return adjustPkSet;
    }

    public boolean isEmpty(String fyPeriodKey, String orgNumber) {
        return !groups.containsKey(key(fyPeriodKey, orgNumber));
    }

    public List<Pair<IDynamicObjectModel, List<Row>>> search(String fyPeriodKey, String orgNumber) {
        // An unknown key gives an immutable empty list, never null.
        return groups.getOrDefault(key(fyPeriodKey, orgNumber), Collections.emptyList());
    }

    private static String key(String fyPeriodKey, String orgNumber) {
        // Joins the two parts with a bar; for example, key("FY_P1", "ORG1") gives "FY_P1|ORG1".
        return fyPeriodKey + "|" + orgNumber;
    }
}
