// Stand-in for the platform's TextEdit (kd.bos.form.field): a text field's edit control.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public void hideTips() {
    }
}
