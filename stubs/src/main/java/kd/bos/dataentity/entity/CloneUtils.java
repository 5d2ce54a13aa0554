// Stand-in for the platform's CloneUtils (kd.bos.dataentity.entity): deep copies of DynamicObjects (entries copied, references shared).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        return dataEntity == null ? null : clone(((DynamicObject) dataEntity).getDataEntityType(), dataEntity);
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject((DynamicObjectType) type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (onlyDbProperty && p.isDbIgnore() && !(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            Object v = src.get(p);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row.getDataEntityType(), row));
                }
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue lv = new OrmLocaleValue();
                lv.putAll((OrmLocaleValue) v);
                copy.putValue(p.getName(), lv);
            } else {
                copy.putValue(p.getName(), v);
            }
        }
        if (clearPrimaryKeyValue && type.getPrimaryKey() != null) {
            copy.putValue(type.getPrimaryKey().getName(), 0L);
        }
        return copy;
    }
}
