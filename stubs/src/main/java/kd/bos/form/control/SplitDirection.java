// Stand-in for the platform's SplitDirection (kd.bos.form.control): a side of a split panel.
package kd.bos.form.control;

public enum SplitDirection {
    up, down, left, right;
}
