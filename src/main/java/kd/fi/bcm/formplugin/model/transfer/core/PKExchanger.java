/*
 * Keeps two maps for each EntityName, between primary keys from the model file and keys created in
 * the target environment. Old keys are mapped to new keys as objects; new keys are mapped back by
 * their String.valueOf form. Lookups return null when nothing is registered and log at info level
 * unless ignoreMissing is set.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @title: PKExchanger
 * @description: 体系导入的主键对照：每个实体的原主键与目标环境新主键
 *
 */
public class PKExchanger {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(PKExchanger.class);

    private final Map<EntityName, Map<String, Object>> oldToNew = new HashMap<>(16);
    private final Map<EntityName, Map<String, String>> newToOld = new HashMap<>(16);

    /**
     * 登记一条对照；实体按单据实体名归并，分录登记在所属单据实体下时传分录实体名
     */
    public void put(EntityName entityName, String oldPk, Object newPk) {
        // A repeated old key for the same entity overwrites the earlier new key.
        oldToNew.computeIfAbsent(entityName, k -> new HashMap<>(128)).put(oldPk, newPk);
        // The reverse map is keyed by the string form, so getOldPK takes that form: a new Long 100
        // is found under "100".
        newToOld.computeIfAbsent(entityName, k -> new HashMap<>(128)).put(String.valueOf(newPk), oldPk);
    }

    /**
     * 引用的新主键
     *
     * @param locator      引用所在的记录
     * @param targetEntity 被引用的实体，缺省为记录自身的实体
     * @param oldPk        被引用记录的原主键
     * @param ignoreMissing 找不到对照时是否不记日志（引用的是目标环境已有的数据）
     * @return 新主键，没有对照时为 null
     */
    public Object getNewPK(RecordLocator locator, Optional<EntityName> targetEntity, String oldPk, boolean ignoreMissing) {
        // With no target given, the reference is taken to point into the locator's own entity.
        EntityName entityName = targetEntity.orElse(locator.getEntityName());
        Map<String, Object> pks = oldToNew.get(entityName);
        // Both an unknown entity and an unknown old key give null.
        Object newPk = pks == null ? null : pks.get(oldPk);
        if (newPk == null && !ignoreMissing) {
            // The message shows the entity identifier and the locator as "entity[pkProp=value]".
            LOG.info(String.format("model_transfer no new pk of %s:%s referred by %s", entityName, oldPk, locator));
        }
        return newPk;
    }

    /**
     * 新主键对应的原主键
     *
     * @return 原主键，没有对照时为 null
     */
    public String getOldPK(Optional<EntityName> entityName, String newPk, boolean ignoreMissing) {
        // An empty Optional finds nothing, returns null and is logged as null unless ignoreMissing
        // is set.
        Map<String, String> pks = entityName.map(newToOld::get).orElse(null);
        String oldPk = pks == null ? null : pks.get(newPk);
        if (oldPk == null && !ignoreMissing) {
            LOG.info(String.format("model_transfer no origin pk of %s:%s", entityName.orElse(null), newPk));
        }
        return oldPk;
    }
}
