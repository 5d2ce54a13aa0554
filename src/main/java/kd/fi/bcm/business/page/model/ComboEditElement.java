/*
 * A drop-down field element whose control is a ComboEdit keyed by the sign; the option list is
 * kept on the element, and getControl does not put it on the control.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 动态界面上的下拉字段元素
 */
public class ComboEditElement extends Element {

	private static final long serialVersionUID = 1L;

	private final String name;
	private List<ComboItem> items;

	public ComboEditElement(String sign, String name, List<ComboItem> items) {
		super(sign);
		this.name = name;
		// A null list becomes an empty one, so getItems starts non-null; setItems can still store
		// null.
		this.items = items == null ? new ArrayList<>() : items;
	}

	@Override
	public Control getControl(IFormView view) {
		ComboEdit edit = new ComboEdit();
		edit.setKey(sign);
		edit.setView(view);
		return edit;
	}

	@Override
	public String getName() {
		return name;
	}

	public List<ComboItem> getItems() {
		return items;
	}

	public void setItems(List<ComboItem> items) {
		this.items = items;
	}
}
