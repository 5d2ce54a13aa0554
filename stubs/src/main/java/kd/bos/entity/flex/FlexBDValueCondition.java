// Stand-in for the platform's FlexBDValueCondition (kd.bos.entity.flex): a saved base-data filter of a flex field.
package kd.bos.entity.flex;

import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
}
