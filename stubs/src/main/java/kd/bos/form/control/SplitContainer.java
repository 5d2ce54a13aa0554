// Stand-in for the platform's SplitContainer (kd.bos.form.control): a split panel whose sides can be hidden.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection side, boolean hide) {
        show("split: " + key + " " + side + (hide ? " hidden" : " shown"));
    }
}
