/*
 * Event passed to NotifyListener: source and action name are fixed at creation, and the client
 * parameter is kept as received. A cancel flag and a replaceable value let listeners veto or
 * rewrite the write.
 */
package kd.fi.bcm.spread.domain.view.event;

import java.util.EventObject;

import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;

/**
 * 表格事件：source 为事件对象（如被修改的单元格），param 为客户端传来的参数（如新值）；
 * 事前事件可取消，或改写要写入的值（checkParam）
 */
public class NotifyEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ActionName actionName;
    private final Object param;
    private boolean cancel;
    private Object checkParam;

    public NotifyEvent(Object source, ActionName actionName, Object param) {
        super(source);
        this.actionName = actionName;
        this.param = param;
        // checkParam starts equal to param, so a listener that does not replace it passes the
        // original value through while param itself stays unchanged.
        this.checkParam = param;
    }

    public ActionName getActionName() {
        return actionName;
    }

    public Object getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Object getCheckParam() {
        return checkParam;
    }

    public void setCheckParam(Object checkParam) {
        this.checkParam = checkParam;
    }
}
