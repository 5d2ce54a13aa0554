// Stand-in for the platform's BasedataProp (kd.bos.entity.property): a reference to a base-data entity, its id kept in one column.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicComplexProperty {

    private String baseEntityId;

    public BasedataProp() {
        setPropertyType(kd.bos.dataentity.entity.DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity type, read from the entity files when first needed. */
    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType t = super.getComplexType();
        if (t == null && baseEntityId != null) {
            if (EntityMetadataCache.isDeclared(baseEntityId)) {
                t = EntityMetadataCache.getDataEntityType(baseEntityId);
            } else {
                // an undeclared entity: a type that knows only the key, so the reference still holds its id
                MainEntityType keyOnly = new MainEntityType(baseEntityId);
                LongProp pk = new LongProp();
                pk.setName("id");
                pk.setPrimaryKey(true);
                keyOnly.addProperty(pk);
                t = keyOnly;
            }
            setComplexType(t);
        }
        return t;
    }
}
