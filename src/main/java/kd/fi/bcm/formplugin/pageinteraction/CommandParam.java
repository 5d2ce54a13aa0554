/*
 * Carries a command between a main page and its sub pages and delivers it to the plugins of the
 * target view. MainPage.sendMsg or SubPage.sendMsg finds the target view. deliver then hands the
 * command to each plugin of that view, either by reflection or through the plugin's dealMsg.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 主页面与子页面之间传递的命令：发送方、接收方表单、操作及参数。
 * reFlect 为 true 时，接收方以操作名为方法名、以参数为实参直接调用其插件方法，否则交给插件的 dealMsg。
 */
public class CommandParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sender;
    private final String receiver;
    private final String operation;
    private final List<Object> param;
    private boolean reFlect;
    private boolean asMainPage = true;

    public CommandParam(String sender, String receiver, String operation, Object... param) {
        this.sender = sender;
        this.receiver = receiver;
        this.operation = operation;
        // Arguments are copied into a new modifiable list. A null array gives an empty list, while
        // a single null argument still gives a one-element list.
        this.param = param == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(param));
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getOperation() {
        return operation;
    }

    public List<Object> getParam() {
        return param;
    }

    public boolean isReFlect() {
        return reFlect;
    }

    public void setReFlect(boolean reFlect) {
        this.reFlect = reFlect;
    }

    public boolean isAsMainPage() {
        return asMainPage;
    }

    public void setAsMainPage(boolean asMainPage) {
        this.asMainPage = asMainPage;
    }

    /** 把命令交给目标视图的插件；目标为空时不处理 */
    static void deliver(IFormView target, CommandParam com) {
        if (target == null) {
            return;
        }
        FormViewPluginProxy proxy = target.getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return;
        }
        // Iterates over a copy, so plugins added or removed while a command is being handled do
        // not disturb the loop.
        for (IFormPlugin plugin : new ArrayList<>(proxy.getPlugIns())) {
            // With reflection every plugin is tried, whatever its type; otherwise only MainPage
            // and SubPage plugins receive the command.
            if (com.isReFlect()) {
                invoke(plugin, com);
            } else if (plugin instanceof MainPage) {
                ((MainPage) plugin).dealMsg(com);
            } else if (plugin instanceof SubPage) {
                ((SubPage) plugin).dealMsg(com);
            }
        }
    }

    private static void invoke(Object plugin, CommandParam com) {
        for (Method m : plugin.getClass().getMethods()) {
            // Calls the first public method whose name equals the operation and whose parameter
            // count equals the argument count. getMethods has no fixed order, so overloads with
            // the same count are ambiguous. A type mismatch raises IllegalArgumentException, which
            // is not caught here.
            if (m.getName().equals(com.getOperation()) && m.getParameterCount() == com.getParam().size()) {
                try {
                    m.invoke(plugin, com.getParam().toArray());
                } catch (ReflectiveOperationException e) {
                    // An exception thrown by the called method is unwrapped from
                    // InvocationTargetException and rethrown inside IllegalStateException.
                    throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
                }
                // At most one method is invoked per plugin, and a plugin with no matching method
                // is skipped without notice.
                return;
            }
        }
    }
}
