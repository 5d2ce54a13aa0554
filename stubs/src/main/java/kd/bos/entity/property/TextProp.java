// Stand-in for the platform's TextProp (kd.bos.entity.property): a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private int maxLenth = 255;

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
