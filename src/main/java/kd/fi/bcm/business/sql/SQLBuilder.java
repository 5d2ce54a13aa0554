/*
 * Collects the parts of a multidimensional query on one model: selected dimensions and measures,
 * each kept once in insertion order; member filters per dimension; lazy filters applied to rows
 * after fetching; and a flag for dynamic members. The builder only holds this state. The list and
 * map getters return the live collections, so changes made through them change the builder.
 * toString renders a readable select statement.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * 多维数据查询：select 维度 + 度量 from 体系 where 维度 in 成员（lazy 过滤在取数后按成员逐行判定）
 */
public class SQLBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String modelNumber;
    private final List<String> selectFields = new ArrayList<>(8);
    private final List<String> measures = new ArrayList<>(2);
    /**
     * A list rather than a map, so addFilter can add several filters for the same dimension;
     * replaceOrAddFilter collapses them to one.
     */
    private final List<Pair<String, String[]>> filters = new ArrayList<>(8);
    /**
     * Keyed by dimension, so a second lazy filter for the same dimension replaces the first;
     * LinkedHashMap keeps the order in which dimensions were first added.
     */
    private final Map<String, ISqlLazyFilter> lazyFilters = new LinkedHashMap<>(2);
    /** 过滤成员为空时也带上动态成员 */
    private boolean includeDynamicMemberWhenNullFilter;

    public SQLBuilder(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void addSelectField(String... fields) {
        for (String f : fields) {
            // Duplicates are skipped, so the select order is the order of first appearance.
            if (!selectFields.contains(f)) {
                selectFields.add(f);
            }
        }
    }

    public String[] getSelectField() {
        return selectFields.toArray(new String[0]);
    }

    public void addMeasures(String... names) {
        for (String m : names) {
            if (!measures.contains(m)) {
                measures.add(m);
            }
        }
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void addFilter(String dimension, String[] members) {
        filters.add(Pair.onePair(dimension, members));
    }

    public List<Pair<String, String[]>> getFilters() {
        return filters;
    }

    /** 替换维度的过滤成员，没有该维度的过滤时新增 */
    public void replaceOrAddFilter(String dimension, String[] members) {
        // Removes every filter on the dimension, including repeats added by addFilter, then
        // appends the new one at the end, so that dimension moves to the last position.
        filters.removeIf(f -> f.p1.equals(dimension));
        filters.add(Pair.onePair(dimension, members));
    }

    public void addLazyFilter(String dimension, ISqlLazyFilter filter) {
        lazyFilters.put(dimension, filter);
    }

    public Map<String, ISqlLazyFilter> getLazyFilters() {
        return lazyFilters;
    }

    public boolean isIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean include) {
        this.includeDynamicMemberWhenNullFilter = include;
    }

    @Override
    public String toString() {
        // For example, fields [Entity], measures [FMONEY], model M1 and one Entity filter give
        // "select [Entity][FMONEY] from M1 Entity in [E1, E2]"; lazy filters and the flag are not
        // rendered.
        StringBuilder sb = new StringBuilder("select ").append(selectFields).append(measures).append(" from ").append(modelNumber);
        filters.forEach(f -> sb.append(" ").append(f.p1).append(" in ").append(Arrays.toString(f.p2)));
        return sb.toString();
    }
}
