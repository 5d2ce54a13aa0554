// Stand-in for the platform's LargeTextEdit (kd.bos.form.field): a long text field's edit control.
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
}
