/*
 * Backs a formula-editing form with two currency pickers: a required source currency tied to the
 * process dimension and an optional target currency tied to the currency dimension.
 * addFieldToMemberpanel adds both as combo fields, onGetControl binds them to ComboEdit controls,
 * and addFormulaParam turns their values into quoted formula arguments. dealmembValues does the
 * reverse, mapping member numbers parsed from an existing formula back to combo keys. Choosing
 * item "6" in either combo opens that dimension's member picker, and closedCallBack then either
 * restores the value cached in the page cache under "oldkey" or adds a hidden item for the picked
 * member.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvCurrencyType;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.formula.VFormulaPlugin;

/**
 * Description: 投资汇率取数公式插件
 */
public class InvExcRateFormulaPlugin extends VFormulaPlugin {
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	private static final String COMBO_CURRENCY_SRC = "combo_currency_src";
	private static final String COMBO_CURRENCY_TAR = "combo_currency_tar";
	private static final String NUMBER = "number";
	private static final String MODEL = "model";
	private static final String IS_DRAFT = "is_draft";
	public static final String IS_COMMONPAPER = "is_commonpaper";
	private static final String PRE_FIX="$";
	// 币种联动,key是combo的key,value对应维度实体
	private Map<String, String> keyToEntity = new LinkedHashMap<String, String>(16);
	private Map<String, String> keyToName = new HashMap<String, String>(16);

	/**
	 * Inverse of keyToEntity, used by closedCallBack to find which combo a picker's action id
	 * belongs to.
	 */
	private Map<String, String> entityToKey = new HashMap<String, String>(16);

	public InvExcRateFormulaPlugin() {
		keyToEntity.put(COMBO_CURRENCY_SRC, "bcm_processmembertree");
		keyToEntity.put(COMBO_CURRENCY_TAR, "bcm_currencymembertree");
		entityToKey.put("bcm_processmembertree", COMBO_CURRENCY_SRC);
		entityToKey.put("bcm_currencymembertree", COMBO_CURRENCY_TAR);
		keyToName.put(COMBO_CURRENCY_SRC, ResManager.loadKDString("原币", "InvVFormulaPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
		keyToName.put(COMBO_CURRENCY_TAR,
				ResManager.loadKDString("目标币", "InvVFormulaPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setEnableLock();
	}

	/**
	 * Only the custom parameter value "C" locks the form; absent or any other value leaves confirm
	 * and both combos editable.
	 */
	private void setEnableLock() {
		if (this.getFormCustomParam("enable") != null) {
			String enableStatus = (String) this.getFormCustomParam("enable");
			if ("C".equals(enableStatus)) {
				getView().setEnable(false, new String[] { "confirm" });
				for (String k : keyToEntity.keySet()) {
					getView().setEnable(false, new String[] { k });
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() != null && args.getSource() instanceof FormOperate) {
			final FormOperate source = (FormOperate) args.getSource();
			if ("confirm".equals(source.getOperateKey())) {
				// Runs before the confirm operation proceeds, so an empty source currency aborts
				// it with an exception instead of producing a formula.
				mustInputCheck();
			}
		}

	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		// Both combos are added to the panel at runtime, so each needs a ComboEdit bound to this
		// view and model before the form can read or update it.
		if (keyToEntity.containsKey(e.getKey())) {
			final ComboEdit edit = new ComboEdit();
			edit.setKey(e.getKey());
			edit.setFieldKey(e.getKey());
			edit.setView(this.getView());
			edit.setModel(this.getModel());
			e.setControl(edit);
		} else if ("bcm_processmembertree".equals(e.getKey()) && e.getControl() instanceof BasedataEditSingleMemberF7) {
			final BasedataEditSingleMemberF7 processF7 = (BasedataEditSingleMemberF7) e.getControl();
			// The process picker only lists members whose long number starts with "Process!TCF!".
			processF7.setCustomFilter(new QFilter("longnumber", "like", "Process!TCF!%"));
		} else if ("bcm_currencymembertree".equals(e.getKey()) && e.getControl() instanceof BasedataEditSingleMemberF7) {
			final BasedataEditSingleMemberF7 processF7 = (BasedataEditSingleMemberF7) e.getControl();
			// The currency picker excludes these fixed members by number, leaving only concrete
			// currency members to choose.
			processF7.setCustomFilter(new QFilter(NUMBER, "not in", new String[]{"Currency","EC","PC","DC","OC"}));
		}
	}
	
	@Override
	public void addFieldToMemberpanel(final FieldsetPanelAp fieldsetpanelap, final Style style) {
		super.addFieldToMemberpanel(fieldsetpanelap, style);
		// 为每个币种字段构造下拉编辑器
		for (String key : keyToEntity.keySet()) {
			final FieldAp f7Field = new FieldAp();
			f7Field.setName(new LocaleString(keyToName.get(key)));
			f7Field.setKey(key);
			f7Field.setFieldId(key);
			f7Field.setLabelDirection("v");
			f7Field.setStyle(getWideStyle());
			final ComboField comboField = new ComboField();
			comboField.setKey(key);
			final List<ComboItem> comboItems = getCurrencyComboItems();
			comboField.setItems(comboItems);
			// Each combo starts on item "1"; only the source combo is marked must-input, matching
			// the check in mustInputCheck.
			comboField.setDefValue("1");
			comboField.setName(new LocaleString(keyToName.get(key)));
			// 目标币为选填
			comboField.setMustInput(COMBO_CURRENCY_SRC.equals(key));
			f7Field.setField(comboField);
			// Fires update events so a choice reaches propertyChanged, which is what opens the
			// member picker for item "6".
			f7Field.setFireUpdEvt(true);
			fieldsetpanelap.setHeight(new LocaleString("100%"));
			fieldsetpanelap.getItems().add(f7Field);
		}

	}

	/**
	 * The item set depends on the is_commonpaper custom parameter: common papers get two
	 * current-entity items plus "6", others get items "1" to "6". Item "6" in both sets is the
	 * entry that triggers member selection.
	 */
	public List<ComboItem> getCurrencyComboItems() {
		List<ComboItem> comboItems = Lists.newArrayList();
		if (Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_COMMONPAPER))
				) {
			final ComboItem item1 = new ComboItem(1, new LocaleString(InvCurrencyType.CURENTITYEC.getDesc()),
					InvCurrencyType.CURENTITYEC.getType());
			final ComboItem item2 = new ComboItem(2, new LocaleString(InvCurrencyType.CURENTITYPC.getDesc()),
					InvCurrencyType.CURENTITYPC.getType());
			final ComboItem item3 = new ComboItem(3, new LocaleString(InvCurrencyType.MEMBER.getDesc()),
					"6");
			comboItems.add(item1);
			comboItems.add(item2);
			comboItems.add(item3);
		} else {// 非共同底稿
			final ComboItem item1 = new ComboItem(1, new LocaleString(InvCurrencyType.HOLDEREC.getDesc()),
					"1");
			final ComboItem item2 = new ComboItem(2, new LocaleString(InvCurrencyType.HOLDERPC.getDesc()),
					"2");
			final ComboItem item3 = new ComboItem(3, new LocaleString(InvCurrencyType.SHAREHOLDEREC.getDesc()),
					"3");
			final ComboItem item4 = new ComboItem(4, new LocaleString(InvCurrencyType.SHAREHOLDERPC.getDesc()),
					"4");
			comboItems.add(item1);
			comboItems.add(item2);
			comboItems.add(item3);
			comboItems.add(item4);
			ComboItem item5 = new ComboItem(5, new LocaleString(InvCurrencyType.COMMONFATHEREC.getDesc()),
					"5");
			comboItems.add(item5);
			final ComboItem item6 = new ComboItem(6, new LocaleString(InvCurrencyType.MEMBER.getDesc()),
					"6");
			comboItems.add(item6);
		}
		return comboItems;
	}

	@Override
	public void addFormulaParam(final StringBuffer formula) {
		super.addFormulaParam(formula);
		final String keyCYSrc = (String) getModel().getValue(COMBO_CURRENCY_SRC);
		// Example: source key "1" on a non-draft form appends ,"<process short
		// number>.HOLDERORGEC"; a picked member stored as "USDnum" appends ,"<process short
		// number>.USD".
		String cySrcParam = DimTypesEnum.PROCESS.getShortNumber()+ "." + getCYComboMembNumber(keyCYSrc);
		formula.append(",\"");
		formula.append(cySrcParam);
		formula.append('"');

		final String keyCYTar = (String) getModel().getValue(COMBO_CURRENCY_TAR);
		// The target argument is appended only when a target value is present, so a formula may
		// carry one or two currency arguments.
		if (StringUtils.isNotEmpty(keyCYTar)) {
			String cyTarParam = DimTypesEnum.CURRENCY.getShortNumber() + "." + getCYComboMembNumber(keyCYTar);
			formula.append(",\"");
			formula.append(cyTarParam);
			formula.append('"');
		}
	}

	/**
	 * Reverse of getCYComboKey. Fixed keys map to symbolic codes, prefixed with "$" when is_draft
	 * is true; any other key is taken to be a member number plus the three-character "num" suffix
	 * added by rebuildComboEdit, so "USDnum" becomes "USD".
	 */
	private String getCYComboMembNumber(final String key) {
		String prefix="";
		if (Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DRAFT))
				) {
			prefix=PRE_FIX;
		}
		switch (key) {
		case "1":
			return prefix+"HOLDERORGEC";
		case "2":
			return prefix+"HOLDERORGPC";
		case "3":
			return prefix+"INVESTORGEC";
		case "4":
			return prefix+"INVESTORGPC";
		case "5":
			return prefix+"COMMONORGEC";
		case "10":
			return prefix+"CURENTITYEC";
		case "11":
			return prefix+"CURENTITYPC";
		default:
			// 其他是有效成员编码，去掉末尾的num
			return key.substring(0, key.length() - 3);
		}
	}
	
	@Override
	public void dealmembValues(Map<String, String> membValues) {
		// Works on the member values parsed from an existing formula, keyed by dimension short
		// number; an empty map leaves the combos untouched.
		super.dealmembValues(membValues);
		if (membValues.isEmpty()) {
			return;
		}
		// 汇率类型'7'表示币种成员。
		Predicate<String> iscyMember = args -> "7".equals(args);
		String cyNumTar = (String) membValues.get(DimTypesEnum.CURRENCY.getShortNumber());
		// A missing or empty target entry leaves the target combo as it is, while a missing source
		// entry maps to key "5" through getCYComboKey.
		if (!StringUtils.isEmpty(cyNumTar)) {
			String cyKey = getCYComboKey(cyNumTar);
			if (iscyMember.test(cyKey)) {
				// For a concrete member, the member is looked up by number within the current
				// model so the combo can show its name; if none is found the combo is not changed.
				DynamicObject cy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
						new QFilter[] { new QFilter(MODEL, "=", this.getModelId()),
								new QFilter(NUMBER, "=", cyNumTar) });
				if (cy != null) {
					this.rebuildComboEdit(COMBO_CURRENCY_TAR, cy, cyNumTar);
				}
			} else {
				// beginInit/endInit set the value while the model is in initialisation, keeping
				// propertyChanged from reacting to this programmatic change, and updateView then
				// refreshes the control.
				getModel().beginInit();
				getModel().setValue(COMBO_CURRENCY_TAR, cyKey);
				getModel().endInit();
				this.getView().updateView(COMBO_CURRENCY_TAR);
			}
		}
		String cyNumSrc = (String) membValues.get(DimTypesEnum.PROCESS.getShortNumber());
		String cyKey = getCYComboKey(cyNumSrc);
		if (iscyMember.test(cyKey)) {
			DynamicObject cy = QueryServiceHelper.queryOne("bcm_processmembertree", "id,name,number",
					new QFilter[] { new QFilter(MODEL, "=", this.getModelId()),
							new QFilter(NUMBER, "=", cyNumSrc) });
			if (cy != null) {
				this.rebuildComboEdit(COMBO_CURRENCY_SRC, cy, cyNumTar);
			}
		} else {
			getModel().beginInit();
			getModel().setValue(COMBO_CURRENCY_SRC, cyKey);
			getModel().endInit();
			this.getView().updateView(COMBO_CURRENCY_SRC);
		}

		// Both currency entries are removed from the shared map after handling, so the caller's
		// map no longer holds them on return.
		membValues.remove(DimTypesEnum.CURRENCY.getShortNumber());
		membValues.remove(DimTypesEnum.PROCESS.getShortNumber());
	}

	/**
	 * Maps a formula currency code to a combo key: null gives "5", each known symbolic code gives
	 * its fixed key, and anything else gives "7", meaning a concrete member number. The "$" prefix
	 * is stripped only on draft forms, so on other forms "$HOLDERORGEC" falls through to "7".
	 */
	private String getCYComboKey(String key) {
		if (key == null) {
			return "5";
		}
		// 固定币种以$打头，移除前缀
		if (key.startsWith(PRE_FIX)&&Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DRAFT))
				) {
			key = key.substring(1);
		}
		switch (key) {
		case "HOLDERORGEC":
			return "1";
		case "HOLDERORGPC":
			return "2";
		case "INVESTORGEC":
			return "3";
		case "INVESTORGPC":
			return "4";
		case "COMMONORGEC":
			return "5";
		case "CURENTITYEC":
			return "10";
		case "CURENTITYPC":
			return "11";
		default:
			return "7";
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	// F7 change联动
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();

		if (keyToEntity.containsKey(propertyName)) {
			String property = keyToEntity.get(propertyName);
			// The old value is cached before the picker opens so closedCallBack can put it back if
			// the user cancels.
			final String key = (String) e.getChangeSet()[0].getNewValue();
			final String oldkey = (String) e.getChangeSet()[0].getOldValue();
			this.getPageCache().put("oldkey", oldkey);
			// Only item "6" opens the picker; any other choice just keeps the selected key.
			if (StringUtils.isNotEmpty(property) & "6".equals(key)) {
				final BasedataEditSingleMemberF7 changetypeEdit = (BasedataEditSingleMemberF7) this.getView()
						.getControl(property);
				// Naming this class as callback target makes the picker's close event return to
				// closedCallBack, with the dimension entity name as action id.
				changetypeEdit.setCallBackClassName(this.getClass().getName());
				changetypeEdit.click();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// 监听实例为币种类型为成员的F7
		if (keyToEntity.values().contains(actionId)) {
			String key = entityToKey.get(actionId);
			// A null return means the picker was closed without a choice, so the combo goes back
			// to the cached previous value and the cache entry is dropped.
			if (e.getReturnData() == null) {
				getModel().beginInit();
				getModel().setValue(key, this.getPageCache().get("oldkey"));
				getModel().endInit();
				this.getPageCache().remove("oldkey");
				this.getView().updateView(key);
				return;
			}
			final DynamicObject dy = (DynamicObject) e.getReturnData();
			rebuildComboEdit(key, dy, dy.getString(NUMBER));
		}
	}

	// 重建下拉项，并选中所选成员
	private void rebuildComboEdit(String key, DynamicObject dy, String dimensionnumber) {
		if (dy == null) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("编码为%s的维度成员不存在，请检查！",
					"InvVFormulaPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]), dimensionnumber));
			return;
		}

		// 重设Combo Items
		ComboEdit comboEdit = (ComboEdit) this.getControl(key);
		final List<kd.bos.form.field.ComboItem> comboItems = getComboItems(dy);
		comboEdit.setComboItems(comboItems);
		this.getModel().beginInit();
		this.getModel().setValue(key, dy.getString(NUMBER) + "num");
		this.getModel().endInit();
		comboEdit.getView().updateView(key);
	}

	private List<kd.bos.form.field.ComboItem> getComboItems(DynamicObject dy) {
		List<kd.bos.form.field.ComboItem> comboItems = Lists.newArrayList();
		// Common papers use runtime keys "10" and "11" here for the current-entity items, which is
		// the form that getCYComboKey and getCYComboMembNumber recognise.
		if (Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_COMMONPAPER))
				) {
			final kd.bos.form.field.ComboItem item1 = new kd.bos.form.field
					.ComboItem(new LocaleString(InvCurrencyType.CURENTITYEC.getDesc()),"10");
			final kd.bos.form.field.ComboItem item2 = new kd.bos.form.field
					.ComboItem(new LocaleString(InvCurrencyType.CURENTITYPC.getDesc()),"11");
			comboItems.add(item1);
			comboItems.add(item2);
		}else {//非共同底稿
			kd.bos.form.field.ComboItem item1 = new kd.bos.form.field
					.ComboItem(new LocaleString(InvCurrencyType.HOLDEREC.getDesc()),"1");
			kd.bos.form.field.ComboItem item2 = new kd.bos.form.field
					.ComboItem(new LocaleString(InvCurrencyType.HOLDERPC.getDesc()),"2");
			kd.bos.form.field.ComboItem item3 = new kd.bos.form.field
					.ComboItem(new LocaleString(InvCurrencyType.SHAREHOLDEREC.getDesc()),"3");
			kd.bos.form.field.ComboItem item4 = new kd.bos.form.field
					.ComboItem(new LocaleString(InvCurrencyType.SHAREHOLDERPC.getDesc()),"4");
			comboItems.add(item1);
			comboItems.add(item2);
			comboItems.add(item3);
			comboItems.add(item4);
			final kd.bos.form.field.ComboItem item5 = new kd.bos.form.field
					.ComboItem(new LocaleString(InvCurrencyType.COMMONFATHEREC.getDesc()),"5");
			comboItems.add(item5);
		}

		final kd.bos.form.field.ComboItem item6 = new kd.bos.form.field
				.ComboItem(new LocaleString(InvCurrencyType.MEMBER.getDesc()),"6");

		final kd.bos.form.field.ComboItem item7 = new kd.bos.form.field
				.ComboItem(new LocaleString(dy.getString("name")),dy.getString(NUMBER) + "num");
		// 隐藏掉新增Item
		item7.setItemVisible(false);
		comboItems.add(item6);
		comboItems.add(item7);
		return comboItems;
	}

	private void mustInputCheck() {
		// Only the source currency is required; an unset value raises a business exception naming
		// the field, which cancels confirm.
		Object value1 = getModel().getValue(COMBO_CURRENCY_SRC);
		String name1 = ResManager.loadKDString("原币", "InvVFormulaPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]);
		String msg = ResManager.loadKDString("【%1$s】不能为空。", "InvVFormulaPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]);
		if (Objects.isNull(value1))
			throw new KDBizException(String.format(msg, name1));
	}

}
