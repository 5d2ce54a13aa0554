// Stand-in for the platform's TreeNodeCheckListener (kd.bos.form.control.events): hears tree nodes being checked.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent event);
}
