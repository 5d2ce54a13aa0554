// Stand-in for the platform's MulBasedataEdit (kd.bos.form.field): a multi-select lookup (F7) field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
