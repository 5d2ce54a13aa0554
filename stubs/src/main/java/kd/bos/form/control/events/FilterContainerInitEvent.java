// Stand-in for the platform's FilterContainerInitEvent (kd.bos.form.control.events): a list's filter panel is set up; listeners may set default values of its columns.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, FilterColumn> columns;

    public FilterContainerInitEvent(Object source, Map<String, FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    /** The filter column of a field (null if the panel has none). */
    public FilterColumn getFilterColumn(String fieldName) {
        return columns.get(fieldName);
    }
}
