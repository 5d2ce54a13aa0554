// Stand-in for the platform's FuzzySearch (kd.bos.entity.param): the columns a lookup field searches and shows (field, caption, width).
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

public class FuzzySearch {

    private final List<Object[]> items = new ArrayList<>();

    /** {fieldName, caption, width} */
    public List<Object[]> getItems() {
        return items;
    }
}
