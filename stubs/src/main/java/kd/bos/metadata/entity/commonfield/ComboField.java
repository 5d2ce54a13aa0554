// Stand-in for the platform's ComboField (kd.bos.metadata.entity.commonfield): a design-time combo field with its items and default.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field {
    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    public String getDefValue() {
        return (String) props.get("defValue");
    }

    public void setDefValue(String defValue) {
        props.put("defValue", defValue);
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        props.put("name", name);
    }
}
