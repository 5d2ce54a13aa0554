/*
 * Keeps an in-memory copy of the members of the dimension being imported, loaded once at
 * construction. Members are indexed by id, by lowercase number, by parent id and by parent number,
 * so import steps can find existing members without a query per row. The constructor reads the
 * dimension and model from ImportContextHolder, loads records in batches, adds shield rules or
 * account scales, and passes each through addOrUpdateMember, which keeps the four indexes in step.
 * Later steps push members back with addOrUpdateBatchMember or updateMembers, remove them with
 * deleteMember, and read through the getBy...FromCache methods.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;

public class BatchDbCache {

    protected static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(true, BatchDbCache.class);
    /**
     * Maximum number of ids per database query in initCache; e.g. 250000 ids are read as 100000,
     * 100000 and 50000.
     */
    protected static final int DB_BATCH_SIZE = 100000;

    /**
     * Loading happens here, so an import context must already be set in ImportContextHolder when
     * an instance is created.
     */
    public BatchDbCache() {
        initCache();
    }

    /**
     * Set only at the end of initCache; clearing the indexes leaves it unchanged.
     */
    private boolean _isCacheInited = false;

    /**
     * 主键 id
     */
    private Map<Long, DynamicObject>  idIndex = Collections.synchronizedMap(new HashMap<Long, DynamicObject>(1024));


    /**
     * number
     */
    private Map<String, Map<Long, DynamicObject>>  lowNumberIndex = Collections.synchronizedMap(new HashMap<String, Map<Long, DynamicObject>>(1024));

    /**
     * in _id ,parent
     */
    private Map<Long, Map<Long, DynamicObject>>  parentIdIndex =  Collections.synchronizedMap(new HashMap<Long, Map<Long, DynamicObject>>(1024));

    /**
     * in _number, parent number, 
     */
    private Map<String, Map<Long, DynamicObject>>  parentNumberIndex = Collections.synchronizedMap(new HashMap<String, Map<Long, DynamicObject>>(1024));

    /**
     * 清理当前批次的所有缓存，降低内存压力
     */
    public void  clearCurrentBatchDBCache() {
        // The indexes are emptied but _isCacheInited stays true, and the constructor is the only
        // caller of initCache, so the instance holds nothing until members are added again.
        idIndex.clear();
        lowNumberIndex.clear();
        parentIdIndex.clear();
        parentNumberIndex.clear();
    }


    /**
     * 加载成员到缓存，很多必填字段可能为空，仅用于导入
     */
    private void initCache() {
        if (_isCacheInited) {
            return;
        }
        long tick = System.currentTimeMillis();
        String dimNum = ImportContextHolder.getImportContext().getImportDimension().getString("number");
        String modelNum = ImportContextHolder.getImportContext().getImportModel().getString("number");
        // Only ids come from MemberReader; the full records are then queried from the database in
        // batches.
        List<Long> ids = MemberReader.getAllNodeByDimNum(dimNum, modelNum)
                .stream().map(m -> m.getId()).collect(Collectors.toList());
        List<DynamicObject> entityList = new ArrayList<>(ids.size());

        LOG.info(String.format("dimension_import:: initCache query id cost time: %s, id size: %s",
                System.currentTimeMillis()  - tick, ids.size()));
        tick = System.currentTimeMillis();
        // Each pass takes the first DB_BATCH_SIZE ids and removes them from the list, so the loop
        // ends once every id has been loaded.
        while (!ids.isEmpty()) {
            Set<Long> tmpIds = new HashSet<>(DB_BATCH_SIZE);
            if (ids.size() > DB_BATCH_SIZE) {
                tmpIds.addAll(ids.subList(0, DB_BATCH_SIZE));
            } else {
                tmpIds.addAll(ids);
            }
            ids.removeAll(tmpIds);
            // bcm_icmembertree is read with QueryServiceHelper and an explicit field list; every
            // other entity goes through loadEntity with the fields PersistentHelper selects for
            // the import type.
            if ("bcm_icmembertree".equals(ImportContextHolder.getEntityName())) {
                entityList.addAll(QueryServiceHelper.query(ImportContextHolder.getEntityName(),
                        "id,number,longnumber,storagetype,name,level,dseq,simplename,aggoprt,isleaf,parent,parent.id,parent.number,modifier,modifytime,issysmember,status,enable,description",
                        new QFilter[] {new QFilter("id","in", tmpIds)}));
            } else {
                entityList.addAll(loadEntity(ImportContextHolder.getEntityName(),
                        PersistentHelper.selectFields(ImportContextHolder.getEntityName(), ImportContextHolder.getImportType()),
                        tmpIds));
            }
        }
        // Shield rules are fetched for every entity except bcm_icmembertree and
        // bcm_userdefinedmembertree; for those two the map stays empty and no member gets
        // shielddim.
        Map<Long, String> shieldMap = new HashMap<>(16);
        if (!"bcm_icmembertree".equals(ImportContextHolder.getEntityName())
                && !"bcm_userdefinedmembertree".equals(ImportContextHolder.getEntityName())) {
            shieldMap = getShieldRules();
        }
        LOG.info(String.format("dimension_import:: initCache load data cost time: %s, id size: %s",
                System.currentTimeMillis() - tick, ids.size()));
        tick = System.currentTimeMillis();
        Map<String, String> scales = new HashMap<>(16);
        // Scales apply only to bcm_accountmembertree and are matched by member number, so an
        // account with no scale row gets accountscale set to null.
        if ("bcm_accountmembertree".equals(ImportContextHolder.getEntityName())) {
            scales = getAccountScale();
        }
        // Extra values are set before indexing, so the cached objects already carry shielddim and
        // accountscale.
        for (DynamicObject member : entityList) {
            long id = member.getLong("id");
            if (shieldMap.containsKey(id)) {
                member.set("shielddim", shieldMap.get(id));
            }
            if (!scales.isEmpty()) {
                member.set("accountscale", scales.get(member.getString("number")));
            }
            addOrUpdateMember(member);
        }
        LOG.info(String.format("dimension_import:: initCache addOrUpdateMember cost time: %s, id size: %s",
                System.currentTimeMillis()  - tick, ids.size()));
        _isCacheInited = true;
    }

    /**
     * 获取成员的汇总规则
     */
    private Map<Long, String> getShieldRules() {
        // Maps member id to its rule text for the current model; when a member appears in several
        // rows, the first one is kept.
        QFBuilder filter = new QFBuilder("rule.model", "=", ImportContextHolder.getModelId());
        return QueryServiceHelper.query("bcm_aggshieldruledis", "id, member, rule.rule", filter.toArray())
                .stream().collect(Collectors.toMap(x -> x.getLong("member"), x -> x.getString("rule.rule"), (v1, v2) -> v1));
    }

    /**
     * Maps account number to scale for the current model; the first row wins when a number
     * repeats.
     */
    private Map<String, String> getAccountScale() {
        QFBuilder filter = new QFBuilder("model", "=", ImportContextHolder.getModelId());
        return QueryServiceHelper.query("bcm_accountscale", "accountnumber, scale", filter.toArray())
                .stream().collect(Collectors.toMap(x -> x.getString("accountnumber"),
                x -> x.getString("scale"), (v1, v2) -> v1));
    }

    /**
     * Loads the given ids with the listed fields and wraps the returned array in a fixed-size
     * list.
     */
    private List<DynamicObject> loadEntity(String entityName, String fields, Set<Long> ids) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, fields, new QFilter[] {new QFilter("id", "in", ids)});
        return Arrays.asList(dynamicObjects);
    }

    
    /**
     * 添加或更新成员，同时维护 id、编码、上级id、上级编码索引
     */
    private void addOrUpdateMember(DynamicObject memberDy) {
        // Rejects null and ids of zero or less, so no index ever holds such an entry. For an id
        // already cached, the old entry is read first so the member can be moved out of its old
        // buckets.
        if (Objects.isNull(memberDy)) {
            throw new IllegalArgumentException("param memberDy is null");
        }
        if (memberDy!= null) {
            long memberId = memberDy.getLong("id");
            if (memberId <= 0l) {
                throw new IllegalArgumentException("memberDy is invalid: id need exceed 0");
            }
            String memberNumber = memberDy.getString("number");

            Optional<DynamicObject> existingCacheMem = Optional.ofNullable(idIndex.get(memberId));
            idIndex.put(memberId, memberDy);

            // Lowering with Locale.ENGLISH keeps the bucket key independent of the server's
            // default locale; e.g. A01 is filed under a01.
            String lowMemberNumber = memberNumber.toLowerCase(Locale.ENGLISH);
            lowNumberIndex.computeIfAbsent(lowMemberNumber, k -> Collections.synchronizedMap(new HashMap<Long, DynamicObject>(1)));
            // When the number changed, e.g. member 7 renamed from A01 to A02, member 7 leaves
            // bucket a01 before joining a02; if the number is unchanged, it is removed and put
            // back into the same bucket.
            if (existingCacheMem.isPresent()) {
                String existingNumber = existingCacheMem.get().getString("number");
                lowNumberIndex.get(existingNumber.toLowerCase(Locale.ENGLISH)).remove(memberId);
            }
            lowNumberIndex.get(lowMemberNumber).put(memberId, memberDy);
            
            // parent id
            long parentId = ImportHelper.getBaseDataIdCompatible(memberDy, "parent");
            // A parent id of zero or less skips both parent indexes.
            if (parentId > 0l) {
                parentIdIndex.computeIfAbsent(parentId, k -> Collections.synchronizedMap(new HashMap<Long, DynamicObject>(4)));
                // A child moved to a new parent leaves the old parent's bucket before joining the
                // new one.
                if (existingCacheMem.isPresent()) {
                    long existingParentId = ImportHelper.getBaseDataIdCompatible(existingCacheMem.get(), "parent");
                    if (existingParentId > 0l) {
                        parentIdIndex.get(existingParentId).remove(memberId);
                    }
                }
                parentIdIndex.get(parentId).put(memberId, memberDy);

                
                // The parent number comes from the parent object when one is loaded, or else from
                // the cached parent found by id; if neither exists, the member is filed under a
                // null key.
                Object parent = memberDy.get("parent");
                String parentNumber = null;
                if (parent instanceof DynamicObject) {
                    parentNumber = ((DynamicObject)parent).getString("number");
                } else if (idIndex.containsKey(parent)) {
                    parentNumber = idIndex.get((Long)parent).getString("number");
                } 
                parentNumberIndex.computeIfAbsent(parentNumber, k -> Collections.synchronizedMap(new HashMap<Long, DynamicObject>(4)));
                if (existingCacheMem.isPresent()) {
                    long existingParentId = ImportHelper.getBaseDataIdCompatible(existingCacheMem.get(), "parent");
                    if (existingParentId > 0l) {
                        // The old parent's number is read from idIndex, so that parent must still
                        // be cached at this point.
                        String existingParentNum = idIndex.get(existingParentId).getString("number");
                        parentNumberIndex.get(existingParentNum).remove(memberId);
                    }
                }
                parentNumberIndex.get(parentNumber).put(memberId, memberDy);
            }
        }
    }

    /**
     * 当前实例内线程安全，多个实例并发时可能存在并发问题
     * @param ids
     */
    public synchronized void deleteMember(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        ids.stream().forEach((id) -> {
            DynamicObject member = idIndex.remove(id);
            if (Objects.nonNull(member)) {
                String existingNumber = member.getString("number");
                lowNumberIndex.get(existingNumber.toLowerCase(Locale.ENGLISH)).remove(id);

                // parent id
                long parentId = ImportHelper.getBaseDataIdCompatible(member, "parent");
                // Parent buckets are changed only when the member had a parent id above zero, the
                // same condition under which addOrUpdateMember filed it.
                if (parentId > 0l) {
                    parentIdIndex.get(parentId).remove(id);
                    // As in addOrUpdateMember, the parent may be held as a loaded object or as a raw id.
                    Object parent = member.get("parent");
                    String existingParentNum = null;
                    if (parent instanceof DynamicObject) {
                        existingParentNum = ((DynamicObject) parent).getString("number");
                    } else if (idIndex.containsKey(parent)) {
                        existingParentNum = idIndex.get(parent).getString("number");
                    }
                    parentNumberIndex.get(existingParentNum).remove(id);
                }
            }
        });
    }

    /**
     * 不建议，涉及到长编码的变更，需先清理，再重新设置上去，对内存缓存存在逻辑问题,应该在进行如下类型的数据操作前：
     *  1). 标记删除
     *  2). 变更上级
     *  3). 变更编码
     *  进行清理，然后重新读入
     * @param ids
     */
    @Deprecated
    public synchronized void  updateMemberById(Long[] ids) {
        if (Objects.isNull(ids) || ids.length == 0) {
            return;
        }
        // Reloads the records from the database with the import field list and indexes them into
        // the instance ImportContextHolder returns, which need not be this one.
        String entityName = ImportContextHolder.getEntityName();
        DynamicObject[] entities = BusinessDataServiceHelper.load(entityName, PersistentHelper.selectFields(entityName,
                ImportContextHolder.getImportType()), new QFilter("id", "in",  ids).toArray());
        ImportContextHolder.getOrCreateBatchDbCacheInstance().addOrUpdateBatchMember(entities);
    }


    /**
     * Null or empty input is ignored; otherwise the given objects are indexed as they are, without
     * a reload, into the instance ImportContextHolder returns.
     */
    public synchronized void  updateMembers(List<DynamicObject> entities) {
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        ImportContextHolder.getOrCreateBatchDbCacheInstance().addOrUpdateBatchMember(entities);
    }

    public void  addOrUpdateBatchMember(List<DynamicObject> members) {
        // Each member needs an id above zero and a non-empty number from ImportHelper.getNumber,
        // or IllegalArgumentException is thrown. Members are handed to BatchProcessHelper in
        // sub-lists and indexed one at a time; the handler returns an empty list because nothing
        // is collected.
        BatchProcessHelper.batchHandle(members, 2000, 
                500, (subMemList) -> {
                    subMemList.stream().forEach((x) -> {
                        Long id = x.getLong("id");
                        boolean expression = Objects.nonNull(id) && id > 0l;
                        if (!expression) {
                            throw new IllegalArgumentException("member id is null or id is 0");
                        }
                        
                        String number = ImportHelper.getNumber(x);
                        if (StringUtils.isEmpty(number)) {
                            throw new IllegalArgumentException("member number is null or empty");
                        }
                        addOrUpdateMember(x);
                    });
                    return Collections.EMPTY_LIST;
                },  100, BatchProcessHelper.Scene.CPU
        );
        
    }
    
    /**
     * Array form; the array is wrapped by Arrays.asList, not copied.
     */
    public void  addOrUpdateBatchMember(DynamicObject[] members) {
        addOrUpdateBatchMember(Arrays.asList(members));
    }

    // 通过成员id 从缓存中获取成员
    public Optional<DynamicObject>  getByIdFromCache(Long memberId) {
        // Null becomes 0, which never has an entry because ids of zero or less are rejected, so
        // the result is empty.
        if (Objects.isNull(memberId)) {
            memberId = 0l;
        }
        return  Optional.ofNullable(idIndex.get(memberId));

    }

    // 通过成员number 从缓存中获取成员, 编码不唯一
    public Collection<DynamicObject>  getByNumberFromCache(String memberNumber) {
        // Null is treated as the empty number. The lookup lowercases the same way the index does,
        // so A01 and a01 return the same members, and the result is a read-only view of the live
        // bucket that reflects later adds and deletes.
        if (Objects.isNull(memberNumber)) {
            memberNumber = "";
        }
        String lowMemberNumber = memberNumber.toLowerCase(Locale.ENGLISH);
        if (Objects.nonNull(lowNumberIndex.get(lowMemberNumber))) {
            return Collections.unmodifiableCollection(lowNumberIndex.get(lowMemberNumber).values());
        } else {
            return Collections.EMPTY_LIST;
        }
    }

    public  Collection<DynamicObject>  getByParentIdFromCache(Long parentId) {
        // Null becomes 0; members are filed only under parent ids above zero, so this returns an
        // empty list.
        if (Objects.isNull(parentId)) {
            parentId = 0l;
        }
        if (Objects.nonNull(parentIdIndex.get(parentId))) {
            return Collections.unmodifiableCollection(parentIdIndex.get(parentId).values());
        } else {
            return Collections.EMPTY_LIST;
        }
    }

    public Collection<DynamicObject>  getByParentNumberFromCache(String parentNumber) {
        // Matched as stored, without lowercasing, unlike getByNumberFromCache; null becomes the
        // empty string.
        if (Objects.isNull(parentNumber)) {
            parentNumber = "";
        }
        if (Objects.nonNull(parentNumberIndex.get(parentNumber))) {
            return Collections.unmodifiableCollection(parentNumberIndex.get(parentNumber).values());
        } else {
            return Collections.EMPTY_LIST;
        }
    }

    
    public List<DynamicObject> getAllFromCache() {
        // Copies the current values into a new list before wrapping it, so the result does not
        // change with the cache.
        List<DynamicObject> objs = new ArrayList<>(16);
        objs.addAll(idIndex.values());
        return Collections.unmodifiableList(objs);
    }

    public Set<String> getAllNumbers() {
       // Returns the live key set of lowercase numbers, not a copy; a number stays here after its
       // members are deleted or renamed, since emptied buckets are kept.
       return lowNumberIndex.keySet();
    }

    private boolean isCacheInited() {
        return _isCacheInited;
    }
}
