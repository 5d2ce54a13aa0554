// Stand-in for the platform's Button (kd.bos.form.control): a button; clicks reach its click listeners.
package kd.bos.form.control;

public class Button extends Control {
}
