// Stand-in for the platform's FilterGrid (kd.bos.form.control): the advanced filter of a form: condition rows on the fields of an entity.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    /** The compare operators the stand-in offers on every column: id, name (a QFilter operator). */
    private static final String[][] COMPARE_TYPES = {{"17", "="}, {"18", "!="}, {"59", "like"}, {"67", "in"}, {"10", ">"}, {"12", "<"}};

    /** What the user has entered in the grid. */
    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            return condition;
        }
    }

    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private List<Map<String, Object>> filterColumns;
    private FilterCondition condition = new FilterCondition();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        filterColumns = null;
    }

    public void setFilterFieldKeys(List<String> filterFieldKeys) {
        this.filterFieldKeys = new ArrayList<>(filterFieldKeys);
        filterColumns = null;
    }

    /**
     * One column per filter field key (all fields of the entity if none were given): fieldName,
     * fieldCaption and the compareTypes offered; plug-ins may change them.
     */
    public List<Map<String, Object>> getFilterColumns() {
        if (filterColumns == null) {
            filterColumns = new ArrayList<>();
            List<String> keys = new ArrayList<>(filterFieldKeys);
            if (keys.isEmpty() && entityNumber != null && EntityMetadataCache.isDeclared(entityNumber)) {
                for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
                    keys.add(p.getName());
                }
            }
            for (String k : keys) {
                Map<String, Object> col = new HashMap<>(4);
                col.put("fieldName", k);
                // The caption is the bare field key in this stub; the platform grid shows the
                // field's display name.
                col.put("fieldCaption", k);
                ArrayList<Object> compareTypes = new ArrayList<>();
                for (String[] t : COMPARE_TYPES) {
                    compareTypes.add(new CompareTypeDto(t[0], t[1]));
                }
                col.put("compareTypes", compareTypes);
                filterColumns.add(col);
            }
        }
        return filterColumns;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
    }
}
