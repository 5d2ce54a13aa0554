// Stand-in for the platform's CodeEdit (kd.bos.form.control): a code / formula text box.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        show("text: " + key + " = " + text);
    }
}
