/*
 * Keeps share members, which have storage type SHARE and point to a source through copyfrom,
 * consistent with their sources. resyncShareNodeStructure copies each source's leaf flag onto its
 * shares within one dimension. The all-dimensions variant runs it for each dimension of a model,
 * against that dimension's own member entity. syncICNodeStorageType handles shares in
 * bcm_icmembertree whose source no longer exists: it promotes one of them to a stored member and
 * repoints the rest to it.
 */
package kd.fi.bcm.business.dimension.struct;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 共享节点结构同步
 */
public class ShareNodeStructSyncHelper {

    private ShareNodeStructSyncHelper() {
    }

    /**
     * 维度下的共享节点与其源节点保持一致：明细标记(isleaf)随源节点
     */
    public static void resyncShareNodeStructure(String entityName, long modelId, long dimensionId) {
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId)
                .and("storagetype", "=", StorageTypeEnum.SHARE.index);
        DynamicObject[] shares = BusinessDataServiceHelper.load(entityName, "id,copyfrom,isleaf", new QFilter[]{filter});
        // With no shares there is nothing to save, and the full member query is skipped.
        if (shares.length == 0) {
            return;
        }
        Map<Long, Boolean> sourceLeaf = new HashMap<>(shares.length);
        // The lookup holds every member of the dimension, including the shares themselves, keyed
        // by id.
        for (DynamicObject source : QueryServiceHelper.query(entityName, "id,isleaf", new QFilter[]{new QFilter("model", "=", modelId)
                .and("dimension", "=", dimensionId)})) {
            sourceLeaf.put(source.getLong("id"), source.getBoolean("isleaf"));
        }
        for (DynamicObject share : shares) {
            Boolean leaf = sourceLeaf.get(share.getLong("copyfrom.id"));
            // A share whose source is not in this dimension keeps its current flag.
            if (leaf != null) {
                share.set("isleaf", leaf);
            }
        }
        SaveServiceHelper.save(shares);
    }

    /**
     * 体系所有维度的共享节点与源节点同步
     */
    public static void resyncShareNodeStructureForAllDimensions(long modelId) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,membermodel", new QFilter[]{new QFilter("model", "=", modelId)})) {
            // Each dimension's member entity is taken from its membermodel field.
            resyncShareNodeStructure(dim.getString("membermodel"), modelId, dim.getLong("id"));
        }
    }
    /**
     * 往来组织维度删成员后：源节点已删的共享节点中，同一源的第一个改为存储节点（不再指向源），其余指向它
     */
    public static void syncICNodeStorageType(long modelId, Long dimensionId) {
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId)
                .and("storagetype", "=", StorageTypeEnum.SHARE.index);
        // The shares are ordered by id, so for each missing source the share with the lowest id is
        // the one promoted.
        DynamicObject[] shares = BusinessDataServiceHelper.load("bcm_icmembertree", "id,copyfrom,storagetype", new QFilter[]{filter}, "id");
        Map<Long, DynamicObject> newSources = new HashMap<>(8);
        for (DynamicObject share : shares) {
            long sourceId = share.getLong("copyfrom.id");
            // Shares with no source, or whose source still exists, are left alone. One existence
            // query is made per share.
            if (sourceId == 0L || QueryServiceHelper.exists("bcm_icmembertree", sourceId)) {
                continue;
            }
            DynamicObject newSource = newSources.get(sourceId);
            if (newSource == null) {
                // Example: shares 5 and 7 were both copied from deleted member 3. Share 5 becomes
                // a stored member with no source, and share 7 is repointed to 5.
                share.set("storagetype", StorageTypeEnum.STORAGE.index);
                share.set("copyfrom", null);
                newSources.put(sourceId, share);
            } else {
                share.set("copyfrom", newSource.getLong("id"));
            }
        }
        // Rows are saved only when at least one share was promoted; repointing only happens after
        // a promotion.
        if (!newSources.isEmpty()) {
            SaveServiceHelper.save(shares);
        }
    }
}
