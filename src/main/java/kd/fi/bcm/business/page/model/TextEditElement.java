/*
 * A text field element whose control is a TextEdit keyed by the sign. The entity given at
 * construction is only stored and returned through getEntityNumber and getEntity; it is not bound
 * to the control. Width and lock use fields declared here, so their accessors read and write these
 * copies in place of Element's.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

/**
 * 动态界面上的文本（或按成员实体选值的）字段元素：名称、标识与成员实体，以及编辑样式、宽度、锁定与对齐
 */
public class TextEditElement extends Element {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String entityNumber;
	private int editStyle;
	private LocaleString width;
	private String lock;
	private String fieldTextAlign;
	/**
	 * textAlign is kept separately from fieldTextAlign, and both are set only through the setters
	 * below.
	 */
	private String textAlign;

	public TextEditElement(String name, String sign, String entityNumber) {
		super(sign);
		this.name = name;
		this.entityNumber = entityNumber;
	}

	@Override
	public Control getControl(IFormView view) {
		TextEdit edit = new TextEdit();
		edit.setKey(sign);
		edit.setView(view);
		return edit;
	}

	public String getName() {
		return name;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	/** 构造时给的实体（成员实体或维度 id） */
	public String getEntity() {
		// Returns the same value as getEntityNumber.
		return entityNumber;
	}

	public int getEditStyle() {
		return editStyle;
	}

	public void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}

	public LocaleString getWidth() {
		return width;
	}

	public void setWidth(LocaleString width) {
		this.width = width;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}

	public void setFieldTextAlign(String fieldTextAlign) {
		this.fieldTextAlign = fieldTextAlign;
	}

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	/**
	 * Color, custom style and visibility have setters only in this class.
	 */
	private String color;

	/** 字段的前景色，如 "#5582f3" */
	public void setColor(String color) {
		this.color = color;
	}

	/** 生成控件元数据时对其控件（FieldAp）追加的样式；不随页面序列化 */
	private transient java.util.function.Consumer<kd.bos.metadata.form.ControlAp> customStyle;

	public void setCustomStyle(java.util.function.Consumer<kd.bos.metadata.form.ControlAp> customStyle) {
		this.customStyle = customStyle;
	}

	private String visible;

	/** 在哪些状态下可见（如 "new,edit,view"），空串为都不可见 */
	public void setVisible(String visible) {
		this.visible = visible;
	}
}
