// Stand-in for the platform's Listbox (kd.bos.ext.form.control): a list of tab-like items; records its items and the active one, clicks go to the listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private String activeItemId;

    public void addListboxClickListener(ListboxClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addItems(List<ListboxItem> newItems) {
        items.addAll(newItems);
        StringBuilder sb = new StringBuilder();
        for (ListboxItem item : newItems) {
            sb.append(sb.length() == 0 ? "" : ", ").append(item.getId()).append('=').append(item.getContent());
        }
        show("items: " + key + " [" + sb + "]");
    }

    public List<ListboxItem> getItems() {
        return items;
    }

    public void activeItem(String itemId) {
        this.activeItemId = itemId;
        show("active: " + key + " = " + itemId);
    }

    public String getActiveItemId() {
        return activeItemId;
    }

    /** A user click on item itemId: it becomes active and every listener hears it. */
    public void itemClick(String itemId) {
        activeItem(itemId);
        ListboxEvent evt = new ListboxEvent(this, itemId);
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(evt);
        }
    }
}
