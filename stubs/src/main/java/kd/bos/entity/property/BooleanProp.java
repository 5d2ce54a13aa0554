// Stand-in for the platform's BooleanProp (kd.bos.entity.property): a yes/no field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(false);
    }
}
