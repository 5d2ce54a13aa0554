/*
 * Keeps fetched extension data in a HashMap keyed by ExtendExtUniqueKey, pairing each data row id
 * with its value; put replaces an earlier entry for an equal key, so size counts distinct keys.
 */
package kd.fi.bcm.business.invest.extdim.model;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * 底稿拓展数据的取数结果：唯一键 -> (数据行 id, 值)
 */
public class InvEDResultCellTable {

    private final Map<ExtendExtUniqueKey, Pair<Long, Object>> values = new HashMap<>(16);

    public void put(ExtendExtUniqueKey key, Long pkId, Object value) {
        values.put(key, Pair.onePair(pkId, value));
    }

    /** 没有该键的数据时为 null */
    public Pair<Long, Object> getValuePair(ExtendExtUniqueKey key) {
        return values.get(key);
    }

    public int size() {
        return values.size();
    }
}
