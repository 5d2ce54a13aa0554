// Stand-in for the platform's LongProp (kd.bos.entity.property): a whole-number (long) field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
