// Stand-in for the platform's CloseCallBack (kd.bos.form): which plug-in hears a child form close, and under which action id.
package kd.bos.form;

import java.io.Serializable;

/**
 * Keeps the plug-in's class name, which survives serialization; the transient plug-in reference
 * does not.
 */
public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private String className;
    private String actionId;
    private transient Object plugin;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
