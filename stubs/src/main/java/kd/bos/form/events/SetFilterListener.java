// Stand-in for the platform's SetFilterListener (kd.bos.form.events): hears a list about to query its rows.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
