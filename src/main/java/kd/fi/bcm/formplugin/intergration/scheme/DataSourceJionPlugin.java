/*
 * Serves the modal join-field picker opened by DataSourceEditPlugin. Its combo options come from
 * the comboItems param when the record is created. OK and Cancel both return a map with joinfield
 * and rowIndex to the parent and close the form, but Cancel first clears joinfield so the parent
 * gets null.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class DataSourceJionPlugin extends AbstractBasePlugIn {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btn_cancel","btn_ok"});
    }

    @Override
    public void click(EventObject evt) {
        // Only btn_cancel and btn_ok are registered, so any other key reaching here is treated
        // like OK.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(key.equals("btn_cancel")){
            this.getModel().setValue("joinfield",null);
        }

        String joinfield = (String)this.getModel().getValue("joinfield");
        Map<String, Object> map = new HashMap<String,Object>(16);
        map.put("joinfield",joinfield);
        map.put("rowIndex",this.getView().getFormShowParameter().getCustomParams().get("rowIndex"));
        // rowIndex is echoed back unchanged from the custom params the parent passed in.
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<String> comboItems = (List<String>)customParams.get("comboItems");
        List<ComboItem> robotComboItems = new ArrayList<ComboItem>(16);
        for(String str:comboItems){
            String[] split = str.split(";");
            // Entries with no ';' are skipped. For example, "code;Code" becomes caption "code
            // Code" with value "code".
            if(split.length < 2){
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(split[0]+"  "+split[1]));
            comboItem.setValue(split[0]);
            robotComboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getView().getControl("joinfield");
        comboEdit.setComboItems(robotComboItems);
    }
}
