// Stand-in for the platform's CountDownListener (kd.bos.ext.form.control.events): hears a count-down control run out.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    default void onCountDownEnd(CountDownEvent evt) {
    }
}
