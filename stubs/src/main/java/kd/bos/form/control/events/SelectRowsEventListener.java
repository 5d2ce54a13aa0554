// Stand-in for the platform's SelectRowsEventListener (kd.bos.form.control.events): hears rows being selected in a report list.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface SelectRowsEventListener {
    default void selectRows(EventObject e) {
    }
}
