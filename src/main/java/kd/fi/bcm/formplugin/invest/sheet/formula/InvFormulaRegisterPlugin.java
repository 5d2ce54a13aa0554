/*
 * Toolbar plugin that reloads the investment formula registry and shows a success notification
 * when the toolbar item keyed register is clicked.
 */
package kd.fi.bcm.formplugin.invest.sheet.formula;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.invest.sheet.formula.InvFormulaRegister;

/**
 * @description: 重新注册
 **/
public class InvFormulaRegisterPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Other toolbar items are ignored by this handler.
        if ("register".equals(evt.getItemKey())) {

            InvFormulaRegister.reloadRegister();
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("重新注册成功。", "InvFormulaRegisterPlugin_1", "fi-bcm-formplugin", new Object[0]));

        }
    }

}
