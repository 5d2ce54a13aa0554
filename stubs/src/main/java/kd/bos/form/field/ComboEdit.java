// Stand-in for the platform's ComboEdit (kd.bos.form.field): a combo field's edit control; keeps the choices set by code.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    /** Keeps the item chosen as the field's default choice. */
    public void selectedStore(ComboItem item) {
        show("combo: " + key + " selected " + item.getValue());
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
        show("combo: " + key + " = " + this.comboItems);
    }
}
