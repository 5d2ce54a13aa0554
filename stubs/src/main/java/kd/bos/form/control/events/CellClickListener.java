// Stand-in for the platform's CellClickListener (kd.bos.form.control.events): hears grid cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
