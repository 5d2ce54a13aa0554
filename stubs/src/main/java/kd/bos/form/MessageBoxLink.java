// Stand-in for the platform's MessageBoxLink (kd.bos.form): a link shown in a confirm box; its value comes back as the custom value.
package kd.bos.form;

import java.io.Serializable;

public class MessageBoxLink implements Serializable {
    private static final long serialVersionUID = 1L;
    private String text;
    private String value;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
