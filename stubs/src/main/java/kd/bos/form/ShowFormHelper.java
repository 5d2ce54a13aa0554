// Stand-in for the platform's ShowFormHelper (kd.bos.form): builds the parameter of a lookup list of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /** f7Type 0: a list; showTree: the list has its tree panel (not shown by the stand-in). */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Type, boolean showTree) {
        return createShowListForm(entity, multiSelect);
    }
}
