/*
 * Picks the comma-separated field list used to load members for an import, depending on whether
 * rows are added or overridden.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

/**
 * 引入时成员的读取字段
 */
public class PersistentHelper {

    /**
     * 新增只需判重、定位上级的字段
     */
    private static final String NEW_FIELDS = "id,number,name,parent,longnumber,storagetype,level,isleaf,dseq,model,dimension";

    private PersistentHelper() {
    }

    /**
     * 新增时读判重、定位上级所需的字段（实体有的）；覆盖时成员整体改写，读实体的全部字段
     */
    public static String selectFields(String entityName, ImportOperateType importType) {
        // Entry properties are dropped first for both import types, so the list never names an
        // entry collection.
        java.util.List<IDataEntityProperty> props = EntityMetadataCache.getDataEntityType(entityName).getProperties().stream()
                .filter(p -> !(p instanceof EntryProp)).collect(Collectors.toList());
        if (ImportOperateType.NEW == importType) {
            java.util.List<String> newFields = java.util.Arrays.asList(NEW_FIELDS.split(","));
            // Only names present on the entity survive, so a listed field the entity lacks is left
            // out. The order follows the entity metadata, not NEW_FIELDS.
            props = props.stream().filter(p -> newFields.contains(p.getName())).collect(Collectors.toList());
        }
        return props.stream().map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }
}
