// Stand-in for the platform's DimensionFilterItem (kd.bos.olap.dataSources): the members a query takes of one dimension.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DimensionFilterItem {

    private final String name;
    private final List<String> values = new ArrayList<>();
    private boolean lazy;

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values.addAll(values);
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }

    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }
}
