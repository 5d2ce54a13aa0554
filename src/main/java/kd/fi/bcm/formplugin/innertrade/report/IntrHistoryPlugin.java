/*
 * Lists history records of inter-company trade data for one model, entity, scenario and currency,
 * limited to process ADJ and audit trail EntityInput. Extra columns and the rows to match arrive
 * as serialized custom parameters: a list of IntrField definitions and a list of key/value maps.
 * During initialize the plugin appends one column per field, formats numeric columns with the
 * currency's decimal scale and replaces member numbers in the year, period and F7 columns with
 * display names. afterCreateNewData copies the caller's parameters into the header fields that
 * setFilter then reads to build the query.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class IntrHistoryPlugin extends AbstractBaseListPlugin {
	
	private static final String CTL_BILLSTAP="billlistap";

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		// Scenario, year, period and currency selectors allow leaf members only; entity uses the
		// common selector.
		asMapF7toType(Arrays.asList("scenario", "year", "period", "currency"), SingleF7TypeEnum.LEAF, map);
		map.put("entity", SingleF7TypeEnum.COMMON);
		initSingleMemberF7(map);
		
		List<IntrField> fieldList = getIntrFields();
		BillList billList = (BillList) getView().getControl(CTL_BILLSTAP);
		billList.addSetFilterListener(this::setFilter);
		String modelNumber = MemberReader.findModelNumberById(getFormCustomParam("KEY_MODEL_ID"));
		Long sceneId = (Long) getFormCustomParam("scenario");
		Long currencyId = (Long) getFormCustomParam("currency");
		// The scale depends on both the scenario and the currency, looked up by number in the
		// model passed as KEY_MODEL_ID.
		Integer scale = CurrencyScaleHandler.getCurrencyScale(
				MemberReader.findScenaMemberById(modelNumber, sceneId).getNumber(),
				MemberReader.findCurrencyMemberById(modelNumber, currencyId).getNumber(),
				modelNumber);
		// Builds a pattern of "#." followed by one "#" per scale digit, e.g. scale 2 gives "#.##".
		StringBuilder formate = new StringBuilder("#.");
		for (int i = 0; i < scale; i++) {
			formate.append("#");
		}
		// Field columns follow the existing ones: with 5 existing columns and 3 fields, their
		// sequence numbers are 5, 6 and 7.
		billList.addCreateListColumnsListener(e->{
			Long modelId = getFormCustomParam("KEY_MODEL_ID");
			List<IListColumn> cols = e.getListColumns();
			int size = cols.size();
			for (int i = 0; i < fieldList.size(); i++) {
				cols.add(createListColumn(fieldList.get(i), i+size, formate.toString()));
			}
		});
		
		// Field numbers with duplicates keep the last field seen.
		Map<String, IntrField> fieldMap = fieldList.stream().collect(Collectors.toMap(IntrField::getNumber, v->v,(e1,e2)->e2));
		billList.addPackageDataListener(e->{
			// Only column-description sources are reformatted; other package events keep their
			// values.
			if(ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
				IDNumberTreeNode node = null;
				IntrDimDisplayModeEnum displayMode = IntrDimDisplayModeEnum.NAME;
				String fieldKey = ((ColumnDesc)e.getSource()).getKey();
				// Year and period cells hold member numbers and are shown by name only, the
				// default display mode.
				if(PresetConstant.FY_DIM.equalsIgnoreCase(fieldKey)) {
					node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.FY_DIM, e.getRowData().getString(fieldKey));
				}else if(PresetConstant.PERIOD_DIM.equalsIgnoreCase(fieldKey)) {
					node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.PERIOD_DIM, e.getRowData().getString(fieldKey));
				}else {
					IntrField field = fieldMap.get(fieldKey);
					// For F7 fields the dimension comes from the field's dimension info, the
					// member number from its bound field, and the cell shows number and name.
					if(field != null && "F7".equals(field.getShowType())) {
						node = MemberReader.findMemberByNumber(modelNumber, (String)field.getDimInfo().p2, e.getRowData().getString(field.getBoundField()));
						displayMode = IntrDimDisplayModeEnum.NUMBERANDNAME;
					}
				}
				// When no member is found the cell keeps its stored value.
				if(node != null) {
					e.setFormatValue(IntrReportHelper.getDisplayName(node.getNumber(), node.getName(), displayMode));
				}
			}
		});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue("model", this.getFormCustomParam("KEY_MODEL_ID"));
		this.getModel().setValue("entity", this.getFormCustomParam("entity"));
		this.getModel().setValue("scenario", this.getFormCustomParam("scenario"));
		this.getModel().setValue("year", this.getFormCustomParam("year"));
		this.getModel().setValue("period", this.getFormCustomParam("period"));
		this.getModel().setValue("currency", this.getFormCustomParam("currency"));
	}
	
	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Keys other than close and refresh are ignored.
		switch (key) {
		case "close":
			this.getView().close();
			break;
		case "refresh":
			BillList billList = this.getControl(CTL_BILLSTAP);
			billList.refresh();
			break;
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
		DynamicObject entityDy = (DynamicObject) this.getModel().getValue("entity");
		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject currencyDy = (DynamicObject) this.getModel().getValue("currency");
		QFBuilder qb = new QFBuilder();
		// The model is matched on its shown number, the other dimensions on their plain numbers.
		qb.add("modelnumber", "=", modelDy.getString("shownumber"));
		qb.add("datamodel", "=", getFormCustomParam("datamodel"));
		qb.add("org", "=", entityDy.getString("number"));
		qb.add("scenario", "=", sceneDy.getString("number"));
		qb.add("currency", "=", currencyDy.getString("number"));
		String extModelNum = (String) this.getFormCustomParam("datamodel");
		// The extends group is resolved from the model id and the data model number passed by the
		// caller.
		qb.add("extendsgroup", "=", IntrReportHelper.getGroupNumByModelNum(modelDy.getLong("id"), extModelNum));
		qb.add("process", "=", "ADJ");
		qb.add("audittrail","=","EntityInput");
		List<Map<String, Object>> rowData = getQueryData();
		// Each query row becomes an AND of its key/value pairs, and the rows are ORed together:
		// rows {a=1, b=2} and {a=3} give (a=1 and b=2) or (a=3). This OR group is then ANDed onto
		// the fixed conditions.
		QFilter orqb = null;
		for (Map<String, Object> item : rowData) {
			QFilter itemQf = null;
			for (Map.Entry<String, Object> kv : item.entrySet()) {
				if(itemQf == null) {
					itemQf = new QFilter(kv.getKey(), "=", kv.getValue());
				}else {
					itemQf.and(kv.getKey(), "=", kv.getValue());
				}
			}
			if(orqb == null) {
				orqb = itemQf;
			}else {
				orqb.or(itemQf);
			}
		}
		e.getQFilters().addAll(qb.and(orqb).toList());
		// Rows appear oldest first, by year and then period.
		e.setOrderBy("year asc,period asc");
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getQueryData() {
		Object queryData = this.getFormCustomParam("queryData");
		// The list cannot be filtered without this parameter, so a missing value stops the form
		// with a business error.
		if(queryData ==null) {
			throw new KDBizException(ResManager.loadKDString("未找到查询数据信息，请检查数据。", "IntrHistoryPlugin_3", "fi-bcm-formplugin"));
		}
		return (List<Map<String, Object>>) deSerializedBytes(queryData.toString());
	}
	
	@SuppressWarnings("unchecked")
	private List<IntrField> getIntrFields(){
		Object fields = this.getFormCustomParam("fields");
		if(fields == null) {
			throw new KDBizException(ResManager.loadKDString("未找到字段信息，请检查数据。", "IntrHistoryPlugin_2", "fi-bcm-formplugin"));
		}
		return (List<IntrField>) deSerializedBytes(fields.toString());
	}
	
	/**
	 * Numeric data types become decimal columns that show zeros and use the scale pattern, with
	 * "%" appended for proportions. Other types become centred text columns. Key, list field key
	 * and field name all take the field's bound field.
	 */
	private ListColumn createListColumn(IntrField field, int colIndex, String digitalFormate) {
		ListColumn col = null;
		if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
			col = new DecimalListColumn();
			((DecimalListColumn) col).setNoDisplayScaleZero(false);
			((DecimalListColumn) col).setZeroShow(true);
			((DecimalListColumn) col).setDisplayFormatString(digitalFormate);
			if (DataTypeEnum.PROPORTION.getOIndex().equals(field.getDataType())) {
				((DecimalListColumn) col).setDisplayFormatString(digitalFormate + "%");
			}
		} else {
			col = new ListColumn();
			col.setTextAlign("center");
		}
		col.setCaption(new LocaleString(field.getName()));
		col.setKey(field.getBoundField());
		col.setListFieldKey(field.getBoundField());
		col.setFieldName(field.getBoundField());
		col.setSeq(colIndex);
		col.setVisible(11);
		return col;
	}

}
