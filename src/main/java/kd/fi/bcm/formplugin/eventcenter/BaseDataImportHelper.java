/*
 * Moves base data records into a staging entity and from there into the dimension members of
 * consolidation models. createTempData takes the business keys set through the constructor, loads
 * those records and discards inactive ones. It inserts or updates one staging row per remaining
 * record and marks each row pending with execstatus 0. importBaseData takes a per-model
 * distributed lock and reads up to 10000 pending staging rows of that model's configured types.
 * For each row it calls DimensionMemberHelper once per matching config entry, then refreshes the
 * cache of every dimension it touched. Both paths read configuration through getOrLoadMapping,
 * which caches the active bcm_bdmapping records per model key.
 */
package kd.fi.bcm.formplugin.eventcenter;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 基础资料导入辅助类.<br/>
 */

public class BaseDataImportHelper {

    /**
     * 缓存key
     */
    public static final String BD_CACHE_KEY = "dim-basedata-mapping";

    /**
     * Shared by all instances; importBaseData brackets its work between startWatch and infoEnd so
     * the end message carries the elapsed time.
     */
    private static WatchLogger log =  BcmLogFactory.getWatchLogInstance(BaseDataImportHelper.class);

    private String entityNumber;

    private String operation;

    private List<String> businessKeys;

    private static final String BOS_ORG = "bos_org";

    /**
     * Leaves entityNumber, operation and businessKeys null, so an instance built this way can run
     * importBaseData but not createTempData.
     */
    public BaseDataImportHelper() {
    }

    /**
     * The three values are only read by createTempData: entityNumber selects the entity to load
     * and is stored as the staging type, operation is copied onto every row, and businessKeys are
     * the primary keys to load.
     */
    public BaseDataImportHelper(String entityNumber, String operation, List<String> businessKeys) {
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businessKeys = businessKeys;
    }


    /**
     * 创建步骤 1.排除不符合条件的数据 2.保存是否内部单位 3.已存在的数据更新
     */
    public void createTempData() {
        // Keys arrive as strings and are converted to Long because BusinessDataServiceHelper.load
        // expects primary key values.
        Object[] pkArray = new Object[businessKeys.size()];

        for (int i = 0; i < businessKeys.size(); i++) {
            pkArray[i] = LongUtil.toLong(businessKeys.get(i));
        }
        // Model id 0 adds no model filter in getOrLoadMapping, so this loads active mappings of
        // every model, and getBaseDataType then unions their types.
        Map<Long, BaseDataConfig> mappings = BaseDataImportHelper.getOrLoadMapping(0L);
        Set<String> baseDataType = getBaseDataType(0L, mappings);
        // Nothing is staged when no keys were given or no model has any configured type;
        // entityNumber itself is not checked against those types here.
        if (pkArray.length == 0 || baseDataType.isEmpty()) {
            return;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkArray, dataEntityType);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        List<DynamicObject> newObjects = new ArrayList<>(dynamicObjects.length);
        List<DynamicObject> updateObjects = new ArrayList<>(10);
        IntStream.range(0, dynamicObjects.length).forEach(index -> {
            //排除停用,禁用
            String status = dynamicObjects[index].getString("status");
            String enable = dynamicObjects[index].getString("enable");
            //单组织,内部排除非会计单位
            if(BOS_ORG.equalsIgnoreCase(entityNumber)
                    && !dynamicObjects[index].getBoolean("fisaccounting") ) {
                return;
            }
            // Disabled or unapproved records are dropped, per isValid.
            if (!isValid(status, enable)) {
                return;
            }
            Long baseDataId = dynamicObjects[index].getLong("id");
            // An existing staging row is matched on both source id and type, with one query per
            // record, so the same id under another entity type gets its own row.
            QFilter idFilter = new QFilter("basedataid", "=", baseDataId);
            QFilter typeFilter = new QFilter("type", "=", entityNumber);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_basedataimport",
                    "id,type,number,name,simplename,basedataid,operation,status,enable,source,execstatus,creator,modifier,createtime,modifytime,isintercompany",
                    new QFilter[]{idFilter, typeFilter});
            //新增
            if (Objects.isNull(dynamicObject)) {
                // Creator and create time are set only on new rows; updated rows keep their
                // original values.
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_basedataimport");
                dynamicObject.set("createtime", TimeServiceHelper.now());
                dynamicObject.set("creator", RequestContext.get().getUserId());
                newObjects.add(dynamicObject);
                //更新
            } else {
                updateObjects.add(dynamicObject);
            }
            dynamicObject.set("type", entityNumber);
            dynamicObject.set("number", dynamicObjects[index].getString("number"));
            dynamicObject.set("name", dynamicObjects[index].getString("name"));
            if (BOS_ORG.equalsIgnoreCase(entityNumber)) {
                //简称
                dynamicObject.set("simplename", dynamicObjects[index].getString("simplename"));
            }
            dynamicObject.set("basedataid", dynamicObjects[index].getLong("id"));
            dynamicObject.set("operation", operation);
            dynamicObject.set("status", dynamicObjects[index].getString("status"));
            dynamicObject.set("enable", dynamicObjects[index].getString("enable"));
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", TimeServiceHelper.now());
            // execstatus 0 is the pending marker that the query in importBaseData filters on.
            dynamicObject.set("source", "0");
            dynamicObject.set("execstatus", Integer.valueOf(0));
            //客户，供应商 set isintercompany
            String isInternal = "0";
            if (("bd_customer".equals(entityNumber) || "bd_supplier".equals(entityNumber))
                    && dynamicObjects[index].get("internal_company") != null) {
                isInternal = "1";
            }
            dynamicObject.set("isintercompany", isInternal);
        });
        if (!updateObjects.isEmpty()) {
            // Existing rows are saved first, then their per-model entry rows are set back to
            // status '0'. Without that reset, the not-exists clause in importBaseData would keep
            // skipping these rows for models that imported them before.
            SaveServiceHelper.update(updateObjects.toArray(new DynamicObject[0]));
            //重置中间表状态
            resetStatus(updateObjects.stream().map(m -> m.getLong("id")).collect(Collectors.toSet()));
        }
        if (!newObjects.isEmpty()) {
            // New rows have no entry rows yet, so no reset is needed for them.
            SaveServiceHelper.save(newObjects.toArray(new DynamicObject[0]));
        }
    }

    public void importBaseData(long modelId) {
        log.startWatch();
        // The lock name carries the model id, so different models can import in parallel; fastMode
        // with tryLock means a concurrent call for the same model returns at once without
        // importing.
        try (DLock lock = DLock.create("BaseDataImportHelper_importBaseData_" + modelId).fastMode()) {
            if (lock.tryLock()) {
                try {
                    BaseDataConfig config = getOrLoadMapping(modelId).get(modelId);
                    if (config == null || CollectionUtils.isEmpty(config.getBaseDataType())) {
                        return;
                    }
                    Set<String> baseDataType = config.getBaseDataType();
                    SQLBuilder4RDB sqlBuilder = new SQLBuilder4RDB();
                    // Selects pending rows of the configured types that have no entry with status
                    // '1' for this model, newest modification first.
                    sqlBuilder.append("select a.fid,a.ftype,a.fnumber,a.fname,a.fsimplename,a.fbasedataid,a.fexecstatus,a.fisintercompany from t_bcm_bdimport a where a.fexecstatus = 0 and ")
                            .in("a.ftype", baseDataType).append(
                                    "and not exists (select 1 from t_bcm_bdimportentry b where b.fid=a.fid  and").equal("b.fmodelid", modelId).append(" and b.fstatus='1') order by a.fmodifytime desc");
                    //中间表数据集
                    Set<Long> ids =  new HashSet<>(1024);
                    List<BaseDataVO> dataList = new ArrayList<>(1024);
                    try (DataSet dataset = DB.queryDataSet("BaseDataImport.doQuery", BCMConstant.DBROUTE, sqlBuilder.getSQL(), sqlBuilder.getParams())) {
                        Iterator<Row> result = dataset.iterator();
                        // 每次最多读取10000条
                        while (result.hasNext() && ids.size() < 10000) {
                            Row row = result.next();
                            ids.add(row.getLong("fid"));
                            BaseDataVO data = new BaseDataVO(row.getLong("fid"), row.getString("ftype"),
                                    row.getString("fnumber"), row.getString("fname"));
                            data.setBaseDataId(row.getLong("fbasedataid"));
                            data.setStatus(row.getInteger("fexecstatus"));
                            data.setInterCompany(row.getBoolean("fisintercompany"));
                            dataList.add(data);
                        }
                    }
                    log.info("basedata importing size:" + ids.size());
                    // Filled by DimensionMemberHelper with the numbers of dimensions it changed,
                    // so caches are refreshed once per dimension rather than once per record.
                    Set<String> cacheDim = new HashSet<>(16);
                    dataList.forEach(baseData -> {
                        if(config.getBaseDataType().contains(baseData.getType())) {
                            // A type can map to several config entries, so one staging row can
                            // feed several dimensions, with one saveOrUpdateDim call each.
                            Set<BaseDataConfig.ConfigEntry> entries = config.getTypeDim().get(baseData.getType());
                            entries.forEach(entry -> new DimensionMemberHelper(modelId, entry, baseData, cacheDim).saveOrUpdateDim());
                        }
                    });
                    log.infoEnd("basedata import end size:" + ids.size());
                    String modelNum = MemberReader.findModelNumberById(modelId);
                    // For each touched dimension, the app cache time is bumped and a clear-cache
                    // message is published so other nodes drop their member cache.
                    cacheDim.forEach(d -> {
                        SyncCacheUtil.updateAppCacheTime(GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum,
                                MemberReader.getEntityNumberByDim(modelNum,d)));
                        MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNum, d);
                    });
                } finally {
                    // Runs even when the config is missing and the method returns early.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Results are cached under one key per model id, with 0 meaning all models. The loader groups
     * active mapping entries into one BaseDataConfig per model id and returns the map as
     * unmodifiable.
     */
    public static Map<Long, BaseDataConfig> getOrLoadMapping(long modelId) {
        return GlobalCacheServiceHelper.getOrLoadNodeFixKey(BD_CACHE_KEY + "_" + modelId, () -> {
            Map<Long, BaseDataConfig> mapping = new HashMap<>(16);
            String selectFields = "id,model,entryentity.dimension,entryentity.config,entryentity.cslscheme,entryentity.member,entryentity.assistantgroup,entryentity.filtercondition_tag";
            QFilter filter = new QFilter("status", "=", "1");
            if (modelId != 0) {
                filter.and(new QFilter("model.id", "=", modelId));
            }
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_bdmapping",
                    selectFields, new QFilter[]{filter});
            IntStream.range(0, dynamicObjects.length).forEach(i -> {
                DynamicObject dynamicObject = dynamicObjects[i];
                long dataModelId = dynamicObject.getLong("model.id");
                DynamicObjectCollection entryDoc = (DynamicObjectCollection) dynamicObject.get("entryentity");
                // getOrDefault followed by put merges several mapping records of the same model
                // into one config.
                BaseDataConfig config = mapping.getOrDefault(dataModelId, new BaseDataConfig());
                mapping.put(dataModelId, config);
                IntStream.range(0, entryDoc.size()).forEach(j -> {
                    // Entries are registered under the config number, which serves as the base
                    // data type that getBaseDataType and getTypeDim use.
                    String number = entryDoc.get(j).getString("config.number");
                    long cslscheme = entryDoc.get(j).getLong("cslscheme.id");
                    long dimension = entryDoc.get(j).getLong("dimension.id");
                    String member = entryDoc.get(j).getString("member");
                    String condition = entryDoc.get(j).getString("filtercondition_tag");
                    BaseDataConfig.ConfigEntry entry = new BaseDataConfig.ConfigEntry(number, dimension, cslscheme, member, condition);
                    config.addEntry(number, entry);
                });
            });
            return Collections.unmodifiableMap(mapping);
        });
    }

    /**
     * bos会计项目-有效
     * bcms-数据状态-可用状态
     */
    private boolean isValid(String status, String enable) {
        // Both values must pass: null or "C" for status, and null or "1" for enable. For example,
        // status "C" with enable "0" returns false, and status null with enable null returns true.
        if (status == null || "C".equals(status)) {
            if (enable == null || "1".equals(enable)) {
                return true;
            }
        }
        return false;
    }

    private Set<String> getBaseDataType(long modelId, Map<Long, BaseDataConfig> mappings) {
        if (mappings == null || mappings.isEmpty()) {
            return Sets.newHashSet();
        }
        Set<String> baseDataType = new HashSet<>(16);
        // A nonzero model with a config returns that model's own types; otherwise, including model
        // id 0, the types of all configs are merged.
        if (modelId != 0 && mappings.get(modelId) != null) {
            return mappings.get(modelId).getBaseDataType();
        }
        mappings.values().forEach(c -> baseDataType.addAll(c.getBaseDataType()));
        return baseDataType;
    }


    /**
     * 将中间表数据状态改为0
     */
    private void resetStatus(Set<Long> ids) {
        SQLBuilder4RDB sqlBuilder = new SQLBuilder4RDB();
        // Resets the entry rows of the given staging ids for every model, not just one.
        sqlBuilder.append("update t_bcm_bdimportentry set fstatus = '0' where ").in("fid", ids);
        DB.execute(BCMConstant.DBROUTE, sqlBuilder.getSQL(), sqlBuilder.getParams());
    }

}
