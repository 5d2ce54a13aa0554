// Stand-in for the platform's ComboProp (kd.bos.entity.property): a drop-down field holding the item value, with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** A copy with its own item list. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ComboProp copy = (ComboProp) super.clone();
        copy.comboItems = new ArrayList<>(comboItems);
        return copy;
    }

    public void setComboItems(List<ValueMapItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }
}
