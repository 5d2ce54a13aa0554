package kd.fi.bcm.business.adjust.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/** Queries of adjustment and elimination entries (bcm_rptadjust) through their data rows (bcm_rptadjustdata). */
public final class AdjustQueryServiceHelper {
    private static final String ADJUST_DATA = "bcm_rptadjustdata";

    private AdjustQueryServiceHelper() {
    }

    /**
     * The ids of the adjustments of the model in this scenario, year and period that have a data row matching
     * all entry filters (on bcm_rptadjustdata fields: olaporg, process, account, dim1...).
     *
     * @param orgIds entities the rows must belong to; null = any
     */
    public static Set<Long> queryAdjustIds(long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds,
            List<QFilter> entryFilters) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        if (scenarioId != null) {
            filters.add(new QFilter("scenario", "=", scenarioId));
        }
        if (yearId != null) {
            filters.add(new QFilter("year", "=", yearId));
        }
        if (periodId != null) {
            filters.add(new QFilter("period", "=", periodId));
        }
        if (orgIds != null) {
            filters.add(new QFilter("entity", "in", orgIds));
        }
        if (entryFilters != null) {
            filters.addAll(entryFilters);
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ADJUST_DATA, "adjust", filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("adjust"));
        }
        return ids;
    }

    /**
     * The data rows (bcm_rptadjustdata) matching the filter, with the given fields.
     *
     * @param orderBy null = no order
     * @param top     the first rows only; -1 = all
     */
    public static DataSet queryAdjustEntryDataSet(Set<String> fields, QFBuilder filter, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet("AdjustQueryServiceHelper.queryAdjustEntryDataSet", ADJUST_DATA,
                String.join(",", fields), filter.toArray(), orderBy, top);
    }
}
