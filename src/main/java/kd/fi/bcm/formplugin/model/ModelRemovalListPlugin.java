/*
 * Lists disabled models in the current application as a two-step wizard and carries out their
 * restore or deletion. On the first tab, the user marks models in REMOVAL status as RESTORE or
 * DELETE, which moves them to the second list. On the second tab, OK runs the real work inside one
 * transaction: restored models become AUDIT and enabled, while deleted ones have their data
 * cleared, their OLAP cubes dropped and their EPBS copies removed. An operation log is then
 * written, and the form closes once both lists are empty. Closing the form resets any rows still
 * pending on the second list to REMOVAL, so marks never confirmed with OK do not persist.
 */
package kd.fi.bcm.formplugin.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermSpreadLogic;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ModelDeleteUtil;

import org.apache.commons.collections.CollectionUtils;

public class ModelRemovalListPlugin extends AbstractBaseListPlugin {

    /**
     * Logs the ids processed by each real restore or delete, and any error that forces the
     * transaction to roll back.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelRemovalListPlugin.class);
    /**
     * The first list shows models awaiting a decision; the second shows models already marked
     * RESTORE or DELETE.
     */
    private static final String BILLLIST_AP = "billlistap";
    private static final String BILLLIST_AP2 = "billlistap2";
    /**
     * These two keys name the clickable labels and also serve as the keys of the operation-log map
     * built in restoreAndDelete.
     */
    private static final String RESTORE_BTN = "restore";
    private static final String DELETE_BTN = "delete";
    private static final String BTN_NEXT = "btnnext";
    private static final String BTN_PREV = "btnprev";
    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        super.initialize();

        BillList billList = (BillList)getControl(BILLLIST_AP);
        billList.addSetFilterListener(e -> {
            addFilters(e);
            // Besides the shared permission, application and disabled filters, the first list
            // keeps only REMOVAL rows, newest change first.
            e.getQFilters().add(new QFilter("status", QCP.equals, ModelStatusEnum.REMOVAL.getValue()));
            e.setOrderBy("modifytime desc");
        });

        BillList billList2 = (BillList)getControl(BILLLIST_AP2);
        billList2.addSetFilterListener(e -> {
            addFilters(e);
            // The second list keeps rows marked RESTORE or DELETE, so a model moves here as soon
            // as either mark is saved.
            e.getQFilters().add(new QFilter("status", QCP.in, Arrays.asList(ModelStatusEnum.RESTORE.getValue(), ModelStatusEnum.DELETE.getValue())));
            e.setOrderBy("modifytime desc");

        });
        // Only the second list gets the custom data provider, which replaces each row's
        // description with the pending action.
        billList2.addCreateListDataProviderListener(this::beforeCreateListDataProvider);

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int i, int i1) {
                // Works per fetched page; the two ints are passed through unchanged to the
                // standard provider.
                DynamicObjectCollection rows = super.getData(i, i1);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    String status = row.getString("status");
                    // Any status other than RESTORE is labelled as delete, which matches the
                    // second list's filter allowing only RESTORE or DELETE.
                    String sign = ModelStatusEnum.RESTORE.getValue().equals(status) ?
                            ResManager.loadKDString("还原", "ModelRemovalListPlugin_3", "fi-bcm-formplugin") :
                            ResManager.loadKDString("删除", "ModelRemovalListPlugin_4", "fi-bcm-formplugin");
                    row.set("description", sign);
                }
                return rows;
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label restoreLable = getControl(RESTORE_BTN);
        restoreLable.addClickListener(this);
        Label deleteLable = getControl(DELETE_BTN);
        deleteLable.addClickListener(this);
        this.addClickListeners(BTN_NEXT,BTN_PREV,BTN_OK);
        ((Tab) getControl("guidecontent")).addTabSelectListener(this::modelDelTab);
    }

    /**
     * Keeps button visibility in step with the selected tab: the first tab offers marking and
     * Next, and the second offers Prev and OK.
     */
    private void modelDelTab(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if("tabpageap".equals(tabKey)){
            getView().setVisible(false,BTN_PREV,BTN_OK);
            getView().setVisible(true,BTN_NEXT,RESTORE_BTN,DELETE_BTN);
        }else if("tabpageap1".equals(tabKey)){
            BillList billList = (BillList)getControl(BILLLIST_AP2);
            // Refreshed on entry so rows marked while on the first tab appear.
            billList.refresh();
            getView().setVisible(true,BTN_PREV,BTN_OK);
            getView().setVisible(false,BTN_NEXT,RESTORE_BTN,DELETE_BTN);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The form opens on step one, so the second-step buttons start hidden.
        getView().setVisible(false,BTN_PREV,BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case RESTORE_BTN:
                restoreModel();
                break;
            case DELETE_BTN:
                deleteModel();
                break;
            case BTN_NEXT:
                // Next only refreshes the second list and swaps button visibility, the same as
                // selecting the second tab.
                BillList billList = (BillList)getControl(BILLLIST_AP2);
                billList.refresh();
                getView().setVisible(true,BTN_PREV,BTN_OK);
                getView().setVisible(false,BTN_NEXT,RESTORE_BTN,DELETE_BTN);
                break;
            case BTN_PREV:
                getView().setVisible(false,BTN_PREV,BTN_OK);
                getView().setVisible(true,BTN_NEXT,RESTORE_BTN,DELETE_BTN);
                break;
            case BTN_OK:
                restoreAndDelete();
                break;
        }

    }


    /**
     * Shared by both lists: restricts ids to models the user may access, matches reporttype to the
     * current application, and keeps only models whose enable is "0".
     */
    protected void addFilters(SetFilterEvent e) {
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        e.getQFilters().add(getModelPermFilterOfNoStatus("id", getBizEntityNumber(), sign));

        QFilter qf = null;
        if(ApplicationTypeEnum.CM == sign){
            qf = new QFilter("reporttype", QCP.equals, ApplicationTypeEnum.CM.getOIndex());
        }else if(ApplicationTypeEnum.RPT == sign){
            qf = new QFilter("reporttype", QCP.equals, ApplicationTypeEnum.RPT.getOIndex());
        }
        // The reporttype filter is added only for CM or RPT; for any other application, qf stays
        // null when added.
        e.getQFilters().add(qf);

        e.getQFilters().add(new QFilter("enable", QCP.equals, "0"));
    }

    /**
     * 还原
     */
    protected void restoreModel() {

        // Marking always reads the selection from the first list.
        BillList billList = (BillList)getControl(BILLLIST_AP);
        ListSelectedRowCollection selectModels = billList.getSelectedRows();
        if(selectModels.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36", "fi-bcm-formplugin"));
            return;
        }

        // Duplicate primary keys collapse in the set, so each model is loaded and saved once.
        Set<Object> ids = selectModels.stream().map(x-> x.getPrimaryKeyValue()).collect(Collectors.toSet());

        QFilter qf = new QFilter("id", QCP.in, ids);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_model",
                "enable, status, modifier, modifytime",
                qf.toArray());

        // Only marks the models; they stay disabled, and the real restore happens in
        // realRestoreModel after OK.
        for (DynamicObject dy : dys) {
            dy.set("status", ModelStatusEnum.RESTORE.getValue());
            dy.set("modifier", RequestContext.get().getCurrUserId());
            dy.set("modifytime", new Date());
        }
        SaveServiceHelper.save(dys);
        billList.clearSelection();
        // After refreshing, the saved rows drop out of this list because its filter keeps only
        // REMOVAL.
        billList.refresh();
        getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ModelRemovalListPlugin_2", "fi-bcm-formplugin"));
    }

    /**
     * 删除
     */
    private void deleteModel() {

        BillList billList = (BillList)getControl(BILLLIST_AP);
        ListSelectedRowCollection selectModels = billList.getSelectedRows();
        if(selectModels.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36", "fi-bcm-formplugin"));
            return;
        }

        Set<Object> ids = selectModels.stream().map(x-> x.getPrimaryKeyValue()).collect(Collectors.toSet());

        QFilter qf = new QFilter("id", QCP.in, ids);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_model",
                "status, modifier, modifytime",
                qf.toArray());
        // 删除校验数据是否被引用
        String appNumber = isCM() ? ApplicationTypeEnum.CM.getAppnum() : ApplicationTypeEnum.RPT.getAppnum();
        List<DynamicObject> leaveDys = new ArrayList<>(16);
        // validate returns a message and fills leaveDys; only the rows it puts in leaveDys are
        // marked when a message comes back.
        String msg = ModelDeleteUtil.validate(dys, appNumber, leaveDys);
        if(StringUtils.isNotEmpty(msg)) {
            // Partial case, for example 5 selected and 3 left in leaveDys: those 3 are marked
            // DELETE, and the tip reads 3 succeeded and 2 failed.
            if (leaveDys.size() != 0) {
                for (DynamicObject dy : leaveDys) {
                    dy.set("status", ModelStatusEnum.DELETE.getValue());
                    dy.set("modifier", RequestContext.get().getCurrUserId());
                    dy.set("modifytime", new Date());
                }
                SaveServiceHelper.save(leaveDys.toArray(new DynamicObject[0]));
                billList.clearSelection();
                billList.refresh();
                getView().showTipNotification(String.format(ResManager.loadKDString("处理结果：%1$s条成功，%2$s条失败。", "ModelRemovalListPlugin_1", "fi-bcm-formplugin"),
                        leaveDys.size(), dys.length - leaveDys.size()));
                return;
            }
            // No row passed, so nothing is saved and the validation message is shown instead.
            getView().showTipNotification(msg);
            return;
        }
        // An empty message means every loaded model is marked DELETE.
        for (DynamicObject dy : dys) {
            dy.set("status", ModelStatusEnum.DELETE.getValue());
            dy.set("modifier", RequestContext.get().getCurrUserId());
            dy.set("modifytime", new Date());
        }
        SaveServiceHelper.save(dys);
        billList.clearSelection();
        billList.refresh();
        getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ModelRemovalListPlugin_2", "fi-bcm-formplugin"));
    }

    /**
     * 执行还原与删除
     */
    private void restoreAndDelete(){
        BillList billList = (BillList)getControl(BILLLIST_AP2);
        ListSelectedRowCollection selectModels = billList.getSelectedRows();
        if(selectModels.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ModelDistributeListPlugin_36", "fi-bcm-formplugin"));
            return;
        }
        // Rows are grouped by bill status; any group whose key is not the RESTORE value is treated
        // as a delete.
        Map<String, List<ListSelectedRow>> groups = selectModels.stream().collect(Collectors.groupingBy(x -> x.getBillStatus()));
        // Collects shownumbers under the RESTORE_BTN or DELETE_BTN key for the log written after
        // the transaction.
        Map<String, List<String>> opLogNums = new HashMap<>(16);
        // 事务
        try(TXHandle tx = TX.required("ModelRemovalListPlugin.restoreAndDelete")) {
            try {
                for(Iterator<Map.Entry<String, List<ListSelectedRow>>> iterator = groups.entrySet().iterator(); iterator.hasNext(); ){
                    Map.Entry<String, List<ListSelectedRow>> next = iterator.next();
                    if(ModelStatusEnum.RESTORE.getValue().equals(next.getKey()) && next.getValue().size() > 0){
                        realRestoreModel(next.getValue(), opLogNums);
                        continue;
                    }
                    if(next.getValue().size() > 0){
                        realDeleteModel(next.getValue(), opLogNums);
                    }
                }
            }catch (Exception ex){
                tx.markRollback();
                LOG.error(ex.getMessage(), ex);
                // Rethrowing stops the method, so no success tip, refresh or log follows a
                // rollback.
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("操作完成。", "ModelRemovalListPlugin_0", "fi-bcm-formplugin"));
        billList.clearSelection();
        billList.refresh();
        // 判断被还原或删除后是否还有数据
        ListSelectedRowCollection allRowCollection = billList.getCurrentListAllRowCollection();
        BillList apBillList = (BillList)getControl(BILLLIST_AP);
        ListSelectedRowCollection apAllRowCollection = apBillList.getCurrentListAllRowCollection();
        // Runs after the transaction has closed, so only committed operations are logged.
        writeOpeLog(opLogNums);
        // 如果两个列表都已经没有数据可执行
        if(allRowCollection.size() == 0 && apAllRowCollection.size() == 0){
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作完成。", "ModelRemovalListPlugin_0", "fi-bcm-formplugin"));
            getView().close();
        }
    }

    /**
     * Builds one description from the restore part then the delete part; for example, restores [A,
     * B] are joined as "A,B" into the restore sentence.
     */
    private void writeOpeLog(Map<String, List<String>> opLogNums) {
        // With an empty map, for example when every group was empty, no log entry is written.
        if(opLogNums.size() > 0){
            StringBuilder sb = new StringBuilder();
            List<String> restores = opLogNums.get(RESTORE_BTN);
            List<String> deletes = opLogNums.get(DELETE_BTN);
            if(CollectionUtils.isNotEmpty(restores)){
                sb.append(ResManager.loadKDString("还原%s体系成功。", "ModelDistributeListPlugin_65", "fi-bcm-formplugin", String.join(",", restores)));
            }
            if(CollectionUtils.isNotEmpty(deletes)){
                sb.append(ResManager.loadKDString("删除%s体系成功。", "ModelDistributeListPlugin_66", "fi-bcm-formplugin", String.join(",", deletes)));
            }
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("体系删除与还原", "ModelDistributeListPlugin_64", "fi-bcm-formplugin", "modelDelAndRestore");
            writeMultiLangLog(opName, OPDescMultiLangEnumBridge.genUnTransBridge(sb.toString()));
        }
    }

    /**
     * Setting enable to "1" removes the model from both lists, because both filter on enable "0".
     */
    private void realRestoreModel(List<ListSelectedRow> selectedRows, Map<String, List<String>> opLogNums) {
        Set<Object> ids = selectedRows.stream().map(x-> x.getPrimaryKeyValue()).collect(Collectors.toSet());
        LOG.info("realRestoreModel ids："+Arrays.toString(ids.toArray()));
        QFilter qf = new QFilter("id", QCP.in, ids);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_model",
                "shownumber, enable, status, modifier, modifytime",
                qf.toArray());

        for (DynamicObject dy : dys) {
            dy.set("status", ModelStatusEnum.AUDIT.getValue());
            dy.set("enable", "1");
            dy.set("modifier", RequestContext.get().getCurrUserId());
            dy.set("modifytime", new Date());
        }
        SaveServiceHelper.save(dys);
        // Requires Long primary keys; any other key type throws here, inside the transaction, and
        // rolls everything back.
        ModelSyncHelper.updateEpbsModel(selectedRows.stream().map(x-> ((Long)x.getPrimaryKeyValue())).collect(Collectors.toList()));
        // Uses shownumber from the loaded rows, so ids with no matching model add nothing to the
        // log.
        opLogNums.computeIfAbsent(RESTORE_BTN, k->{return new ArrayList<>(10);}).addAll(Arrays.stream(dys).map(x -> x.getString("shownumber")).collect(Collectors.toList()));
    }

    private void realDeleteModel(List<ListSelectedRow> selectedRows, Map<String, List<String>> opLogNums) {
        // Shown for each delete group, because clearing data and dropping cubes can take time.
        getView().showLoading(ResManager.getLocaleString("体系正在删除中...", "ModelRemovalListPlugin_5", "fi-bcm-formplugin"));
        Set<Object> ids = selectedRows.stream().map(x-> x.getPrimaryKeyValue()).collect(Collectors.toSet());
        LOG.info("realDeleteModel ids："+Arrays.toString(ids.toArray()));
        QFilter qf = new QFilter("id", QCP.in, ids);
        // Number and shownumber are read before the clear step, so the cube names and log numbers
        // reflect the models as they were beforehand.
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_model",
                "number, shownumber",
                qf.toArray());
        // 数据批量清理
        ModelDataClearUtils.clearModels(ids.toArray());
        // The model number doubles as the cube name; a cube is dropped only if it exists, so
        // models without a cube are skipped.
        Set<String> numbers = dys.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
        numbers.forEach(number -> {
            if(OlapServiceHelper.isExistCube(number)){
                OlapServiceHelper.dropCubeSchemes(number);
            }
        });
        // Removes the matching EPBS models, with the same Long key requirement as in
        // realRestoreModel.
        ModelSyncHelper.deleteEpbsModel(selectedRows.stream().map(x-> ((Long)x.getPrimaryKeyValue())).collect(Collectors.toList()));

        opLogNums.computeIfAbsent(DELETE_BTN, k->{return new ArrayList<>(10);}).addAll(dys.stream().map(x -> x.getString("shownumber")).collect(Collectors.toList()));

        getView().hideLoading();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        BillList billList = (BillList)getControl(BILLLIST_AP2);
        ListSelectedRowCollection selectModels = billList.getCurrentListAllRowCollection();
        // With no pending rows there is nothing to revert and no save is made.
        if(selectModels.size() == 0) {
            return;
        }
        // The current rows of the second list are reverted whether or not the user selected them.
        Set<Long> selectedIds = selectModels.stream().map(x -> (Long)x.getPrimaryKeyValue()).collect(Collectors.toSet());

        QFilter qf = new QFilter("id", QCP.in, selectedIds);
        DynamicObject[] models = BusinessDataServiceHelper.load("bcm_model",
                "status",qf.toArray());
        for (DynamicObject dynamicObject : models) {
            dynamicObject.set("status",ModelStatusEnum.REMOVAL.getValue());
        }
        SaveServiceHelper.save(models);
    }


    /**
     * 获取当前用户在formId下有权限的体系过滤条件
     */
    public static QFilter getModelPermFilterOfNoStatus(String filterField, String formId, ApplicationTypeEnum application) {
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
            return new QFilter(filterField, "in", memberPermSpreadLogic.getLimitedModelListByUser(application, true, false));
        }
        return new QFilter(filterField, "in", memberPermSpreadLogic.getLimitedModelListByUser(application, false, false));
    }


}
