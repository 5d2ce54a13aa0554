// Stand-in for the platform's MulComboEdit (kd.bos.form.field): a multi-choice combo field's edit control.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
