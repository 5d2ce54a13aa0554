// Stand-in for the platform's IntegerProp (kd.bos.entity.property): an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }
}
