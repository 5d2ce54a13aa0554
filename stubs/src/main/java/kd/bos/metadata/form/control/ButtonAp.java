// Stand-in for the platform's ButtonAp (kd.bos.metadata.form.control): design-time settings of a button added at run time.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<ButtonAp> {

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }

    /** 0 = normal button, 1 = link-styled button. */
    public void setButtonStyle(int buttonStyle) {
        props.put("buttonStyle", buttonStyle);
    }

    /** The run-time control of this button (its key is the button's key). */
    public Control buildRuntimeControl() {
        Button button = new Button();
        button.setKey(getKey());
        return button;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> c = super.createControl();
        c.put("type", "button");
        return c;
    }
}
