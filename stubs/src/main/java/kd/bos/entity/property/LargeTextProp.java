// Stand-in for the platform's LargeTextProp (kd.bos.entity.property): a long text field.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {

    public LargeTextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
