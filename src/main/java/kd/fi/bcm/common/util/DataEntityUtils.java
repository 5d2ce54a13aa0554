/*
 * Adds a base-data reference field to a form's main entity type at runtime. When a panel is given,
 * it also adds an F7 edit control bound to the same key and base entity, so the new field can be
 * edited on the page.
 */
package kd.fi.bcm.common.util;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.field.BasedataEdit;

/**
 * 动态界面的实体与控件
 */
public class DataEntityUtils {

    private DataEntityUtils() {
    }

    /**
     * 在主实体上加一个引用 entityNumber 的基础资料字段 key（已有时不加），并在面板中放上它的 F7 控件
     */
    public static void addBasedataF7ToMainEntity(Container panel, MainEntityType mainEntityType, String key, String entityNumber,
            IDataModel model, IFormView view) {
        // Returning early when the key already exists keeps repeated calls from adding a second
        // property or a second control.
        if (mainEntityType.getProperties().containsKey(key)) {
            return;
        }
        BasedataProp prop = new BasedataProp();
        prop.setName(key);
        prop.setBaseEntityId(entityNumber);
        mainEntityType.addProperty(prop);
        // A null panel adds the entity property alone, with no visible control.
        if (panel != null) {
            BasedataEdit edit = new BasedataEdit();
            edit.setKey(key);
            // The control gets the view, the key and the base entity of the property, which links
            // the edit to the new field.
            edit.setView(view);
            edit.setBaseEntityId(entityNumber);
            panel.getItems().add(edit);
        }
    }
}
