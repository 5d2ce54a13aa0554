// Stand-in for the platform's ControlAp (kd.bos.metadata.form): a control's design-time settings, turned into the metadata map a view applies.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp<T> {
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public LocaleString getName() {
        return (LocaleString) props.get("name");
    }

    public void setName(LocaleString name) {
        props.put("name", name);
    }

    public void setWidth(LocaleString width) {
        props.put("width", width);
    }

    public void setHeight(LocaleString height) {
        props.put("height", height);
    }

    public void setStyle(Style style) {
        props.put("style", style);
    }

    public void setVisible(String visible) {
        props.put("visible", visible);
    }

    public void setLock(String lock) {
        props.put("lock", lock);
    }

    /** The metadata of the control (its settings, with child controls under "items"). */
    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(props);
    }
}
