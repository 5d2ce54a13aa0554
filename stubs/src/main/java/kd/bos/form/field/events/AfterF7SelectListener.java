// Stand-in for the platform's AfterF7SelectListener (kd.bos.form.field.events): hears a lookup (F7) field getting its picked value.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
