/*
 * Sub-page side of page messaging: commands go up to the parent view, and dealMsg handles commands
 * sent down.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IFormView;

/**
 * 子页面：命令发给打开它的主页面（接收方为空或与主页面表单一致时）。
 */
public interface SubPage {

    void dealMsg(CommandParam com);

    default void sendMsg(IFormView view, CommandParam com) {
        IFormView parent = view.getParentView();
        // The receiver is matched against both the parent's entity id and its form id; any other
        // receiver is dropped.
        if (parent != null && (com.getReceiver() == null || com.getReceiver().equals(parent.getEntityId())
                || com.getReceiver().equals(parent.getFormShowParameter().getFormId()))) {
            CommandParam.deliver(parent, com);
        }
    }
}
