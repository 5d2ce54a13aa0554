// Stand-in for the platform's AfterSearchClickListener (kd.bos.form.control.events): hears a list's filter panel search after the list applied it.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent evt);
}
