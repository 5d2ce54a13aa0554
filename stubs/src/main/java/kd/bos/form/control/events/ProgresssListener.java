// Stand-in for the platform's ProgresssListener (kd.bos.form.control.events): answers a progress bar's polls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
