// Stand-in for the platform's AttachmentMarkEvent (kd.bos.form.control.events): an attachment was marked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentMarkEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String uid;
    private final String description;

    public AttachmentMarkEvent(Object source, String uid, String description) {
        super(source);
        this.uid = uid;
        this.description = description;
    }

    /** The marked attachment. */
    public String getUid() {
        return uid;
    }

    /** The mark's text. */
    public String getDescription() {
        return description;
    }
}
