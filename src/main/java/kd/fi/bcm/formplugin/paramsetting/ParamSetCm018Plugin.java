/*
 * Edits the CM018 setting: a grid of organisation members, each with a range, a code, a remark and
 * optional year and period selections, persisted as the dentity entries of a
 * bcm_checkledgersetting record. In EDIT status, afterCreateNewData loads the stored rows into the
 * grid. The add-row toolbar item opens a modal member picker, and closedCallBack merges the picked
 * members in, skipping any member-and-range pair already present. validateMustInput rejects
 * custom-property rows with range 110 or 90. afterSave rebuilds the record's entries from the
 * grid, storing years and periods as JSON id sets, then clears the dirty flags so that closing the
 * form raises no prompt.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * CM018 参数设置：组织范围及年度、期间
 */
public class ParamSetCm018Plugin extends ParamSetEditOperation implements BeforeF7SelectListener {

    /**
     * Field keys used both in the form grid and in the stored dentity entries, so rows can be
     * copied field by field in both directions.
     */
    private static final String ENTITY = "entity";
    private static final String RANGE_VALUE = "rangevalue";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ParamSetCm018Plugin.class);
    /**
     * Key of the grid entry on this form and also of the entry collection on
     * bcm_checkledgersetting.
     */
    public static final String SELECT_ORG_ENTITY_ID = "dentity";


    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        // 新增状态不走这里填数据
        if (status == OperationStatus.EDIT) {
            if (getParamSettingModel().getModelId() != 0) {
                // Matches the model's CM018 record only if at least one of its entries has isshow
                // = 1. afterSave writes isshow true on every entry it creates, so saved rows
                // satisfy this.
                QFBuilder cm018Builder = new QFBuilder("number", "=", "CM018").add("dentity.isshow", "=", "1").add("model", "=", getParamSettingModel().getModelId());
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_checkledgersetting", "id", cm018Builder.toArray());

                if (dy != null) {
                    // queryOne fetches only the id, so the full record including its entry
                    // collection is reloaded here.
                    dy = BusinessDataServiceHelper.loadSingle((Long) dy.getLong("id"), "bcm_checkledgersetting");

                } else {
                    return;
                }
                Set<Long> oids = dy.getDynamicObjectCollection(SELECT_ORG_ENTITY_ID).stream().map(item -> item.getLong("oid")).collect(Collectors.toSet());
                // pid is not stored in the entries; it is recomputed on each load by mapping the
                // oid string to its defined-property id. Collectors.toMap throws
                // IllegalStateException if two results share an id.
                List<DynamicObject> definedDynamicObjects = QueryMemberDetailsHelper.getDefinedPropertyByIds(oids);
                Map<String, String> id2PidMap = definedDynamicObjects.stream().collect(Collectors.toMap(definedObject -> definedObject.getString("id"), definedObject -> definedObject.getString("propertyid.id")));
                dy.getDynamicObjectCollection(SELECT_ORG_ENTITY_ID).stream().forEach(entry -> {
                    int row = getModel().createNewEntryRow(SELECT_ORG_ENTITY_ID);
                    getModel().setValue(ENTITY, entry.get(ENTITY), row);
                    getModel().setValue("oid", entry.get("oid"), row);
                    // This is null when the oid has no defined property, and it feeds the
                    // custom-property check in validateMustInput.
                    String pid = id2PidMap.get(entry.getString("oid"));
                    getModel().setValue("pid",pid,row);
                    getModel().setValue("num", entry.get("num"), row);
                    getModel().setValue(RANGE_VALUE, entry.get(RANGE_VALUE), row);
                    getModel().setValue("remark", entry.get("remark"), row);
                    // The year field holds a JSON array of ids, for example "[101,102]", which
                    // fills years with those two entries. If parsing fails, the error is logged
                    // and the row is kept without years.
                    if (StringUtils.isNotEmpty(entry.getString("year")))
                        try {
                            @SuppressWarnings("unchecked")
                            Set<Long> years = JSON.parseObject(entry.getString("year"), Set.class);
                            if (years.size() > 0)
                                getModel().setValue("years", years.toArray(), row);
                        } catch (Exception ex) {
                            logger.error(ex);

                        }
                    // Periods use the same JSON format and the same failure handling as years.
                    if (StringUtils.isNotEmpty(entry.getString("period")))
                        try {
                            @SuppressWarnings("unchecked")
                            Set<Long> periods = JSON.parseObject(entry.getString("period"), Set.class);
                            if (periods.size() > 0)
                                getModel().setValue("periods", periods.toArray(), row);
                        } catch (Exception ex) {
                            logger.error(ex);
                        }
                });
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar's addrow item is routed through itemClick to showSelectOrgView.
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit years = this.getControl("years");
        // Both multi-select base-data fields go through beforeF7Select so that their lists can be
        // restricted to this model.
        years.addBeforeF7SelectListener(this);
        BasedataEdit periods = this.getControl("periods");
        periods.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "addrow":
                this.showSelectOrgView();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String number = beforeF7SelectEvent.getProperty().getName();
        long modelId = getParamSettingModel().getModelId();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Every list is limited to enabled members of the current model. The year or period
        // condition is added to qf after it is attached to the list parameter.
        QFilter qf = new QFilter("model", "=", modelId).and("enable", "=", "1");
        listShowParameter.getListFilterParameter().setFilter(qf);
        if ("years".equals(number)) {
            // Years are restricted to leaf members other than CurrentYear and LastYear.
            qf.and("isleaf", "=", "1");
            qf.and("number", "not in", Lists.newArrayList("CurrentYear", "LastYear"));
        } else if ("periods".equals(number)) {
            // Periods are limited to those returned for the model's MRpt scenario. If that
            // scenario is not found or the set is empty, no id condition is added and every
            // enabled period is offered.
            String cube = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(cube, "MRpt");
            Set<Long> ids = new HashSet<>(16);
            if (IDNumberTreeNode.NotFoundTreeNode != scene){
                ids = PeriodUtils.getPeriodByScene(modelId, scene.getId());
            }
            if (CollectionUtils.isNotEmpty(ids))
                qf.and(new QFilter("id", "in", ids));
        }
    }

    /**
     * 添加数据校验
     */
    @Override
    protected boolean validateMustInput() {
        if (super.validateMustInput()) {
            DynamicObjectCollection dentity = this.getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
            for (int i = 0; i < dentity.size(); i++) {
                // Checks the rows in order and stops at the first row that has a non-blank pid
                // together with a range value of 110 or 90, reporting it with a 1-based row
                // number; for example, a failing third row is reported as row 3.
                if (!this.getModel().getValue("pid", i).toString().trim().isEmpty() && (this.getModel().getValue(RANGE_VALUE, i).equals("110") || this.getModel().getValue(RANGE_VALUE, i).equals("90"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行，组织“%2$s”为自定义属性，不能选择“所有_仅明细成员”或“所有_仅非明细成员”范围。", "RptParamConfigPlugin_2", "fi-bcm-formplugin", new Object[0]), i + 1, this.getModel().getValue(ENTITY, i)));
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        try {
            String confirmId = messageBoxClosedEvent.getCallBackId();
            // On Yes to treeClick_confirm, the dirty flag and the removed-item marks on every grid
            // row are cleared before closing, so that close does not prompt about unsaved changes.
            if ("treeClick_confirm".equals(confirmId)) {
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    // 脏数据标记去除
                    getModel().setDataChanged(false);
                    DynamicObjectCollection dentity = this.getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
                    for (DynamicObject object : dentity) {
                        object.getDataEntityState().setRemovedItems(false);
                    }
                    //关闭界面
                    this.getView().close();
                }
            }
        } catch (Exception e) {
            logger.error(e);
            super.confirmCallBack(messageBoxClosedEvent);
        }
    }


    protected void afterSave() {
        // Persists only in EDIT status with a bound model. This lookup has no isshow condition, so
        // it can find a record that afterCreateNewData did not load.
        if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            if (getParamSettingModel().getModelId() != 0) {
                ParamSettingModel model = getParamSettingModel();
                QFilter qFilter = new QFilter("number", "=", "CM018");
                qFilter.and("model", "=", model.getModelId());
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_checkledgersetting", "id", qFilter.toArray());

                if (dy != null)
                    dy = BusinessDataServiceHelper.loadSingle((Long) dy.getLong("id"), "bcm_checkledgersetting");

                // If no record exists, one is created with header fields copied from the parameter
                // model. Otherwise its entries are cleared, so the grid fully replaces them rather
                // than being merged in.
                if (dy == null) {
                    dy = BusinessDataServiceHelper.newDynamicObject("bcm_checkledgersetting");
                    dy.set("number", model.getNumber());
                    dy.set("name", model.getName());
                    dy.set("description", model.getDesc());
                    dy.set("isenable", true);
                    dy.set("model", model.getModelId());
                    dy.set("modifytime", new Date());
                    dy.set("createtime", new Date());
                    dy.set("modifier", RequestContext.get().getCurrUserId());
                } else {
                    dy.getDynamicObjectCollection("dentity").clear();
                    dy.set("modifytime", new Date());
                    dy.set("modifier", RequestContext.get().getCurrUserId());
                }

                DynamicObjectCollection entrys = dy.getDynamicObjectCollection("dentity");
                // pid is not copied because afterCreateNewData derives it again from oid.
                for (DynamicObject entry : getModel().getEntryEntity("dentity")) {
                    DynamicObject addNew = entrys.addNew();
                    addNew.set("isshow", true);
                    addNew.set(ENTITY, entry.get(ENTITY));
                    addNew.set("oid", entry.get("oid"));
                    addNew.set("num", entry.get("num"));
                    addNew.set(RANGE_VALUE, entry.get(RANGE_VALUE));
                    addNew.set("remark", entry.get("remark"));

                    // Collects the base-data primary key of each selected year into a set,
                    // removing duplicates, and stores it as JSON. For example, two years with keys
                    // 101 and 102 are stored as "[101,102]", in set order. An empty selection
                    // leaves year unset, so reload skips it.
                    DynamicObjectCollection years = entry.getDynamicObjectCollection("years");
                    if (CollectionUtils.isNotEmpty(years)) {
                        Set<Long> yearIds = new HashSet<>(16);
                        for (DynamicObject year : years) {
                            Object fbasedataid = year.getDynamicObject("fbasedataid").getPkValue();
                            yearIds.add(LongUtil.toLong(fbasedataid));
                        }
                        addNew.set("year", JSON.toJSONString(yearIds));
                    }

                    DynamicObjectCollection periods = entry.getDynamicObjectCollection("periods");
                    if (CollectionUtils.isNotEmpty(periods)) {
                        Set<Long> periodIds = new HashSet<>(16);
                        for (DynamicObject period : periods) {
                            Object fbasedataid = period.getDynamicObject("fbasedataid").getPkValue();
                            periodIds.add(LongUtil.toLong(fbasedataid));
                        }
                        addNew.set("period", JSON.toJSONString(periodIds));
                    }

                }
                // Saves the header and its rebuilt entries in one call. Afterwards the same
                // dirty-flag reset as in confirmCallBack stops the close prompt, and any error
                // there is only logged.
                SaveServiceHelper.save(new DynamicObject[]{dy});
                try {
                    // 脏数据标记去除
                    getModel().setDataChanged(false);
                    DynamicObjectCollection dentity = this.getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
                    for (DynamicObject object : dentity) {
                        object.getDataEntityState().setRemovedItems(false);
                    }
                } catch (Exception e) {
                    logger.error(e);
                }


            }

        }
    }


    private void showSelectOrgView() {
        long modelId = getParamSettingModel().getModelId();
        // Puts the model id into the page cache under KEY_MODEL_ID.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        // The picker is opened for dimension "1" as a modal form, and its result comes back to
        // closedCallBack under the action id selectmember.
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "RptParamConfigPlugin_0", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // This holds the grid rows that exist before the picked members are merged in.
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
        switch (actionId) {
            case "selectmember":
                // Closing the picker without a result returns null, which leaves the grid
                // untouched.
                if (e.getReturnData() != null) {
                    DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
                    selectOrgMember(olddoc, newdoc);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the picker rows by position: index 2 is the code, 3 the name, 4 the oid, 5 the range
     * and 6 the pid. A row is skipped when the grid already has the same oid with the same range.
     * For example, with an existing row of oid 7 and range 10, picking oid 7 with ranges 10 and 20
     * adds only the range-20 row.
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {

        IDataModel model = this.getModel();
        boolean isexist = false;
        Set<Integer> list = new HashSet<>(16);
        EntryGrid eg = this.getControl(SELECT_ORG_ENTITY_ID);
        // Captures the current selection before rows are added, so that it can be restored
        // together with the new rows.
        int[] rows = eg.getSelectRows();
        //过滤重复项，组合关键字（成员OID+范围）

        for (DynamicObject newone : newdoc) {
            isexist = false;
            for (DynamicObject oldone : olddoc) {
                if (newone.get(4).equals(oldone.get("oid"))) {
                    if (newone.get(5).equals(oldone.get(RANGE_VALUE))) {
                        isexist = true;
                        break;
                    }

                }
            }
            if (!isexist) {
                int index = model.createNewEntryRow(SELECT_ORG_ENTITY_ID);
                //名称
                model.setValue(ENTITY, newone.get(3), index);
                //范围
                model.setValue(RANGE_VALUE, newone.get(5), index);
                //成员编号
                model.setValue("oid", newone.get(4), index);
                //自定义属性ID
                model.setValue("pid", newone.get(6), index);
                //“编码”赋值
                model.setValue("num", newone.get(2), index);
                list.add(index);
            }
        }
        // Adds the earlier selection to the indices of the new rows. Because a HashSet is used, an
        // index is not duplicated and the order is unspecified.
        for (int t : rows) {
            list.add(t);
        }
        // Returns when nothing was added and nothing was selected, because an empty array would
        // fail at rows[0].
        if (list.size() == 0) {
            return;
        }
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            // rows[0], the first index in set order, becomes the focused row in selectRows.
            rows[index++] = row;
        }
        //选中新添加的分录行及原选中行
        eg.selectRows(rows, rows[0]);

    }
}
