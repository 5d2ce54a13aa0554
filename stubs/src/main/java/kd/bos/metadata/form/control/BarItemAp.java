// Stand-in for the platform's BarItemAp (kd.bos.metadata.form.control): metadata of a toolbar button, with its drop-down items.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<BarItemAp> {
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public void setId(String id) {
        props.put("id", id);
    }

    public void setOperationStyle(int operationStyle) {
        props.put("operationStyle", operationStyle);
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> c = super.createControl();
        List<Map<String, Object>> items = new ArrayList<>();
        for (DropdownItem item : dropdownItems) {
            items.add(item.createControl());
        }
        c.put("type", "baritem");
        c.put("items", items);
        return c;
    }
}
