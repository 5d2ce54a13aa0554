// Stand-in for the sibling base library's member F7 page (forms bcm_memberf7 / bcm_memberf8): shows the dimension's member tree
// (tree builder of the F7 parameter) and the members that pass the parameter's filters; a parameter that shows views offers the
// view (consolidation scheme) field, changing it reloads the members of that view; a parameter that shows custom properties
// fills propertytree (the custom properties and their values); OK returns the picked rows
// (ListSelectedRowCollection: id, number, name) to the opener.
package kd.epm.epbs.formplugin.member.f7;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class MemberF7ListPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        AbstractMemberF7Parameter param = NewF7Utils.getF7Parameter(getView());
        getPageCache().put(NewF7Utils.F7_PARAMETER, ObjectSerialUtil.toByteSerialized(param));
        getView().setVisible(param.isShowView(), "view");
        getView().setEnable(param.isEnableView(), "view");
        load(param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("view".equals(e.getProperty().getName())) {
            AbstractMemberF7Parameter param = getParameter();
            DynamicObject view = (DynamicObject) e.getChangeSet()[0].getNewValue();
            param.setViewId(view == null ? 0L : view.getLong("id"));
            getPageCache().put(NewF7Utils.F7_PARAMETER, ObjectSerialUtil.toByteSerialized(param));
            load(param);
        }
    }

    private AbstractMemberF7Parameter getParameter() {
        return (AbstractMemberF7Parameter) ObjectSerialUtil.deSerializedBytes(getPageCache().get(NewF7Utils.F7_PARAMETER));
    }

    private void load(AbstractMemberF7Parameter param) {
        TreeView tree = getControl("treeview");
        tree.deleteAllNodes();
        tree.addNodes(param.getTreeBuilder(param).buildTree());
        if (param.isShowCustomProperty() && param.canShowCustomProperty()) {
            TreeView propertyTree = getControl("propertytree");
            propertyTree.deleteAllNodes();
            propertyTree.addNodes(param.getCustomPropertyTreeBuilder(param).buildTree());
        }
        getModel().deleteEntryData(ENTRY);
        DynamicObjectCollection members = QueryServiceHelper.query(param.getEntityNumber(), "id,number,name", param.buildFilters(false),
                param.getOrderBy() == null ? "longnumber" : param.getOrderBy());
        Set<Long> selectIds = param.getSelectIds();
        int[] selected = new int[members.size()];
        int count = 0;
        for (int i = 0; i < members.size(); i++) {
            DynamicObject member = members.get(i);
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("memberid", member.getLong("id"), row);
            getModel().setValue("number", member.getString("number"), row);
            getModel().setValue("name", member.getString("name"), row);
            if (selectIds != null && selectIds.contains(member.getLong("id"))) {
                selected[count++] = row;
            }
        }
        if (count > 0) {
            this.<EntryGrid>getControl(ENTRY).selectRows(java.util.Arrays.copyOf(selected, count), selected[0]);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(key)) {
            getView().close();
            return;
        }
        int[] rows = this.<EntryGrid>getControl(ENTRY).getSelectRows();
        if (rows.length == 0) {
            getView().showTipNotification("请选择成员。");
            return;
        }
        if (rows.length > 1 && !getParameter().isMultiSelect()) {
            getView().showTipNotification("只能选择一个成员。");
            return;
        }
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int row : rows) {
            ListSelectedRow selectedRow = new ListSelectedRow(getModel().getValue("memberid", row));
            selectedRow.setNumber((String) getModel().getValue("number", row));
            selectedRow.setName((String) getModel().getValue("name", row));
            selected.add(selectedRow);
        }
        getView().returnDataToParent(selected);
        getView().close();
    }
}
