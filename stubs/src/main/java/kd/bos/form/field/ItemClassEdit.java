// Stand-in for the platform's ItemClassEdit (kd.bos.form.field): a lookup field whose entity is chosen by another field.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
