// Stand-in for the platform's FilterInfo (kd.bos.entity.report): the report filter: one item per filter field, common (range) filters and extra QFilters.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final Map<String, QFilter> commFilter = new LinkedHashMap<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private List<FilterItemInfo> flexFilterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    /** Filters of the common filter panel by field. */
    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** Filters on flex (assist) fields, one item per flex field. */
    public List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    public void setFlexFilterItems(List<FilterItemInfo> flexFilterItems) {
        this.flexFilterItems = flexFilterItems;
    }
}
