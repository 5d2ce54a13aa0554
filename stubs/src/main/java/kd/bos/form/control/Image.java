// Stand-in for the platform's Image (kd.bos.form.control): an image control; uploads reach its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploads files (temporary URLs): upload, then afterUpload unless cancelled. */
    public void upload(Object[] urls) {
        UploadEvent e = new UploadEvent(this, urls);
        uploadListeners.forEach(l -> l.upload(e));
        if (!e.isCancel()) {
            uploadListeners.forEach(l -> l.afterUpload(e));
        }
    }
}
