// Stand-in for the platform's F7SelectedListRemoveAllListener (kd.bos.list.events): hears all items removed from a selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveAllListener {
    void f7SelectedListRemoveAll(F7SelectedListRemoveEvent event);
}
