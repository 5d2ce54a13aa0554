// Stand-in for the platform's F7SelectedListRemoveListener (kd.bos.list.events): hears one item removed from a selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void f7SelectedListRemove(F7SelectedListRemoveEvent event);
}
