// Stand-in for the platform's ProgressBar (kd.bos.form.control): a progress bar; while started, each poll asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        show("progress: " + key + " " + percent + "%");
    }

    public void setPercent(int percent, String text) {
        show("progress: " + key + " " + percent + "% " + text);
    }

    /** The client polls a started bar: the listeners set the progress it shows. */
    public void poll() {
        if (!started) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        show("progress: " + key + " " + e.getProgress() + "%" + (e.getText() == null ? "" : " " + e.getText()));
    }
}
