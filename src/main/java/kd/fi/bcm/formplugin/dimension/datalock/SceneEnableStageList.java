/*
 * List of scenario enable-stage records for the model passed in the KEY_MODEL_ID parameter, sorted
 * by number and then stage. The add button and the row hyperlink both open the edit form as a
 * modal, in new or edit status, with a close callback that refreshes the list. Deleting runs in
 * two steps: itemClick validates the selection through SceneDeleteContext and asks for
 * confirmation, then confirmCallBack deletes the rows on Yes.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.datalock.validator.SceneDeleteContext;

/**
 * 情景启用阶段列表插件
 */
public class SceneEnableStageList extends AbstractBaseListPlugin implements ClickListener {

    private static final String BILL_LIST_AP = "billlistap";

    /**
     * Action id of the close callback of both edit dialogs; closedCallBack refreshes the list when
     * it sees this id.
     */
    private static final String ACTION_ID_REFRESH = "research";

    /**
     * Serves both as the toolbar item key and as the confirmation callback id, which links
     * itemClick to confirmCallBack.
     */
    private static final String ACTION_ID_DELETE = "delete";


    /**
     * 注册工具栏点击和列表过滤监听
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");

        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        // Routes the list's filter event to setFilter, which adds the model restriction.
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        billList.addHyperClickListener(event -> {
            Map<String, Object> openParameter = new HashMap<>(2);
            openParameter.put("formId", "bcm_datalockscene");
            // The clicked row's primary key opens that record, and the model id is passed on so
            // the edit form's checks use the same model.
            openParameter.put("pkId", String.valueOf(((BillListHyperLinkClickEvent) event).getCurrentRow().getPrimaryKeyValue()));
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(openParameter);
            parameter.setCustomParam("KEY_MODEL_ID", getModelId());
            parameter.setStatus(OperationStatus.EDIT);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("\u60c5\u666f\u542f\u7528\u9636\u6bb5", "SceneEnableStageList_3", "fi-bcm-formplugin"));
            CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ID_REFRESH);
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("add".equals(evt.getItemKey())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_datalockscene");
            parameter.setCustomParam("KEY_MODEL_ID", getModelId());
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("\u60c5\u666f\u542f\u7528\u9636\u6bb5", "SceneEnableStageList_3", "fi-bcm-formplugin"));
            CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ID_REFRESH);
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);
        } else if (ACTION_ID_DELETE.equals(evt.getItemKey())) {
            BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
            // Delete needs at least one selected row. Otherwise only a tip is shown and nothing is
            // validated.
            Object[] select = billList.getSelectedRows().getPrimaryKeyValues();
            if (select == null || select.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u60c5\u666f\u542f\u7528\u9636\u6bb5\u3002", "SceneEnableStageList_5", "fi-bcm-formplugin"));
                return;
            }
            List<Long> stageIds = Arrays.stream(select).map(s -> LongUtil.toLong(s)).collect(Collectors.toList());
            long modelId = (long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            // The returned message, if any, is shown, and the confirmation is not offered.
            Optional<String> msg = new SceneDeleteContext(modelId, stageIds).validate();
            if (msg.isPresent()) {
                getView().showTipNotification(msg.get());
                return;
            }
            getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u5220\u9664\u5df2\u9009\u60c5\u666f\u542f\u7528\u9636\u6bb5\uff1f", "SceneEnableStageList_4", "fi-bcm-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(ACTION_ID_DELETE));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (ACTION_ID_REFRESH.equals(event.getActionId())) {
            BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
            billList.refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (ACTION_ID_DELETE.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
            // The selection is read again at confirm time, so the rows deleted are the ones
            // selected when Yes is clicked.
            Object[] select = billList.getSelectedRows().getPrimaryKeyValues();
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_datalockscene"), select);
            // Clearing the selection before refreshing keeps deleted keys from staying selected.
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // A missing or zero model id adds no model condition, and the list then shows records of
        // all models.
        if (modelId != null && LongUtil.toLong(modelId) != 0L) {
            e.getQFilters().add(new QFilter("model", "=", modelId));
        }
        e.setOrderBy("number,stage");
    }

}
