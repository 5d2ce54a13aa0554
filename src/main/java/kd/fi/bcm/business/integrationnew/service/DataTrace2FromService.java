package kd.fi.bcm.business.integrationnew.service;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * Reads the trace records (bcm_datatracefrom) written when integrations and formulas store OLAP values: one
 * record per model and full member combination, holding the {@link DataTraceFrom} as JSON.
 */
public class DataTrace2FromService {
    public static final String ENTITY = "bcm_datatracefrom";

    private final long modelId;
    /** The integration scheme whose records are read; 0 = any scheme. */
    private final long schemeId;

    public DataTrace2FromService(long modelId, long schemeId) {
        this.modelId = modelId;
        this.schemeId = schemeId;
    }

    /** The trace of the value at this member combination (dimension number → member number), or null. */
    public DataTraceFrom queryDataTraceFrom(Map<String, String> dimMap) {
        // The key is rebuilt with buildDimKey, so the order of dimMap's entries does not affect
        // which record is found.
        QFilter filter = new QFilter("model", "=", modelId).and("dimkey", "=", buildDimKey(dimMap));
        // With 0 there is no scheme condition, and records of every scheme match the combination.
        if (schemeId != 0L) {
            filter.and("scheme", "=", schemeId);
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "tracefrom", filter.toArray());
        return row == null ? null : JacksonUtils.fromJson(row.getString("tracefrom"), DataTraceFrom.class);
    }

    /** The stored key of a member combination: {@code Account.1001|Entity.C01|...}, dimensions sorted by number. */
    public static String buildDimKey(Map<String, String> dimMap) {
        StringJoiner key = new StringJoiner("|");
        // TreeMap sorts by dimension number, so the same combination always gives the same key.
        // For example {Entity=C01, Account=1001} gives "Account.1001|Entity.C01", and an empty map
        // gives "".
        new TreeMap<>(dimMap).forEach((dim, member) -> key.add(dim + "." + member));
        return key.toString();
    }
}
