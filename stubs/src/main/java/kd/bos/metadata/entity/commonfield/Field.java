// Stand-in for the platform's Field (kd.bos.metadata.entity.commonfield): a field's design-time settings.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Field {
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public Map<String, Object> createField() {
        return new LinkedHashMap<>(props);
    }

    public void setMustInput(boolean mustInput) {
        props.put("mustInput", mustInput);
    }
}
