// Stand-in for the platform's AttachmentMarkListener (kd.bos.form.control.events): hears attachments being marked.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
    void mark(AttachmentMarkEvent evt);
}
