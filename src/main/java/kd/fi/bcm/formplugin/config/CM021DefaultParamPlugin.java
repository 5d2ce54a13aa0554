/*
 * Extends the default parameter-setting edit form with an entry grid of organization or
 * user-defined members, each with a range value. On new data it refills the grid from the saved
 * JSON "entryentity" array, or hides the add controls when there is no model id. The "addrow"
 * toolbar item or button opens a member picker, and the rows it returns are appended without
 * duplicates and then selected. On save, getCustomParams writes the grid back as a list of maps
 * under "entryentity". The entity F7 is limited to enabled, non-exchange-rate members of the
 * current model, and "syncrptcommit" is editable only while "config" is true.
 */
package kd.fi.bcm.formplugin.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.DefaultParamSetEditPlugin;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class CM021DefaultParamPlugin extends DefaultParamSetEditPlugin implements BeforeF7SelectListener {
    /**
     * "addrow" is reached either as a toolbar item or as a plain control click, so both listeners
     * lead to showSelectOrgView.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        //成员录入器
        BasedataEdit orgedit = (BasedataEdit) this.getControl("entity");
        orgedit.addBeforeF7SelectListener(this);
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addrow".equals(key)) {
            showSelectOrgView();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Limits the entity F7 to members of the current model with enable = "1" and
        // isexchangerate = "0".
        QFilter qf = new QFilter("model", "=", getModelId()).and("enable", "=", "1");
        qf.and("isexchangerate", "=", "0");
        listShowParameter.getListFilterParameter().setFilter(qf);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("addrow".equals(key)) {
            showSelectOrgView();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model id of 0 means no model is set: the add controls are hidden and the grid is not
        // refilled.
        if (0L == this.getModelId()){
            this.getView().setVisible(false,"addrow","advcontoolbarap");
        }else {
            buildEntryEntity();
        }
        // Runs in both branches so the switch state matches the initial "config" value.
        setControlStyle((Boolean) this.getModel().getValue("config"));
    }

    private void setControlStyle(Boolean config) {
        // Forms without a "syncrptcommit" property skip the switch handling.
        if (this.getModel().getProperty("syncrptcommit") == null) {
            return;
        }
        // A null "config" counts as false; when it is off, the value is also forced to false so a
        // disabled switch cannot stay true.
        boolean flag = (config != null && config);
        this.getView().setEnable(flag, "syncrptcommit");
        if (!flag) {
            this.getModel().setValue("syncrptcommit", false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("config".equals(e.getProperty().getName())) {
            // Takes the new value from the first change-set entry.
            setControlStyle((Boolean) e.getChangeSet()[0].getNewValue());
        }
    }
    @SuppressWarnings("rawtypes")
    private void buildEntryEntity() {
        // Reads the saved array for this model and parameter number; if it is missing or empty,
        // the grid stays empty.
        JSONArray entryentity = (JSONArray) ParamSettingServiceHelper.getJsonChildKey(getModelId(), getParamSettingModel().getNumber(), "entryentity");
        if (CollectionUtils.isNotEmpty(entryentity)) {
            for (Object object : entryentity){
                //此处需要把JSONArray内部的对象元素转换下
                if (!(object instanceof  JSONObject)){
                    continue;
                }
                long entityId = ((JSONObject) object).getLong("entity");
                // The member is resolved from the cache by stored id and type; a member deleted
                // since saving gives the not-found node and the entry is skipped.
                IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), ((JSONObject) object).getString("basedatatype"),entityId);
                if (node == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }
                int row = this.getModel().createNewEntryRow("entryentity");
                // Builds an unsaved object of the stored base-data type that carries only the
                // cached id and number, and sets it on the entity field.
                DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(((JSONObject) object).getString("basedatatype"));
                entity.set("id", node.getId());
                entity.set("number",node.getNumber());
                this.getModel().setValue("rangevalue",((JSONObject) object).getLong("rangevalue"),row);
                this.getModel().setValue("basedatatype",((JSONObject) object).getString("basedatatype"),row);
                this.getModel().setValue("orgname",node.getName(),row);
                this.getModel().setValue("entity",entity,row);
            }
        }
    }


    private void showSelectOrgView() {
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getParamSettingModel().getModelId()));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "RptParamConfigPlugin_0", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("isHiddenLocalradio",Boolean.TRUE.toString());
        formShowParameter.setCustomParam("isFilterRateScheme", true);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity("entryentity");
        if ("selectmember".equals(actionId) && (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection)) {
            selectOrgMember(olddoc, (DynamicObjectCollection) closedCallBackEvent.getReturnData());
        }
    }
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = this.getModel();

        // Row indexes to select afterward: rows added here plus rows already selected, kept in a
        // set so an overlap counts once.
        Set<Integer> list = new HashSet<>(16);
        EntryGrid eg = this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        for (DynamicObject newone : newdoc) {
            boolean duplicate = olddoc.stream().anyMatch(oldone -> {
                // The returned rows are read by position: 4 is an entity member id, 6 a
                // user-defined member id, 5 the range value and 3 the name. For example, id 101
                // with range 2 is skipped when an existing row has entity.id "101" and an equal
                // rangevalue, while the same id with range 3 is added.
                Object id = LongUtil.isvalidLong(newone.get(4)) ? newone.get(4) : newone.get(6);
                return LongUtil.isvalidLong(id) && Objects.equals(id.toString(), oldone.getString("entity.id"))
                        && Objects.equals(newone.get(5), oldone.get("rangevalue"));
            });
            if (duplicate) {
                continue;
            }
            int index = model.createNewEntryRow("entryentity");
            model.setValue("rangevalue", newone.get(5), index);
            model.setValue("orgname", newone.get(3), index);
            // An entity id takes priority over a user-defined id; a row with neither gets a name
            // and range but no type or entity.
            if (LongUtil.isvalidLong(newone.get(4))) {
                model.setValue("basedatatype", "bcm_entitymembertree", index);
                model.setValue("entity", newone.get(4), index);
            } else if (LongUtil.isvalidLong(newone.get(6))) {
                model.setValue("basedatatype", "bcm_userdefinedmembertree", index);
                model.setValue("entity", newone.get(6), index);
            }
            list.add(index);
        }
        for (int t : rows) {
            list.add(t);
        }
        // With nothing added and nothing selected, the selection is left as it was.
        if (list.size() == 0) {
            return;
        }
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        // The focused row is whichever index comes first in the set's iteration order.
        eg.selectRows(rows, rows[0]);
    }


    @Override
    protected PsResultModel getCustomParams() {
        // An empty grid returns the parent result untouched, so no "entryentity" key is added.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)){
            return super.getCustomParams();
        }
        PsResultModel  customParams =  super.getCustomParams();
        Object params = customParams.getParams();
        // Only Map-shaped params are extended; any other shape is returned as the parent built it.
        if (params instanceof Map ) {
            customParam((Map<String, Object>) params);
        }
        return customParams;
    }

    protected void customParam(Map<String, Object> params){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Map<String, Object>> list = new ArrayList<>();
        entryEntity.forEach(dy -> {
            Map<String,Object> map = new HashMap<>();
            // Saves the "entity", "basedatatype" and "rangevalue" keys that buildEntryEntity reads
            // back, using the entity field's stored id.
            map.put("entity",dy.get("entity_id"));
            map.put("basedatatype",dy.get("basedatatype"));
            map.put("rangevalue",dy.get("rangevalue"));
            list.add(map);
        });
        //自定义参数
        params.put("entryentity", list);
    }
}
