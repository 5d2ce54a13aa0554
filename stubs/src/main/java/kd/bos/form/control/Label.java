// Stand-in for the platform's Label (kd.bos.form.control): a text label.
package kd.bos.form.control;

import java.util.Map;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        show("text: " + key + " = " + text);
    }

    /** Styles as text, e.g. "ForeColor:#8594f0" (several separated by ";"). */
    public void setCustomeStyles(String styles) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (String item : styles.split(";")) {
            int i = item.indexOf(':');
            if (i > 0) {
                map.put(item.substring(0, i).trim(), item.substring(i + 1).trim());
            }
        }
        setCustomeStyles(map);
    }

    /**
     * Ignores the styles here; the platform applies them.
     */
    public void setCustomeStyles(Map<String, Object> styles) {
    }
}
