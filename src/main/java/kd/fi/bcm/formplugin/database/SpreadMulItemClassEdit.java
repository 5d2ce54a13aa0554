/*
 * A multi-select basedata control built from an existing item-class control on the page. It copies
 * that control's key, field key, view and model, and takes its base entity from the model value
 * stored at the key plus "type".
 */
package kd.fi.bcm.formplugin.database;

import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.MulBasedataEdit;

/**
 * 表格单元格的多选成员 F7：借用页面上的多类别基础资料控件，成员实体取该控件的类别字段（控件键 + "type"）的值，
 * 点击时按设置的过滤打开多选列表
 */
public class SpreadMulItemClassEdit extends MulBasedataEdit {

	public SpreadMulItemClassEdit(ItemClassEdit itemClassEdit) {
		setKey(itemClassEdit.getKey());
		// When the source has no field key, its control key is used as the field key.
		setFieldKey(itemClassEdit.getFieldKey() == null ? itemClassEdit.getKey() : itemClassEdit.getFieldKey());
		setView(itemClassEdit.getView());
		setModel(itemClassEdit.getModel());
		Object type = itemClassEdit.getModel() == null ? null : itemClassEdit.getModel().getValue(itemClassEdit.getKey() + "type");
		// For key "mem" the entity is read from field "memtype"; if that value or the model is
		// null, the source control's own base entity id is used.
		setBaseEntityId(type != null ? type.toString() : itemClassEdit.getBaseEntityId());
	}
}
