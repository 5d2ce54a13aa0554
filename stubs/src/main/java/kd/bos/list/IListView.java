// Stand-in for the platform's IListView (kd.bos.list): a list page: the entity it lists and its selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void refresh();

    void clearSelection();
}
