// Stand-in for the platform's TreeNodeCheckEvent (kd.bos.form.control.events): a tree node was checked or unchecked.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    private static final long serialVersionUID = 1L;
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    public boolean getChecked() {
        return checked;
    }
}
