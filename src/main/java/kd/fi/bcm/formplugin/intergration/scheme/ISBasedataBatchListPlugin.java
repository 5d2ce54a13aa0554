/*
 * Fills a batch-pick grid with base-data entries that a scheme does not have yet, then saves the
 * rows the user selects. On creation it reads the custom params schemeId and entryName and loads
 * the scheme's existing bcm_isbaseentlist numbers. It then asks one of two builders for candidate
 * rows: records of bd_asstacttype for NGACC, or the fields of the scheme's middle-library entity
 * for MIDLIB. The rows are locked for editing, so the user can only pick them. Clicking ensure
 * turns each selected row into a new bcm_isbaseentlist record, saves them together, writes an
 * operation log, and returns TRUE to the opening form before closing.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 基础资料批量列表界面插件
 */
public class ISBasedataBatchListPlugin extends AbstractBaseListPlugin {

	public static String operationAdd() {
		return ResManager.loadKDString("新增", "ISBasedataBatchListPlugin_0", "fi-bcm-formplugin");
	}

	public static String getOperationStatusSuccess() {
		return ResManager.loadKDString("成功", "ISBasedataBatchListPlugin_1", "fi-bcm-formplugin");
	}

	public static String getOperationStatusFail() {
		return ResManager.loadKDString("失败", "ISBasedataBatchListPlugin_2", "fi-bcm-formplugin");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("ensure");
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		Object schemeID = getView().getFormShowParameter().getCustomParam("schemeId");
		Object entryName = getView().getFormShowParameter().getCustomParam("entryName");
		QFilter filter = new QFilter("scheme","=",schemeID);
		// Loads the scheme's existing entries; only their number is needed, so that candidates
		// already added can be skipped.
		DynamicObject[] bcmIsbaseentlist = BusinessDataServiceHelper.load("bcm_isbaseentlist", "number", new QFilter[]{filter});
		List<DynamicObject> dataList = Arrays.asList(bcmIsbaseentlist);

		//按集成来源获取待新增的实体数据
		TableValueSetter ts = null;
		// entryName is the issrc number of the scheme, as passed by the opening list form.
		if (entryName.equals("NGACC")){
			ts = getNGACCTableValueSetter(schemeID, dataList);
		} else if (entryName.equals("MIDLIB")){
			ts = getMidTableValueSetter(schemeID,dataList);
		}
		// Each index set on ts becomes one new row, so row i holds the values that were set with
		// index i.
		model.batchCreateNewEntryRow("entryentity", ts);
		int rowCount = model.getEntryRowCount("entryentity");

		setEntryGridEnable(rowCount);
	}

	private void setEntryGridEnable(int rowCount) {
		for (int i = 0; i < rowCount; i++) {
			// Locks the three descriptive columns on each row, leaving selection as the only thing
			// the user can do.
			getView().setEnable(false, i,"number","name","entitynumber");
		}
	}

	//核算维度类型的数据填充新增界面分录
	private TableValueSetter getNGACCTableValueSetter(Object schemeID, List<DynamicObject> dataList) {
		DynamicObject[] schemeData = BusinessDataServiceHelper.load("bd_asstacttype", "name,number,valuesource.number", null);
		List<String> filterList = new ArrayList<>(10);

		// 过滤已有的
		Set<String> set = new HashSet<>(16);
		// Numbers already in the scheme; any bd_asstacttype with one of these numbers is left out
		// both here and in the row loop below.
		dataList.forEach(dynamicObject -> set.add(dynamicObject.getString("number")));
		Stream.of(schemeData).filter(dynamicObject -> !set.contains(dynamicObject.getString("number")))
				.forEach(dynamicObject -> {
					String sourceNumber = dynamicObject.getString("valuesource.number");
					filterList.add(sourceNumber);
				});
		// Resolves each remaining value source number to its form metadata id, which goes into the
		// entityform column.
		DynamicObject[] formMetas = BusinessDataServiceHelper.load("bos_formmeta", "id,number", new QFilter[]{new QFilter("number", "in", filterList)});
		// Collectors.toMap throws IllegalStateException if two of the loaded form metas share a
		// number.
		Map<String, String> map = Stream.of(formMetas)
				.collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
						dynamicObject -> dynamicObject.getString("id")));
		TableValueSetter ts = new TableValueSetter();
		// i counts only the rows actually written, so rows stay contiguous: with types A, B and C
		// and B already present, A goes to row 0 and C to row 1.
		int i = 0;

		for (DynamicObject schemeDatum : schemeData) {

			String number = schemeDatum.getString("number");

			if (!set.contains(number)) {
				String name = schemeDatum.getString("name");
				String entitynumber = schemeDatum.getString("valuesource.number");

				ts.set("number", number, i);
				ts.set("name", name, i);
				ts.set("scheme", schemeID, i);
				ts.set("entitynumber", entitynumber, i);
				ts.set("entityform", map.get(entitynumber), i);

				i++;
			}
		}
		return ts;
	}

	/**
	 * 中间库集成数据填充到新增分录
	 */
	private TableValueSetter getMidTableValueSetter(Object schemeID,List<DynamicObject> dataList){

		QFilter schemeFilter= new QFilter("id","=",schemeID);
		DynamicObject schemeData = BusinessDataServiceHelper.loadSingle("bcm_isscheme","id,middlelib",schemeFilter.toArray());
		DynamicObject metadata = (DynamicObject) schemeData.getDynamicObject("middlelib");
		String	middle = (String) metadata.getString("number");
		TableValueSetter ts = new TableValueSetter();
		int i = 0;
		// Every field of the middle-library entity is a candidate; the field key becomes the entry
		// number and its display name becomes the entry name.
		Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(middle).getAllFields();
		for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue().getDisplayName().toString();

			// A field is added only when the scan reaches the last existing entry without a match:
			// with existing numbers [a, b] and fields a and c, a breaks at index 0, while c
			// mismatches a, then mismatches b at the last index and becomes row 0.
			for (DynamicObject dynamicObject : dataList) {
				String number = (String) dynamicObject.get("number");
				if (number.equals(key)){
					break;
				} else if (!number.equals(key)){
					if (dataList.size()-1 == dataList.indexOf(dynamicObject)){
						ts.set("number", key, i);
						ts.set("name", value, i);
						ts.set("scheme",schemeID,i);
						ts.set("entitynumber",middle,i);
						// Here entityform gets the middlelib object itself, whereas the NGACC
						// builder sets a form metadata id.
						ts.set("entityform",metadata,i);
						i++;
					}
					continue;
				}
			}
			// With no existing entries the loop above never runs, so every field is added here
			// instead.
			if (dataList.size() == 0){
				ts.set("number", key, i);
				ts.set("name", value, i);
				ts.set("scheme",schemeID,i);
				ts.set("entitynumber",middle,i);
				ts.set("entityform",metadata,i);
				i++;
			}

		}
		return ts;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("ensure".equals(itemKey)) {
			EntryGrid teg = this.getControl("entryentity");
			// Row indexes are positions in entryentity and are used below to fetch each row from
			// the model collection.
			int[] selectedRows = teg.getSelectRows();
			if(selectedRows.length == 0){
				this.getView().showErrorNotification(ResManager.loadKDString("没有选择基础资料，请选择基础资料后重试。", "ISBasedataBatchListPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}else{
				DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
				List<DynamicObject> dyList = new ArrayList<>(16);
				StringBuilder number = new StringBuilder();
				for(int row : selectedRows ){
					DynamicObject obj = dyncol.get(row);
					// Creates a fresh bcm_isbaseentlist record per selected row, copying the five
					// columns the builders filled.
					DynamicObject bcmBaseMapParams = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");

					bcmBaseMapParams.set("number",obj.get("number"));
					bcmBaseMapParams.set("name",obj.get("name"));
					bcmBaseMapParams.set("scheme",obj.get("scheme"));
					bcmBaseMapParams.set("entityform", obj.get("entityform"));
					bcmBaseMapParams.set("entitynumber", obj.get("entitynumber"));
					dyList.add(bcmBaseMapParams);
					// Collects the numbers for the log text, each followed by ", ".
					number.append(obj.get("number")).append(", ");
				}

				SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));

				// The scheme is read from row 0 rather than from a selected row, because every row
				// carries the same scheme set in afterCreateNewData.
				Object schemeid = ((DynamicObject)dyncol.get(0)).get("scheme.id");
				if (Objects.nonNull(schemeid)) {
					DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme",
							"model.number,model.name,number", new QFilter[]{
									new QFilter("id", "=", schemeid)
							});

					String modelName = scheme.getString("model.name");
					String schemeNumber = scheme.getString("number");

					StringBuilder result = new StringBuilder();
					result.append("model: ")
							.append(modelName)
							.append(", scheme: ")
							.append(schemeNumber)
							.append(", number: ")
							.append(number);

					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("新增", "ISBasedataBatchListPlugin_0", "fi-bcm-formplugin", "Add"), new OPDescMultiLangEnumBridge("%s增加成功。", "ISBasedataBatchListPlugin_4", "fi-bcm-formplugin", new String[]{result.toString()}));
				}
			}

			// TRUE is the non-null return data that makes the opening list show its save-success
			// notice; this line is reached only after a non-empty selection.
			this.getView().returnDataToParent(Boolean.TRUE);
			this.getView().close();
		}
	}
}
