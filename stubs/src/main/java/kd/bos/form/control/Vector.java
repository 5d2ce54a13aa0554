// Stand-in for the platform's Vector (kd.bos.form.control): a vector icon; clicks reach its click listeners.
package kd.bos.form.control;

public class Vector extends Control {
}
