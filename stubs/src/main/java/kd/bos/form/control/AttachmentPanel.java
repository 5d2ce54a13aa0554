// Stand-in for the platform's AttachmentPanel (kd.bos.form.control): an attachment panel: its attachments and upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /**
     * This stub ignores the listener, so no mark event reaches it; the platform panel registers
     * it.
     */
    public void addMarkListener(AttachmentMarkListener listener) {
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
        show("attachments: " + key + " " + attachments.size());
    }

    /** The user uploads files (their entries: url, name, ...): upload, then unless cancelled the panel keeps them and afterUpload. */
    @SuppressWarnings("unchecked")
    public void upload(Object[] urls) {
        UploadEvent e = new UploadEvent(this, urls);
        uploadListeners.forEach(l -> l.upload(e));
        if (!e.isCancel()) {
            List<Map<String, Object>> kept = new ArrayList<>(attachments);
            for (Object u : urls) {
                if (u instanceof Map) {
                    kept.add((Map<String, Object>) u);
                }
            }
            attachments = kept;
            uploadListeners.forEach(l -> l.afterUpload(e));
        }
    }
}
