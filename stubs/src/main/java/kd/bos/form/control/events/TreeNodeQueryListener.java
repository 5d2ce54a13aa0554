// Stand-in for the platform's TreeNodeQueryListener (kd.bos.form.control.events): hears a tree node being expanded (its children are asked for).
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
