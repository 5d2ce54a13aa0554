// Stand-in for the platform's AfterF7SelectEvent (kd.bos.form.field.events): a lookup (F7) field got the picked value.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object inputValue;

    public AfterF7SelectEvent(Object source, Object inputValue) {
        super(source);
        this.inputValue = inputValue;
    }

    /** The picked primary key. */
    public Object getInputValue() {
        return inputValue;
    }
}
