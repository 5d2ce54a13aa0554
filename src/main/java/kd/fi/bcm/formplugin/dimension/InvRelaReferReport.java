/*
 * Shows a read-only report of member combinations that the opening page passes in as the custom
 * parameter memCombs, one entry row per combination. Each combination is a semicolon-separated
 * string in the fixed order organization, scenario, period, year. The toolbar export turns the
 * grid's columns and rows into a spreadsheet and starts a download from the returned address.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

/**
 * 所有权引用报告
 *
 */
public class InvRelaReferReport extends AbstractBaseFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BAR_EXPORT = "bar_export";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // memCombs must be present; an empty list leaves the entry rows untouched.
        List<String> memCombs = (List<String>) this.getView().getFormShowParameter().getCustomParam("memCombs");
        if (memCombs.size() > 0) {
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            for (Iterator iterator = memCombs.iterator(); iterator.hasNext();) {
                String memComb = (String) iterator.next();

                // Strings that do not split into exactly four parts are skipped. For example,
                // A;B;C;D gives org A, scene B, period C and year D. A;B;C; is dropped, because
                // Java's split discards trailing empty parts and leaves three.
                String[] members = memComb.split(";");
                //组织;场景;期间;年度,顺序不可变
                if (members.length == 4) {
                    DynamicObject bizRow = this.getModel().getEntryEntity(ENTRY_ENTITY).addNew();
                    bizRow.set("org", members[0]);
                    bizRow.set("scene", members[1]);
                    bizRow.set("period", members[2]);
                    bizRow.set("year", members[3]);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BAR_EXPORT.equals(itemKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            int size = entryEntity.size();
            // An empty grid shows a tip and exports nothing.
            if (size == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("找不到要导出的数据，请检查后重试", "InvRelaReferReport_0", "fi-bcm-formplugin"));
                return;
            }
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();

            List<String> selectFieldList = new ArrayList<>(size);

            String[] captions = new String[fieldEdits.size()];
            // Captions and field names are filled in the same loop, so header i always belongs to
            // the value read from field i.
            for (int i = 0; i < fieldEdits.size(); i++) {
                IDataEntityProperty property = fieldEdits.get(i).getProperty();
                captions[i] = property.getDisplayName().getLocaleValue();
                selectFieldList.add(property.getName());
            }
            List<String[]> excelList = new ArrayList<>(size);
            int k;
            for (DynamicObject dynamicObject : entryEntity) {
                k = 0;
                String[] values = new String[fieldEdits.size()];
                // Values are read by property name in grid column order, one string array per
                // entry row.
                for (String filed : selectFieldList) {
                    values[k++] = dynamicObject.getString(filed);
                }
                excelList.add(values);
            }

            String title = ResManager.loadKDString("所有权引用报告", "MemberReferListPlugin_4", "fi-bcm-formplugin");
            ThreeTuple<String, String[], List<String[]>> exportTuple = new ThreeTuple<String, String[], List<String[]>>(title, captions, excelList);
            // When the export returns no address, no download is started.
            String url = ImportAndExportUtil.export(title, exportTuple);
            if (url != null) {
                downloadFile(url, "bcm_dimensionmanager", "3LAVRDIIQVD/");
            }
        }
    }
}
