// Stand-in for the platform's SelectCommandInfo (kd.bos.olap.dataSources): a cube query: dimensions and measures to read, member filters.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps a cube query in lists: dimensions and measures once each in first-added order, select
 * fields as given, and one filter item per dimension; addLazyFilter here does just what addFilter
 * does.
 */
public class SelectCommandInfo {

    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<String> selectFields = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();
    private boolean includeDynamicMemberWhenNullFilter;

    public void addDims(String... dimensions) {
        for (String d : dimensions) {
            if (!dims.contains(d)) {
                dims.add(d);
            }
        }
    }

    public List<String> getDims() {
        return dims;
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

    public void addSelectField(String... fields) {
        selectFields.addAll(Arrays.asList(fields));
    }

    public List<String> getSelectField() {
        return selectFields;
    }

    /** Members of a dimension to take; a second filter on the same dimension adds members. */
    public void addFilter(String dimension, String... members) {
        for (DimensionFilterItem f : filter) {
            if (f.getName().equals(dimension)) {
                for (String m : members) {
                    if (!f.getValues().contains(m)) {
                        f.getValues().add(m);
                    }
                }
                return;
            }
        }
        filter.add(new DimensionFilterItem(dimension, Arrays.asList(members)));
    }

    public void addLazyFilter(String dimension, String... members) {
        addFilter(dimension, members);
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public boolean isIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean include) {
        this.includeDynamicMemberWhenNullFilter = include;
    }
}
