// Stand-in for the platform's CountDown (kd.bos.ext.form.control): a count-down timer on the page; start() records it, end() is the timer running out and tells the listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;

    public void addCountDownListener(CountDownListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void start() {
        show("countdown: " + key + " started (" + duration + "s)");
    }

    /** The timer ran out: every listener hears it. */
    public void end() {
        CountDownEvent evt = new CountDownEvent(this);
        for (CountDownListener l : new ArrayList<>(listeners)) {
            l.onCountDownEnd(evt);
        }
    }
}
