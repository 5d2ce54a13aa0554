// Stand-in for the platform's FilterContainerInitListener (kd.bos.form.control.events): hears a list's filter panel being set up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent evt);
}
