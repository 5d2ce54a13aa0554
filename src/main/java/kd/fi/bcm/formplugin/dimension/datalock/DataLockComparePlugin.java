/*
 * Compares the data lock scopes stored in the relational table bcm_lockscope with those held in
 * the multidimensional store for one model, and lists the mismatches in an entry grid. itemClick
 * either runs compare or, for selected rows, asks for confirmation; after a Yes, confirmCallBack
 * calls sync, writes an operation log and runs compare again. compare writes each row's rectype
 * code and a JSON dbcontent. sync later reads these back from the selected rows, so the grid must
 * have been filled by compare before a sync. Both actions need the model field, which
 * afterCreateNewData takes from the form's custom parameters.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.LockScopeTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * <h3> 两套系统数据的差异对比</h3>
 *
 */
public class DataLockComparePlugin extends AbstractBaseListPlugin {
    /**
     * Only anlysisOlapScope uses this, to log a scope detail it could not parse.
     */
    private static final WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, DataLockComparePlugin.class);
    /**
     * The three rectype codes are stored on each grid row: 1 means the scope exists only in the
     * relational table, 2 only in the multidimensional store, 3 in both with differing content;
     * sync uses the code to choose drop, create or update.
     */
    private static final String TYPE_ONLY_IN_DB = "1";
    private static final String TYPE_ONLY_IN_OLAP = "2";
    private static final String TYPE_NORMAL = "3";
    /**
     * This one key names both the model's entry entity and the grid control, so getSelectRows
     * indexes match getEntryEntity positions.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id arrives as the custom parameter KEY_MODEL_ID; while it is null, itemClick
        // rejects every button.
        getModel().setValue("model",getFormCustomParam("KEY_MODEL_ID"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (getModel().getValue("model") == null){
            //请选择体系。
            getView().showErrorNotification(ResManager.loadKDString("请选择体系。","DataLockComparePlugin_1","fi-bcm-formplugin",new Object[0]));
            return;
        }
        switch (key){
            case "btn_compare" : compare();break;
            case "btn_sycn" :
                EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
                // Sync works only on rows ticked in the grid, not on the whole comparison result.
                int[] selectRows = eg.getSelectRows();
                if (selectRows == null || selectRows.length == 0){
                    //请选择要同步的数据
                    getView().showTipNotification(ResManager.loadKDString("请选择要同步的数据。","DataLockComparePlugin_12","fi-bcm-formplugin",new Object[0]));
                    return;
                }
                // The callback id "sync" is what confirmCallBack matches on; a No answer leaves
                // both stores unchanged.
                getView().showConfirm(ResManager.loadKDString("该操作会把关系库的锁定设置覆盖到多维库，是否确定操作？","DataLockComparePlugin_13","fi-bcm-formplugin",new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("sync", this));
                break;
            default:break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("sync".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()){
            // The returned names cover dropped, created and updated scopes alike and are joined
            // with commas into the log description.
            Set<String> scopeNames = sync();
            //操作成功
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。","DataLockComparePlugin_14","fi-bcm-formplugin",new Object[0]));
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("分阶段锁定关系库同步多维库"
                    , "DataLockComparePlugin_15"
                    , "fi-bcm-formplugin", "stageLockRelDbSyncOlap");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("锁定名称：%s成功同步到多维库。"
                    , "DataLockComparePlugin_16"
                    , "fi-bcm-formplugin"
                    , OPDescMultiLangEnumBridge.genBridgeArgs(String.join(",", scopeNames)));
            writeMultiLangLog(opName,opDes);
            // Re-comparing rebuilds the grid from both stores, so a scope that now matches no
            // longer gets a row.
            compare();
        }
    }

    /**
     * Turns the selected rows into three batches: names to drop (rectype 2), new scopes to create
     * (rectype 1) and existing scopes to overwrite (rectype 3). Rows of type 1 and 3 carry the
     * relational definition as dbcontent JSON, a map from dimension number to member list, written
     * by createRowData. Calls go in the order drop, create, update, and each runs only when its
     * batch is non-empty. The result is the union of all scope names sent.
     */
    private Set<String> sync() {
        Set<String> reulst = new HashSet<>(16);
        DynamicObjectCollection entryData = getModel().getEntryEntity(ENTRYENTITY);
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = eg.getSelectRows();

        Map<String,Map<String,String[]>> insertScopeMap = new HashMap<>(16);
        Map<String,Map<String,String[]>> updateScopeMap = new HashMap<>(16);
        Set<String> deleteScopes = new HashSet<>(16);

        // Each index is a row position; compare fills rows in the same order as its rowDataList,
        // so the index finds the matching DynamicObject.
        for (int i : selectRows) {
            DynamicObject dyn = (DynamicObject) entryData.get(i);
            if (TYPE_ONLY_IN_OLAP.equals(dyn.getString("rectype"))){
                deleteScopes.add(dyn.getString("scopename"));
            }else {
                Map<String,List<String>> dbcontent =
                        SerializationUtils.fromJsonString(dyn.getString("dbcontent"), Map.class);
                // Member lists become arrays in a TreeMap, so dimensions are passed sorted by
                // number; the merge function never fires because the source map's keys are unique.
                TreeMap<String, String[]> lockScope = dbcontent.entrySet().stream().collect(Collectors
                        .toMap(Map.Entry::getKey, v -> v.getValue().toArray(new String[]{}), (e1, e2) -> e2, TreeMap::new));
                // A later selected row with the same scope name replaces the earlier one in its
                // map.
                if (TYPE_ONLY_IN_DB.equals(dyn.getString("rectype"))){
                    insertScopeMap.put(dyn.getString("scopename"),lockScope);
                }else {
                    updateScopeMap.put(dyn.getString("scopename"),lockScope);
                }
            }
        }
        String modelNUm = MemberReader.findModelNumberById(getModelId());
        if (!CollectionUtil.isEmpty(deleteScopes)){
            reulst.addAll(deleteScopes);
            OlapServiceHelper.dropLockDataScope(modelNUm, deleteScopes);
        }
        if (!insertScopeMap.isEmpty()){
            reulst.addAll(insertScopeMap.keySet());
            OlapServiceHelper.createLockDataScope(modelNUm,insertScopeMap);
        }
        if (!updateScopeMap.isEmpty()){
            reulst.addAll(updateScopeMap.keySet());
            OlapServiceHelper.updateLockDataScope(modelNUm,updateScopeMap);
        }
        return reulst;
    }


    /**
     * Rebuilds the grid: it clears old rows, loads the model's relational lock scopes, reads the
     * scope names from the multidimensional store and splits names into only-relational,
     * only-multidimensional and common. Common scopes get a row only when their member sets
     * differ.
     */
    private void compare(){
        //清空列表
        getModel().deleteEntryData(ENTRYENTITY);
        List<Map<String,String>> rowDataList = new ArrayList<>(16);
        //关系库与多维库比对规则：根据锁定名称，分为只存在关系库、只存在多维库和两边都存在三组
        //获取关系库的数据，放入比对集合中
        long modelId = getModelId();
        DynamicObjectCollection lockScopeDoc = QueryServiceHelper
                .query("bcm_lockscope", "id,scene,year,period,currency,scopename,type,lockdim"
                        ,new QFilter[]{new QFilter("model","=",modelId)});
        Map<String,DynamicObject> dbScopeMap = new HashMap<>(16);
        Set<String> archScopes = new HashSet<>(16);
        //筛选出所有的归档锁定关系库数据
        lockScopeDoc.stream().filter(e->LockScopeTypeEnum.ARCHIVING.getValue().equals(e.getString("type"))).forEach(e->{
            dbScopeMap.put(e.getString("scopename"),e);
            archScopes.add(LockScopeServiceHelper.getCombineKey(e.getString("scene"),e.getString("year")
                    ,e.getString("period"),null));
        });

        Set<Long> archScopeIds = new HashSet<>(16);
        //情景、财年、期间组合已被归档锁定覆盖的锁定范围不参与比对
        lockScopeDoc.stream().filter(e->!archScopes.contains(LockScopeServiceHelper.getCombineKey(e.getString("scene")
                ,e.getString("year"),e.getString("period"),null))).forEach(e->{
            // dbScopeMap is keyed by scope name, so if two rows share a name the later one wins.
            dbScopeMap.put(e.getString("scopename"),e);
            archScopeIds.add(e.getLong("id"));
        });
        //因为需要根据父节点组织 找到对应的子所有的子孙节点组织，所以这边需要把配置的组织 给取出来。
        Map<Long, Set<String>> lockOrgMap = LockScopeServiceHelper.getLockOrgNums(archScopeIds);
        String lockDimNum = LockScopeServiceHelper.getLockDimNumber(modelId);
        String modelNUm = MemberReader.findModelNumberById(modelId);
        //去Olap端获取数据
        Set<String> lockNames = getOlapLockNames(modelNUm);

        // Two set differences on scope names give the one-sided groups; for example, relational
        // {A, B} and multidimensional {B, C} give onlyInDb {A}, onlyInOlap {C} and common {B}.
        Set<String> onlyInDb = new HashSet<>(dbScopeMap.keySet());
        onlyInDb.removeAll(lockNames);
        Set<String> onlyInOlap = new HashSet<>(lockNames);
        onlyInOlap.removeAll(dbScopeMap.keySet());

        //只在关系库存在的锁定范围
        onlyInDb.forEach(e -> rowDataList.add(createRowData(modelNUm
                ,TYPE_ONLY_IN_DB, e
                , ResManager.loadKDString("只存在关系库","DataLockComparePlugin_2","fi-bcm-formplugin", new Object[0])
                , ""
                ,dbScopeMap.get(e),lockOrgMap,Collections.emptyMap(),lockDimNum)));
        //只在多维库存在的锁定范围
        onlyInOlap.forEach(e -> rowDataList.add(createRowData(modelNUm
                ,TYPE_ONLY_IN_OLAP, e, ""
                , ResManager.loadKDString("只存在多维库","DataLockComparePlugin_3","fi-bcm-formplugin", new Object[0])
                ,dbScopeMap.get(e),lockOrgMap,anlysisOlapScope(OlapServiceHelper.queryLockScopeDetail(modelNUm, e)),lockDimNum)));

        Set<String> common = new HashSet<>(dbScopeMap.keySet());
        common.retainAll(lockNames);
        //对比锁定的情况
        for (String scopName : common) {
            //在多维库中锁定范围下的内容
            Map<String, Set<String>> olapContent = anlysisOlapScope(OlapServiceHelper.queryLockScopeDetail(modelNUm, scopName));
            //从关系库获取的内容
            Map<String, Set<String>> dbContent = createDbContent(modelNUm,dbScopeMap.get(scopName),lockOrgMap,lockDimNum);
            //对比内容
            Map<String, String> dbDiff = new HashMap<>(16);
            Map<String, String> olapDiff = new HashMap<>(16);
            compareContent(dbContent,olapContent,dbDiff,olapDiff,lockDimNum);
            // A common scope with no difference in any dimension adds no row.
            if (!(dbDiff.isEmpty() && olapDiff.isEmpty())){
                rowDataList.add(createRowData(modelNUm
                        ,TYPE_NORMAL,scopName,dbDiff.toString(),olapDiff.toString(),dbScopeMap.get(scopName),lockOrgMap,olapContent,lockDimNum));
            }
        }
        if (!CollectionUtil.isEmpty(rowDataList)){
            getModel().beginInit();
            // Rows are created in one batch and then filled in list order, so row i holds the i-th
            // map's fields; updateView afterwards redraws the grid.
            getModel().batchCreateNewEntryRow(ENTRYENTITY, rowDataList.size());
            int rowIndex = 0;
            for (Map<String, String> row : rowDataList){
                DynamicObject rowObj = getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
                row.forEach(rowObj::set);
                rowIndex++;
            }
            getModel().endInit();
            getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * When the two maps hold different numbers of dimensions, both sides get one identical warning
     * and member comparison is skipped. Otherwise six dimensions are compared one by one. The
     * relational side uses get because createDbContent fills all six keys for a non-null row; the
     * multidimensional side falls back to an empty set.
     */
    private void compareContent(Map<String, Set<String>> dbContent,Map<String, Set<String>> olapContent
            ,Map<String, String> dbDiff,Map<String, String> olapDiff,String lockDimNum){
        if (dbContent.size() != olapContent.size()){
            dbDiff.put(ResManager.loadKDString("关系库与多维库锁定维度不一致，数据有问题","DataLockComparePlugin_4","fi-bcm-formplugin", new Object[0])
                    ,ResManager.loadKDString("请手工查看对比。","DataLockComparePlugin_5","fi-bcm-formplugin", new Object[0]));
            olapDiff.put(ResManager.loadKDString("关系库与多维库锁定维度不一致，数据有问题","DataLockComparePlugin_4","fi-bcm-formplugin", new Object[0])
                    ,ResManager.loadKDString("请手工查看对比。","DataLockComparePlugin_5","fi-bcm-formplugin", new Object[0]));
            return;
        }
        //对比情景
        compareSet(ResManager.loadKDString("情景多了成员","DataLockComparePlugin_6","fi-bcm-formplugin", new Object[0]),
                dbContent.get("Scenario"),olapContent.getOrDefault("Scenario",new HashSet<>(1)),dbDiff,olapDiff);
        //对比财年
        compareSet(ResManager.loadKDString("财年多了成员","DataLockComparePlugin_7","fi-bcm-formplugin", new Object[0]),
                dbContent.get("Year"),olapContent.getOrDefault("Year",new HashSet<>(1)),dbDiff,olapDiff);
        //对比期间
        compareSet(ResManager.loadKDString("期间多了成员","DataLockComparePlugin_8","fi-bcm-formplugin", new Object[0]),
                dbContent.get("Period"),olapContent.getOrDefault("Period",new HashSet<>(1)),dbDiff,olapDiff);
        //对比币别
        compareSet(ResManager.loadKDString("币别多了成员","DataLockComparePlugin_9","fi-bcm-formplugin", new Object[0]),
                dbContent.get("Currency"),olapContent.getOrDefault("Currency",new HashSet<>(1)),dbDiff,olapDiff);
        //对比组织
        compareSet(ResManager.loadKDString("组织多了成员","DataLockComparePlugin_10","fi-bcm-formplugin", new Object[0])
                ,dbContent.get("Entity"),olapContent.getOrDefault("Entity",new HashSet<>(1)),dbDiff,olapDiff);
        //对比lockDimNum
        compareSet(ResManager.loadKDString("锁定维度多了成员","DataLockComparePlugin_11","fi-bcm-formplugin", new Object[0]),
                dbContent.get(lockDimNum),olapContent.getOrDefault(lockDimNum,new HashSet<>(1)),dbDiff,olapDiff);
    }

    /**
     * Two-way difference keyed by tipName: with db {A, B} and olap {B, C}, dbDiff gets "[A]" and
     * olapDiff gets "[C]". A side with no extra members adds no entry.
     */
    private void compareSet(String tipName,Set<String> dbMems,Set<String> olapMems,Map<String, String> dbDiff,Map<String, String> olapDiff){
        Set<String> onlyInDb = new HashSet<>(dbMems);
        onlyInDb.removeAll(olapMems);
        if (!CollectionUtil.isEmpty(onlyInDb)){
            dbDiff.put(tipName, onlyInDb.toString());
        }

        Set<String> onlyInOlap = new HashSet<>(olapMems);
        onlyInOlap.removeAll(dbMems);
        if (!CollectionUtil.isEmpty(onlyInOlap)){
            olapDiff.put(tipName, onlyInOlap.toString());
        }
    }

    /**
     * Expects a JSON list whose first element holds parallel lists "dimensions" and "members";
     * dimension i maps to the set of member list i. Any failure, such as bad JSON, an empty list,
     * a missing key or a shorter members list, is only logged, and the entries put so far are
     * returned, possibly none.
     */
    private Map<String, Set<String>> anlysisOlapScope(String olapScopeDetail){
        Map<String, Set<String>> result = new HashMap<>(16);
        try {
            List<Map<String,Object>> olapList = SerializationUtils.fromJsonString(olapScopeDetail, List.class);
            List<String> dimensions = (List<String>) olapList.get(0).get("dimensions");
            List<List<String>> members = (List<List<String>>) olapList.get(0).get("members");
            for (int i=0;i<dimensions.size();i++){
                result.put(dimensions.get(i),new HashSet<>(members.get(i)));
            }
        }catch (Exception e){
            LOGGER.error("解释多维库锁定范围报错，olapScopeDetail="+olapScopeDetail);
        }
        return result;
    }

    /**
     * Builds one grid row as field name to string value. dbcontent is recomputed from the
     * relational row, which sync relies on; olapcontent is the JSON form of the map's toString
     * text.
     */
    private Map<String, String> createRowData(String modelNUm,String recType,String scopeName
            ,String dbDiff,String olapDiff,DynamicObject dbDyn,Map<Long, Set<String>> lockOrgMap
            ,Map<String, Set<String>> olapContent,String lockDimNum){
        Map<String, String> result = new HashMap<>(16);
        result.put("rectype",recType);
        result.put("scopename",scopeName);
        result.put("dbdiff",dbDiff);
        result.put("olapdiff",olapDiff);
        result.put("dbcontent",SerializationUtils.toJsonString(createDbContent(modelNUm,dbDyn,lockOrgMap,lockDimNum)));
        result.put("olapcontent",SerializationUtils.toJsonString(olapContent.toString()));
        return result;
    }

    /**
     * Expresses a relational scope as dimension number to member set. A blank scenario, year or
     * period becomes an empty set. Archiving scopes lock currency, organisation and the lock
     * dimension with "*", and these three keys share one set instance. Other scopes expand
     * organisations through getParentChilds and read lock dimension members from the lockdim JSON
     * column. A null row gives an empty map.
     */
    private Map<String, Set<String>> createDbContent(String modelNUm,DynamicObject dbDyn,Map<Long, Set<String>> lockOrgMap,String lockDimNum){
        Map<String, Set<String>> result = new HashMap<>(16);
        //从关系库获取的内容
        if (dbDyn != null){
            result.put("Scenario",StringUtils.isBlank(dbDyn.getString("scene")) ? new HashSet<>(1) :
                    Sets.newHashSet(dbDyn.getString("scene")));
            result.put("Year",StringUtils.isBlank(dbDyn.getString("year")) ? new HashSet<>(1) :
                    Sets.newHashSet(dbDyn.getString("year")));
            result.put("Period",StringUtils.isBlank(dbDyn.getString("period")) ? new HashSet<>(1) :
                    Sets.newHashSet(dbDyn.getString("period")));
            if (LockScopeTypeEnum.ARCHIVING.getValue().equals(dbDyn.getString("type"))){
                Set<String> all = Sets.newHashSet("*");
                result.put("Currency",all);
                result.put("Entity",all);
                result.put(lockDimNum,all);
            }else {
                result.put("Currency",StringUtils.isBlank(dbDyn.getString("currency")) ? new HashSet<>(1) :
                        Sets.newHashSet(dbDyn.getString("currency")));
                result.put("Entity",LockScopeServiceHelper.getParentChilds(modelNUm,lockOrgMap.getOrDefault(dbDyn.getLong("id"), new HashSet<>(1))));
                //锁定维度
                Set<String> lockdim = SerializationUtils.fromJsonString(dbDyn.getString("lockdim"), Set.class);
                result.put(lockDimNum,lockdim);
            }
        }
        return result;
    }

    private Set<String> getOlapLockNames(String modelNUm){
        String olapNames = OlapServiceHelper.queryLockScope(modelNUm);
        // A blank reply means the store holds no lock scopes; otherwise the reply is a JSON array
        // of scope names.
        if (StringUtils.isBlank(olapNames)){
            return new HashSet<>(1);
        }
        Set<String> result = SerializationUtils.fromJsonString(olapNames, Set.class);
        return result;
    }
}
