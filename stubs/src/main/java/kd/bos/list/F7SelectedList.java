// Stand-in for the platform's F7SelectedList (kd.bos.list): the list of picked items beside a member picker; the user removes items.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveAllListener;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveAllListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveAllListener listener) {
        removeAllListeners.add(listener);
    }

    /** Adds these items to the list. */
    public void addItems(List<ValueTextItem> list) {
        items.addAll(list);
        show("items: " + key + " = " + items);
    }

    /** Empties the list, with no remove events. */
    public void removeAllItems() {
        items.clear();
    }

    public List<ValueTextItem> getItems() {
        return new ArrayList<>(items);
    }

    /** The user removes the item of this value. */
    public void remove(String value) {
        items.removeIf(i -> i.getValue().equals(value));
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener l : new ArrayList<>(removeListeners)) {
            l.f7SelectedListRemove(e);
        }
    }

    /** The user removes all items. */
    public void removeAll() {
        items.clear();
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, null);
        for (F7SelectedListRemoveAllListener l : new ArrayList<>(removeAllListeners)) {
            l.f7SelectedListRemoveAll(e);
        }
    }
}
