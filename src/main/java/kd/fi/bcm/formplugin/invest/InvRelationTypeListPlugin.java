/*
 * Runs the list of share-ratio relation types. The delete toolbar item disables the selected
 * records instead of removing them. The list filter shows only enabled records, so disabled ones
 * leave the list after the view is updated. Rows are ordered by category, then sequence, then
 * number.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 股比关系类型列表
 *
 */
public class InvRelationTypeListPlugin extends AbstractBaseListPlugin {

    private static final String DELETE = "delete";
    private static final String BILL = "billlistap";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (DELETE.equals(itemKey)) {
            BillList control = this.getControl(BILL);
            ListSelectedRowCollection selectedRows = control.getSelectedRows();
            // With nothing selected, an error notification is shown and no records are loaded or
            // saved.
            if (selectedRows.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("请选择至少一条记录。",
                        "InvRelationTypeListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_invrelatype");
            // Loads the full bcm_invrelatype records for the selected keys, so the status change
            // is saved on complete objects.
            Object[] load = BusinessDataReader.load(primaryKeyValues, dataEntityType);
            // 删除即停用，不做物理删除
            for (Object o : load) {
                DynamicObject dy = (DynamicObject) o;
                dy.set("status", InvRelationTypeConstant.StatusEnum.DISABLE.getCode());
            }
            BusinessDataWriter.save(dataEntityType, load);
            // Refreshing lets the enabled-only filter drop the rows just disabled.
            getView().updateView();
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // Records with any status other than enabled are hidden, including those disabled through
        // delete.
        QFBuilder qfBuilder = new QFBuilder("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode());
        List<QFilter> qFilters = e.getQFilters();
        qFilters.addAll(qfBuilder.toList());
        // Sorts by category first, so static and dynamic types are grouped, then by sequence and
        // number within each group.
        e.setOrderBy(String.join(",", "categorized", "seqfield", "number"));
    }

    /**
     * The empty body means the base class's double-click handling does not run.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    /**
     * The empty body means the base class's hyperlink handling does not run.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

    }

}
