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

    public void setCustomeStyles(Map<String, Object> styles) {
    }
}
