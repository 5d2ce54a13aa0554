/*
 * Backs a list page that shows data collection job logs, filtered by the model, scenario, year,
 * period and log type picked in the page's selector fields. When the page opens, the model and
 * dimensions come from the caller's custom parameters, and the "0" log type is recorded in the
 * page cache. Each field change or toolbar action ends in refreshBillList. That method first
 * points the list at the log entity for the current log type, then reloads it. The reload triggers
 * setFilter, which builds the dimension, permission and org/template conditions. Toolbar actions
 * can also delete the selected logs, clear every log of the model and type, or re-register the
 * custom formulas.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

/**
 * 作业日志插件.
 *
 */
public class DataCollectLogPlugin extends AbstractBaseListPlugin {

    /**
     * Field keys of the three dimension selectors. The same set drives F7 setup in initialize and
     * decides in propertyChanged which changes count as dimension changes.
     */
    private static final Set<String> dimKeys = Sets.newHashSet(new String[] {"scenario", "year", "period"});
    /**
     * Used as the model field key, as the page cache key and as the custom parameter name for the
     * log type.
     */
    private final static String LOG_TYPE = "logtype";

    @Override
    public void initialize() {
        super.initialize();
        // Every dimension key is mapped to the COMMON single-member F7 type before the selectors
        // are initialised.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
        setBillFromId();
    }

    /**
     * Does nothing until afterCreateNewData has put the log type into the page cache.
     * refreshBillList calls it before every reload, so a changed log type switches the list's
     * entity.
     */
    private void setBillFromId(){
        //联查公式管理中间表
        if (getPageCache().get(LOG_TYPE) != null){
            BillList billList =  this.getControl("billlistap");
            // Existing entry DTOs are cleared before the list is pointed at another entity.
            billList.getContext().getEntryEntityDtos().clear();
            InvFormulaLogTypeEnum logTypeEnum = InvFormulaLogTypeEnum.getEnumByNumber((String) getModel().getValue(LOG_TYPE));
            // An unknown log type number gives a null enum, and the list then keeps its current
            // entity.
            if (logTypeEnum != null){
                billList.setBillFormId(logTypeEnum.getLogEntity());
                billList.setEntityId(logTypeEnum.getLogEntity());
                billList.setEntryEntity(logTypeEnum.getLogEntity());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // If no usable model exists, the page stops here, so neither the parent values nor the
        // cached log type are set.
        if(!isExitModel()){
            return;
        }
        initF7FromParent();
        getPageCache().put(LOG_TYPE, "0");
    }

    private void initF7FromParent() {
        // Without a KEY_MODEL_ID custom parameter, no field is pre-filled from the caller.
        if (StringUtils.isEmpty((CharSequence) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))) {
            return;
        }

        long modelId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        Object yearId = getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.YEAR.getNumber());
        Object periodId = getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.PERIOD.getNumber());
        Object sceneId = getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.SCENARIO.getNumber());
        getModel().endInit();
        getModel().setValue("model", modelId);
        getModel().setValue("scenario", sceneId);
        getModel().setValue("year", yearId);
        getModel().setValue("period", periodId);
        
        Object logtype = getView().getFormShowParameter().getCustomParams().get(LOG_TYPE);
        // When the caller passes a log type, that type, the model and the dimensions are locked,
        // so the page only shows that caller's logs.
        if (logtype != null){
            getModel().setValue(LOG_TYPE, logtype);
            getView().setEnable(false, new String[]{LOG_TYPE, "model", "scenario", "year", "period"});
        }
    }

    /**
     * Reads up to three optional JSON arrays from the custom parameters: org numbers, template
     * numbers and template ids. Each non-empty array adds an "in" condition, and the conditions
     * are ANDed. Returns null when all three are absent or empty, for example when only temIds is
     * [5, 6], the result is just template.id in (5, 6).
     */
    private QFilter getOrgTemFilter() {
        Map<String, Object> tmap = getView().getFormShowParameter().getCustomParams();
        QFilter filter = null;
        if (!ObjectUtils.isEmpty(tmap.get("orgNumbers"))) {
            JSONArray json = (JSONArray) tmap.get("orgNumbers");
            if (json.size() > 0) {
                filter = new QFilter("org.number", "in", json.toArray());
            }
        }
        if (!ObjectUtils.isEmpty(tmap.get("temNumbers"))) {
            JSONArray json = (JSONArray) tmap.get("temNumbers");
            if (json.size() > 0) {
                if (filter != null) {
                    filter.and(new QFilter("template.number", "in", json.toArray()));
                } else {
                    filter = new QFilter("template.number", "in", json.toArray());
                }
            }
        }
        if (!ObjectUtils.isEmpty(tmap.get("temIds"))) {
            JSONArray json = (JSONArray) tmap.get("temIds");
            if (json.size() > 0) {
                if (filter != null) {
                    filter.and(new QFilter("template.id", "in", json.toArray()));
                } else {
                    filter = new QFilter("template.id", "in", json.toArray());
                }
            }
        }
        return filter;
    }

    /**
     * Only checks the database when the page cache holds no KEY_MODEL_ID. It then requires at
     * least one bcm_model whose report type is 1, or also the RPT index or 5 when isRPT() holds.
     * Shows a tip and returns false if none exists.
     */
    public boolean isExitModel() {
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            QFilter filter = new QFilter("reporttype", "=", "1");
            if (isRPT()) {
                filter.or(new QFilter("reportType", "=", ApplicationTypeEnum.RPT.getOIndex())).or(new QFilter("reportType", "=", "5"));
            }
            if (!QueryServiceHelper.exists("bcm_model", new QFilter[] { filter })) {
                getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 属性改变前后一致则不处理
        if (e.getChangeSet()[0].getNewValue() == e.getChangeSet()[0].getOldValue()) {
            return;
        }
        // A model change resets the dependent dimension fields before reloading. A dimension
        // change reloads only if propertyChangedDimUse returns true. A log type change just
        // reloads.
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            //模型字段改变,维度相应改变
            propertyChangedModelUse(new ArrayList<>(dimKeys));
            refreshBillList();
        } else if (dimKeys.contains(key)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
            if (!isSureReturn) {
                return;
            }
            refreshBillList();
        } else if(LOG_TYPE.equals(key)){
            refreshBillList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Clear and delete are each followed by a reload, so removed rows disappear from the list.
        switch (key) {
            case "refresh":
                refreshBillList();
                break;
            case "clear":
                clearLog();
                refreshBillList();
                break;
            case "delete":
                deleteLog();
                refreshBillList();
                break;
            case "bar_register":
                //重新注册公式
                FormulaRegister.reExternalFormulaResister();
                //重新读取公式配置
                FormulaConfig.getInstance().redoReadConfig();
                //表前公式注册内部自定义函数
                FormulaRegister.changeInnerRegisterFormulas(
                    ConfigServiceHelper.getGlobalBoolParam("isTPEnableExcelFormula"));
                //重新注册一个支持批量提数的自定义函数集合
                Set<String> canBatchFormulaNums = DataCollectUtil.getCanBatchFormulaNums();
                // Adds to a static shared set, so the batchable formula numbers apply beyond this
                // page.
                CollectCalculateHelp.batchSupportFormulas.addAll(canBatchFormulaNums);
                getView().showSuccessNotification(ResManager.loadKDString("公式注册已完成。","DataCollectedNewPlugin_32","fi-bcm-formplugin",new Object[0]));
                break;
        }
    }

    /**
     * 删除日志
     */
    private void deleteLog() {
        // Selected rows are turned into Long ids through their primary key text. With no
        // selection, the method returns before any delete, refresh or log entry.
        List<Long> selectRowsId = new ArrayList<Long>();
        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection cos =  billlistap.getSelectedRows();
        Iterator<ListSelectedRow> iterator= cos.iterator();
        while(iterator.hasNext()){
            ListSelectedRow listSelectedRow = iterator.next();
            selectRowsId.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        if(null == selectRowsId || selectRowsId.size() <= 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", selectRowsId);
        // Deletes only the selected rows of bcm_datacollectlog. A success tip and a multi-language
        // operation log entry follow.
        DeleteServiceHelper.delete("bcm_datacollectlog", new QFilter[] { qFilter });
        refreshBillList();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("删除成功", "DataCollectLogPlugin_1","fi-bcm-formplugin", new Object[0]));
        writeMultiLangLog(new OpNameMultiLangEnumBridge("删除","DataCollectLogPlugin_2","fi-bcm-formplugin","Delete"),
                          new OPDescMultiLangEnumBridge("删除成功","DataCollectLogPlugin_1","fi-bcm-formplugin",null));
    }

    private void clearLog() {
        // Removes every log of the current model and the current log type at once, not only the
        // rows shown under the picked scenario, year and period.
        QFilter modelQFilter = new QFilter("model", "=", Long.valueOf(this.getModelId()));
        modelQFilter.and(new QFilter(LOG_TYPE, "=", getModel().getValue(LOG_TYPE)));
        DeleteServiceHelper.delete("bcm_datacollectlog",
                                   new QFilter[] {modelQFilter, PermClassEntityHelper.getNoPermMemberFilter(Long.valueOf(getModelId()))});
        writeMultiLangLog(new OpNameMultiLangEnumBridge("清空","DataCollectLogPlugin_3","fi-bcm-formplugin","Clear"),
                          new OPDescMultiLangEnumBridge("清空成功","DataCollectLogPlugin_4","fi-bcm-formplugin",null));
    }

    private void refreshBillList() {
        setBillFromId();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Selection is cleared so a later delete cannot act on rows from the previous result. Rows
        // are sorted newest collection time first.
        billList.clearSelection();
        billList.setOrderBy("collecttime desc");
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterList = new ArrayList<>(3);
        QFilter dimFilter = getDimsQilter();
        filterList.add(dimFilter);
        // Walks the list backwards, so removing an "execstatus" entry and appending its
        // replacement does not disturb entries not yet visited.
        for (int i = filterList.size() - 1; i > -1; i--) {
            QFilter filter = filterList.get(i);
            String property = filter.getProperty();
            if ("execstatus".equals(property)) {
                filterList.remove(filter);
                Object value = filter.getValue();
                QFilter execstatusfilter;
                // 移除后，增加filter
                if (value.getClass().equals(String.class)) {
                    execstatusfilter = getExecststusFilter(String.valueOf(value), dimFilter);
                } else {
                    execstatusfilter = getExecststusFilter(String.valueOf(((ArrayList) value).get(0)), dimFilter);
                }
                if (execstatusfilter != null) {
                    filterList.add(execstatusfilter);
                }
            }
        }
        String modelId = getPageCache().get("KEY_MODEL_ID");
        // The list cannot load without a model id in the page cache, and a missing id aborts with
        // a business exception.
        if(StringUtils.isEmpty(modelId)){
            throw new KDBizException(ResManager.loadKDString("请选择体系。","DataCollectLogPlugin_5","fi-bcm-formplugin", new Object[0]));
        }
        QFilter orgMeberFilter = PermClassEntityHelper
            .getNoPermMemberFilter(Long.parseLong(modelId));
        if (orgMeberFilter != null){
            filterList.add(orgMeberFilter);
        }
        QFBuilder qfBuilder = new QFBuilder();
        // The first filter seeds the builder and every later one is ANDed onto it.
        for (QFilter tem : filterList) {
            if (qfBuilder.size() == 0) {
                qfBuilder.add(tem);
            } else {
                qfBuilder.and(tem);
            }
        }

        // For log type "0", an or-condition on model equal to 0 is added, so logs stored with
        // model 0 are also taken in.
        if ("0".equals(getModel().getValue(LOG_TYPE))){
            qfBuilder.or("model", "=", 0L);
        }

        // The org/template filter is added last, after the model 0 or-condition.
        QFilter orgTemFilter = getOrgTemFilter();
        if (orgTemFilter != null) {
            qfBuilder.add(orgTemFilter);
        }
        e.setCustomQFilters(qfBuilder.toList());
    }

    @Override
    public String getPermEntity(String entityId) {
        return "bcm_datacollection";
    }

    @Override
    public String getPermOpKey(String opKey) {
        // Clear and delete share one permission, so both are checked against the "bar_clear" item
        // of bcm_datacollection.
        if(opKey.equals("clear") || opKey.equals("delete")) {
            opKey = "bar_clear";
        }
        return opKey;
    }

    /**
     * Starts from the always-true condition 1 = 1. Only when model, scenario, year and period are
     * all picked are they ANDed on, along with the log type. Otherwise 1 = 0 is ANDed, so for
     * example a page with no period picked shows no rows at all.
     */
    private QFilter getDimsQilter() {
        QFilter filter = new QFilter("1", "=", 1);
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        if(!StringUtils.isEmpty(modelId) && !StringUtils.isEmpty(scenarioId) && !StringUtils.isEmpty(yearId)
            && !StringUtils.isEmpty(periodId)) {
            filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
            filter.and(new QFilter("scenario", "=", LongUtil.toLong(scenarioId)));
            filter.and(new QFilter("fy", "=", LongUtil.toLong(yearId)));
            filter.and(new QFilter("period", "=", LongUtil.toLong(periodId)));
            filter.and(new QFilter(LOG_TYPE, "=", getModel().getValue(LOG_TYPE)));
        } else {
            filter.and(new QFilter("1", "=", 0));
        }
        return filter;
    }

    /**
     * For "last", reads only the single newest log matching the dimension filter and returns a
     * filter on its exact collection time. For example, if the newest log was collected at 10:05,
     * every log collected at 10:05 is kept. Returns null when no log matches or the value is
     * anything other than "last".
     */
    private QFilter getExecststusFilter(String value, QFilter dimFilter) {
        QFilter filter = null;
        switch (value) {
            case "last":
                DynamicObjectCollection collectlog = QueryServiceHelper
                    .query("bcm_datacollectlog", "id,collecttime", new QFilter[] {dimFilter}, "collecttime desc",
                           1);
                if (collectlog != null && collectlog.size() > 0) {
                    filter = new QFilter("collecttime", "=", ((DynamicObject) collectlog.get(0)).get("collecttime"));
                } else {
                    return null;
                }
                break;
            default:
                break;
        }
        return filter;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 关闭行双击
        evt.setCancel(true);
    }

}
