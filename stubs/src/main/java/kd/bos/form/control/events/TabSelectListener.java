// Stand-in for the platform's TabSelectListener (kd.bos.form.control.events): hears tab selection.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
