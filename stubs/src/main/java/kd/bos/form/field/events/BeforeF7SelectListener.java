// Stand-in for the platform's BeforeF7SelectListener (kd.bos.form.field.events): hears a lookup (F7) field about to open its list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
