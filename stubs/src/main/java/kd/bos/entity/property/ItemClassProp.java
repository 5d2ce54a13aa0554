// Stand-in for the platform's ItemClassProp (kd.bos.entity.property): a reference whose entity is named by another field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
