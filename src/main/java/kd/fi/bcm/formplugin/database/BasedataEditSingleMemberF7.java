/*
 * A basedata field control that holds the settings a single-member picker needs: model, dimension,
 * member-tree entity, filters and extra custom data. When a callback plugin class is set, click
 * opens its own modal selection form with these settings as custom parameters and hands the result
 * to that plugin through a close callback keyed by the control key. Without a callback class it
 * falls back to the standard basedata F7. setEntity keeps the entity field and the control's base
 * entity id in step. Most other fields are plain holders read by callers.
 */
package kd.fi.bcm.formplugin.database;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;

/**
 * 维度单成员F7：按体系、维度选成员；成员树实体即查找的实体
 */
public class BasedataEditSingleMemberF7 extends BasedataEdit {

	private long modelId;
	private long dimId;
	private String dimNumber;
	private String entity;
	/**
	 * Defaults to COMMON until a caller sets another type.
	 */
	private SingleF7TypeEnum type = SingleF7TypeEnum.COMMON;
	private String f7Name;
	private int f7Value;
	private String f7title;
	private boolean onlyReturnId;
	private String entryKey;
	private String callBackClassName;
	private QFilter customFilter;
	private Map<String, Object> customData;
	/**
	 * One final instance per control; callers change its content through __setValue instead of
	 * replacing the object.
	 */
	private final SearchFilter searchFilter = new SearchFilter();

	/**
	 * 模糊搜索时输入的文本
	 */
	public static class SearchFilter {

		private Object value;

		public Object getValue() {
			return value;
		}

		public void __setValue(Object value) {
			this.value = value;
		}
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public long getDimId() {
		return dimId;
	}

	public void setDimId(long dimId) {
		this.dimId = dimId;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public String getEntity() {
		return entity;
	}

	/**
	 * 成员树实体，F7 在其中查找成员
	 */
	public void setEntity(String entity) {
		this.entity = entity;
		// Also sets the base entity id, so the standard path through super.click searches the same
		// entity that the custom form receives.
		setBaseEntityId(entity);
	}

	public SingleF7TypeEnum getType() {
		return type;
	}

	public void setType(SingleF7TypeEnum type) {
		this.type = type;
	}

	public String getF7Name() {
		return f7Name;
	}

	public void setF7Name(String f7Name) {
		this.f7Name = f7Name;
	}

	/**
	 * 维度序号
	 */
	public int getF7Value() {
		return f7Value;
	}

	public void setF7Value(int f7Value) {
		this.f7Value = f7Value;
	}

	public String getF7title() {
		return f7title;
	}

	public void setF7title(String f7title) {
		this.f7title = f7title;
	}

	public boolean isOnlyReturnId() {
		return onlyReturnId;
	}

	public void setOnlyReturnId(boolean onlyReturnId) {
		this.onlyReturnId = onlyReturnId;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	public String getCallBackClassName() {
		return callBackClassName;
	}

	public void setCallBackClassName(String callBackClassName) {
		this.callBackClassName = callBackClassName;
	}

	public QFilter getCustomFilter() {
		return customFilter;
	}

	public void setCustomFilter(QFilter customFilter) {
		this.customFilter = customFilter;
	}

	public Map<String, Object> getCustomData() {
		return customData;
	}

	public void setCustomData(Map<String, Object> customData) {
		this.customData = customData;
	}

	public SearchFilter getSearchFilter() {
		return searchFilter;
	}

	/**
	 * 给了回调插件时：打开成员选择界面（表单 formId，缺省 bcm_singlemember），按体系、维度与自定义过滤列出成员，
	 * 选中的成员不写入字段，经关闭回调（actionId 为控件 key）交给回调插件；否则按基础资料 F7 选值
	 */
	@Override
	public void click(int row) {
		// With no callback class the selection is handled entirely by the inherited basedata F7.
		if (callBackClassName == null) {
			super.click(row);
			return;
		}
		FormShowParameter param = new FormShowParameter();
		// A null formId falls back to bcm_singlemember, whose plugin reads the parameters set
		// below.
		param.setFormId(formId == null ? "bcm_singlemember" : formId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(f7title);
		// The status is applied only when set, otherwise the form keeps its own default.
		if (status != null) {
			param.setStatus(status);
		}
		// customData is copied first, so the fixed keys set afterwards (entity, modelId, dimId,
		// f7Value, customFilter) overwrite any same-named entries.
		if (customData != null) {
			param.getCustomParams().putAll(customData);
		}
		param.setCustomParam("entity", entity);
		param.setCustomParam("modelId", modelId);
		// The model id is passed under both modelId and KEY_MODEL_ID, so a form reading either key
		// finds it.
		param.setCustomParam("KEY_MODEL_ID", modelId);
		param.setCustomParam("dimId", dimId);
		param.setCustomParam("f7Value", f7Value);
		if (customFilter != null) {
			// The filter is sent as a string; SingleMemberF7Plugin rebuilds it with
			// QFilter.fromSerializedString and ANDs it into its own filter.
			param.setCustomParam("customFilter", customFilter.toSerializedString());
		}
		// The action id is the control key, which lets the callback plugin tell which control the
		// returned member belongs to.
		param.setCloseCallBack(new CloseCallBack(callBackClassName, getKey()));
		view.showForm(param);
	}

	/**
	 * Read by click: formId picks the selection form and status its operation status.
	 */
	private String formId;
	private OperationStatus status;

	/**
	 * 成员选择界面的表单
	 */
	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	/**
	 * Only stored and returned here; click does not send it to the selection form.
	 */
	private boolean displayAllFyOrPeriodMemb;

	/**
	 * 年度、期间维度显示全部成员（否则只显示体系启用范围内的成员）
	 */
	public boolean isDisplayAllFyOrPeriodMemb() {
		return displayAllFyOrPeriodMemb;
	}

	public void setDisplayAllFyOrPeriodMemb(boolean displayAllFyOrPeriodMemb) {
		this.displayAllFyOrPeriodMemb = displayAllFyOrPeriodMemb;
	}

	/**
	 * Only stored and returned here; click does not pass these to the selection form.
	 */
	private java.util.List<String> systemVariables;

	/**
	 * 成员选择中可选的系统变量（编码，如 RelateEntity）
	 */
	public java.util.List<String> getSystemVariables() {
		return systemVariables;
	}

	public void setSystemVariables(java.util.List<String> systemVariables) {
		this.systemVariables = systemVariables;
	}
}
