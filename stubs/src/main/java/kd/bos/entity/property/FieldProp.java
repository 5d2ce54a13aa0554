// Stand-in for the platform's FieldProp (kd.bos.entity.property): a field of an entity kept in one column.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }

    public Object getDefValue() {
        return getDefaultValue();
    }
}
