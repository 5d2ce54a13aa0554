/*
 * Reads adjustment heads (bcm_rptadjust) and their data rows (bcm_rptadjustdata) for listing,
 * filtering and export. The id queries start from data rows and narrow by head fields in a second
 * query. The filter builders only return conditions for callers to run. queryDataForExport reads
 * the matching heads, drops heads outside the org range in memory, then reads all their rows in
 * one query and packs heads and rows into a result grouped by year_period key and org number. All
 * methods are static, and the class holds no state.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustResult;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.util.QFBuilder;

/** Queries of adjustment and elimination entries (bcm_rptadjust) through their data rows (bcm_rptadjustdata). */
public final class AdjustQueryServiceHelper {
    /**
     * The data-row entity that the id and row queries read.
     */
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
        // Each null argument adds no condition; only the model condition is always present.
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
        // Org filtering here uses the data row's entity, not the head's merge node.
        if (orgIds != null) {
            filters.add(new QFilter("entity", "in", orgIds));
        }
        if (entryFilters != null) {
            filters.addAll(entryFilters);
        }
        // Several rows of one adjustment yield one id: the linked set drops duplicates and keeps
        // the order in which ids were first seen.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ADJUST_DATA, "adjust", filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("adjust"));
        }
        return ids;
    }

    /**
     * As {@link #queryAdjustIds(long, Long, Long, Long, Collection, List)}, then only the adjustments that also match
     * the head filters (null = none); linkage-created adjustments (linkagelinksource != 0) only when includeLinkage.
     */
    public static Set<Long> queryAdjustIds(long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds,
            List<QFilter> entryFilters, List<QFilter> adjustFilters, boolean includeLinkage) {
        Set<Long> ids = queryAdjustIds(modelId, scenarioId, yearId, periodId, orgIds, entryFilters);
        // No second query is needed when there are no head filters and linkage entries are
        // allowed. An empty id set also returns at once, so no id-in filter over nothing is built.
        if (ids.isEmpty() || (adjustFilters == null && includeLinkage)) {
            return ids;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", ids));
        if (adjustFilters != null) {
            filters.addAll(adjustFilters);
        }
        if (!includeLinkage) {
            // A head counts as not linkage-created when linkagelinksource is 0 or null.
            filters.add(new QFilter("linkagelinksource", "=", 0L).or("linkagelinksource", "is null", null));
        }
        Set<Long> result = new LinkedHashSet<>();
        // Reads primary keys only, with no row limit (-1), in the order the query returns them;
        // each key is cast to Long.
        QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", filters.toArray(new QFilter[0]), null, -1)
                .forEach(id -> result.add((Long) id));
        return result;
    }

    /**
     * Whether the adjustments of this model year are listed by the org they belong to (their merge node,
     * bcm_rptadjust.entity): so when every adjustment of the year has its merge node; otherwise they are found
     * through the entity of their data rows ({@link #queryAdjustIds}).
     */
    public static boolean isUseNewRefreshType(long modelId, long yearId) {
        // True only when no head of the model year has an empty merge node (entity 0 or null). A
        // year with no heads at all also yields true.
        return !QueryServiceHelper.exists("bcm_rptadjust", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("year", "=", yearId), new QFilter("entity", "=", 0L).or("entity", "is null", null)});
    }

    /**
     * Head filter of the adjustments of the model in this scenario, year and period that belong to one of the orgs
     * (merge node in orgIds, when byOrgRange); linkage-created ones only when includeLinkage.
     */
    public static QFBuilder buildBelongOrgQFilterForQuery(long modelId, long scenarioId, long yearId, long periodId,
            Set<Long> orgIds, boolean includeLinkage, boolean byOrgRange) {
        // Unlike queryAdjustIds, scenario, year and period are always added. orgIds matter only
        // when byOrgRange is true.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scenario", "=", scenarioId);
        qfBuilder.add("year", "=", yearId);
        qfBuilder.add("period", "=", periodId);
        if (byOrgRange) {
            qfBuilder.add("entity", "in", orgIds);
        }
        if (!includeLinkage) {
            qfBuilder.add(new QFilter("linkagelinksource", "=", 0L).or("linkagelinksource", "is null", null));
        }
        return qfBuilder;
    }

    /**
     * The rows of the entity matching the filters, with the given fields (referenced ones as "field.prop"), read as
     * row models; a field not selected reads as null.
     *
     * @param orderBy null = no order
     */
    public static List<IDynamicObjectModel> loadDataFromDB(AdjustLoadTypeEnum loadType, String entityName, String fields,
            QFilter[] filters, String orderBy) {
        List<IDynamicObjectModel> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName, fields, filters, orderBy)) {
            // Each model wraps a live query row, and asking for a property that was not selected
            // gives null instead of failing.
            rows.add(field -> row.containsProperty(field) ? row.get(field) : null);
        }
        return rows;
    }

    /**
     * The data rows (bcm_rptadjustdata) matching the filter, with the given fields.
     *
     * @param orderBy null = no order
     * @param top     the first rows only; -1 = all
     */
    public static DataSet queryAdjustEntryDataSet(Set<String> fields, QFBuilder filter, String orderBy, int top) {
        // top -1 reads every row, and the fields are joined with commas into one select list.
        return QueryServiceHelper.queryDataSet("AdjustQueryServiceHelper.queryAdjustEntryDataSet", ADJUST_DATA,
                String.join(",", fields), filter.toArray(), orderBy, top);
    }

    /**
     * 分录批量导出的数据：符合条件的分录头(所选字段)与其分录行(各维度成员的 id/number/name 及金额字段)，
     * 按“财年编码_期间编码”与组织编码分组。维度按映射字段取分录行上同名(或去掉前缀 f 的)字段，分录行上没有的维度为空；
     * summoney 为借方减贷方。不含联动分录时，联动生成的分录(linkagelinksource 非 0)不取。
     */
    public static QueryAdjustResult queryDataForExport(QueryAdjustParam param) {
        QueryAdjustResult result = new QueryAdjustResult();
        // Without any year-period pair, nothing is queried and an empty result is returned.
        if (param.getFyPeriods() == null || param.getFyPeriods().isEmpty()) {
            return result;
        }
        MainEntityType headType = EntityMetadataCache.getDataEntityType("bcm_rptadjust");
        Set<String> headFields = new LinkedHashSet<>();
        headFields.add("id");
        headFields.add("entity.number");
        headFields.add("year.number");
        headFields.add("period.number");
        for (String field : param.getBaseFields()) {
            // A requested field is kept only if its first segment is a head property; for example,
            // x.name is kept when x exists. Other fields are dropped, so they never reach the
            // values map.
            if (headType.getProperty(field.split("\\.")[0]) != null) {
                headFields.add(field);
            }
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", param.getModelId()));
        if (param.getScenarioId() != null) {
            filters.add(new QFilter("scenario", "=", param.getScenarioId()));
        }
        QFilter fyPeriodFilter = null;
        // Pairs are joined with or, so the pairs (y1,p1) and (y2,p2) select heads in either of
        // those periods, not the cross combination of y1 with p2.
        for (Pair<Long, Long> fyPeriod : param.getFyPeriods()) {
            QFilter one = new QFilter("year", "=", fyPeriod.p1).and(new QFilter("period", "=", fyPeriod.p2));
            fyPeriodFilter = fyPeriodFilter == null ? one : fyPeriodFilter.or(one);
        }
        filters.add(fyPeriodFilter);
        if (param.getStatus() != null && !param.getStatus().isEmpty()) {
            filters.add(new QFilter("status", "in", param.getStatus()));
        }
        if (param.getAdjustIds() != null) {
            filters.add(new QFilter("id", "in", param.getAdjustIds()));
        }
        // Applies the same not-linkage condition, with the null test written first.
        if (!param.isIncludeLink()) {
            filters.add(QFilter.isNull("linkagelinksource").or(new QFilter("linkagelinksource", "=", 0L)));
        }
        Set<String> orgNumbers = getOrgNumbers(param.getModelId(), param.getOrgRange());
        // Heads are ordered by number unless the caller gives an order, and the linked map keeps
        // that order in the result.
        String orderBy = param.getOrderBy() == null || param.getOrderBy().isEmpty() ? "number" : param.getOrderBy();
        Map<Long, DynamicObject> heads = new LinkedHashMap<>();
        for (DynamicObject head : QueryServiceHelper.query("bcm_rptadjust", String.join(",", headFields),
                filters.toArray(new QFilter[0]), orderBy)) {
            // The org range is applied in memory to the head's entity number. A null set means no
            // limit, while an empty set keeps no head.
            if (orgNumbers == null || orgNumbers.contains(head.getString("entity.number"))) {
                heads.put(head.getLong("id"), head);
            }
        }
        if (heads.isEmpty()) {
            return result;
        }
        // One row query covers all kept heads, and a head with no rows still gets an empty list.
        Map<Long, List<Row>> rows = queryExportRows(heads.keySet(), param.getDimFields(), param.getAmountFields());
        for (Map.Entry<Long, DynamicObject> kv : heads.entrySet()) {
            DynamicObject head = kv.getValue();
            Map<String, Object> values = new HashMap<>();
            for (String field : headFields) {
                values.put(field, head.get(field));
            }
            // The group key joins the year and period numbers with an underscore, so Y1 and P3
            // give Y1_P3. The values map holds every kept head field.
            result.add(head.getString("year.number") + "_" + head.getString("period.number"), head.getString("entity.number"),
                    kv.getKey(), IDynamicObjectModel.of(values), rows.getOrDefault(kv.getKey(), new ArrayList<>()));
        }
        return result;
    }

    /** 组织范围内的组织编码；没有范围时为 null(不限) */
    private static Set<String> getOrgNumbers(Long modelId, QueryOrgRange orgRange) {
        // A null range or a null item list means no org limit. An empty item list gives an empty
        // set, which excludes every head.
        if (orgRange == null || orgRange.getRangeItems() == null) {
            return null;
        }
        Set<String> numbers = new HashSet<>();
        for (Pair<Long, Integer> item : orgRange.getRangeItems()) {
            // Each item's pair is passed to MembRangeItem over bcm_entitymembertree with the
            // custom flag and the model, and the number of every matched member is collected.
            new MembRangeItem("bcm_entitymembertree", item.p1, "", item.p2, orgRange.isCustom(), modelId)
                    .matchItems(e -> numbers.add(e.getNumber()));
        }
        return numbers;
    }

    /** 分录行：分录id -> 行(维度映射字段.id/.number/.name 与金额字段)，按分组号、顺序号 */
    private static Map<Long, List<Row>> queryExportRows(Set<Long> adjustIds, List<String> dimFields, List<String> amountFields) {
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(ADJUST_DATA);
        List<Field> metaFields = new ArrayList<>();
        Set<String> select = new LinkedHashSet<>();
        select.add("adjust");
        // Debit and credit are always selected because summoney is derived from them.
        select.add("debit");
        select.add("credit");
        List<String> dimProps = new ArrayList<>();
        // The meta fixes the row layout: three columns (id, number, name) for each dimension field
        // in order, then one column per amount field. The value array below is filled in exactly
        // that order.
        for (String dimField : dimFields) {
            String prop = getDataProp(dataType, dimField);
            dimProps.add(prop);
            if (prop != null) {
                select.add(prop + ".id");
                select.add(prop + ".number");
                select.add(prop + ".name");
            }
            // These columns are added even when the dimension has no data-row property, which
            // keeps positions aligned; such a dimension is not selected and reads as null.
            metaFields.add(new Field(dimField + ".id", DataType.LongType));
            metaFields.add(new Field(dimField + ".number", DataType.StringType));
            metaFields.add(new Field(dimField + ".name", DataType.StringType));
        }
        for (String amountField : amountFields) {
            if (dataType.getProperty(amountField) != null) {
                select.add(amountField);
            }
            // An amount field that is not on the data entity still gets a column, which reads as
            // null unless the field is summoney.
            metaFields.add(new Field(amountField, DataType.AnyType));
        }
        RowMeta meta = new RowMeta(metaFields.toArray(new Field[0]));
        Map<Long, List<Row>> rows = new HashMap<>();
        // Rows come ordered by group number, show sequence and dseq, and keep that order within
        // each adjustment's list.
        for (DynamicObject data : QueryServiceHelper.query(ADJUST_DATA, String.join(",", select),
                new QFilter[]{new QFilter("adjust", "in", adjustIds)}, "groupnum,showseq,dseq")) {
            Object[] values = new Object[metaFields.size()];
            int i = 0;
            for (String prop : dimProps) {
                values[i++] = prop == null ? null : data.get(prop + ".id");
                values[i++] = prop == null ? null : data.get(prop + ".number");
                values[i++] = prop == null ? null : data.get(prop + ".name");
            }
            for (String amountField : amountFields) {
                if ("summoney".equalsIgnoreCase(amountField)) {
                    // summoney is debit minus credit, with missing amounts taken as zero; debit
                    // 100 and credit 30 give 70. The name is matched ignoring case.
                    values[i++] = toDecimal(data.get("debit")).subtract(toDecimal(data.get("credit")));
                } else {
                    values[i++] = select.contains(amountField) ? data.get(amountField) : null;
                }
            }
            rows.computeIfAbsent(data.getLong("adjust"), k -> new ArrayList<>()).add(new PersistedArrayRow(meta, values));
        }
        return rows;
    }

    /** 维度映射字段在分录行上的字段(同名，或去掉前缀 f)；没有时为 null */
    private static String getDataProp(MainEntityType dataType, String fieldmapped) {
        String name = fieldmapped.toLowerCase(java.util.Locale.ENGLISH);
        IDataEntityProperty prop = dataType.getProperty(name);
        // The f prefix is stripped only when the full name is not a property at all: FAccount
        // becomes faccount, then account if faccount is absent.
        if (prop == null && name.startsWith("f")) {
            name = name.substring(1);
            prop = dataType.getProperty(name);
        }
        // Only basedata properties qualify, since id, number and name are read through them; any
        // other property type gives null.
        return prop instanceof BasedataProp ? name : null;
    }

    private static BigDecimal toDecimal(Object v) {
        // Converts through the value's text form, so any numeric type becomes a BigDecimal; null
        // becomes zero.
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }
}
