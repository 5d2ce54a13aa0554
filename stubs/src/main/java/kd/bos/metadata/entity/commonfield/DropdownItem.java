// Stand-in for the platform's DropdownItem (kd.bos.metadata.entity.commonfield): one item of a drop-down toolbar button.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DropdownItem {
    private String id;
    private String key;
    private LocaleString title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", id);
        c.put("key", key);
        c.put("title", title == null ? null : title.toString());
        return c;
    }
}
