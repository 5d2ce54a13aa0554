// Stand-in for the platform's VectorAp (kd.bos.metadata.form.control): design-time settings of a vector (font icon) button
// added at run time.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<VectorAp> {

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }

    /** The icon's font class, e.g. "kdfont kdfont-shuaxin4". */
    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }

    public void setFontSize(int size) {
        props.put("fontSize", size);
    }

    /** The run-time control of this vector button (its key is the button's key). */
    public Control buildRuntimeControl() {
        Vector vector = new Vector();
        vector.setKey(getKey());
        return vector;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> c = super.createControl();
        c.put("type", "vector");
        return c;
    }
}
