// Stand-in for the platform's EntryGridBindDataListener (kd.bos.form.control.events): hears an entry grid binding its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
