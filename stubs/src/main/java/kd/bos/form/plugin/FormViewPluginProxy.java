// Stand-in for the platform's FormViewPluginProxy (kd.bos.form.plugin): the plug-ins of a view, and the sending of view events to them.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugins(List<IFormPlugin> plugins) {
        if (plugins != plugIns) {
            plugIns.clear();
            plugIns.addAll(plugins);
        }
    }

    /** Sends one event to every plug-in, in registration order. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugIns)) {
            event.accept(p);
        }
    }

    public void fireInitialize() {
        fire(IFormPlugin::initialize);
    }

    public void fireRegisterListener(EventObject e) {
        fire(p -> p.registerListener(e));
    }

    /** A closed child reaches the plug-in its CloseCallBack names (by class), or every plug-in if it names none. */
    public void fireClosedCallBack(String className, ClosedCallBackEvent e) {
        fire(p -> {
            if (className == null || className.equals(p.getClass().getName())) {
                p.closedCallBack(e);
            }
        });
    }

    /** A confirm answer reaches the plug-in its listener names (by class), or every plug-in if it names none. */
    public void fireConfirmedCallBack(String className, MessageBoxClosedEvent e) {
        fire(p -> {
            if (className == null || className.equals(p.getClass().getName())) {
                p.confirmCallBack(e);
            }
        });
    }
}
