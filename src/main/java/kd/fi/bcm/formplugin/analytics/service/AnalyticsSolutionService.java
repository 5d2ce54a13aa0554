/*
 * Manages query-analysis solutions stored as "bcm_analyticssoluentry" records, each holding page,
 * row and column dimension entries. The solution being edited is kept byte-serialized in the page
 * cache under "solution_serial". saveSolution reads it back, resolves ids and ownership, and saves
 * it under a distributed lock by deleting the record with the same model and solution number and
 * then inserting. Default solutions, for both ordinary models and extended data sets, are built by
 * filling entries with dimension ids and default member ids that come from user defaults, toolbar
 * selections and fixed fallback numbers. Further helpers read dimension members back out of
 * spreadsheet header cells and build save-log records.
 */
package kd.fi.bcm.formplugin.analytics.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 分析方案服务类
 *
 * @desc 所有和分析方案相关的功能写在这里
 */
public class AnalyticsSolutionService {

    /**
     * Declared volatile so that, under double-checked locking, a thread that sees a non-null
     * reference also sees a fully constructed instance.
     */
    private static volatile AnalyticsSolutionService analyticsSolutionService;
    /**
     * Prefix of a mapped column name that marks an extended field as numeric; collectNumExtDimNum
     * uses it to keep such fields off the page entries.
     */
    private final static String NUMBER_TTPE = "numext";

    /**
     * Private so that instances can only be obtained through getAnalyticsSolutionService.
     */
    private AnalyticsSolutionService() {
    }

    /**
     * Lazily creates the single shared instance. The outer null check skips locking once the
     * instance exists, and the inner check stops a second thread that was waiting on the lock from
     * creating another instance.
     */
    public static AnalyticsSolutionService getAnalyticsSolutionService() {
        if (analyticsSolutionService == null) {
            synchronized (AnalyticsSolutionService.class) {
                if (analyticsSolutionService == null) {
                    analyticsSolutionService = new AnalyticsSolutionService();
                }
            }
        }
        return analyticsSolutionService;
    }


    /**
     * 保存当前方案
     *
     * @param view           视图对象
     * @param pageCache      需要在页面keep住的对象
     * @param modelId        模型id
     * @param bizEntityNumber 当前方案的业务实体的number
     * @param pageDimValueMap 页面维度和维度的默认值,map<dimId,Object>
     */
    public void saveSolution(IFormView view, IPageCache pageCache, long modelId, String bizEntityNumber, Map<Long, Object> pageDimValueMap) {
        // Throws KDBizException when neither the page cache nor the form's custom parameter holds
        // a serialized solution, so the null check below only covers a null result from
        // deserialization.
        DynamicObject solution = this.getAnalyticsSolutionDynamicObject(view, pageCache);
        if (solution == null) {
            view.showErrorNotification(ResManager.loadKDString("当前方案不存在", "AnalyticsSolutionService_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // An id of 0 means the cached solution has never been persisted.
        long solutionId = solution.getLong("id");
        // For an unsaved solution, a record with the same name in the same model is looked up;
        // when one exists, its id and number are adopted, so the save overwrites that record
        // instead of adding a second one with the same name. Example: a new solution named "A"
        // while the model already holds "A" with id 42 is saved as id 42 under that record's
        // number.
        if (0 == solutionId) {
            //校验名称是否重复
            String name = solution.getString("solutionname");
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("solutionname", "=", name);
            // When several records share the name, only the first row returned is used.
            DynamicObjectCollection dy = QueryServiceHelper.query("bcm_analyticssoluentry", "id, solutionnumber", qf.toArray());
            if (!dy.isEmpty()) {
                solutionId = dy.get(0).getLong("id");
                // 把查出来的number设置进去
                solution.set("solutionnumber", dy.get(0).get("solutionnumber"));
            }
        }
        // This branch runs for solutions that already have an id or that matched by name, so every
        // save of an existing record passes the permission check.
        if (0 != solutionId) {
            List<DynamicObject> dyos = Lists.newArrayList(solution);
            // beforeModifyData takes the list and may remove entries the current user may not
            // modify; an empty list afterwards is treated as no permission, and nothing is deleted
            // or saved.
            QueryAnalysisPermHelper.beforeModifyData(pageCache, dyos, modelId);
            if (dyos.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("您没有修改当前查询分析方案的权限，保存失败。", "AnalyticsSolutionSaveOtherPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // The copy replaces solution for the rest of the method, so the id found above and the
            // model and catalog values set on it are what gets saved. Both each reference property
            // and its matching "_id" property get the same value.
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject newSolution = (DynamicObject) cloneUtils.clone(solution.getDataEntityType(), solution);
            newSolution.set("id", solutionId);
            newSolution.set("model_id", modelId);
            newSolution.set("model", modelId);
            newSolution.set("catalog", solution.getLong("catalog"));
            newSolution.set("catalog_id", solution.getLong("catalog"));
            solution = newSolution;
        }
        //分录维度ID和orderIndex赋值
        if ("1".equals(solution.get("solutiontype"))) {
            dealExtSolution4Save(solution);
            solution.set("solutiontype", "1");
        } else {
            DynamicObjectCollection pageDim = solution.getDynamicObjectCollection("pagedim");//页面维度分录
            // Each page entry's dimension reference is replaced by its id, and its member comes
            // from pageDimValueMap keyed by that id. Example: a map of {1001 -> 5005} gives the
            // entry with dimension 1001 the member 5005, while a dimension with no key in the map
            // gets a null member.
            for (DynamicObject dynamic : pageDim) {
                long dimId = dynamic.getDynamicObject("dimid").getLong("id");
                dynamic.set("dimid", dimId);
                dynamic.set("dimid_id", dimId);
                dynamic.set("orderindex", dynamic.getInt("orderindex"));
                dynamic.set("orderindex_id", dynamic.getInt("orderindex"));
                Object memberId = pageDimValueMap.get(dimId);
                dynamic.set("menberid", memberId);
            }
            DynamicObjectCollection rowDim = solution.getDynamicObjectCollection("rowdim");//行维度分录
            // Row entries get the same id and order normalization as the page entries but no
            // member value.
            for (DynamicObject dim : rowDim) {
                long dimId = dim.getDynamicObject("rowdimid").getLong("id");
                dim.set("rowdimid", dimId);
                dim.set("rowdimid_id", dimId);
                dim.set("roworderindex", dim.getInt("roworderindex"));
                dim.set("roworderindex_id", dim.getInt("roworderindex"));
            }
            DynamicObjectCollection coldim = solution.getDynamicObjectCollection("coldim");//列维度分录
            // Column entries are normalized the same way as the row entries.
            for (DynamicObject dim : coldim) {
                long dimId = dim.getDynamicObject("columndimid").getLong("id");
                dim.set("columndimid", dimId);
                dim.set("columndimid_id", dimId);
                dim.set("colorderindex", dim.getInt("colorderindex"));
                dim.set("colorderindex_id", dim.getInt("colorderindex"));
            }
            solution.set("solutiontype", "0");
        }

        // The updater and update time are stamped before the lock is taken, so they are saved even
        // when the record was only matched by name.
        solution.set("updateuserid", Long.valueOf(RequestContext.get().getUserId()));
        solution.set("updatetime", TimeServiceHelper.now());
        String solutionNumber = solution.getString("solutionnumber");
        // The lock key is built from model and solution number, the same pair the delete below
        // filters on, so two saves of one solution in one model cannot interleave their delete and
        // insert.
        String solutionLockKey = BcmDLockUtil.getSolutionLockKey(modelId, solutionNumber);
        // try-with-resources closes the lock object even on the early return in the else branch.
        try ( DLock lock = DLock.create(solutionLockKey).fastMode() ) {
            // Waits up to 3000 ms for the lock. If the lock is not obtained, nothing is saved and
            // the user is asked to try again.
            if (lock.tryLock(3000)) {
                try {
                    // The existing record with this model and number is deleted first and the
                    // solution is then saved in its place, so the saved object fully replaces the
                    // stored one, including its entry rows.
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and("solutionnumber", "=", solutionNumber);
                    DeleteServiceHelper.delete("bcm_analyticssoluentry", qFilter.toArray());
                    DynamicObject[] save = SaveServiceHelper.save(new DynamicObject[] {solution});
                    // The saved record is reloaded and re-cached, so later page actions such as
                    // openAddOrSaveOtherPage serialize the stored version with its real id.
                    DynamicObject updateSolution = BusinessDataServiceHelper.loadSingle(save[0].getLong("id"), "bcm_analyticssoluentry");
                    cacheAnalyticsSolutionSerial(pageCache, updateSolution);
                    // The view-level "solutionId" is what openSolutionList and
                    // openAddOrSaveOtherPage read; until it is set, the latter refuses to open.
                    SearchHelper.setObjectCache(view, "solutionId", save[0].getLong("id"));
                } finally {
                    // Unlocking in finally releases the lock even when delete, save or reload
                    // throws.
                    lock.unlock();
                }
            } else {
                // Returning here skips the success message and the operation log, so both appear
                // only after a save that held the lock.
                view.showTipNotification(ResManager.loadKDString("当前方案正在保存中，请稍后再试。", "AnalyticsSolutionService_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // The log text uses the solution's name, and the log is written against the given model
        // and business entity number.
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyticsSolutionService_3", "fi-bcm-formplugin", new Object[0]));
        String opDescribe = String.format(ResManager.loadKDString("%s保存成功", "AnalyticsSolutionService_4", "fi-bcm-formplugin", new Object[0]), solution.getString("solutionname"));
        OperationLogUtil.writeOperationLog(ResManager.loadKDString("保存方案", "AnalyticsSolutionService_5", "fi-bcm-formplugin", new Object[0]), opDescribe, modelId, bizEntityNumber);
    }

    /**
     * 保存扩展数据集方案要单独处理
     *
     * @param solution 方案
     */
    public static void dealExtSolution4Save(DynamicObject solution) {
        // dim
        DynamicObjectCollection pageDim = solution.getDynamicObjectCollection("pagedim");//页面维度分录
        // Extended-data-set entries carry two references each, a base dimension and an extended
        // dimension, and setDimId copies each one's id into its "_id" property.
        for (DynamicObject dynamic : pageDim) {
            setDimId(dynamic, "dimid", "dimid_id");
            setDimId(dynamic, "extdimid", "extdimid_id");
        }
        DynamicObjectCollection rowDim = solution.getDynamicObjectCollection("rowdim");//行维度分录
        for (DynamicObject dynamic : rowDim) {
            setDimId(dynamic, "rowdimid", "rowdimid_id");
            setDimId(dynamic, "rowextdimid", "rowextdimid_id");
        }
        DynamicObjectCollection coldim = solution.getDynamicObjectCollection("coldim");//列维度分录
        for (DynamicObject dynamic : coldim) {
            setDimId(dynamic, "columndimid", "columndimid_id");
            setDimId(dynamic, "columnextdimid", "columnextdimid_id");
        }
    }

    /**
     * Reads the reference in the first property and writes its id into the second. Anything that
     * is not a DynamicObject, such as null, writes 0. Example: an entry whose "extdimid" is empty
     * gets "extdimid_id" = 0, while "dimid" holding a dimension with id 1001 gets "dimid_id" =
     * 1001.
     */
    private static void setDimId(DynamicObject dynamic, String columndimid, String columndimid1) {
        long dimId = 0;
        Object dim = dynamic.get(columndimid);
        if (dim instanceof DynamicObject) {
            dimId = ((DynamicObject) dim).getLong("id");
        }
        dynamic.set(columndimid1, dimId);
    }

    /**
     * 基于权限分类判断是否拥有数据操作权限
     *
     * @param solutionId 方案id
     * @param modelId    模型id
     * @return 是否有数据操作权限
     */
    public boolean hasPermClassDataAuthor(Long solutionId, Long modelId) {
        // Looks up the permission class bound to this solution in the model; a solution with no
        // permission class is not restricted, and true is returned.
        DynamicObject permClass = PermClassEntityHelper.getPermissionClassEntity("bcm_analyticssoluentry", solutionId, modelId);
        if (permClass != null) {
            // Only a permission level of "3" grants data operations; any other returned level, or
            // null, gives false.
            String permLevel = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), 1,
                    permClass.getString("permclass.id"), String.valueOf(modelId));
            return "3".equals(permLevel);
        }
        return true;
    }

    /**
     * 从缓存获取当前方案
     *
     * @param pageCache 需要在页面keep住的对象
     * @return 返回方案的字节序列化
     */
    public String getAnalyticsSolutionSerialFromCache(IPageCache pageCache) {
        // The "solution_serial" key is shared by both cacheAnalyticsSolutionSerial overloads and
        // by getAnalyticsSolutionDynamicObject.
        return pageCache.get("solution_serial");
    }

    /**
     * 将传入的DynamicObject对象序列化并保存到PageCache的实时缓存中
     *
     * @param pageCache        需要在页面keep住的对象
     * @param solution DynamicObject对象
     */
    public void cacheAnalyticsSolutionSerial(IPageCache pageCache, DynamicObject solution) {
        // Stores the byte-serialized string form of the object; getAnalyticsSolutionDynamicObject
        // turns it back into a DynamicObject with ObjectSerialUtil.deSerializedBytes.
        pageCache.put("solution_serial", ObjectSerialUtil.toByteSerialized(solution));
    }

    /**
     * 将传入的字符串作为单据的实时缓存
     *
     * @param pageCache      需要在页面keep住的对象
     * @param solutionSerial 字符串对象
     */
    public void cacheAnalyticsSolutionSerial(IPageCache pageCache, String solutionSerial) {
        // Stores an already serialized string unchanged, for example one that was handed over from
        // another form.
        pageCache.put("solution_serial", solutionSerial);
    }

    /**
     * 获取单据实时缓存的方案DynamicObject
     *
     * @param view      当前视图对象
     * @param pageCache 需要在页面keep住的对象
     * @return DynamicObject
     */
    public DynamicObject getAnalyticsSolutionDynamicObject(IFormView view, IPageCache pageCache) {
        // The page cache is checked first and the "solutionSerial" custom parameter second; the
        // parameter is the one openAddOrSaveOtherPage fills when it opens a child form.
        String solutionSerial = getAnalyticsSolutionSerialFromCache(pageCache);
        if (StringUtils.isEmpty(solutionSerial)) {
            solutionSerial = (String) view.getFormShowParameter().getCustomParam("solutionSerial");
            if (StringUtils.isEmpty(solutionSerial)) {
                throw new KDBizException(ResManager.loadKDString("当前方案不存在", "AnalyticsSolutionService_0", "fi-bcm-formplugin", new Object[0]));
            } else {
                // The value taken from the show parameter is copied into the page cache, so later
                // calls on this page find it there and skip the parameter.
                pageCache.put("solution_serial", solutionSerial);
            }
        }
        return solutionSerial == null ? null : (DynamicObject) ObjectSerialUtil.deSerializedBytes(solutionSerial);
    }

    /**
     * 打开方案列表页
     *
     * @param view           当前视图对象
     * @param modelId        模型id
     * @param closeCallBack 关闭后的回调
     */
    public void openSolutionList(IFormView view, long modelId, CloseCallBack closeCallBack) {
        // The id comes from the view object cache that saveSolution fills; it is null when nothing
        // has been saved in this view, and it is passed through as is.
        Long solutionId = (Long) SearchHelper.getObjectCache(view, "solutionId");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("solutionId", solutionId);
        showParameter.setCustomParam("model", modelId);
        showParameter.setFormId("bcm_analyticssolutionlist");
        showParameter.setCloseCallBack(closeCallBack);
        // The list opens as a modal dialog, and the given callback receives control when it
        // closes.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 打开新增/方案基本信息/方案另存为页面
     *
     * @param view           当前视图对象
     * @param pageCache      需要在页面keep住的对象
     * @param closeCallBack 关闭后的回调
     * @param key            工具栏的操作key
     * @param pageDimValueMap 页面维度和维度的默认值,map<dimId,Object>
     * @param modelId        模型id
     */
    public void openAddOrSaveOtherPage(IFormView view, IPageCache pageCache, CloseCallBack closeCallBack, String key, Map<Long, Object> pageDimValueMap, long modelId) {
        // Requires a solution that has already been saved in this view; otherwise the user is told
        // to save first and no form opens.
        Long oldSolutionId = (Long) SearchHelper.getObjectCache(view, "solutionId");
        if (null == oldSolutionId) {
            view.showTipNotification(ResManager.loadKDString("请先保存当前方案。", "AnalyticsSolutionService_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // The toolbar key sets only the status and caption. An unrecognized key leaves both at
        // their defaults but still opens the form with the same parameters.
        if ("bar_info".equals(key)) { // 方案基本信息按钮
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("方案基本信息", "AnalyticsSolutionService_7", "fi-bcm-formplugin", new Object[0]));
        } else if ("btn_saveother".equals(key)) { // 打开另存为页面
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("方案另存为", "AnalyticsSolutionService_8", "fi-bcm-formplugin", new Object[0]));
        } else if ("btn_add".equals(key)) { // 打开新增页面
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("新增方案", "AnalyticsSolutionService_9", "fi-bcm-formplugin", new Object[0]));
        }
        showParameter.setCustomParam("pageDimValueMap", pageDimValueMap);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("solutionId", oldSolutionId);
        // The current serialized solution is passed under the key that
        // getAnalyticsSolutionDynamicObject falls back to, so the opened form can rebuild the same
        // solution.
        showParameter.setCustomParam("solutionSerial", getAnalyticsSolutionSerialFromCache(pageCache));
        showParameter.setCustomParam("ItemKey", key);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setFormId("bcm_saveothersolution");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 根据id删除实体分录数据
     *
     * @param ids 单据id的数组
     */
    public void deleteSolutionById(Set<Long> ids) {
        // An empty set is skipped, so no delete call is made without ids.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_analyticssoluentry"), ids.toArray());
        }
    }

    /**
     * 系统默认的方案
     *
     * @param modelId       模型id
     * @param doNotSaveDim 不需要保存的维度
     * @return 返回默认方案
     */
    public DynamicObject getDefaultSolution(IFormView view, long modelId, List<String> doNotSaveDim) {
        // Builds a new, unsaved default solution: Account is the first row dimension, ChangeType
        // or Process is the first column dimension, and the model's remaining dimensions become
        // page entries.
        Date now = TimeServiceHelper.now();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String modelNum = MemberReader.findModelNumberById(modelId); //模型编码

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");//一级数据实体
        obj.set("createuserid", userId);
        obj.set("createtime", now);
        obj.set("updateuserid", userId);
        obj.set("updatetime", now);
        // The solution number comes from the entity's code rule, and the name is the localized
        // default-solution text.
        obj.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
        obj.set("solutionname", ResManager.getLocaleString("默认方案", "AnalyticsSolutionService_2", "fi-bcm-formplugin"));
        obj.set("model", modelId);
        // turnstatus and scope are the fields getDefaultSolutionDy filters on when it looks up a
        // model's default solution.
        obj.set("turnstatus", 1);
        obj.set("scope", '0');

        QFilter qFilter = new QFilter("model", "=", modelId);
        // Dimensions are sorted by number in descending order; the page loop below iterates this
        // same collection, so that sort decides the page entry order.
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension", new QFilter[]{qFilter},"number desc");
        Map<String, DynamicObject> allDimMap = new HashMap<>(16);
        for (DynamicObject dim : col) {
            allDimMap.put(dim.getString("number"), dim);
        }
        // Maps dimension number to the user's default member number. Collectors.toMap without a
        // merge function throws IllegalStateException if two rows share a dimension number.
        Map<String, String> dimIdMemNumMap = QueryDimensionServiceHelper.getDefaultValue(modelId, "bcm_analyticssolutiondata", null, userId).
                stream().collect(Collectors.toMap(p -> p.getString("dimension"), p -> p.getString("defaultnumber")));
        /*************************************处理行**********************************************/
        // 处理行第0个维度科目
        String memNum_acc = dimIdMemNumMap.get("Account");
        // The member falls back to the number "Account" when the user has no default for Account.
        buildSaveDim(modelId, obj, allDimMap, "rowdim", "Account", "rowdimid",
                "rowmenberid", "roworderindex",
                memNum_acc != null ? memNum_acc : "Account", 0);

        /*************************************处理列**********************************************/
        // changetype /process
        if (MemberReader.isExistChangeTypeDimension(modelId)) {
            // 处理列第0个维度ChangeType
            String memNum_ct = dimIdMemNumMap.get("ChangeType");
            buildSaveDim(modelId, obj, allDimMap, "coldim", "ChangeType", "columndimid",
                    "columnmenberid", "colorderindex",
                    memNum_ct != null ? memNum_ct : "ChangeType", 0);
        } else {
            // 处理列第0个维度Process
            String memNum_bp = dimIdMemNumMap.get("Process");
            buildSaveDim(modelId, obj, allDimMap, "coldim", "Process", "columndimid",
                    "columnmenberid", "colorderindex",
                    memNum_bp != null ? memNum_bp : "Process", 0);
        }

        /**************************************处理页面*******************************************/
        Map<String, String> useSelectMap = getUserSelectNumber(view, modelId);
        int order = 0;
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
        // Each dimension not listed in doNotSaveDim becomes a page entry. Skipped dimensions use
        // continue and so do not advance order. Example: with Year, Process (skipped) and Period
        // in that order, the orders are 0 and 1.
        for (DynamicObject dim : col) {
            String dimNum = dim.getString("number");//维度编码
            long dimId = dim.getLong("id");
            String dimMemNumber = dimIdMemNumMap.get(dimNum);
            if (doNotSaveDim.contains(dimNum)) {
                continue;
            }
            // Member precedence for most dimensions is the user default, then a fixed number;
            // MultiGAAP falls back to "PRCGAAP".
            if ("MultiGAAP".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "PRCGAAP", order);
            } else if ("Currency".equalsIgnoreCase(dimNum)) {
                // Currency precedence is the toolbar selection, then the user default, then "DC".
                String currencyNumber = dimMemNumber != null ? dimMemNumber : "DC";
                String userSelectCurrency = useSelectMap.get("currency");
                if (StringUtils.isNotEmpty(userSelectCurrency)) {
                    currencyNumber = userSelectCurrency;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", currencyNumber, order);
            } else if ("Scenario".equalsIgnoreCase(dimNum)) {
                String scenarioNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectScenario = useSelectMap.get("scenario");
                if (StringUtils.isNotEmpty(userSelectScenario)) {
                    scenarioNumber = userSelectScenario;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", scenarioNumber, order);
            } else if ("Year".equalsIgnoreCase(dimNum)) {
                String yearNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectYear = useSelectMap.get("year");
                if (StringUtils.isNotEmpty(userSelectYear)) {
                    yearNumber = userSelectYear;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", yearNumber, order);
            } else if ("Period".equalsIgnoreCase(dimNum)) {
                String periodNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectPeriod = useSelectMap.get("period");
                // 工具栏选择了期间
                if (StringUtils.isNotEmpty(userSelectPeriod)) {
                    periodNumber = userSelectPeriod;
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", periodNumber, order);
            } else if ("AuditTrail".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "ATTotal", order);
            } else if ("InternalCompany".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "InternalCompany", order);
            } else if ("DataSort".equalsIgnoreCase(dimNum)) {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "Actual", order);
            } else if ("Process".equalsIgnoreCase(dimNum)) {
                // Process is only placed on the page when ChangeType exists, because otherwise
                // Process was already used as column 0.
                if (!MemberReader.isExistChangeTypeDimension(modelId)) {
                    continue;
                }
                // With no user default, "Rpt" is tried and replaced by "IRpt" when the model has
                // no process member numbered "Rpt". A user default is kept in both branches, so
                // the existence check only changes the fallback.
                String processNumber = dimMemNumber != null ? dimMemNumber : "Rpt";
                QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                        .and("number", "=", processNumber);
                boolean exists = QueryServiceHelper.exists("bcm_processmembertree", qfBuilder.toArray());
                if (!exists) {
                    processNumber = dimMemNumber != null ? dimMemNumber : "IRpt";
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", processNumber, order);
            } else if (DimensionUtil.isUserDefinedDim(dimNum)) {
                // User-defined dimensions fall back to the short number followed by "None". When
                // the hide-default setting is on (p1), the member whose id string equals p2
                // replaces the number, overriding even a user default; if several nodes matched,
                // the last one would win.
                String memNumber = dimMemNumber != null ? dimMemNumber : dim.getString("shortnumber") + "None";
                Pair<Boolean, String> pair = dimHideDefaultMap.get(dimId);
                if (pair != null && pair.p1) {
                    Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dimNum, modelNum);
                    for (IDNumberTreeNode node : nodes) {
                        if (pair.p2.equals(node.getId().toString())) {
                            memNumber = node.getNumber();
                        }
                    }
                }
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", memNumber, order);
            } else {
                buildSaveDim(modelId, obj, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : dimNum, order);
            }
            // Reached only by entries that were added, keeping page orders consecutive from 0.
            order ++;
        }
        return obj;
    }

    /**
     * 扩展数据集设置默认页面行列信息
     *
     * @param modelId
     * @param solution
     * @param useSelectMap
     * @param extModelId
     */
    public void setDefaultPageRowColDim4extSolution(Long modelId, DynamicObject solution, Map<String, String> useSelectMap, Long extModelId) {
        // All four entry collections are cleared first, so the solution's earlier page, row,
        // column and filter settings are discarded before the rebuild.
        DynamicObjectCollection pageDim = solution.getDynamicObjectCollection("pagedim");//页面维度分录
        pageDim.clear();
        DynamicObjectCollection rowDim = solution.getDynamicObjectCollection("rowdim");//行维度分录
        rowDim.clear();
        DynamicObjectCollection coldim = solution.getDynamicObjectCollection("coldim");//列维度分录
        coldim.clear();
        DynamicObjectCollection filter = solution.getDynamicObjectCollection("filter");//过滤分录
        filter.clear();

        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extModelId);
        Map<String, DynaEntityObject> rowCols = new LinkedHashMap<>(16);
        Set<String> dimFields = new HashSet<>(16);
        Set<String> extFields = new HashSet<>(16);

        // The two name maps are throwaway instances; only rowCols, dimFields and extFields are
        // used afterwards.
        collectFields(extendsModel, rowCols, dimFields, extFields, new HashMap<>(), new HashMap<>());

        Set<String> needAddDims = new HashSet<>(16);
        // Page dimensions are the extended model's own dimensions plus the fixed set in
        // ExtDataUtil.fixDims; a duplicate is added once because the set ignores it.
        needAddDims.addAll(dimFields);
        needAddDims.addAll(ExtDataUtil.fixDims);
        int order = 0;
        // 维度
        order = addPageDim4extSolution(modelId, solution, useSelectMap, needAddDims, order);
        // 字段
        Set<String> numberNums = collectNumExtDimNum(modelId, extendsModel, extFields);
        // Passing null for needAddExtDim selects the full default build, which also adds the money
        // page entry and its column entry.
        addExtDim4extSolution(modelId, solution, extendsModel, rowCols, numberNums, order, null);
    }

    /**
     * 扩展数据集添加到页面维度
     * <br>页面维度，为所有扩展数据集所有维度集合</br>
     *
     * @return int
     */
    public int addPageDim4extSolution(Long modelId, DynamicObject solution, Map<String, String> useSelectMap, Set<String> needAddDims, int order) {
        // Loads the model's dimensions in descending number order; only those in needAddDims are
        // turned into page entries, in that order.
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension", new QFilter[]{qFilter}, "number desc");
        Map<String, DynamicObject> allDimMap = new HashMap<>(16);
        for (DynamicObject dim : dims) {
            allDimMap.put(dim.getString("number"), dim);
        }
        String modelNum = MemberReader.findModelNumberById(modelId); //模型编码
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Map<String, String> dimIdMemNumMap = QueryDimensionServiceHelper.getDefaultValue(modelId, "bcm_analyticssolutiondata", null, userId).
                stream().collect(Collectors.toMap(p -> p.getString("dimension"), p -> p.getString("defaultnumber"), (v1, v2) -> v1));
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
        for (DynamicObject dim : dims) {
            String dimNum = dim.getString("number");//维度编码
            // Dimensions not requested are skipped without advancing order.
            if (!needAddDims.contains(dimNum)) {
                continue;
            }
            long dimId = dim.getLong("id");
            String dimMemNumber = dimIdMemNumMap.get(dimNum);
            if ("MultiGAAP".equalsIgnoreCase(dimNum)) {
                // The member fallbacks match getDefaultSolution, but the entries hold dimension
                // ids instead of references and all get "datatype" = "0".
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "PRCGAAP", order, "datatype", "0");
            } else if ("Currency".equalsIgnoreCase(dimNum)) {
                String currencyNumber = dimMemNumber != null ? dimMemNumber : "DC";
                String userSelectCurrency = useSelectMap.get("currency");
                if (StringUtils.isNotEmpty(userSelectCurrency)) {
                    currencyNumber = userSelectCurrency;
                }
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", currencyNumber, order, "datatype", "0");
            } else if ("Scenario".equalsIgnoreCase(dimNum)) {
                String scenarioNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectScenario = useSelectMap.get("scenario");
                if (StringUtils.isNotEmpty(userSelectScenario)) {
                    scenarioNumber = userSelectScenario;
                }
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", scenarioNumber, order, "datatype", "0");
            } else if ("Year".equalsIgnoreCase(dimNum)) {
                String yearNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectYear = useSelectMap.get("year");
                if (StringUtils.isNotEmpty(userSelectYear)) {
                    yearNumber = userSelectYear;
                }
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", yearNumber, order, "datatype", "0");
            } else if ("Period".equalsIgnoreCase(dimNum)) {
                String periodNumber = dimMemNumber != null ? dimMemNumber : dimNum;
                String userSelectPeriod = useSelectMap.get("period");
                if (StringUtils.isNotEmpty(userSelectPeriod)) {
                    periodNumber = userSelectPeriod;
                }
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid", "menberid", "orderindex", periodNumber, order, "datatype", "0");
            } else if ("AuditTrail".equalsIgnoreCase(dimNum)) {
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "ATTotal", order, "datatype", "0");
            } else if ("InternalCompany".equalsIgnoreCase(dimNum)) {
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "InternalCompany", order, "datatype", "0");
            } else if ("DataSort".equalsIgnoreCase(dimNum)) {
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : "Actual", order, "datatype", "0");
            } else if ("Process".equalsIgnoreCase(dimNum)) {
                // Process is added only when the model has ChangeType, and its member falls back
                // from "Rpt" to "IRpt" as in getDefaultSolution.
                if (!MemberReader.isExistChangeTypeDimension(modelId)) {
                    continue;
                }
                String processNumber = dimMemNumber != null ? dimMemNumber : "Rpt";
                QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                        .and("number", "=", processNumber);
                boolean exists = QueryServiceHelper.exists("bcm_processmembertree", qfBuilder.toArray());
                if (!exists) {
                    processNumber = dimMemNumber != null ? dimMemNumber : "IRpt";
                }
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", processNumber, order, "datatype", "0");
            } else if (DimensionUtil.isUserDefinedDim(dimNum)) {
                String memNumber = dimMemNumber != null ? dimMemNumber : dim.getString("shortnumber") + "None";
                Pair<Boolean, String> pair = dimHideDefaultMap.get(dimId);
                if (pair != null && pair.p1) {
                    Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dimNum, modelNum);
                    for (IDNumberTreeNode node : nodes) {
                        if (pair.p2.equals(node.getId().toString())) {
                            memNumber = node.getNumber();
                        }
                    }
                }
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", memNumber, order, "datatype", "0");
            } else {
                buildSaveDim4ExtSolution(modelId, solution, allDimMap, "pagedim", dimNum, "dimid",
                        "menberid", "orderindex", dimMemNumber != null ? dimMemNumber : dimNum, order, "datatype", "0");
            }
            order ++;
        }
        // Returns the next unused order. Example: starting at 0 with three dimensions added, 3 is
        // returned.
        return order;
    }

    /**
     * 获取number这个类型
     * <br>排除非数字类型</br>
     *
     * @return java.util.Set<java.lang.String>
     */
    public Set<String> collectNumExtDimNum(Long modelId, ExtendsModel extendsModel, Set<String> extFields) {
        // Resolves the mapped storage column of each extended field for this model and extended
        // group.
        String extendsgroup = extendsModel.getExtendsGroupNumber();
        ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extendsgroup);
        Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(extFields.toArray(new String[0]));
        Set<String> numberNums = new HashSet<>(16);
        colsFieldMapped.forEach((k, v) -> {
            // Keeps a field only when its mapped column starts with "numext" and it was asked for.
            // Example: {"f1" -> "numext3", "f2" -> "text1"} gives {"f1"}.
            if (v.startsWith(NUMBER_TTPE) && extFields.contains(k)) {
                numberNums.add(k);
            }
        });
        return numberNums;
    }

    /**
     * 扩展数据集字段添加到页面维度
     * <br>排除数字类型字段</br>
     */
    public void addExtDim4extSolution(Long modelId, DynamicObject solution, ExtendsModel extendsModel,
                                          Map<String, DynaEntityObject> rowCols, Set<String> numberNums, int order, Set<String> needAddExtDim) {
        // Extended dimension structure records of the model, keyed by number for the lookups
        // below.
        QFilter qFilter1 = new QFilter("model", "=", modelId);
        DynamicObjectCollection extDims = QueryServiceHelper.query("bcm_structofextend", "id,number,name",
                new QFilter[]{qFilter1}, "number desc");
        Map<String, DynamicObject> allExtDimMap = new HashMap<>(16);
        for (DynamicObject dim : extDims) {
            allExtDimMap.put(dim.getString("number"), dim);
        }
        // 金额：值放在页面，列只能分层放
        if (needAddExtDim == null) {
            buildSaveExtDim(solution, allExtDimMap, "pagedim", "extfmoney",
                    "extdimid", "orderindex", order, "datatype", "2");
            buildSaveFmonty4ExtSolution(solution, allExtDimMap, "coldim", null,
                    "colextdims", "colorderindex",
                    0, "coldatatype");
        }
        // rowCols keeps insertion order when the caller passes a LinkedHashMap, as
        // setDefaultPageRowColDim4extSolution does, so page entries follow the extended model's
        // field order. A field is added when no filter is given or it is in the filter, and only
        // when it is not numeric.
        for (Map.Entry<String, DynaEntityObject> num2dy : rowCols.entrySet()) {
            String dimNum = num2dy.getKey();
            if ((needAddExtDim == null || needAddExtDim.contains(dimNum))
                    && !numberNums.contains(dimNum)) {
                // Without a filter the entry stores the extended dimension id (0 if unknown); with
                // a filter it stores the extended dimension object itself (null if unknown).
                if (needAddExtDim == null) {
                    buildSaveExtDim(solution, allExtDimMap, "pagedim", dimNum, "extdimid", "orderindex", order, "datatype", "0");
                } else {
                    buildExtDim(solution, allExtDimMap, "pagedim", dimNum, "extdimid", "orderindex", order, "datatype", "0");
                }
                order ++;
            }
        }
    }

    /**
     * 基础数据、 扩展数据集字段信息
     *
     * @param extendsModel
     * @param rowCols
     * @param dimFields
     */
    public void collectFields(ExtendsModel extendsModel, Map<String, DynaEntityObject> rowCols, Set<String> dimFields,
                              Set<String> extFields, Map<String, String> dimFields2name, Map<String, String> extdimFields2name) {
        // Fills the caller's collections in place: dimension field numbers and names come from the
        // dimension entries, and extended field numbers and names from the field entries. Null or
        // empty lists add nothing.
        List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
        if (CollectionUtils.isNotEmpty(dimFieldEntryList)) {
            dimFieldEntryList.forEach(dimFieldEntry -> {
                dimFields.add(dimFieldEntry.getDimension().getNumber());
                dimFields2name.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry.getDimension().getName());
            });
        }
        List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
        if (CollectionUtils.isNotEmpty(extFieldEntrys)) {
            extFieldEntrys.forEach(extFieldEntry -> {
                ((Map) rowCols).put(extFieldEntry.getExtField().getNumber(), extFieldEntry);
                extFields.add(extFieldEntry.getExtField().getNumber());
                extdimFields2name.put(extFieldEntry.getExtField().getNumber(), extFieldEntry.getExtField().getName());
            });
        }
    }

    /**
     * 保存 dim 构建 dim Id 为 Property，值为Dim Dy，值为 0
     *
     * @param modelId             模型Id
     * @param obj                 方案对象
     * @param allDimMap           所有维度 Map
     * @param dimPanel            分录名称
     * @param dimNumber           维度编码
     * @param dimIdName           维度 Id 名称
     * @param memberIdName        成员ID名称
     * @param orderIndexName      OrderIndex名称
     * @param memNumber           成员编码
     * @param order               顺序
     */
    private void buildSaveDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimPanel,
                              String dimNumber, String dimIdName,
                              String memberIdName, String orderIndexName,
                              String memNumber, int order) {
        // Adds the entry with its dimension reference and order, then looks the member up by
        // number in that dimension's member entity. A member that no longer exists leaves the
        // member field unset, and saving still works.
        DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, dimPanel,
                dimNumber, dimIdName, orderIndexName, order);
        QFilter qFilter2;
        DynamicObject memDim;
        qFilter2 = new QFilter("model", "=", modelId);
        qFilter2.and("number", "=", memNumber);
        memDim = BusinessDataServiceHelper.loadSingleFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number", new QFilter[]{qFilter2});
        if (memDim != null) {// 已经删除成员，不影响正常保存
            dimMember.set(memberIdName, memDim.getLong("id"));
        }
    }

    /**
     * 保存 dim 构建 dim Id 为 Property，值为Dim Dy，值为 0
     *
     * @param modelId             模型Id
     * @param obj                 方案对象
     * @param allDimMap           所有维度 Map
     * @param dimPanel            分录名称
     * @param dimNumber           维度编码
     * @param dimIdName           维度 Id 名称
     * @param memberIdName        成员ID名称
     * @param orderIndexName      OrderIndex名称
     * @param memNumber           成员编码
     * @param order               顺序
     * @param type                类型
     * @param typeProperty        类型 Property
     */
    private void buildSaveDim4ExtSolution(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap,
                                          String dimPanel, String dimNumber,
                                          String dimIdName, String memberIdName,
                                          String orderIndexName, String memNumber,
                                          int order, String typeProperty, String type) {
        // Same steps as buildSaveDim, but the entry stores the dimension id (0 if unknown), the
        // member is queried directly instead of through the cache, and the type property is set at
        // the end.
        DynamicObject dimMember = buildDimMemberInfo4ExtSolution(obj, allDimMap,
                dimPanel, dimNumber, dimIdName, orderIndexName, order);
        QFilter qFilter2;
        DynamicObject memDim;
        qFilter2 = new QFilter("model", "=", modelId);
        qFilter2.and("number", "=", memNumber);
        memDim = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number", new QFilter[]{qFilter2});
        if (memDim != null) {// 已经删除成员，不影响正常保存
            dimMember.set(memberIdName, memDim.getLong("id"));
        }
        dimMember.set(typeProperty, type);
    }

    /**
     * 保存扩展数据集 fmonty
     *
     * @param solution       方案对象
     * @param allExtDimMap   所有系统扩展 Map
     * @param dimPanel       维度分录
     * @param dimNumbers     维度编码集合
     * @param dimIdPropertyName
     * @param orderIndexName OrderIndex名称
     * @param order          顺序
     */
    private void buildSaveFmonty4ExtSolution(DynamicObject solution, Map<String, DynamicObject> allExtDimMap, String dimPanel,
                                             List<String> dimNumbers, String dimIdPropertyName, String orderIndexName,
                                             int order, String typeProperty) {
        // Adds one entry whose id property is a JSON array of the ids of the given extended
        // dimensions; unknown numbers are skipped, and a null or empty list gives "[]". Example:
        // ["a", "b"] where only "a" exists with id 7 gives "[7]".
        DynamicObjectCollection dimCol = solution.getDynamicObjectCollection(dimPanel);
        DynamicObject dimMember = dimCol.addNew();
        List<Long> dimIds = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(dimNumbers)) {
            for (String dimNumber : dimNumbers) {
                DynamicObject dim = allExtDimMap.get(dimNumber);
                if (dim != null) {
                    dimIds.add(dim.getLong("id"));
                }
            }
        }
        dimMember.set(dimIdPropertyName, JSON.toJSONString(dimIds));
        dimMember.set(orderIndexName, order);
        dimMember.set(orderIndexName, order);
        dimMember.set(typeProperty, "1");
    }

    /**
     * 保存扩展数据集 fmonty
     *
     * @param solution       方案对象
     * @param allExtDimMap   所有系统扩展 Map
     * @param dimPanel       维度分录
     * @param dimNumber      维度编码
     * @param dimIdName      维度 Id 名称
     * @param orderIndexName OrderIndex名称
     * @param order          顺序
     */
    private void buildSaveExtDim(DynamicObject solution, Map<String, DynamicObject> allExtDimMap,
                                 String dimPanel, String dimNumber,
                                 String dimIdName, String orderIndexName, int order, String typeProperty, String type) {
        // Adds one entry holding the extended dimension id, or 0 when the number is not in the
        // map, together with the order and type.
        DynamicObjectCollection dimCol = solution.getDynamicObjectCollection(dimPanel);
        DynamicObject dimMember = dimCol.addNew();
        DynamicObject dim = allExtDimMap.get(dimNumber);
        long dimId = dim == null ? 0 : dim.getLong("id");
        dimMember.set(dimIdName, dimId);
        dimMember.set(orderIndexName, order);
        dimMember.set(typeProperty, type);
    }

    /**
     * 保存扩展数据集 fmonty
     *
     * @param solution       方案对象
     * @param allExtDimMap   所有系统扩展 Map
     * @param dimPanel       维度分录
     * @param dimNumber      维度编码
     * @param dimIdName      维度 Id 名称
     * @param orderIndexName OrderIndex名称
     * @param order          顺序
     */
    private void buildExtDim(DynamicObject solution, Map<String, DynamicObject> allExtDimMap,
                                 String dimPanel, String dimNumber,
                                 String dimIdName, String orderIndexName, int order, String typeProperty, String type) {
        // Differs from buildSaveExtDim only in storing the extended dimension object itself, which
        // is null when the number is unknown.
        DynamicObjectCollection dimCol = solution.getDynamicObjectCollection(dimPanel);
        DynamicObject dimMember = dimCol.addNew();
        DynamicObject dim = allExtDimMap.get(dimNumber);
        dimMember.set(dimIdName, dim);
        dimMember.set(orderIndexName, order);
        dimMember.set(typeProperty, type);
    }

    /****
     * 获取工具栏用户选择过的成员编码
     *
     * @param view     当前视图对象
     * @param modelId  模型id
     * @return Map<String,String>
     */
    public Map<String, String> getUserSelectNumber(IFormView view, long modelId) {
        // Returns member numbers for the toolbar selection of the current application. The map is
        // empty when there is no selection record or when the selection belongs to a different
        // model.
        Map<String, String> useSelectNumberMap = new HashMap<>(16);//用户选择值的number
        String selectFields = "model,year,scenario,period,currency";
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);
        if (userSelect == null) {
            return useSelectNumberMap;
        }
        long model = userSelect.getLong("model");
        if (model != modelId) {
            return useSelectNumberMap;
        }
        long userSelectScenario = userSelect.getLong("scenario");
        long userSelectYear = userSelect.getLong("year");
        long userSelectPeriod = userSelect.getLong("period");
        long userSelectCurrency = userSelect.getLong("currency");

        DynamicObject scenarioDy;
        // Each selected id greater than 0 is loaded from its own member tree; a selection whose
        // member no longer exists simply leaves its key out of the map.
        if (userSelectScenario > 0) {
            scenarioDy = BusinessDataServiceHelper.loadSingle(userSelectScenario, "bcm_scenemembertree");
            if (scenarioDy != null) {
                useSelectNumberMap.put("scenario", scenarioDy.getString("number"));
            }
        }
        DynamicObject yearDy;
        if (userSelectYear > 0) {
            yearDy = BusinessDataServiceHelper.loadSingle(userSelectYear, "bcm_fymembertree");
            if (yearDy != null) {
                useSelectNumberMap.put("year", yearDy.getString("number"));
            }
        }
        DynamicObject periodDy;
        if (userSelectPeriod > 0) {
            periodDy = BusinessDataServiceHelper.loadSingle(userSelectPeriod, "bcm_periodmembertree");
            if (periodDy != null) {
                useSelectNumberMap.put("period", periodDy.getString("number"));
            }
        }
        DynamicObject currencyDy;
        if (userSelectCurrency > 0) {
            currencyDy = BusinessDataServiceHelper.loadSingle(userSelectCurrency, "bcm_currencymembertree");
            if (currencyDy != null) {
                useSelectNumberMap.put("currency", currencyDy.getString("number"));
            }
        }
        return useSelectNumberMap;
    }

    /**
     * 保存 dim 构建 dim Id 为 Property，值为Dim Dy
     *
     * @param obj            数据对象
     * @param allDimMap      所有维度 Map
     * @param dimPanel       维度分录
     * @param dimNumber      维度编码
     * @param dimIdName      维度 Id 名称
     * @param orderIndexName OrderIndex名称
     * @param order          顺序
     * @return DynamicObject 维度分录对象
     */
    private DynamicObject buildSaveDimOfDimInfo(DynamicObject obj, Map<String,
            DynamicObject> allDimMap, String dimPanel,
                              String dimNumber, String dimIdName,
                              String orderIndexName, int order) {
        // Adds an entry holding the dimension object from allDimMap, which is null when the number
        // is absent, and returns it so the caller can set the member.
        DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
        DynamicObject dimMember = dimCol.addNew();
        DynamicObject dim = allDimMap.get(dimNumber);
        dimMember.set(dimIdName, dim);
        dimMember.set(orderIndexName, order);
        return dimMember;
    }

    /**
     * 保存 dim 构建 dim Id 为 Property，值为维度Id，维度不存在时为 0
     *
     * @param solution       数据对象
     * @param allDimMap      所有维度 Map
     * @param dimPanel       维度分录
     * @param dimNumber      维度编码
     * @param dimIdName      维度 Id 名称
     * @param orderIndexName OrderIndex名称
     * @param order          顺序
     * @return DynamicObject 维度分录对象
     */
    private DynamicObject buildDimMemberInfo4ExtSolution(DynamicObject solution, Map<String, DynamicObject> allDimMap,
            String dimPanel, String dimNumber,
            String dimIdName, String orderIndexName, int order) {
        // Adds an entry holding the dimension id, 0 when the number is absent, and returns it for
        // the member and type settings.
        DynamicObjectCollection dimCol = solution.getDynamicObjectCollection(dimPanel);
        DynamicObject dimMember = dimCol.addNew();
        DynamicObject dim = allDimMap.get(dimNumber);
        long dimId = dim == null ? 0 : dim.getLong("id");
        dimMember.set(dimIdName, dimId);
        dimMember.set(orderIndexName, order);
        return dimMember;
    }

    /**
     * For an entity cell, appends the parent entity's label, separator str, number and name.
     * Nothing is appended when the member is not found, has id -1, or has no parent.
     */
    public void addParentEntityInfo(Cell cell, StringBuilder sb, String str, long modelId) {
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", (Long) cell.getUserObject("id"));
        if (numberTreeNode == null || numberTreeNode.getId() == -1) {
            return;
        }
        IDNumberTreeNode parent = numberTreeNode.getParent();
        if (parent != null) {
            sb.append(ResManager.loadKDString("上级组织", "AnalyticsSolutionService_10", "fi-bcm-formplugin", new Object[0])).append(str).append(parent.getNumber()).append("  ").append(parent.getName()).append(";\n");
        }
    }

    /**
     * 根据维度成员名字获取成员Id
     *
     * @param showType      显示类型 btn_number:编码 btn_numname:编码名称 btn_name:名称
     * @param dimName       维度名称
     * @param dimMemberName 维度成员名称
     * @param modelId       模型Id
     * @return 成员Id
     */
    public long getMemberIdByName(String showType, String dimName, String dimMemberName, long modelId) {
        // Turns the displayed cell text into a member number according to the display mode. A
        // leading plus or minus sign followed by two spaces is stripped in every mode.
        String memNum;
        if ("btn_number".equalsIgnoreCase(showType)) {//编码
            memNum = dimMemberName.trim();
            if (memNum.startsWith("+  ") || memNum.startsWith("-  ")) {
                memNum = memNum.substring(3).trim();
            }
        } else if ("btn_numname".equalsIgnoreCase(showType)) {//编码+名称
            // In number-plus-name mode the text is cut at its last space. Example: "1001 Cash"
            // gives "1001"; text with no space after the first character is kept whole.
            memNum = dimMemberName.trim();
            int index = dimMemberName.lastIndexOf(' ');
            if (memNum.startsWith("+  ") || memNum.startsWith("-  ")) {
                memNum = memNum.substring(3, index);
            } else {
                if (index > 0) {
                    memNum = memNum.substring(0, index).trim();
                }
            }
        } else {//名称
            // In name mode the cleaned text is passed below as both number and name.
            memNum = dimMemberName.trim();
            if (memNum.startsWith("+  ") || memNum.startsWith("-  ")) {
                memNum = memNum.substring(3).trim();
            }
        }
        // The member entity is chosen from the dimension name; 0 is returned when no member
        // matches.
        IDimMember member = TemplateUtil.getIDimMember(dimName, memNum, memNum, modelId, DimEntityNumEnum.getEntieyNumByNumber(dimName), false);
        if (member != null) {
            return member.getId();
        }
        return 0;
    }


    /**
     * 从缓存里获取方案维度成员/从维度成员单元格信息获取
     *
     * @param sheet      网格视图对象
     * @param rowDimSize 行维度的个数
     * @param pos        当前维度在页面维度或者行/列维度中的位置序号
     * @param row        单元格的行号
     * @param col        单元格的列号
     * @param dimValue   页面维度动态对象
     * @return String[3] 维度成员编码|维度成员id|维度成员名
     */
    public String[] getNumForDisableCell(Sheet sheet, int rowDimSize, int pos, int row, int col, DynamicObject dimValue) {
        // pos -1 means a page dimension, whose values come straight from dimValue. Otherwise the
        // header cell is read at (row, pos) for a row dimension, or at (pos - rowDimSize, col) for
        // a column dimension. Example: rowDimSize 2 and pos 3 reads cell (1, col). Slots whose
        // cell data is missing stay null.
        String[] num = new String[3];
        if (pos == -1) {
            num[0] = dimValue.getString("number");
            num[1] = dimValue.getString("id");
            num[2] = dimValue.getString("name");
        } else {
            Cell tempCell;
            if (pos >= rowDimSize) {//列维度
                tempCell = sheet.getCell(pos - rowDimSize, col);
            } else {//行维度
                tempCell = sheet.getCell(row, pos);
            }
            if (tempCell.getUserObject("selfDimMem") != null) {
                num[0] = tempCell.getUserObject("selfDimMem").toString();
            }
            if (tempCell.getUserObject("id") != null) {
                num[1] = tempCell.getUserObject("id").toString();
            }
            if (tempCell.getValue() != null) {
                num[2] = tempCell.getValue().toString();
            }
        }
        return num;
    }

    /**
     * 从单元格动态对象获取或者从缓存里获取一些数据
     *
     * @param sheet       网格视图对象
     * @param rowDimSize  行维度的个数
     * @param colDimSize  列维度的个数
     * @param pos         当前维度在页面维度或者行/列维度中的位置序号
     * @param list        存储维度成员编码
     * @param memIdList   存储维度成员id
     * @param dimNum      维度编码
     * @param dimValue    页面维度信息动态对象
     */
    public void buildYearOrPeriodInfoList(Sheet sheet, int rowDimSize, int colDimSize, int pos,
                                          List<String> list, List<Long> memIdList, String dimNum, DynamicObject dimValue) {

        // A page dimension adds its single member from dimValue instead of scanning the sheet.
        if (pos == -1) {//缓存里面获取
            String number = dimValue.getString("number");
            // A number is added only for year members starting with "FY", for dimension number
            // "period", or for "entity". The id is always added, so the two
            // lists can differ in length.
            if (("year".equals(dimNum) && number.startsWith("FY")) || ("period".equals(dimNum)) || "entity".equals(dimNum)) {
                list.add(number);
            }
            memIdList.add(dimValue.getLong("id"));
        } else {//从动态对象获取
            // Row and column dimensions collect every member found in the header cells for
            // position pos.
            getRowOrColDimInfoList(sheet, rowDimSize, colDimSize, pos, list, memIdList);
        }
    }

    /**
     * 从单元格动态对象获取一些维度信息信息
     *
     * @param sheet      网格视图对象
     * @param rowDimSize 行维度的个数
     * @param colDimSize 列维度的个数
     * @param pos        当前维度在页面维度或者行/列维度中的位置序号
     * @param memList    存储当前维度成员编码
     * @param memIdList  存储当前维度成员id
     */
    private void getRowOrColDimInfoList(Sheet sheet, int rowDimSize, int colDimSize, int pos, List<String> memList, List<Long> memIdList) {
        // Row dimensions scan column pos from row colDimSize down, because the first colDimSize
        // rows hold column headers. Column dimensions scan row pos - rowDimSize from column
        // rowDimSize across. Example: rowDimSize 1, colDimSize 2 and pos 0 reads rows 2, 3 and so
        // on in column 0.
        int i;
        if (pos < rowDimSize) { // 获取行维度字段信息
            for (i = colDimSize; i < sheet.getMaxRowCount(); i++) {
                Cell rowCell = sheet.getCell(i, pos);
                // Only cells carrying "selfDimMem" count, and their "id" is then expected too,
                // because Long.valueOf is applied to its string form.
                if (rowCell.getUserObject("selfDimMem") != null) {
                    memList.add(rowCell.getUserObject("selfDimMem").toString());
                    memIdList.add(Long.valueOf(rowCell.getUserObject("id").toString()));
                }
            }
        } else { // 获取列维度字段信息
            int colPos = pos - rowDimSize;
            for (i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
                Cell colCell = sheet.getCell(colPos, i);
                if (colCell.getUserObject("selfDimMem") != null) {
                    memList.add(colCell.getUserObject("selfDimMem").toString());
                    memIdList.add(Long.valueOf(colCell.getUserObject("id").toString()));
                }
            }
        }
    }

    /**
     * 构建单元格保存日志数据对象
     *
     * @param updateBeforeValueMap 修改单元格的值
     * @param entry                map的键值对
     * @param row                  单元格的行号
     * @param col                  单元格的列号
     * @param modifyItem           网格坐标对应的维度成员
     * @param userId               用户id
     * @param modelId              模型id
     * @return DynamicObject bcm_analyticsavelog_entry实体
     */
    public DynamicObject buildSingleSaveLog(Map<String, Object> updateBeforeValueMap, Map.Entry entry, int row, int col, String modifyItem, long userId, long modelId) {
        // The old value is looked up under the key "row,col", for example "3,5" for row 3 and
        // column 5; a null new value is stored as an empty string.
        DynamicObject logInfo = BusinessDataServiceHelper.newDynamicObject("bcm_analyticsavelog_entry");
        logInfo.set("modifyitem", modifyItem);
        logInfo.set("oldvalue", updateBeforeValueMap.get(row + "," + col));
        logInfo.set("newvalue", entry.getValue() == null ? "" : entry.getValue());
        logInfo.set("createuserid", userId);
        logInfo.set("createtime", TimeServiceHelper.now());
        logInfo.set("model", modelId);
        return logInfo;
    }

    /**
     * Finds a solution in the model with turnstatus '1' and scope '0' and loads the full record;
     * null is returned when none matches.
     */
    public static DynamicObject getDefaultSolutionDy(Long modelId) {
        QFilter qfilter = new QFilter("model", "=", modelId);
        qfilter.and("turnstatus", "=", '1');
        qfilter.and("scope", "=", '0');
        DynamicObject id = QueryServiceHelper.queryOne("bcm_analyticssoluentry", "id", new QFilter[]{qfilter});
        if (id == null) {
            return null;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id.getLong("id"), "bcm_analyticssoluentry");
        return obj;
    }
}
