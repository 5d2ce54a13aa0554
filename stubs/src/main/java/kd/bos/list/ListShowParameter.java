// Stand-in for the platform's ListShowParameter (kd.bos.list): opens a list (or an F7 lookup list) of an entity.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showUsed;
    private boolean showApproved;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private List<Object> selectedRows = new ArrayList<>();
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private final List<String> custPlugins = new ArrayList<>();

    /** A list shown without a form id of its own opens on the platform's list page, bos_list. */
    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] pkIds) {
        selectedRows = new ArrayList<>(Arrays.asList(pkIds));
    }

    public void setSelectedRow(Object pkId) {
        selectedRows = new ArrayList<>();
        selectedRows.add(pkId);
    }

    /** Adds a plug-in (class name) to the list form opened. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setSelectedEntity(String entity) {
        setCustomParam("selectedEntity", entity);
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection rows) {
        selectedRows = new ArrayList<>(Arrays.asList(rows.getPrimaryKeyValues()));
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
