// Stand-in for the platform's Toolbar (kd.bos.form.control): a toolbar; item clicks reach its item click listeners.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class Toolbar extends Control {
    public void insertControls(int index, List<Map<String, Object>> items) {
        show("toolbar: " + key + " + " + items.size() + " items");
    }

    public void deleteControls(String[] itemKeys) {
        show("toolbar: " + key + " - " + String.join(",", itemKeys));
    }
}
