// Stand-in for the platform's IDataEntityProperty (kd.bos.dataentity.metadata): a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The column name. */
    String getAlias();

    LocaleString getDisplayName();

    int getOrdinal();

    IDataEntityType getParent();

    boolean isDbIgnore();

    /** A copy of the property (e.g. to change a drop-down's items for one list only). */
    Object clone() throws CloneNotSupportedException;
}
