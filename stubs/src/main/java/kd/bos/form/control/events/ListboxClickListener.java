// Stand-in for the platform's ListboxClickListener (kd.bos.form.control.events): hears list box item clicks.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent event);
}
