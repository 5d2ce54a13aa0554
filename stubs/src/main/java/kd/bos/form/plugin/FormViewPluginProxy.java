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

    /** What the plug-ins' own fields hold once initialize and registerListener have run (set by the view on open). */
    private final java.util.Map<IFormPlugin, java.util.Map<java.lang.reflect.Field, Object>> requestState = new java.util.IdentityHashMap<>();

    /** Keeps the plug-ins' own fields (those of the application's classes) as a request starts with them. */
    public void keepRequestState() {
        requestState.clear();
        for (IFormPlugin p : plugIns) {
            java.util.Map<java.lang.reflect.Field, Object> fields = new java.util.HashMap<>();
            for (Class<?> c = p.getClass(); c != null && !c.getName().startsWith("kd.bos."); c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m) && !f.isSynthetic()) {
                        try {
                            f.setAccessible(true);
                            fields.put(f, f.get(p));
                        } catch (IllegalAccessException | RuntimeException e) {
                            // a field that cannot be read is left as it is
                        }
                    }
                }
            }
            requestState.put(p, fields);
        }
    }

    /**
     * A new request: the platform creates the plug-ins anew for each request, so what a plug-in kept in its fields in an
     * earlier request is gone (state between requests lives in the page cache); the fields go back to what they held
     * after initialize and registerListener.
     */
    public void newRequest() {
        requestState.forEach((p, fields) -> fields.forEach((f, v) -> {
            try {
                f.set(p, v);
            } catch (IllegalAccessException | RuntimeException e) {
                // a field that cannot be written is left as it is
            }
        }));
        if (registerEvent != null) {
            fireRegisterListener(registerEvent);
        }
    }

    /** Set by the view on open: registerListener runs again at each new request (the controls keep a listener once). */
    private EventObject registerEvent;

    public void registerEachRequest(EventObject e) {
        registerEvent = e;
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
