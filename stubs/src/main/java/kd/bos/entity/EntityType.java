// Stand-in for the platform's EntityType (kd.bos.entity): an entity or entry type; knows its entries and fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    private LocaleString displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** This type and all entry types below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(EntityType t, Map<String, EntityType> all) {
        all.put(t.getName(), t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                collectEntities((EntityType) ((DynamicCollectionProperty) p).getItemType(), all);
            }
        }
    }

    /** The fields of this type and of its entries (entries themselves left out), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof EntryProp) && !all.containsKey(p.getName())) {
                    all.put(p.getName(), p);
                }
            }
        }
        return all;
    }

    public IDataEntityProperty findProperty(String name) {
        return getAllFields().get(name);
    }
}
