/*
 * A check box element that builds both its runtime control and its design-time metadata.
 * getControl returns a FieldEdit keyed by the sign, while createFieldAp builds a FieldAp from
 * sign, name and the optional label direction, then passes it to customStyle. After the element is
 * deserialized with its page, customStyle is null until it is set again.
 */
package kd.fi.bcm.business.page.model;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 动态界面上的复选框元素：名称、标识，附带编码(如成员 id)、高度、标题方向与自定义样式
 */
public class CheckBox extends Element {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String number;
	private LocaleString height;
	private String labelDirection;
	/** 生成控件元数据时对其 FieldAp 追加的样式；不随页面序列化 */
	private transient Consumer<FieldAp> customStyle;

	public CheckBox(String name, String sign) {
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

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public LocaleString getHeight() {
		return height;
	}

	public void setHeight(LocaleString height) {
		this.height = height;
	}

	public String getLabelDirection() {
		return labelDirection;
	}

	public void setLabelDirection(String labelDirection) {
		this.labelDirection = labelDirection;
	}

	public void setCustomStyle(Consumer<FieldAp> customStyle) {
		this.customStyle = customStyle;
	}

	/**
	 * 复选框的控件元数据：标识、名称、标题方向，再套用自定义样式
	 */
	public FieldAp createFieldAp() {
		FieldAp ap = new FieldAp();
		ap.setKey(sign);
		ap.setName(new LocaleString(name));
		// Leaves the FieldAp's default label direction untouched when none was set.
		if (labelDirection != null) {
			ap.setLabelDirection(labelDirection);
		}
		if (customStyle != null) {
			// Runs last, so custom styling can override the key, name and direction set above.
			customStyle.accept(ap);
		}
		return ap;
	}
}
