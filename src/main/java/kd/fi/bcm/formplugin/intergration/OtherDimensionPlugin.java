/*
 * Lists auxiliary dimension choices for a caller to pick from, using one of two sources:
 * accounting auxiliary types read from bd_asstacttype (source "1") or common dimensions fetched
 * from the general-ledger CommonAssistService (source "2"). afterCreateNewData fills the source
 * combo, selects a source from the caller's "isfloat" parameter and fills the grid. A later change
 * of source clears and refills the grid, and btn_ok returns the current row to the caller and
 * closes.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 公式取数-辅助核算类型
 */
public class OtherDimensionPlugin extends AbstractBaseListPlugin {

	public static final String ENTRYENTITY = "entryentity";
	public static final String SOURCE = "source";
	public static final String SOURCE_1 = "1";
	public static final String SOURCE_2 = "2";

	@Override
	public void initialize() {
		super.initialize();
		addClickListeners("btn_ok", "btn_cancel");
	}

	/**
	 * 初始化来源下拉项并填充分录
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		ComboEdit comboEdit = (ComboEdit) getControl(SOURCE);
		List<ComboItem> items = new ArrayList<>();
		items.add(
				new ComboItem(new LocaleString(ResManager.loadKDString("核算维度", "DimensionMappingPlugin_26", "fi-bcm-formplugin", new Object[0])), SOURCE_1));
		items.add(
				new ComboItem(new LocaleString(ResManager.loadKDString("公共维度", "DimensionMappingPlugin_27", "fi-bcm-formplugin", new Object[0])), SOURCE_2));
		comboEdit.setComboItems(items);
		getView().updateView(SOURCE);
		String isFloat = (String) getView().getFormShowParameter().getCustomParam("isfloat");
		// An absent isfloat leaves no source selected and the grid empty; FLOAT and UNFLOAT both
		// map to source 1, and COMMON maps to source 2.
		if (StringUtils.isEmpty(isFloat)) {
			return;
		}
		if (StringUtils.equals(isFloat, String.valueOf(DimmensionMappingEnum.FLOAT.index))
				|| StringUtils.equals(isFloat, String.valueOf(DimmensionMappingEnum.UNFLOAT.index))) {
			getModel().beginInit();
			getModel().setValue(SOURCE, SOURCE_1);
			getModel().endInit();
			buildAsstactType();
		} else if (StringUtils.equals(isFloat, String.valueOf(DimmensionMappingEnum.COMMON.index))) {
			getModel().beginInit();
			getModel().setValue(SOURCE, SOURCE_2);
			getModel().endInit();
			buildCommonAssists();
		}
	}

	/**
	 * 切换核算维度或者公共维度
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if (StringUtil.equals(propertyName, SOURCE)) {
			// Old rows are removed before refilling, so the two kinds never mix; an empty or
			// unknown source leaves the grid empty.
			getModel().deleteEntryData(ENTRYENTITY);
			String source = (String) getModel().getValue(SOURCE);
			switch (StringUtils.defaultString(source)) {
			case SOURCE_1:
				buildAsstactType();
				break;
			case SOURCE_2:
				buildCommonAssists();
				break;
			}
		}
	}
	
	/**
	 * 按钮事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
		// Only btn_ok acts here: the current entry row, including its childsource, is returned to
		// the parent form.
		if ("btn_ok".equals(key)) {
			DynamicObject selectedRow = getModel().getEntryRowEntity(ENTRYENTITY, row);
			getView().returnDataToParent(selectedRow);
			getView().close();
		}
	}

	/**
	 * 填充辅助核算类型
	 */
	private void buildAsstactType() {
		// The account-table columns apply only to common dimensions, so they are hidden; the empty
		// filter loads all types, ordered by number.
		getView().setVisible(false, new String[] {"accounttablenumber"});
		getView().setVisible(false, new String[] {"accounttablename"});
		String selectFields = "id,number,name";
		DynamicObjectCollection assts = QueryServiceHelper.query("bd_asstacttype", selectFields,
				new QFilter[] { }, "number");
		// 辅助核算为空
		if (assts == null || assts.size() == 0) {
			return;
		}
		IDataModel model = this.getModel();
		int size = assts.size();
		int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, size);
		int index = 0;
		for (DynamicObject dynamicObject : assts) {
			int rowNum = rows[index];
			model.setValue("asstid", dynamicObject.getLong("id"), rowNum);
			model.setValue("number", dynamicObject.getString("number"), rowNum);
			model.setValue("name", dynamicObject.getString("name"), rowNum);
			// Each row records the source it came from, so the receiving form can tell the two
			// kinds apart.
			model.setValue("childsource", model.getValue(SOURCE), rowNum);
			index++;
		}
	}

	/**
	 * 填充公共维度
	 */
	private void buildCommonAssists() {
		getView().setVisible(true, new String[] {"accounttablenumber"});
		getView().setVisible(true, new String[] {"accounttablename"});
		List<Map<String,Object>> commonAssists;
		try {
			// Any failure of the remote call surfaces as a business error asking the user to check
			// the general-ledger application.
			commonAssists = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("fi",
					"gl", "CommonAssistService", "getCommonAssist");
		} catch (Exception e) {
			throw new KDBizException(
					ResManager.loadKDString(
							"请检查总账应用的版本。", "CommonAssistPlugin_1", "fi-bcm-formplugin", new Object[0]));
		}
		IDataModel model = this.getModel();
		int size = commonAssists.size();
		// 公共维度为空
		if (size == 0) {
			return;
		}
		int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, size);
		int index = 0;
		// Map keys are copied to fields one to one, and the account-table columns are shown above
		// because only this source fills them.
		for (Map<String,Object> commonAssist : commonAssists) {
			int rowNum = rows[index];
			model.setValue("number", commonAssist.get("commonAssistNumber"), rowNum);
			model.setValue("name", commonAssist.get("commonAssistName"), rowNum);
			model.setValue("accounttablenumber", commonAssist.get("accountTableNumber"), rowNum);
			model.setValue("accounttablename", commonAssist.get("accountTableName"), rowNum);
			model.setValue("commonassistkey", commonAssist.get("commonAssistKey"), rowNum);
			model.setValue("childsource", model.getValue(SOURCE), rowNum);
			index++;
		}
	}

}
