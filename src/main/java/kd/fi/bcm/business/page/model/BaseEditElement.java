/*
 * A single-select basedata field element. getControl returns a BasedataEdit bound to the member
 * entity given at construction and keyed by the element sign. Page also reads entityNumber to
 * register a basedata property of the same name on the form's data model.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/**
 * 动态界面上按成员实体选值（F7）的字段元素
 */
public class BaseEditElement extends Element {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String entityNumber;
	/** F7 显示的属性，如 "number,name" */
	private String displayProp;

	public BaseEditElement(String name, String sign, String entityNumber) {
		super(sign);
		this.name = name;
		this.entityNumber = entityNumber;
	}

	@Override
	public Control getControl(IFormView view) {
		BasedataEdit edit = new BasedataEdit();
		edit.setBaseEntityId(entityNumber);
		edit.setKey(sign);
		edit.setView(view);
		return edit;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getDisplayProp() {
		return displayProp;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}
}
