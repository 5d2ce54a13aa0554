// Stand-in for the platform's ClientViewProxy (kd.bos.mvc.form): the actions a page sends to its client, printed by the launcher.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String action, Object param) {
        view.show("client: " + action + " " + FormView.display(param));
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        view.show("client: " + key + "." + method + Arrays.deepToString(args));
    }

    /** The stand-in sends actions as they come, so there is no queue to take one from. */
    public void removeAction(String action) {
    }
}
