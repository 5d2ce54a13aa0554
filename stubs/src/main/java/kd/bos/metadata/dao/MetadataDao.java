// Stand-in for the platform's MetadataDao (kd.bos.metadata.dao): reads a form's runtime metadata; here the form of an entity holds one field editor per field of the entity.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of a form: in the stand-in the form number itself. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        FormMetadata meta = new FormMetadata();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp || "id".equals(prop.getName())) {
                continue;
            }
            FieldAp ap = new FieldAp();
            ap.setKey(prop.getName());
            ap.setName(prop.getDisplayName());
            meta.getItems().add(ap);
        }
        return meta;
    }
}
