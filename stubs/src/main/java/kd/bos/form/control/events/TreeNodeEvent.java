// Stand-in for the platform's TreeNodeEvent (kd.bos.form.control.events): a tree node was clicked or expanded.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object parentNodeId;
    private final Object nodeId;
    private int rowKey = -1;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    /** Of a tree entry grid: the entry row of the node. */
    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId, int rowKey) {
        this(source, parentNodeId, nodeId);
        this.rowKey = rowKey;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
