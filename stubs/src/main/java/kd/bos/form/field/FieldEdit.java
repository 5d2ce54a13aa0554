// Stand-in for the platform's FieldEdit (kd.bos.form.field): the edit control of a model field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String fieldKey;
    private boolean mustInput;

    public String getFieldKey() {
        return fieldKey != null ? fieldKey : key;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** The property of the field in the model (null if the model has no such field). */
    public IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(getFieldKey());
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setCaption(LocaleString caption) {
        show("caption: " + key + " = " + caption);
    }

    public void setVisible(String privilegeKey, boolean visible) {
        show("visible: " + visible + " " + key);
    }

    /** Locks or unlocks the field on one entry row. */
    public void setEnable(String privilegeKey, boolean enable, int row) {
        show("enable: " + enable + " " + key + "[" + row + "]");
    }
}
