/*
 * Runs a template picker dialog on top of TaskTplDistributionPlugin. The readonly and ishideSearch
 * parameters decide which controls are shown and editable. The iscycletable flag switches which
 * templates the tree lists. On OK the selected tree nodes are looked up as templates or cycle
 * tables, returned to the parent as id/number maps, and the dialog closes.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板选择插件
 */
public class TaskTemplateActTplF7Plugin extends TaskTplDistributionPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //是否只读
        boolean readonly = (Boolean) getFormCustomParam("readonly");
        //是否隐藏搜索
        Boolean isHideSearch = (Boolean) getFormCustomParam("ishideSearch");
        if (isHideSearch != null) {
            getView().setVisible(!isHideSearch, "searchap", "imageup", "imagedown");
        }
        //设置只读及可用性
        getView().setVisible(!readonly, "btnok");
        getView().setEnable(!readonly, "searchap", "temcatalogtree");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case "btnok":
                // 获取选择模板，关闭模态
                getView().returnDataToParent(getSelectedTemplate());
                getView().close();
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case "iscycletable":
                // Reloads the tree for the current model whenever the cycle-table flag is
                // switched.
                setTempalteDate2View(getModelId(), false);
                break;
            default:
        }
    }

    private List<Map<String,Object>> getSelectedTemplate() {
        TreeView treeView = getControl("temcatalogtree");
        // Tree node ids arrive as strings and are parsed to Long for the query.
        List<Long> ids = treeView.getTreeState().getSelectedNodes().stream().map(e -> Long.valueOf(e.get("id"))).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(ids)){
            return Collections.emptyList();
        }

        // The flag picks the data source: plain template query or TaskReportHelper's cycle-table
        // list.
        boolean iscycletable = isCycletable();

        DynamicObjectCollection queryResult;
        if (!iscycletable) {
            queryResult = queryTemplate(new QFilter("id", "in", ids));
        } else {
            queryResult = TaskReportHelper.getCycleTableList(getModelId(), ids, false);
        }

        List<Map<String,Object>> returnData=new ArrayList<>(queryResult.size());

        for (DynamicObject e : queryResult) {
            Map<String,Object> map=new HashMap<>(2);
            map.put("id",e.getLong("id"));
            map.put("number",e.getString("number"));
            // Each map carries the same flag so the parent knows which kind of template the ids
            // belong to.
            map.put("iscycletable",iscycletable);
            returnData.add(map);
        }
        return returnData;
    }

}
