// Stand-in for the platform's CustomControl (kd.bos.ext.form.control): a client-side custom control; setData sends it a JSON command.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        show("client: " + key + ".setData[" + data + "]");
    }

    /** The last command sent to the control. */
    public Object getData() {
        return data;
    }
}
