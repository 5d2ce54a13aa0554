// Stand-in for the platform's ListRowClickListener (kd.bos.list.events): hears list row clicks.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
