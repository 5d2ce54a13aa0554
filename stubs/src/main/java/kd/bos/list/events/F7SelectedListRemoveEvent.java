// Stand-in for the platform's F7SelectedListRemoveEvent (kd.bos.list.events): an item (or all) was removed from a selected list.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    /** The value of the removed item (null when all were removed). */
    public Object getParam() {
        return param;
    }
}
