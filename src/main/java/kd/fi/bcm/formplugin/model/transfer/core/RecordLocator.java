/*
 * Immutable entity name, primary key property name and old key value. PKExchanger uses it as the
 * default target entity in getNewPK and prints it in log lines.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * @title: RecordLocator
 * @description: 定位一条迁移记录：实体、主键属性及其原主键值
 *
 */
public class RecordLocator {

    private final EntityName entityName;
    private final String pkPropName;
    private final Object pkValue;

    public RecordLocator(EntityName entityName, String pkPropName, Object pkValue) {
        this.entityName = entityName;
        this.pkPropName = pkPropName;
        this.pkValue = pkValue;
    }

    public EntityName getEntityName() {
        return entityName;
    }

    @Override
    public String toString() {
        // For example, "bcm_x[id=123]", or "bcm_x#entry[id=7]" for an entry.
        return String.format("%s[%s=%s]", entityName, pkPropName, pkValue);
    }
}
