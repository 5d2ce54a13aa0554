// Stand-in for the platform's Listbox (kd.bos.form.control): a list box of items; item clicks reach its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private final List<ListboxItem> items = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> items) {
        this.items.addAll(items);
    }

    public List<ListboxItem> getItems() {
        return items;
    }

    /** Shows an item as the current one (by code: no click event). */
    public void activeItem(String itemId) {
        show("listbox: " + key + " = " + itemId);
    }

    /** A user click on an item. */
    public void itemClick(String itemId) {
        ListboxEvent e = new ListboxEvent(this, itemId);
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(e);
        }
    }
}
