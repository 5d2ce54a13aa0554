/*
 * Reads entity metadata from EntityMetadataCache to decide which properties are exported and to
 * build comma-joined select field lists. listExportProps keeps multi-select basedata properties
 * and every non-entry property with a non-empty alias, writing basedata properties as name_id. The
 * select builders join those names and prefix entry fields with the entry name. isExist checks
 * that the main entity is declared and, for an entry, that the entry is among the main type's
 * entities.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * @title: EntityPropertyParseHelper
 * @description: 体系迁移的实体属性：导出落库的字段（分录另成文件，不在其中）
 *
 */
public class EntityPropertyParseHelper {

    private EntityPropertyParseHelper() {
    }

    /**
     * 目标环境是否定义了该实体（及分录）
     */
    public static boolean isExist(EntityName entityName) {
        if (!EntityMetadataCache.isDeclared(entityName.getMainEntityName())) {
            return false;
        }
        // A main entity only needs to be declared; an entry must also appear among the main type's
        // entities.
        return !entityName.isBillEntry()
                || EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getAllEntities().containsKey(entityName.getEntryName());
    }

    public static List<String> listExportProps(String mainEntityName) {
        return listExportProps(EntityMetadataCache.getDataEntityType(mainEntityName));
    }

    /**
     * 落库的字段名及多选基础资料字段（可修改的新列表）；基础资料字段导出其 id（字段名_id）
     */
    public static List<String> listExportProps(IDataEntityType entityType) {
        // The filter reads as MulBasedataProp || (not EntryProp && alias non-empty), since &&
        // binds tighter. For example, basedata "org" becomes "org_id" and plain "name" stays
        // "name".
        return entityType.getProperties().stream()
                .filter(p -> p instanceof MulBasedataProp || !(p instanceof EntryProp) && p.getAlias() != null && !p.getAlias().isEmpty())
                .map(p -> p instanceof BasedataProp ? p.getName() + "_id" : p.getName()).collect(Collectors.toList());
    }

    public static String buildExportedPropsForSelect(String mainEntityName) {
        // For example, "number,name,org_id".
        return String.join(",", listExportProps(mainEntityName));
    }

    /**
     * 分录的导出字段，写作“分录名.字段”
     */
    public static String buildEntryExportedPropsForSelect(String mainEntityName, String entryName) {
        // entryName must exist in the main type (see isExist); otherwise entryType is null.
        EntityType entryType = EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
        // For example, entry "entryentity" with fields a and b gives
        // "entryentity.a,entryentity.b".
        return listExportProps(entryType).stream().map(p -> entryName + "." + p).collect(Collectors.joining(","));
    }
}
