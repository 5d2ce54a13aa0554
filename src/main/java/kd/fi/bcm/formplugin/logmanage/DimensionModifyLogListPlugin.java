/*
 * Drives the list of dimension-member change log records and keeps every query limited to the
 * model chosen on the form. Each query built here, whether from the filter panel, the refresh
 * button, a model change or the list's own filter event, starts from a `model = getModelId()`
 * condition. When the form opens, it restores the user's last selected model if that model is
 * among the permitted ones, then reloads the list. Export reuses the list's current filters,
 * narrows them to the selected rows when any exist, and then writes an operation log entry.
 */
package kd.fi.bcm.formplugin.logmanage;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

/**
 * 维度相关成员变更
 */
public class DimensionModifyLogListPlugin extends AbstractBaseListPlugin implements SetFilterListener {

    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_EXPORT = "btn_export";
    /**
     * Form field key of the model selector, also used as the column name in every model condition
     * below.
     */
    private static final String MODEL = "model";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl("billlistap");
        // Registering as a SetFilterListener makes the list call setFilter below, so the model
        // condition and ordering are added to the list's own queries.
        billList.addSetFilterListener(this);

        //初始化过滤面板
        FilterContainer filterContainer = getControl("filtercontainerap");
        filterContainer.getContext();
        filterContainer.setBillFormId("bcm_dimensionmodifylog");
        filterContainer.setTitle(new LocaleString(ResManager.loadKDString("维度成员变动日志", "DimensionModifyLogListPlugin_0", "fi-bcm-formplugin", new Object[0])));
        // Filter-panel searches go to doRefreshBillList, which replaces the list filter instead of
        // merging with it.
        filterContainer.addSearchClickListener(this::doRefreshBillList);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl("billlistap");
        this.addItemClickListeners("toolbarap");
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    private void doRefreshBillList(SearchClickEvent evt) {
        FilterParameter filterParameter = evt.getFilterParameter();
        List<QFilter> fastQFilters = evt.getFastQFilters();
        List<QFilter> commonFilters = filterParameter.getQFilters();
        // The model condition is the base, and fast and common filters are ANDed onto it, so a
        // search can only narrow within the current model; null or empty lists leave just the
        // model condition.
        QFilter qFilter = new QFilter(MODEL, "=", getModelId());

        if (fastQFilters != null && fastQFilters.size() > 0) {
            for (QFilter fastFilter : fastQFilters) {
                qFilter.and(fastFilter);
            }
        }
        if (commonFilters != null && commonFilters.size() > 0) {
            for (QFilter commonFilter : commonFilters) {
                qFilter.and(commonFilter);
            }
        }

        BillList billList = this.getView().getControl("billlistap");
        // Selection is cleared before the new filter applies, so rows picked under the old result
        // are not carried into the export branch, which reads getSelectedRows.
        billList.clearSelection();
        billList.setFilter(qFilter);
        billList.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //按用户上次选择的体系初始化
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", ApplicationTypeEnum.CM);
        // The stored model is applied only if the view's permitted models contain it; otherwise
        // the field keeps its current value, and the list is still reloaded below.
        long modelId = LongUtil.toLong(user.getModel());
        if (ModelUtil.getHasPermissionModels(getView()).contains(modelId)) {
            this.getModel().setValue(MODEL, modelId);
        }
        refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String controlName = e.getProperty().getName();
        if (MODEL.equals(controlName)) {
            refreshBillList();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter modelFilter = new QFilter(MODEL, "=", getModelId());
        e.getQFilters().add(modelFilter);
        // Newest log rows come first.
        e.setOrderBy("createtime desc");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_REFRESH:
                refreshBillList();
                break;
            case BTN_EXPORT:
                // A model id of 0 means no model is chosen, so export stops with an error
                // notification.
                if (getModelId() == 0L) {
                    getView()
                            .showErrorNotification(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3",
                                    "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                BillList list = (BillList) this.getControl("billlistap");
                List<QFilter> qFilters = list.getFilterParameter().getQFilters();

                // With rows selected, an `id in (...)` condition is appended to the list's
                // filters, so only the selected records are exported; with none, every row
                // matching the current filters is exported.
                if (list.getSelectedRows().size() != 0) {//选择的数据
                    ListSelectedRowCollection rows = list.getSelectedRows();
                    List<Object> ids = Lists.newArrayListWithCapacity(rows.size());

                    for (ListSelectedRow row : rows) {
                        ids.add(row.getPrimaryKeyValue());
                    }

                    QFilter id = new QFilter("id", "in", ids);
                    qFilters.add(id);
                }

                QFilter[] objects = new QFilter[qFilters.size()];
                qFilters.toArray(objects);

                exportData("bcm_dimensionmodifylog", objects, ResManager.loadKDString("维度成员变动日志", "DimensionModifyLogListPlugin_0", "fi-bcm-formplugin", new Object[]{}),
                        "bcm_dimensionmodifylog_li", "47150e89000000ac");
                // The operation log entry is written after exportData returns, with the same name
                // and description whether or not rows were selected.
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("导出","DataPermLogListPlugin_2","fi-bcm-formplugin", "export");
                OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("全部导出成功。", "DataPermLogListPlugin_3","fi-bcm-formplugin", null);
                writeMultiLangLog(opName, opDes);
                break;
            default:
                break;
        }
    }

    /**
     * 从数据库搜索要展示的日志
     */
    private void refreshBillList() {
        // Builds a fresh FilterParameter holding only the model condition and the newest-first
        // order, so conditions from an earlier filter-panel search are dropped on reload.
        BillList billList = this.getView().getControl("billlistap");
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.getQFilters().add(new QFilter(MODEL, "=", getModelId()));
        filterParameter.setOrderBy("createtime desc");
        billList.setFilterParameter(filterParameter);
        billList.refresh();
        billList.clearSelection();
        billList.refreshData();
    }
}
