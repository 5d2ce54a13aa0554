/*
 * Lists a model's business data mapping entries in a grid and returns the ids of the rows the user
 * picks. On creation, it loads the bcm_bdmapping records for the modelId custom parameter and
 * takes the entries of the first one. It copies each entry's id, custom name, and the number and
 * name of its config and dimension into grid rows. Pressing btn_ok collects the ids of the
 * selected rows, hands the list back to the opening form and closes the view.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PubMappingSelectPlugin extends AbstractBasePlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The custom param is cast to Long, so the caller has to pass modelId as a Long value.
        Long modelId = (Long) customParams.get("modelId");

        DynamicObject[] mappingSets = BusinessDataServiceHelper.load("bcm_bdmapping",
                "entryentity.id, entryentity.cusname, entryentity.config,entryentity.dimension", new QFilter[]{new QFilter("model", QCP.equals, modelId)});
        if(mappingSets == null || mappingSets.length == 0){
            return;
        }
        // Only the first loaded record is used, even when several records match the model.
        DynamicObjectCollection entryentity = mappingSets[0].getDynamicObjectCollection("entryentity");
        if(entryentity == null || entryentity.size() == 0){
            return;
        }

        // This creates size minus one rows, so the rows filled below reach index size-1 only
        // because the grid already holds one row; for example, 4 entries add 3 rows.
        int moreRow= entryentity.size()-1;
        if(moreRow>0){
            this.getModel().batchCreateNewEntryRow("entryentity", moreRow);
        }

        for(int i=0;i<entryentity.size();i++){
            // Grid row i mirrors entry i; config supplies the source number and name, and
            // dimension supplies the target number and name.
            this.getModel().setValue("id", ((DynamicObject)entryentity.get(i)).getLong("id"), i);
            this.getModel().setValue("cusname", (((DynamicObject)entryentity.get(i)).getString("cusname")), i);
            this.getModel().setValue("srcnumber", ((DynamicObject)entryentity.get(i)).getDynamicObject("config").getString("number"), i);
            this.getModel().setValue("srcname", ((DynamicObject)entryentity.get(i)).getDynamicObject("config").getString("name"), i);
            this.getModel().setValue("tarnumber", ((DynamicObject)entryentity.get(i)).getDynamicObject("dimension").getString("number"), i);
            this.getModel().setValue("tarname", ((DynamicObject)entryentity.get(i)).getDynamicObject("dimension").getString("name"), i);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_ok"});
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                EntryGrid toEntryGrid = this.getView().getControl("entryentity");
                int[] selectRows = toEntryGrid.getSelectRows();
                // With nothing selected, a tip is shown and the view stays open.
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                List<Long> ids = new ArrayList<>(16);
                // Ids are collected in selection order, and 16 is only the list's starting
                // capacity.
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject toSelectEntryobj = this.getModel().getEntryRowEntity("entryentity", selectRows[i]);
                    ids.add(toSelectEntryobj.getLong("id"));
                }
                // The parent receives a List<Long> of the selected entry ids.
                this.getView().returnDataToParent(ids);
                this.getView().close();
        }
    }
}
