// Stand-in for the platform's CountDownEvent (kd.bos.ext.form.control.events): a count-down control ran out.
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public CountDownEvent(Object source) {
        super(source);
    }
}
