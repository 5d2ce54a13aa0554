/*
 * Single access point the import uses to read and write dimension members. Reads go to the
 * per-import member cache held by ImportContextHolder. When reload is true, matching rows are
 * first loaded from the database to refresh that cache, and in a dry run a lookup that misses the
 * cache falls back to the CacheStoreManager preview store. Writes either save through
 * SaveServiceHelper or, in a dry run, only record into that preview store. Model, entity name,
 * import type and the dry-run flag all come from the current import context, so these methods need
 * an import in progress.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;

/**
 * 引入时读成员：取当前引入的成员缓存；reload 时先从数据库重读，刷新缓存。预览引入时缓存中没有的再到预览存储中找
 */
public class PersistProxy {

    /**
     * Shared singleton with no fields; all state lives in the import context.
     */
    public static final PersistProxy instance = new PersistProxy();

    private PersistProxy() {
    }

    private BatchDbCache cache() {
        // Created on first use for the current import, so later calls see the same cache.
        return ImportContextHolder.getOrCreateBatchDbCacheInstance();
    }

    private void reload(QFilter filter) {
        String entityName = ImportContextHolder.getEntityName();
        // Loads only the fields selectFields picks for the import type, and always adds a filter
        // on the current model to the caller's filter.
        DynamicObject[] members = BusinessDataServiceHelper.load(entityName,
                PersistentHelper.selectFields(entityName, ImportContextHolder.getImportType()),
                new QFilter[]{filter, new QFilter("model", "=", ImportContextHolder.getModelId())});
        cache().updateMembers(Arrays.asList(members));
    }

    /**
     * 编码对应的非共享成员（编码不分大小写）
     */
    public Optional<DynamicObject> getNonShareMember(String number, boolean reload) {
        if (reload) {
            reload(new QFilter("number", "=", number));
        }
        // Several records can share a number; the first whose storage type is not a share type is
        // returned.
        Optional<DynamicObject> member = cache().getByNumberFromCache(number).stream()
                .filter(x -> !ImportHelper.isShareType(x.getString("storagetype"))).findFirst();
        // The preview store is consulted only when the cache has no such member and the run is a
        // dry run.
        if (!member.isPresent() && ImportContextHolder.isDryRun()) {
            // 预览引入的成员不入库，只在预览存储中
            return CacheStoreManager.getByNumber(number).stream()
                    .filter(x -> !ImportHelper.isShareType(x.getString("storagetype"))).findFirst();
        }
        return member;
    }

    public DynamicObject getById(long id, boolean reload) {
        if (reload) {
            reload(new QFilter("id", "=", id));
        }
        // Returns null rather than empty when neither the cache nor, in a dry run, the preview
        // store has the id.
        Optional<DynamicObject> member = cache().getByIdFromCache(id);
        if (!member.isPresent() && ImportContextHolder.isDryRun()) {
            return CacheStoreManager.getById(id).orElse(null);
        }
        return member.orElse(null);
    }

    public List<DynamicObject> listAllMembers(boolean reload) {
        if (reload) {
            // Reloads every member of the import dimension before returning the whole cache.
            reload(new QFilter("dimension", "=", ImportContextHolder.getImportContext().getImportDimension().getLong("id")));
        }
        return cache().getAllFromCache();
    }

    public List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> filter) {
        // Reads the cache as it stands, without reloading or consulting the preview store.
        return cache().getAllFromCache().stream().filter(filter).collect(Collectors.toList());
    }

    /**
     * 引入开始时预先加载成员缓存
     */
    public void preInitData() {
        // Called only for its side effect of creating the cache.
        cache();
    }

    /**
     * 可覆盖的共享成员：编码相同、长编码相同（没有长编码时上级编码相同）的共享成员
     */
    public Optional<DynamicObject> getEditableShareMember(String number, String parentNumber, String longNumber) {
        return cache().getByNumberFromCache(number).stream()
                .filter(x -> ImportHelper.isShareType(x.getString("storagetype")))
                .filter(x -> longNumber != null && !longNumber.isEmpty() ? longNumber.equalsIgnoreCase(x.getString("longnumber"))
                        : parentNumber.equalsIgnoreCase(parentNumberOf(x)))
                .findFirst();
    }

    private String parentNumberOf(DynamicObject member) {
        long parentId = ImportHelper.getBaseDataIdCompatible(member, "parent");
        // A zero parent id and a parent that cannot be found both give "", so a member with no
        // parent matches parentNumber "".
        DynamicObject parent = parentId == 0L ? null : getById(parentId, false);
        return parent == null ? "" : parent.getString("number");
    }

    /**
     * 保存新增的成员与成员树节点；预览引入时只记入预览存储
     */
    public void batchSave(List<kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry> persistEntries) {
        List<DynamicObject> treeDys = persistEntries.stream().map(kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry::getMemberTreeDy)
                .collect(Collectors.toList());
        // A dry run records only the tree nodes; the member objects are neither saved nor stored.
        if (ImportContextHolder.isDryRun()) {
            CacheStoreManager.store(treeDys);
            return;
        }
        List<DynamicObject> memberDys = persistEntries.stream().map(kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry::getMemberDy)
                .filter(java.util.Objects::nonNull).collect(Collectors.toList());
        // Member objects are saved before tree nodes, and null members are skipped.
        if (!memberDys.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(memberDys.toArray(new DynamicObject[0]));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(treeDys.toArray(new DynamicObject[0]));
    }

    /**
     * 保存覆盖的成员树节点；预览引入时只记入预览存储
     */
    public void batchSaveOrUpdate(List<DynamicObject> members) {
        if (ImportContextHolder.isDryRun()) {
            CacheStoreManager.store(members);
            return;
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
    }

    /**
     * 按数据库中的上下级关系重设本维度成员的明细标记（isleaf）：没有下级的为明细
     */
    public void syncMemberNodeIsLeaf() {
        // 只新增、且没有新增成员时，上下级关系未变
        if (kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType.NEW == ImportContextHolder.getImportType()
                && ImportContextHolder.getBatchNewIds().isEmpty()) {
            return;
        }
        String entityName = ImportContextHolder.getEntityName();
        QFilter filter = new QFilter("model", "=", ImportContextHolder.getModelId()).and("dimension", "=", ImportContextHolder.getDimensionId());
        java.util.Set<Long> parentIds = new java.util.HashSet<>(64);
        kd.bos.dataentity.entity.DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query(entityName, "id,parent,isleaf",
                filter.toArray());
        rows.forEach(x -> parentIds.add(x.getLong("parent")));
        // A row is wrong when its flag disagrees with having children: a leaf flag on a record
        // that is some row's parent, or a non-leaf flag on one that is nobody's parent. For
        // example, A (isleaf true) with child B (isleaf false, no children) gives parent ids {A's
        // parent, A}; both rows are wrong, and they get isleaf false and true respectively.
        java.util.Set<Long> wrongIds = rows.stream().filter(x -> x.getBoolean("isleaf") == parentIds.contains(x.getLong("id")))
                .map(x -> x.getLong("id")).collect(Collectors.toSet());
        if (wrongIds.isEmpty()) {
            return;
        }
        // Only the wrong ids are loaded as entity objects, so only those are saved.
        DynamicObject[] members = BusinessDataServiceHelper.load(entityName, "id,isleaf", new QFilter[]{new QFilter("id", "in", wrongIds)});
        for (DynamicObject member : members) {
            member.set("isleaf", !parentIds.contains(member.getLong("id")));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(members);
    }

    /**
     * 非共享的下级成员
     */
    public Collection<DynamicObject> listChildMembers(long parentId) {
        // Cached children of the parent with share members excluded; an empty result means no
        // non-share child is in the cache.
        return cache().getByParentIdFromCache(parentId).stream()
                .filter(x -> !ImportHelper.isShareType(x.getString("storagetype"))).collect(Collectors.toList());
    }
}
