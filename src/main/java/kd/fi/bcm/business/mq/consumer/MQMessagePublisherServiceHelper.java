/*
 * Clears caches directly in the current process. One method drops the member entries of one
 * dimension of a model, and the other empties whole cache types chosen by an enum.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 缓存清除消息：进程内直接清除对应的缓存
 */
public class MQMessagePublisherServiceHelper {

    private MQMessagePublisherServiceHelper() {
    }

    /**
     * 清除体系下某维度的成员缓存
     */
    public static void publishClearDimMemberCache(String modelNum, String dimNumber) {
        // The prefix is built from the model number and the entity number that MemberReader maps
        // the dimension to, and every key under that prefix is removed.
        GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(
                GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNumber)));
    }

    /**
     * 清除某类缓存的全部内容；All 为所有类型
     */
    public static void publishClearAllCacheByType(kd.fi.bcm.common.enums.CacheTypeEnum type) {
        // The caches and types arrays are parallel, so index i of one matches index i of the
        // other; adding a cache type needs an entry in both at the same position.
        kd.fi.bcm.common.cache.ICache[] caches = {kd.fi.bcm.common.cache.factory.CacheGenFactory.getCommonCache(),
                kd.fi.bcm.common.cache.factory.CacheGenFactory.getDimMemberCacheCache(),
                kd.fi.bcm.common.cache.factory.CacheGenFactory.getTemporaryCache(),
                kd.fi.bcm.common.cache.factory.CacheGenFactory.getTemplateModelReadCache(),
                kd.fi.bcm.common.cache.factory.CacheGenFactory.getTemplateAlternateFloatCache(),
                kd.fi.bcm.common.cache.factory.CacheGenFactory.getBizStatusCache()};
        kd.fi.bcm.common.enums.CacheTypeEnum[] types = {kd.fi.bcm.common.enums.CacheTypeEnum.CommonCache,
                kd.fi.bcm.common.enums.CacheTypeEnum.DimMemberCache, kd.fi.bcm.common.enums.CacheTypeEnum.TemporaryCache,
                kd.fi.bcm.common.enums.CacheTypeEnum.TemplateModelReadCache,
                kd.fi.bcm.common.enums.CacheTypeEnum.TemplateAlternateFloatCache, kd.fi.bcm.common.enums.CacheTypeEnum.BizStatusCache};
        for (int i = 0; i < types.length; i++) {
            if (type == kd.fi.bcm.common.enums.CacheTypeEnum.All || type == types[i]) {
                // An empty prefix matches every key and clears the whole cache; for example, All
                // clears all six caches and DimMemberCache clears only the second.
                caches[i].invalidateStartsWithKey("");
            }
        }
    }
}
