/*
 * Edits a parameter whose value is a grid of organizations, each row holding a range plus
 * scenario, year and period members. setParams rebuilds the grid from the saved JSON, and
 * getCustomParams writes the grid back into the parameter map, storing base-data fields as ids.
 * The toolbar "addrow" item opens a modal member picker, and its "selectmember" close callback
 * merges the returned organizations into the grid, skipping ones already present. F7 lookups on
 * scenario, year and period are narrowed to the current model before they open. Validation rejects
 * some range choices for certain rows.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;

import org.apache.commons.collections.CollectionUtils;

public class ParamSetCm024Plugin extends ParamSetEditOperation implements BeforeF7SelectListener {

    private static final String ENTRYENTITY = "entryentity";
    private static final String ORG_NAME = "orgname";
    private static final String ORG_NUMBER = "orgnumber";
    private static final String RANGE = "range";
    private static final String SCENARIO = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    /**
     * Used to log exceptions raised in confirmCallBack.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ParamSetCm024Plugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        ((BasedataEdit) this.getControl(ParamSetCm024Plugin.SCENARIO)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(ParamSetCm024Plugin.YEAR)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(ParamSetCm024Plugin.PERIOD)).addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only "addrow" has its own behaviour here; every item has already gone through the base
        // itemClick above.
        switch (key) {
            case "addrow":
                showSelectOrgView();
                break;
            default:
                break;

        }
    }

    /**
     * 将已保存的参数回填到分录
     */
    @Override
    protected void setParams() {
        super.setParams();
        ParamSettingModel model = this.getParamSettingModel();
        // Params is null when nothing is saved, and the grid is then left as the base class filled
        // it.
        JSONObject params = (JSONObject) model.getParamsWithDateType();

        if (params != null) {
            // A missing "entryentity" array is treated as empty, so no rows are created.
            JSONArray entry = params.getJSONArray("entryentity") == null ? new JSONArray() : params.getJSONArray("entryentity");
            for (Object row : entry) {
                JSONObject data = (JSONObject) row;
                // Each saved element is appended as a new row; a key absent from the saved object
                // gives null in that column.
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("orgnumber", data.get("orgnumber"), index);
                this.getModel().setValue("orgname", data.get("orgname"), index);
                this.getModel().setValue("oid", data.get("oid"), index);
                this.getModel().setValue("pid", data.get("pid"), index);
                this.getModel().setValue("range", data.get("range"), index);
                this.getModel().setValue("scenario", data.get("scenario"), index);
                this.getModel().setValue("year", data.get("year"), index);
                this.getModel().setValue("period", data.get("period"), index);
            }

        }

    }


    @Override
    protected PsResultModel getCustomParams() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // With no rows the base result is returned untouched, so this class adds no "entryentity"
        // list.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return super.getCustomParams();
        }
        PsResultModel customParams = super.getCustomParams();
        Object params = customParams.getParams();
        // Only a Map params object is extended; any other type is returned as the base class built
        // it.
        if (params instanceof Map) {
            customParam((Map) params);
        }

        return customParams;
    }

    /**
     * Replaces the "entryentity" key with one map per grid row, in grid order. oid and pid are
     * read as longs, and scenario, year and period are reduced to their ids, which is the form
     * setParams later passes back through setValue.
     */
    private void customParam(Map<String, Object> params) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Map<String, Object>> list = new ArrayList<>();
        entryEntity.forEach(dy -> {
            Map<String, Object> map = new HashMap<>();
            map.put("orgnumber", dy.get("orgnumber"));
            map.put("orgname", dy.get("orgname"));
            map.put("oid", dy.getLong("oid"));
            map.put("pid", dy.getLong("pid"));
            map.put("range", dy.get("range"));
            map.put("scenario", dy.getLong("scenario.id"));
            map.put("year", dy.getLong("year.id"));
            map.put("period", dy.getLong("period.id"));
            list.add(map);
        });

        params.put("entryentity", list);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name is one of the three registered field keys and picks the branch below.
        String number = beforeF7SelectEvent.getProperty().getName();
        long modelId = this.getParamSettingModel().getModelId();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Every lookup is limited to enabled members of the current model. The per-field
        // conditions below are added onto this same qf after it has been set as the list filter.
        QFilter qf = new QFilter("model", "=", modelId).and("enable", "=", "1");
        listShowParameter.getListFilterParameter().setFilter(qf);
        int rowIndex = beforeF7SelectEvent.getRow();
        if (ParamSetCm024Plugin.SCENARIO.equals(number)) {
            // Scenario accepts leaf members only.
            qf.and("isleaf", "=", "1");
        } else if (ParamSetCm024Plugin.YEAR.equals(number)) {
            qf.and("isleaf", "=", "1");
            // Year accepts leaf members only and also excludes the two members numbered
            // CurrentYear and LastYear.
            qf.and("number", "not in", Lists.newArrayList("CurrentYear", "LastYear"));
        } else if (ParamSetCm024Plugin.PERIOD.equals(number)) {
            // Period choices depend on the scenario in the same row. With a scenario chosen and a
            // non-empty id set from PeriodUtils.getPeriodByScene, only those periods are listed;
            // with no scenario or an empty set, every enabled period of the model is offered.
            DynamicObject scene = (DynamicObject) this.getModel().getValue(ParamSetCm024Plugin.SCENARIO, rowIndex);
            Set<Long> ids = new HashSet<>(16);
            if (scene != null) {
                ids = PeriodUtils.getPeriodByScene(modelId, scene.getLong("id"));
            }
            if (CollectionUtils.isNotEmpty(ids)) {
                qf.and(new QFilter("id", "in", ids));
            }
        }
        // If the field already holds a member, its id is passed as the selected row so the list
        // opens with the current value marked.
        Object value = this.getModel().getValue(number, rowIndex);
        if (value != null) {
            long memberId = ((DynamicObject) value).getLong("id");
            listShowParameter.setSelectedRow(memberId);
        }
    }

    @Override
    protected boolean validateMustInput() {
        // Row checks run only when the base required-field check passes; otherwise false is
        // returned at once.
        if (super.validateMustInput()) {
            DynamicObjectCollection dentity = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < dentity.size(); i++) {
                // A row fails when its pid, as trimmed text, is longer than one character and its
                // range is "110" or "90". The tip gives the one-based row number (i + 1) and the
                // organization name, and the check stops at the first failing row; a failure at
                // index 2 is reported as row 3.
                if (getModel().getValue("pid", i).toString().trim().length() > 1 && (getModel().getValue("range", i).equals("110") || getModel().getValue("range", i).equals("90"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行，组织“%2$s”为自定义属性，不能选择“所有_仅明细成员”或“所有_仅非明细成员”范围。", "RptParamConfigPlugin_2", "fi-bcm-formplugin", new Object[0]), i + 1, getModel().getValue("orgname", i)));
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        try {
            String confirmId = messageBoxClosedEvent.getCallBackId();
            // Only a Yes answer to the "treeClick_confirm" prompt is handled. The form is marked
            // unchanged and the removed-item flags on the "dentity" rows are cleared before the
            // view is closed.
            if ("treeClick_confirm".equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getModel().setDataChanged(false);
                DynamicObjectCollection dentity = getModel().getEntryEntity("dentity");

                for (DynamicObject object : dentity
                ) {
                    object.getDataEntityState().setRemovedItems(false);
                }

                this.getView().close();
            }
        } catch (Exception e) {
            // The base confirmCallBack runs only on this path, after the exception has been
            // logged.
            logger.error(e);
            super.confirmCallBack(messageBoxClosedEvent);
        }
    }

    /**
     * 选择组织弹窗
     */
    private void showSelectOrgView() {

        // The model id is put in the page cache under KEY_MODEL_ID before the picker opens.
        long modelId = this.getParamSettingModel().getModelId();
        //打开成员选择框
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens a modal multi-select picker with dimension "1" and rate-scheme filtering. Closing
        // it fires closedCallBack with the action id "selectmember".
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "RptParamConfigPlugin_0", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // olddoc is read before the switch, so the merge compares against the rows present when
        // the picker closed.
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity("entryentity");//表格中已有的分录
        switch (actionId) {
            case "selectmember":
                // Null return data leaves the grid unchanged.
                if (e.getReturnData() != null) {
                    DynamicObjectCollection newdoc = (DynamicObjectCollection)e.getReturnData();
                    fillBackOrg(olddoc, newdoc);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picker rows are read by position: index 2 number, 3 name, 4 oid, 5 range, 6 pid. A picked
     * organization is added only if no existing row has the same oid and the same range, so one
     * organization can appear again with a different range. The new row indexes and the rows
     * already selected are then selected together.
     */
    private void fillBackOrg(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = this.getModel();
        Set<Integer> list = new HashSet<>(16);
        EntryGrid eg = (EntryGrid) this.getControl("entryentity");
        // The grid selection is captured before any rows are appended.
        int[] rows = eg.getSelectRows();
        for (DynamicObject newone : newdoc
        ) {
            boolean isExist = false;
            for (DynamicObject oldone : olddoc
            ) {
                if (newone.get(4).equals(oldone.get("oid")) && newone.get(5).equals(oldone.get("range"))) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                int index = model.createNewEntryRow("entryentity");
                model.setValue("orgnumber", newone.get(2), index);
                model.setValue("orgname", newone.get(3), index);
                model.setValue("range", newone.get(5), index);
                model.setValue("oid", newone.get(4), index);
                model.setValue("pid", newone.get(6), index);
                list.add(index);
            }
        }

        // For example, rows 0 to 2 exist with row 1 selected, and two organizations are picked,
        // one matching row 0's oid and range. One row is appended at index 3, the set becomes {1,
        // 3}, and both rows end up selected.
        for (int t : rows
        ) {
            list.add(t);
        }
        // With nothing appended and nothing previously selected, there is nothing to select.
        if (list.size() == 0) {
            return;
        }
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list
        ) {
            rows[index++] = row;
        }
        // The set is a HashSet, so the focus row rows[0] is whichever index iteration yields
        // first, not necessarily a new row.
        eg.selectRows(rows, rows[0]);
    }
}
