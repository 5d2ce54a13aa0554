// Stand-in for the platform's ItemClickListener (kd.bos.form.control.events): hears item clicks on toolbars and menus.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
