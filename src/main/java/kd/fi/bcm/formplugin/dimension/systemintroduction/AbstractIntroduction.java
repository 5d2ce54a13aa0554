/*
 * Synchronises the names of imported dimension members with the base data records they came from,
 * within one model and dimension. A subclass supplies the members. getSystemBasisInfo looks up the
 * current names of the enabled source records, keyed by number. compareAndUpdate writes changed
 * names back, logs each change, then calls syncShareNode so that rows copied from an updated
 * member get the same name. getSystemTypeOfBcmTreeMember builds a filter over this model and
 * dimension for choosing members, and all these steps share the modelId and dimensionId set in the
 * constructor.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.imp.DimensionImportHelper;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;

/**
 * 同步基类
 * 同步基础资料数据
 */
public abstract class AbstractIntroduction {

    // 模型ID
    protected long modelId;
    // 维度ID
    protected long dimensionId;
    /**
     * Upper bound on a source name's length: a longer name is skipped by compareAndUpdate, and the
     * member keeps its current name.
     */
    private static final int NAME_MAX_LENGTH = 200;

    /**
     * @param modelId 模型Id
     * @param dimId 维度ID
     */
    public AbstractIntroduction(long modelId, long dimId) {
        this.modelId = modelId;
        this.dimensionId = dimId;
    }

    /**
     * Implemented by subclasses to return the members to synchronise; the shown methods take
     * members as parameters rather than calling it.
     */
    abstract DynamicObject[] getNeedDimensionMembers();

    /**
     * 获取基础资料信息
     *
     * @return 返回源单表的基础资料信息
     * @param dys 系统成员
     */
    protected Map<String, Map<String, String>> getSystemBasisInfo(DynamicObject[] dys) {
        // Groups member numbers by the source entity resolved from each member's "source" index.
        // Members with no source, an unknown index, or a source without an entity number are left
        // out, so they never appear in the result.
        Map<String, List<String>> table2Numbers = new HashMap<>(16);
        for (DynamicObject dy : dys) {
            String index = dy.getString("source");
            if (StringUtils.isNotEmpty(index)) {
                BaseDataSource source = DimensionImportHelper.getSourceByIndex(index);
                // 普通字段没有数据源,提取出来的只有基础资料数据源
                if (source != null && StringUtils.isNotEmpty(source.getEntityNum())) {
                    table2Numbers.computeIfAbsent(source.getEntityNum(), v -> new ArrayList<>(10))
                            .add(dy.getString("number"));
                }
            }
        }

        Map<String, Map<String, String>> ans = new HashMap<>(16);
        for (Map.Entry<String, List<String>> stringListEntry : table2Numbers.entrySet()) {
            // One query per source entity, limited to the grouped numbers and to records with
            // status "C" and enable "1".
            QFBuilder qfNumber = new QFBuilder("number", QCP.in, stringListEntry.getValue());
            // 只同步启用状态的
            qfNumber.and("status", QCP.equals, "C").add("enable", QCP.equals, "1");
            DynamicObjectCollection dysFormPlatForm =
                    QueryServiceHelper.query(stringListEntry.getKey(), "number,name", qfNumber.toArray());
            for (DynamicObject dy : dysFormPlatForm) {
                Map<String, String> ansEle = new HashMap<>(8);
                // 这边可以扩展其他域
                ansEle.put("name", dy.getString("name"));
                // Keyed only by number, so if two source entities return the same number, the one
                // handled last overwrites the other; HashMap iteration order decides which that
                // is.
                ans.put(dy.getString("number"), ansEle);
            }
        }
        return ans;
    }

    /**
     * 查找不同的映射源并且同步
     *
     * @param dys 成员
     * @param routeNumber number:数据 映射
     * @return 更新的条数
     */
    protected int compareAndUpdate(DynamicObject[] dys, Map<String, Map<String, String>> routeNumber) {
        Set<Long> updateList = new HashSet<>(16);
        List<DynamicObject> updateDys = new ArrayList<>(10);
        Map<Long, String> nameMap = new HashMap<>(16);

        // The entity name is read from the first member, so dys must be non-empty, and every
        // member is treated as belonging to that entity.
        String entityName = dys[0].getDynamicObjectType().getName();
        if (!CollectionUtils.isEmpty(routeNumber)) {
            // 查找不同点并且更新
            for (DynamicObject dy : dys) {
                Map<String, String> info = routeNumber.get(dy.getString("number"));
                if (info != null && StringUtils.isNotEmpty(info.get("name"))) {
                    String name = info.get("name");
                    // A member is changed only when the mapped name is non-empty, differs from its
                    // current name and fits within NAME_MAX_LENGTH.
                    if (!dy.getString("name").equals(name) && name.length() <= NAME_MAX_LENGTH) {
                        // The log text joins the old and new names with an underscore, e.g. old
                        // "Cash" and new "Cash at bank" give "Cash_Cash at bank".
                        nameMap.put((Long)dy.get("id"), dy.getString("name") + "_" + name);
                        dy.set("name", name);
                        updateList.add((Long)dy.get("id"));
                        updateDys.add(dy);
                    }
                }
            }
            if (!updateDys.isEmpty()) {
                // Members are saved before log rows are written and before share nodes are
                // synchronised, so syncShareNode copies the names already set on these same
                // objects.
                SaveServiceHelper.update(updateDys.toArray(new DynamicObject[0]));
                if (updateList.size() > 0) {
                    List<DynamicObject> logs = SaveDimMemberHelper.generateDimIntroduceSynchroLog(entityName, updateList,
                        nameMap, Long.parseLong(RequestContext.get().getUserId()));
                    SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
                }
                // 同步共享节点
                syncShareNode(entityName, updateDys);
            }
        }
        // Returns 0 when routeNumber is empty or no name changed.
        return updateDys.size();
    }

    /**
     * 获取不是共享类型的系统的成员
     *
     * @return 过滤器
     */
    protected QFBuilder getSystemTypeOfBcmTreeMember() {
        // Selects members of this model and dimension whose storagetype is not "3" and whose
        // issysmember equals the imported-member type index.
        QFBuilder qf = new QFBuilder("model.id", QCP.equals, this.modelId);
        qf.add("dimension.id", QCP.equals, this.dimensionId);
        qf.add("storagetype", "!=", "3");
        qf.add("issysmember", QCP.equals, DimMemTypeEnum.IMPORTMEM.getIndex());
        return qf;
    }

    @Deprecated
    public void writeLog(String opName, String opDescriotion, String entityNumber) {
        // 记录操作日志
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, this.modelId, entityNumber);
        logService.addLog(logInfo);
    }

    /**
     * 同步共享节点的名称信息到概念树中
     *
     * @param entityName 维度实体id
     * @param updateDys 被修改的成员
     */
    protected void syncShareNode(String entityName, List<DynamicObject> updateDys) {
        for (DynamicObject obj : updateDys) {
            // Each updated member costs one query and, when copies exist, one save. Copies are
            // rows of the same entity and model whose copyfrom holds the member's id.
            QFilter filter = new QFilter("model", "=", this.modelId);
            // 进一步查询该成员是否被引用了
            filter.and(new QFilter("copyfrom", "=", obj.getLong("id")));
            // 判断是否被引用
            Set<Long> shareNodeIds =
                QueryServiceHelper.query(entityName, "id", new QFilter[] {filter}).stream().map(s -> s.getLong("id"))
                    .collect(Collectors.toSet());
            MainEntityType dataEntityType = (MainEntityType)EntityMetadataCache.getDataEntityType(entityName);
            List<DynamicObject> shareNodes = new ArrayList<>(shareNodeIds.size());
            shareNodeIds.forEach(id -> {
                // Each copy is loaded in full, so saving it keeps its other fields.
                DynamicObject node = BusinessDataReader.loadSingle(id, dataEntityType);
                node.set("name", obj.get("name"));
                // Only the entity member tree carries the namechangerds history. On each copy it
                // is cleared, then rebuilt with a new row for every row of the source member,
                // field by field.
                if ("bcm_entitymembertree".equals(entityName)) {
                    DynamicObjectCollection storageRecord = obj.getDynamicObjectCollection("namechangerds");
                    DynamicObjectCollection nameRecords = node.getDynamicObjectCollection("namechangerds");
                    nameRecords.clear();
                    for (DynamicObject s : storageRecord) {
                        DynamicObject newRow = nameRecords.addNew();
                        newRow.set("namerds", s.get("namerds"));
                        newRow.set("simplenamerds", s.getString("simplenamerds"));
                        newRow.set("nameeffdate", s.getDate("nameeffdate"));
                        newRow.set("nameexpdate", s.getDate("nameexpdate"));
                        newRow.set("namemodifytime", s.getDate("namemodifytime"));
                        newRow.set("namemodifier", s.get("namemodifier"));
                        newRow.set("seq", s.getInt("seq"));
                    }
                    node.set("namechangerds", nameRecords);
                }
                shareNodes.add(node);
            });
            if (!shareNodes.isEmpty()) {
                SaveServiceHelper.save(shareNodes.toArray(new DynamicObject[0]));
            }
        }
    }

}
