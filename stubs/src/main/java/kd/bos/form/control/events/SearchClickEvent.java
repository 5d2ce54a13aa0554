// Stand-in for the platform's SearchClickEvent (kd.bos.form.control.events): the search button of a list's filter panel was clicked, with the filter values set.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final FilterParameter filterParameter;
    private final List<QFilter> fastQFilters = new ArrayList<>();

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues, FilterParameter filterParameter) {
        super(source);
        this.filterValues = filterValues;
        this.filterParameter = filterParameter;
    }

    /** What the user set, by part ("customfilter", "schemefilter", "fastfilter"): per field, FieldName and Value lists. */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The filter the user set on one field (from the custom and scheme filter values), or null. */
    public QFilter getQFilter(String fieldName) {
        QFilter result = null;
        if (filterValues != null) {
            for (String part : new String[] {"customfilter", "schemefilter"}) {
                for (Map<String, List<Object>> f : filterValues.getOrDefault(part, new ArrayList<>())) {
                    List<Object> names = f.get("FieldName");
                    List<Object> values = f.get("Value");
                    if (names != null && names.contains(fieldName) && values != null && !values.isEmpty()) {
                        QFilter q = new QFilter(fieldName, values.size() == 1 ? "=" : "in", values.size() == 1 ? values.get(0) : values);
                        result = result == null ? q : result.and(q);
                    }
                }
            }
        }
        return result;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
