/*
 * Maps an EntityName to the entity that owns its table, caching the answer per main name and
 * keeping the entry name. The owner is the declared entity whose name prefixed with "t_" equals
 * the table alias. If there is none, the name maps to itself.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;

/**
 * @title: EntityRepeat
 * @description: 重复实体：多个实体共用一张数据表时，以表名对应的实体（t_ 加实体名）为真实实体，其余实体的数据归到它名下
 *
 */
public class EntityRepeat {

    /**
     * Main name to owner name; never cleared.
     */
    private static final Map<String, String> REAL_NAMES = new ConcurrentHashMap<>(16);

    private EntityRepeat() {
    }

    public static EntityName getRealEntityName(EntityName entityName) {
        String mainEntityName = entityName.getMainEntityName();
        String realName = REAL_NAMES.computeIfAbsent(mainEntityName, EntityRepeat::findRealName);
        // Returns the same instance when the name is already the owner.
        return realName.equals(mainEntityName) ? entityName : new EntityName(realName, entityName.getEntryName());
    }

    private static String findRealName(String mainEntityName) {
        if (!EntityMetadataCache.isDeclared(mainEntityName)) {
            return mainEntityName;
        }
        String table = EntityMetadataCache.getDataEntityType(mainEntityName).getAlias();
        // Undeclared names, entities without a table alias, and entities whose alias is already
        // "t_" plus their own name map to themselves.
        if (table == null || ("t_" + mainEntityName).equals(table)) {
            return mainEntityName;
        }
        // For example, if "x_a" and "bcm_b" both use table "t_bcm_b", "x_a" maps to "bcm_b"; with
        // no "bcm_b" declared it stays "x_a".
        List<String> sameTable = EntityMetadataCache.declaredEntities().stream()
                .filter(name -> table.equals(EntityMetadataCache.getDataEntityType(name).getAlias())).collect(Collectors.toList());
        return sameTable.stream().filter(name -> table.equals("t_" + name)).findFirst().orElse(mainEntityName);
    }
}
