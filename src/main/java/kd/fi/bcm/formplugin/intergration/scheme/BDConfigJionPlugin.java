/*
 * Dialog that lets the user pick a join field from options supplied by the parent form and sends
 * the choice back. On new data it fills the joinfield combo from the comboItems custom parameter.
 * Either button then returns a map holding the selection, a cancel flag when cancelled, and the
 * caller's rowIndex and key, and closes the dialog.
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

public class BDConfigJionPlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_cancel", "btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Map<String, Object> map=new HashMap<>(16);
        if (key.equals("btn_cancel")) {
            // Cancelling clears the field first, so the joinfield value returned below is null.
            getModel().setValue("joinfield",null);
            map.put("cancel","1");
        }
        //将所选关联字段返回父页面
        String joinfield = (String) getModel().getValue("joinfield");
        map.put("joinfield",joinfield);
        // rowIndex and key are echoed back unchanged so the parent can tell which row and field
        // the result belongs to.
        map.put("rowIndex",getView().getFormShowParameter().getCustomParams().get("rowIndex"));
        map.put("key",getView().getFormShowParameter().getCustomParams().get("key"));
        this.getView().returnDataToParent(map);
        getView().close();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<String> comboItems = (List<String>) customParams.get("comboItems");
        List<ComboItem> robotComboItems = new ArrayList<>(16);
        for (String item : comboItems) {
            // Each entry is expected as value;caption. For example, "number;Code" gives value
            // number and caption "number  Code", while an entry without a second part is skipped.
            String[] split = item.split(";");
            if( split.length <2) {
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(split[0]+"  "+split[1]));
            comboItem.setValue(split[0]);
            robotComboItems.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("joinfield");
        comboEdit.setComboItems(robotComboItems);
    }

}
