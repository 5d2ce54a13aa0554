/*
 * Decides whether an entity's table also serves as a non-main entity table (such as an entry) of
 * some declared entity. The answer is cached per name in SLAVES. The set of such tables is built
 * lazily on first use and then reused.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

/**
 * @title: EntityGroup
 * @description: 实体分组：数据表是另一实体分录表的实体为从实体，其数据随主实体的分录迁移，不单独读写
 *
 */
public class EntityGroup {

    /**
     * Per-name cache that is never cleared, so metadata changed after the first query is not seen.
     */
    private static final Map<String, Boolean> SLAVES = new ConcurrentHashMap<>(16);
    /**
     * volatile, so other threads see the set only once it is fully built.
     */
    private static volatile Set<String> entryTables;

    private EntityGroup() {
    }

    public static boolean isSalveEntity(String mainEntityName) {
        // Undeclared names always give false.
        return SLAVES.computeIfAbsent(mainEntityName, name -> EntityMetadataCache.isDeclared(name)
                && entryTables().contains(EntityMetadataCache.getDataEntityType(name).getAlias()));
    }

    private static Set<String> entryTables() {
        if (entryTables == null) {
            // For every declared entity, collects the table aliases of all its entity types except
            // its own main type, dropping null aliases.
            entryTables = EntityMetadataCache.declaredEntities().stream()
                    .flatMap(name -> EntityMetadataCache.getDataEntityType(name).getAllEntities().values().stream()
                            .filter(t -> t != EntityMetadataCache.getDataEntityType(name)))
                    .map(EntityType::getAlias).filter(a -> a != null).collect(Collectors.toSet());
        }
        return entryTables;
    }
}
