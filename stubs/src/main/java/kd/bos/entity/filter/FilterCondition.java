// Stand-in for the platform's FilterCondition (kd.bos.entity.filter): condition rows joined by and.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() { return filterRow; }
    public void setFilterRow(List<SimpleFilterRow> filterRow) { this.filterRow = filterRow; }
}
