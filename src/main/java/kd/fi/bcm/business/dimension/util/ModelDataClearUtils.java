/*
 * Deletes consolidation models and everything that points at them. Every entity listed by
 * EntityMetadataCache.declaredEntities whose model field is a basedata reference to bcm_model has
 * its rows for the given ids deleted, and only then are the bcm_model rows removed. A second
 * helper drops the cached catalog entries of one model by key prefix.
 */
package kd.fi.bcm.business.dimension.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 体系数据清理
 */
public class ModelDataClearUtils {

    private static final String MODEL_ENTITY = "bcm_model";

    private ModelDataClearUtils() {
    }

    /**
     * 删除体系：各业务对象中属于这些体系（字段 model 引用体系）的数据（含分录），最后删除体系本身
     */
    public static void clearModels(Object[] modelIds) {
        // Null or empty ids return at once, so no in-filter over an empty list is built.
        if (modelIds == null || modelIds.length == 0) {
            return;
        }
        QFilter[] byModel = new QFilter[]{new QFilter("model", "in", modelIds)};
        // Each declared entity's metadata is checked in turn, and the same model filter is reused
        // for every entity that matches.
        for (String entity : EntityMetadataCache.declaredEntities()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            IDataEntityProperty model = type.getProperties().get("model");
            if (model instanceof BasedataProp && MODEL_ENTITY.equals(((BasedataProp) model).getBaseEntityId())) {
                DeleteServiceHelper.delete(entity, byModel);
            }
        }
        // This runs last, after all referencing data is gone.
        DeleteServiceHelper.delete(MODEL_ENTITY, new QFilter[]{new QFilter("id", "in", modelIds)});
    }

    /** 清除体系的目录缓存（应用缓存中以 catalog_体系编码 开头的键） */
    public static void reMoveCatalogCache(String modelNum) {
        // Invalidates by prefix, so all catalog entries of the model are dropped in one call.
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("bcm_appcache_catalog_" + modelNum);
    }
}
