/*
 * A multi-select basedata field element: getControl returns a MulBasedataEdit bound to the
 * constructor's member entity and keyed by the sign. Page registers a basedata property only for
 * BaseEditElement, so a missing head field of this kind is added as a text property.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;

/**
 * 动态界面上按成员实体多选(多选 F7)的字段元素：名称、标识、成员实体与标题方向
 */
public class MultiBaseEditElement extends Element {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String entityNumber;
	private String labelDirection;

	public MultiBaseEditElement(String name, String sign, String entityNumber) {
		super(sign);
		this.name = name;
		this.entityNumber = entityNumber;
	}

	@Override
	public Control getControl(IFormView view) {
		MulBasedataEdit edit = new MulBasedataEdit();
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

	public String getLabelDirection() {
		return labelDirection;
	}

	/** 标题方向，如 "v" 为标题在上 */
	public void setLabelDirection(String labelDirection) {
		this.labelDirection = labelDirection;
	}
}
