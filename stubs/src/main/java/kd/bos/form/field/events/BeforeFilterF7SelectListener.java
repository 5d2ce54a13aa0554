// Stand-in for the platform's BeforeFilterF7SelectListener (kd.bos.form.field.events): hears a filter-panel lookup about to open.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
