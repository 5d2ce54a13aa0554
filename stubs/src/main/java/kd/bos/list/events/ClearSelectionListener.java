// Stand-in for the platform's ClearSelectionListener (kd.bos.list.events): hears the user clearing a list's selection.
package kd.bos.list.events;

import java.util.EventObject;

public interface ClearSelectionListener {
    void clearSelection(EventObject e);
}
