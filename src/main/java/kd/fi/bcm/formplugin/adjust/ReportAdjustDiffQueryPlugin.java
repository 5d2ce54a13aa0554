/*
 * Shows report adjustment entries in a grid with their summed debit and credit and the difference
 * between them, refilled each time a "query" command arrives with a filter builder. On creation
 * the model id from the form's custom parameters is cached and the grid is emptied. dealMsg hands
 * the filter to resetDiffEntry, which groups bcm_rptadjustdata rows and sums their amounts, and
 * refreshAdjustDiffEntry writes one grid row per group. Clicking a hyperlink cell finds the
 * matching bcm_rptadjust record and opens it in the adjustment entry form in a new main tab.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

public class ReportAdjustDiffQueryPlugin extends AbstractAdjustBaseListPlugin implements MainPage {

    public static final String FILTER_CONDITION = "query_condition";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getControl("entryentity");
        if(grid!= null){
            grid.addHyperClickListener(new HyperLinkClickListener() {
                @Override
                public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                    // The clicked cell's value is used as an adjustment number, and the lookup is
                    // always limited to the current model.
                    String adjustNumber = ReportAdjustDiffQueryPlugin.this.getModel().getValue(hyperLinkClickEvent.getFieldName(), hyperLinkClickEvent.getRowIndex()).toString();
                    QFilter qf = new QFilter("number", "=", adjustNumber)
                            .and("model", "=", getModelId());
                    // Only the adjustnumber column also narrows the match to the clicked row's
                    // year and period ids; other hyperlink columns match on number and model
                    // alone.
                    if("adjustnumber".equals(hyperLinkClickEvent.getFieldName())){
                        qf.and("year", "=", ((DynamicObject) getModel().getValue("year",hyperLinkClickEvent.getRowIndex())).getLong("id"))
                                .and("period","=",((DynamicObject) getModel().getValue("period",hyperLinkClickEvent.getRowIndex())).getLong("id"));
                    }
                    // At most one primary key is requested, so only the first match is opened.
                    List<Object> hyId = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust",qf.toArray(),null,1);
                    // If the record is not found, a tip is shown and no form opens.
                    if(hyId.isEmpty()){
                        ReportAdjustDiffQueryPlugin.this.getView().showTipNotification(ResManager.loadKDString("分录已不存在，请检查数据。","ReportAdjustDiffQueryPlugin_0","fi-bcm-formplugin",new Object[0]));
                    }else {
                        openAdjustPage((Long) hyId.get(0));
                    }
                }
            });
        }

    }

    /**
     * 跳转分录列表（新界面）
     * @param pkId 分录主键
     */
    protected void openAdjustPage(Object pkId) {
        // Only entity, multiplecurrency and process are loaded; process decides the open type
        // passed to the entry form.
        DynamicObject adjustDy = BusinessDataServiceHelper.loadSingle("bcm_rptadjust",
                "entity,multiplecurrency,process",
                new QFilter("id","=",pkId).toArray());
        String sProcess = adjustDy.getString("process");
        String opentype = getOpenTypeByProcess(sProcess);

        // 参数封装
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        // The model id is passed under both KEY_MODEL_ID and model.
        param.setCustomParam("KEY_MODEL_ID", this.getModelId());
        param.setCustomParam("opentype",opentype);
        param.setCustomParam("model",this.getModelId());

        // 补齐自定义参数 OpenSource
        param.setCustomParam("OpenSource","offsetSearchHyperLink");
        // 当前分录所属组织
        param.setCustomParam("selectedNodeId",adjustDy.getString("entity.id"));
        param.setCustomParam("multiplecurrency",adjustDy.getString("multiplecurrency"));// 会传入多币种套数
        param.setCustomParam("process", sProcess);

        // 获取分录对应的调整模型，没有则使用默认模型
        AdjustModel am = this.getAdjustModel(pkId);
        AdjustModel adjust;
        // Without an adjust model for the entry, a default one is built; otherwise a nonzero check
        // record id first has its check record details filled in by setCheckrecordInfo.
        if (am == null) {
            adjust = this.buildDefaultAdjustModel();
        } else {
            if (am.getCheckrecordId() != 0L)
                this.setCheckrecordInfo(am);
            adjust = am;
        }

        // 计算当前最大分组号
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
        param.setCustomParam("maxgroup", maxgroup);

        // 将对象序列化
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));

        // Closing the entry form calls back into this plugin with the action key openPage.
        param.setCloseCallBack(new CloseCallBack(ReportAdjustDiffQueryPlugin.this,"openPage"));

        getView().showForm(param);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id must arrive as a Long custom parameter; it is kept in the page cache as a
        // string.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");

        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        // A null filter skips the query and only clears the grid, so the grid starts empty until a
        // query command arrives.
        resetDiffEntry(null);
    }

    private void resetDiffEntry(QFBuilder qfBuilder) {
        ComboEdit importtype = this.getControl("adjustbussnesstype");
        // The business type combo items are rebuilt from the model's configuration on every reset,
        // both before a query and when clearing.
        importtype.setComboItems(AdjustBusinessTypeUtil.getConfigCM005ComboEditList(getModelId(), false, false));
        if (qfBuilder != null){
            // Rows are grouped per adjustment, currency, year, period and the descriptive fields,
            // then credit and debit are summed per group; try-with-resources closes the DataSet
            // after the grid is filled.
            try (DataSet rows = QueryServiceHelper.queryDataSet("bcm_adjustdatadiff",
                    "bcm_rptadjustdata",
                    "adjust,adjust.number as number,adjust.journaltype as journaltype,adjust.belongorg as belongorg,year,period,adjust.bussnesstype as bussnesstype,adjust.extendfrom as extendfrom,adjust.sourcetype as sourcetype,adjust.name as name,currency,adjust.status as status,debit,credit",
                    qfBuilder.toArray(), null).groupBy(new String[]{"adjust","currency","year","period","number","name","journaltype","belongorg","bussnesstype","extendfrom","sourcetype","status" }).sum("credit").sum("debit").finish()) {
                refreshAdjustDiffEntry(rows);
            }
        }else{
            this.getModel().deleteEntryData("entryentity");
        }


    }

    private void refreshAdjustDiffEntry(DataSet result) {
        // Old rows are deleted first, so the grid holds only the latest result, and an empty
        // result leaves it empty.
        this.getModel().deleteEntryData("entryentity");
        if (!result.isEmpty()) {

            // Rows are copied into a list so the row count is known before batchCreateNewEntryRow
            // creates that many grid rows.
            List data = new ArrayList(16);
            result.forEachRemaining(data::add);
            this.getModel().batchCreateNewEntryRow("entryentity", data.size());
            for(int row=0; row<data.size(); row++ ) {
                Row e = (Row) data.get(row);
                this.getModel().setValue("adjustnumber", e.get("number"), row);
                this.getModel().setValue("adjustjournaltype", e.get("journaltype"), row);
                this.getModel().setValue("adjustbelongorg", e.get("belongorg"), row);
                this.getModel().setValue("year", e.get("year"), row);
                this.getModel().setValue("period", e.get("period"), row);
                this.getModel().setValue("adjustbussnesstype", e.get("bussnesstype"), row);
                this.getModel().setValue("extend", e.get("extendfrom"), row);
                this.getModel().setValue("adjustsourcetype", e.get("sourcetype"), row);
                this.getModel().setValue("adjustname", e.get("name"), row);
                this.getModel().setValue("currency", e.get("currency"), row);
                this.getModel().setValue("debit", e.get("debit"), row);
                this.getModel().setValue("adjuststatus", e.get("status"), row);
                // The summed credit is written to the field named crebit.
                this.getModel().setValue("crebit", e.get("credit"), row);
                // The difference is debit minus credit; for example debit 500 and credit 320 give
                // a diff of 180.
                this.getModel().setValue("diff", e.getBigDecimal("debit").subtract(e.getBigDecimal("credit")), row);
            }
        }
        // Rows left without data are cleared and the view is refreshed so the grid shows the new
        // entries.
        this.getModel().clearNoDataRow();
        this.getView().updateView();
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Only the query operation is handled, and its first parameter must be a QFBuilder.
        if ("query".equals(com.getOperation())) {
            QFBuilder qfBuilder = (QFBuilder) com.getParam().get(0);
            resetDiffEntry(qfBuilder);
        }
    }
}
