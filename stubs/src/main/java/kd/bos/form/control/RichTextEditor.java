// Stand-in for the platform's RichTextEditor (kd.bos.form.control): a rich text box.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        show("text: " + key + " = " + text);
    }
}
