// Stand-in for the platform's ListField (kd.bos.entity.datamodel): a field a list queries (its name and its property).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Field name plus two properties; getFieldProp returns srcFieldProp whenever fieldProp is null.
 */
public class ListField {
    private final String fieldName;
    private IDataEntityProperty srcFieldProp;
    private IDataEntityProperty fieldProp;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp != null ? fieldProp : srcFieldProp;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
