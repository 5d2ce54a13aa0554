/*
 * Manages the list of dimension mapping schemes stored in bcm_bdmapping: it limits visible rows to
 * permitted models, enables or disables the selected schemes, and guards deletion. Enabling allows
 * at most one enabled scheme per model. A scheme can be deleted only when it is disabled and no
 * formula mapping record refers to its entries. Item clicks put the selected scheme numbers in the
 * page cache under "numbers", and afterDoOperation reads that value to write the delete log and
 * then removes it. Each enable, disable or delete writes a multi-language operation log through
 * writeLog.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.event.EventSubscriptionServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 维度映射 list页面
 */
public class SetMappingListPlugin extends AbstractBaseListPlugin {

    /**
     * The import and export buttons are hidden as soon as the list initializes.
     */
    @Override
    public void initialize() {
        super.initialize();
        //隐藏引入和导出
        getView().setVisible(false, "bar_import", "bar_export");
    }

    /**
     * Runs for every toolbar item. It loads the selected rows once before branching, so the cached
     * numbers, the checks and the save all use the same objects.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        BillList billList = getControl("billlistap");
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] dys = BusinessDataServiceHelper.load(ids, billList.getEntityType());
        String numbers = "";
        // The cache is written only when rows loaded. With an empty selection any earlier
        // "numbers" value stays in the page cache.
        if (dys != null && dys.length > 0) {
            //获取编码集合
            numbers = getNumberList(dys);
            getPageCache().put("numbers", numbers);
        }
        if ("bar_enable".equals(key)) {
            if (ids.length <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MyTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]), 1000);
                return;
            }
            StringBuilder invalidNum = new StringBuilder();
            // Maps model id to the first selected scheme number for that model. The first scheme
            // of a model is checked against the database. Any later scheme of the same model in
            // the selection is rejected at once. Example: selecting A and B, both in model 5, puts
            // B into invalidNum even when no enabled scheme exists yet.
            Map<String, String> repeat = new HashMap<>(16);
            for (DynamicObject obj : dys) {
                //同一体系只能启用一个方案
                if (repeat.containsKey(obj.getString("model.id"))) {
                    if (invalidNum.length() > 0) {
                        invalidNum.append(",");
                    }
                    invalidNum.append(obj.getString("number"));
                } else {
                    repeat.put(obj.getString("model.id"), obj.getString("number"));
                    // Excludes the row itself from the query, so enabling a scheme that is already
                    // enabled does not count as a conflict with itself.
                    QFilter filter = new QFilter("model", "=", obj.getLong("model.id"));
                    filter.and(new QFilter("id", "!=", obj.getLong("id")));
                    filter.and(new QFilter("status", "=", "1"));
                    if (QueryServiceHelper.exists("bcm_bdmapping", filter.toArray())) {
                        if (invalidNum.length() > 0) {
                            invalidNum.append(",");
                        }
                        invalidNum.append(obj.getString("number"));
                    }
                }
            }
            // One conflicting scheme cancels the whole batch, so nothing is saved; the joined
            // conflicting numbers are passed to String.format.
            if (invalidNum.length() > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("该体系存在已启用的方案。", "SetMappingEditPlugin_19", "fi-bcm-formplugin", new Object[0]), invalidNum.toString()));
                return;
            }
            // Status "1" means enabled, matching the checks in the enable query and in
            // beforeDoOperation.
            Arrays.stream(dys).forEach(c -> c.set("status", "1"));
            SaveServiceHelper.save(dys);
            billList.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "TemplateListPlugin_48", "fi-bcm-formplugin", new Object[0]), 1000);
            //记录日志
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("启用", "SetMappingEditPlugin_4", "fi-bcm-formplugin", "enable");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%s”启用映射关系成功。", "SetMappingEditPlugin_5", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(numbers));
            writeMultiLangLog(opName, opDes);
        } else if ("bar_disable".equals(key)) {
            if (ids.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MyTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]), 1000);
                return;
            }
            // Disabling has no conflict or reference checks. Every selected row is set to status
            // "0" and saved.
            Arrays.stream(dys).forEach(c -> c.set("status", "0"));
            SaveServiceHelper.save(dys);
            billList.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "TemplateListPlugin_49", "fi-bcm-formplugin", new Object[0]), 1000);
            //记录日志
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("禁用", "SetMappingEditPlugin_6", "fi-bcm-formplugin", "disable");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%s”禁用映射关系成功。", "SetMappingEditPlugin_7", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(numbers));
            writeMultiLangLog(opName, opDes);
        }
        // Reached for any item key, including buttons other than enable and disable, unless a
        // branch returned early.
        GlobalCacheServiceHelper.invalidateCacheByKey("dim-basedata-mapping");
        //集成使用-刷新事件订阅的启用状态
        try {
            // A failure here is only logged, so the enable or disable that was already saved is
            // not undone.
            EventSubscriptionServiceHelper.setEventEnableAndDisEnableStatus(true);
        } catch (Exception e) {
            log.error("event subscription error :" + e);
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    /**
     * Stops at the first selected id that is referenced. It cancels the operation and shows where
     * that scheme is used. When no id is referenced the operation continues untouched.
     */
    private void checkBindByModel(Object[] ids, BeforeDoOperationEventArgs args) {
        for (Object id : ids) {
            Pair<Boolean, String> isBind = checkBind(id);
            if (isBind.p1) {
                args.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选行被%1$s引用，不能删除。", "SetMappingEditPlugin_23", "fi-bcm-formplugin", new Object[0]), isBind.p2));
                return;
            }
        }
    }

    /**
     * 通过id获取单据数据
     */
    private DynamicObject getMappingSetById(long id) {
        QFilter filters = new QFilter("id", "=", id);
        return BusinessDataServiceHelper.loadSingle("bcm_bdmapping", "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());
    }

    /**
     * 检查是否被公式取数-维度映射引用
     */
    private Pair<Boolean, String> checkBind(Object id) {
        // The cast needs every selected primary key to be a Long.
        DynamicObject mapSet = getMappingSetById((Long) id);
        // A missing scheme, or one without entry rows, cannot be referenced, so it is reported as
        // free.
        if (mapSet == null || CollectionUtil.isEmpty(mapSet.getDynamicObjectCollection("entryentity"))) {
            return Pair.onePair(false, "");
        }
        //公式取数-多维度模型-自定义取数-维度映射公式引用
        List<Long> ids = new ArrayList<>(16);
        mapSet.getDynamicObjectCollection("entryentity").forEach(e -> {
            ids.add(e.getLong("id"));
        });
        // This first check reports the referencing scheme numbers without duplicates. Example:
        // rows with scheme X, X and Y give "[X;Y;]".
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isdimmap", "scheme.number", new QFilter("pubmappingid", "in", ids).toArray());
        if (query != null && query.size() > 0) {
            StringBuilder sb = new StringBuilder(16);
            sb.append("[");
            Set<String> numberSet = new HashSet<>(16);
            for (DynamicObject obj : query) {
                if (numberSet.add(obj.getString("scheme.number"))) {
                    sb.append(obj.getString("scheme.number"));
                    sb.append(";");
                }
            }
            sb.append("]");
            return Pair.onePair(true, sb.toString());
        }
        //公式取数-数据集模型-自定义取数-维度映射公式引用
        DynamicObjectCollection query2 = QueryServiceHelper.query("bcm_dimensionmapnew", "id", new QFilter("refid", "in", ids).toArray());
        if (query2 != null && query2.size() > 0) {
            String str = ResManager.loadKDString("公式取数-维度映射", "DimensionMappingPlugin_0", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(true, str);
        }
        return Pair.onePair(false, "");
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // Starts from the app-based model filter and narrows it to the union of models the user's
        // role grants for the dimension manager and the member-permission limited models.
        QFilter qFilter = ModelUtil.getModelQfilterByApp(this.getView());
        Set<Long> modelIds = new HashSet<>(10);
        modelIds.addAll(BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", ModelUtil.queryApp(getView()), "bcm_dimensionmanager", "47150e89000000ac"));
        modelIds.addAll(MemberPermHelper.getLimitedModelListByUser());
        if (CollectionUtils.isNotEmpty(modelIds)) {
            qFilter.and(new QFilter("model", "in", modelIds));
        } else {
            // With no permitted model, the always-false condition makes the list show no rows
            // instead of every row.
            qFilter.and(QFilter.of("1 != 1"));
        }
        e.getQFilters().add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The enabled check runs first and reads status from the database, not from the list rows.
        // The reference check runs only when none of the selected schemes is enabled.
        if (args.getSource() instanceof Delete && args.getListSelectedData().size() > 0) {
            Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
            QFBuilder qf = new QFBuilder("id", "in", ids).and("status", "=", "1");
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_bdmapping", "id", qf.toArray());
            if (dys.size() > 0) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先设置为禁用状态，再执行删除操作。", "SetMappingListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            } else {
                checkBindByModel(ids, args);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without this function permission the page still opens. Its toolbar buttons are disabled
        // and a tip is shown.
        boolean havePer = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getServiceAppId(), "bcm_dimensionmanager", "3E7+2X6S09FC");
        if (!havePer) {
            this.getView().showTipNotification(ResManager.loadKDString("您无此页面操作权限。", "SetMappingListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            this.getView().setEnable(false, "bar_add", "bar_delete", "bar_enable", "bar_disable", "bar_import", "bar_export", "bar_refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Logging happens only when validation succeeded. It uses the numbers cached by the
        // earlier item click, so it depends on itemClick having stored them for this selection.
        if (args.getSource() instanceof Delete) {
            boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
            if (isSuccess) {
                String numbers = getPageCache().get("numbers");
                //记录日志
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("删除", "SetMappingEditPlugin_8", "fi-bcm-formplugin", "delete");
                OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("“%s”删除映射关系成功。", "SetMappingEditPlugin_9", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(numbers));
                writeMultiLangLog(opName, opDes);

                //移除page缓存
                getPageCache().remove("numbers");
                IntegrationUtil.deleteSingMappingByAll();
            }
        }
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        // Each log entry is tied to the current model id and to the bcm_bdmapping entity.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(), "bcm_bdmapping");
        logService.addLog(logInfo);
    }

    /**
     * Joins the numbers with "、" and adds no trailing separator. Example: rows A, B, C give
     * "A、B、C", a single row gives "A", and an empty array gives "".
     */
    private String getNumberList(DynamicObject[] dys) {
        StringBuilder stringBuffer = new StringBuilder();
        IntStream.range(0, dys.length).forEach(i -> {
            stringBuffer.append(dys[i].get("number"));
            if (i != dys.length - 1) {
                stringBuffer.append("、");
            }
        });
        return stringBuffer.toString();
    }
}
