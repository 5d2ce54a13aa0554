// Stand-in for the platform's FilterBuilder (kd.bos.entity.filter): turns condition rows into one QFilter on an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Rows with an "in"/"not in" operator take all their values, other rows their first value. */
    public void buildFilter(boolean ignoreInvalid) {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (row.getFieldName() == null || row.getCompareType() == null
                    || (ignoreInvalid && entityType != null && entityType.getProperty(row.getFieldName().split("\\.")[0]) == null)) {
                continue;
            }
            List<String> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            String op = row.getCompareType().trim().toLowerCase();
            Object value = op.endsWith("in") ? values : (values.isEmpty() ? null : values.get(0));
            QFilter f = new QFilter(row.getFieldName(), op, value);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
