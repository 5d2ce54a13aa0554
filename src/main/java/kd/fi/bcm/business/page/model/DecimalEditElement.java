/*
 * A numeric field element: getControl returns a plain FieldEdit keyed by the sign and bound to the
 * view, and getName supplies the label; the trailing-zero flag is stored on the element and is not
 * applied to that control.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * 动态界面上的数值字段元素：名称、标识（entityNumber 为取值的成员实体，数值字段不用），以及是否隐藏小数末尾的 0
 */
public class DecimalEditElement extends Element {

	private static final long serialVersionUID = 1L;

	private final String name;
	private boolean noDisplayScaleZero;

	public DecimalEditElement(String name, String sign, String entityNumber) {
		super(sign);
		this.name = name;
	}

	@Override
	public Control getControl(IFormView view) {
		FieldEdit edit = new FieldEdit();
		edit.setKey(sign);
		edit.setView(view);
		return edit;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
		this.noDisplayScaleZero = noDisplayScaleZero;
	}
}
