// Stand-in for the platform's FieldAp (kd.bos.metadata.form.control): design-time settings of a field editor and its field.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field field;

    public void setField(Field field) {
        this.field = field;
    }

    public Field getField() {
        return field;
    }

    public void setLabelDirection(String direction) {
        props.put("labelDirection", direction);
    }

    public void setLabelWidth(kd.bos.dataentity.entity.LocaleString width) {
        props.put("labelWidth", width);
    }

    public void setFieldTextAlign(String align) {
        props.put("fieldTextAlign", align);
    }

    public void setTextAlign(String align) {
        props.put("textAlign", align);
    }

    public void setAlignSelf(String align) {
        props.put("alignSelf", align);
    }

    public void setBackColor(String color) {
        props.put("backColor", color);
    }

    public void setFontSize(int size) {
        props.put("fontSize", size);
    }

    /** Font size of the field's value (setFontSize is the label's). */
    public void setFieldFontSize(int size) {
        props.put("fieldFontSize", size);
    }

    public void setFireUpdEvt(boolean fire) {
        props.put("fireUpdEvt", fire);
    }

    public void setFieldId(String fieldId) {
        props.put("fieldId", fieldId);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        props.put("quickAddNew", quickAddNew);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null) {
            map.put("field", field.createField());
        }
        return map;
    }
}
