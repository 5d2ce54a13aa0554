// Stand-in for the platform's ListRowSelectAllListener (kd.bos.list.events): hears the user selecting all rows of a list.
package kd.bos.list.events;

import java.util.EventObject;

public interface ListRowSelectAllListener {
    void listRowSelectAll(EventObject e);
}
