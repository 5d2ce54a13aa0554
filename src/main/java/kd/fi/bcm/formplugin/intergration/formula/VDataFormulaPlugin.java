/*
 * Drives the form where a user builds a data-fetch formula. The user picks a data source (merge
 * model, report model, EB model plus dataset, integration metadata, or EPM data model), the plugin
 * builds a field tree for it, and double-clicking tree nodes adds condition rows to the entry
 * grid. OK turns the view into a formula string and returns it to the parent. State is shared
 * through the page cache: the serialized node-id-to-TreeNode map, member selections keyed per row
 * and per dimension, and the numeric-field set. When an existing formula is edited, the tree must
 * be rebuilt before its conditions are replayed into rows through that cached map.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.formula.VDataFormulaServiceHelper;
import kd.fi.bcm.business.formula.enums.DataSourceTypeEnum;
import kd.fi.bcm.business.formula.enums.EPMDataTypeEnum;
import kd.fi.bcm.business.formula.enums.MetaDataTypeEnum;
import kd.fi.bcm.business.formula.enums.VDataTypeEnum;
import kd.fi.bcm.business.formula.util.VDataFormulaUtils;
import kd.fi.bcm.business.integration.model.IntegrateProperty;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.vo.EPMDataDetailVo;
import kd.fi.bcm.business.vo.EPMDataVo;
import kd.fi.bcm.business.vo.EbDimVo;
import kd.fi.bcm.business.vo.VDataDimNodeVo;
import kd.fi.bcm.business.vo.VDataEBVo;
import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.business.vo.VDataIntegrateVo;
import kd.fi.bcm.business.vo.VDataPropertyVo;
import kd.fi.bcm.business.vo.VDataRowVo;
import kd.fi.bcm.business.vo.VDataVoucherVo;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 取数公式填写界面插件
 *
 */
public class VDataFormulaPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener {
	protected static final String TREEVIEW_AP = "treeviewap";
	protected static final String SOURCE = "source";
	protected static final String EXTMODEL = "extmodel";
	protected static final String RPTMODEL = "rptmodel";
	protected static final String ISEXT = "isext";
	protected static final String BCMMODEL = "bcmmodel";
	protected static final String EBMODEL = "ebmodel";
	protected static final String EBMODEL_SEL = "ebmodelsel";
	protected static final String ID = "id";
	protected static final String DIM = "dim";
	protected static final String NAME = "name";
	protected static final String NUMBER = "number";
	public static final String INTEGRATE = "integrate";
	public static final String EPMVOUCHER = "voucher";
	public static final String EPMTYPE = "epmtype";
	public static final String EPMMODEL = "epmmodel";
	protected static final String PROPERTY = "property";
	protected static final String EXT = "ext";
	protected static final String ROOT = "root";
	protected static final String SOURCEENTITY = "SourceEntity";
	protected static final String SE = "SE";
	protected static final String DEFCONDITION = "defcondition";
	protected static final String RETURNVALUE = "returnvalue";
	protected static final String ENTRYENTITY = "entryentity";
	protected static final String METADATATYPE="metadatatype";
	protected static final String ISCMETADATA="iscmetadata";

	/**
	 * Field keys of the condition grid. The fieldvalue column holds the tree node id, such as
	 * "Year|dim", and serves as the row's identity: duplicate checks, row lookups, sorting and the
	 * multi-F7 cache key all use it.
	 */
	protected static final String ENTRYENTITY_FIELD = "field";
	protected static final String ENTRYENTITY_TYPE = "type";
	protected static final String ENTRYENTITY_CONDITION = "condition";
	protected static final String ENTRYENTITY_ISAPPEAR = "isappear";
	protected static final String ENTRYENTITY_MEMMODEL = "memmodel";
	/**
	 * Page-cache key. Its value is a serialized LinkedHashMap from node id to TreeNode in the
	 * order the tree was built; default-row selection and row sorting both depend on that
	 * insertion order.
	 */
	protected static final String TREE_NODE_CACHE = "treeNodeCache";
	protected static final String ENTRYENTITY_ISFLOAT = "isfloat";
	protected static final String ENTRYENTITY_MAPPING = "mapping";
	protected static final String ENTRYENTITY_VALUE = "fieldvalue";
	protected static final String ENTRYENTITY_DIM = "dim";

	protected static final String SHOW_VAR = "isShowSystemVariables";

	/**
	 * Prefix joined with a row's field value to key its member selection, for example
	 * "MultiF7_Year|dim". The value is the JSON list of the selected members.
	 */
	protected static final String MULTI_F7 = "MultiF7_";
	protected static final String DIMENSIONID = "dimensionid";
	protected static final String BCM_FORMULACONDITION = "bcm_formulacondition";
	
	/**
	 * Prepended to tree node text. PREFIX1 marks non-numeric fields and PREFIX2 numeric ones, and
	 * the float checkbox handler only accepts rows whose node text starts with PREFIX1.
	 */
	protected static final String PREFIX1 = "Abc ";
	protected static final String PREFIX2 = " #  ";

	protected static final String BTN_DEL = "btn_del";
	protected static final String BTN_PREVIEW = "btn_preview";
	protected static final String BTN_OK = "btn_ok";
	public static final String PROP_ENTRYENTITY = "prop_entryentity";
	public static final String PROP_NAME = "prop_name";
	public static final String PROP_LABEL = "prop_label";
	public static final String DATA_TYPE = "data_type";
	public static final String DATA_SCHEMA = "data_schema";
	
	/**
	 * Seven fixed dimensions. They lead the extended-model tree and become its default condition
	 * rows, and they cannot be deleted while an extended formula is being edited.
	 */
	protected static final List<String> BCM_DIM = Lists.newArrayList("Entity", "Scenario", "Year", "Period", "Process", "Currency", "AuditTrail");
	/**
	 * Dimensions that are added as rows by default when an EB dataset is chosen and that the
	 * delete button refuses to remove.
	 */
	protected static final Set<String> EB_DIM = Sets.newHashSet("Entity", "Account", "BudgetPeriod", "Version", "Currency", "AuditTrail", "DataType", "Metric");

	/**
	 * Fields reset to null by cleanAllData whenever the data source changes or a formula is
	 * loaded.
	 */
	protected static final Set<String> CLEAR_PROPERTY = Sets.newHashSet("bcmmodel", "rptmodel", "ebmodel", "extmodel", "ebmodelsel", "metadatatype",
			"iscmetadata", "returnvalue","epmmodel");

	/**
	 * Numeric type names per source. Entity-type integration metadata uses METADATANUMTYPE. Table
	 * metadata uses TABLENUMTYPE plus any type text that starts with "decimal". EPM details use
	 * EPM_NUM_TYPE. Numeric fields become measure choices, and everything else is treated as text.
	 */
	public static final Set<String> METADATANUMTYPE = Sets.newHashSet("decimal", "integer");

	public static final Set<String> TABLENUMTYPE = Sets.newHashSet("bigint", "int", "decimal");
	
	public static final Set<String> EPM_NUM_TYPE = Sets.newHashSet("decimal", "int", "long", "integer");

	public static final String DECIMAL = "decimal";

	public static final String METANUMTYPE = "metanumtype";
	 public static final String ISSINGLEFORMULA = "isSingleFormula";
	public static final String RETURN_FIELD ="returnField";
	public static final String FORMULA = "formula";
	public static final String RADIOGROUP_FIELD = "radiogroupfield";
	public static final String EPDM_DM = "epdm_dm";
	/**
	 * 各数据来源需要显示的控件
	 */
	private static final Map<String, Set<String>> BTN_VISIBLE_MAP =
			MapInitHelper.ofMap(
					DataSourceTypeEnum.MERGE_MODEL.getType(), Sets.newHashSet(BCMMODEL, ISEXT, DEFCONDITION),
					DataSourceTypeEnum.RPT_MODEL.getType(), Sets.newHashSet(RPTMODEL, DEFCONDITION),
					DataSourceTypeEnum.EB_MODEL.getType(), Sets.newHashSet(EBMODEL, DEFCONDITION, EBMODEL_SEL),
					DataSourceTypeEnum.ISC_METADATA.getType(), Sets.newHashSet(METADATATYPE, ISCMETADATA, RETURNVALUE),
					DataSourceTypeEnum.EPM_DATAMANAGE.getType(), Sets.newHashSet(DataSourceTypeEnum.EPM_DATAMANAGE.getMark(), RETURNVALUE,EPMTYPE)
			);


	/**
	 * Page-cache big-object key holding a Base64-serialized HashSet of the numeric property
	 * numbers of the current integration object. checkMustInput reads it to require a shown
	 * measure column in multi-row mode.
	 */
	public static final String METRIC_FIELD ="metricField";
	//第一层节点类型
	private static final List<String> FIRST_NODE_TYPE = Arrays.asList(DIM,INTEGRATE,EXT,EPMVOUCHER);
	//第二层节点类型
	private static final List<String> SECOND_NODE_TYPE = Arrays.asList(NUMBER,NAME,PROPERTY);

	/**
	 * Wires the tree click listener, F7 listeners on the model selectors and the float-mapping
	 * field, and click listeners on the condition cell, buttons and EPM model field.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = getControl(TREEVIEW_AP);
		treeView.addTreeNodeClickListener(this);
		// Each control is checked for null before a listener is added, so a layout without one of
		// these fields is skipped instead of failing.
		List<String> models = Arrays.asList(BCMMODEL, RPTMODEL, EBMODEL,EXTMODEL,ISCMETADATA,EBMODEL_SEL);
		for (String model : models) {
			BasedataEdit bcmModel = getControl(model);
			if (bcmModel != null) {
				bcmModel.addBeforeF7SelectListener(this);
			}
		}
		// The float-mapping F7 has batch fill turned off, so a selection only fills the current
		// row. Its list is filtered in beforeF7Select.
		BasedataEdit mapping = getControl(ENTRYENTITY_MAPPING);
		if (mapping!=null){
			mapping.setF7BatchFill(false);
			mapping.addBeforeF7SelectListener(this);
		}

		// The condition cell and EPM model field take clicks instead of F7: the first opens a
		// member or condition dialog for the selected row, and the second opens the EPM data model
		// list.
		addClickListeners(ENTRYENTITY_CONDITION, BTN_DEL, BTN_PREVIEW, BTN_OK,EPMMODEL);
	}

	/**
	 * With a FORMULA custom parameter the form restores that formula; otherwise it starts on the
	 * merge model source with the app's own model. The source and metadata-type combo items are
	 * built first, so that values loaded from the formula have items to match.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		buildComboEdit();
		if ( getFormCustomParam(FORMULA) != null &&StringUtils.isNotEmpty(getFormCustomParam(FORMULA).toString())) {
			try {
				VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormula(getFormCustomParam(FORMULA).toString());
				setValue(SOURCE, formulaVo.getType().getVal());
				// Clears selectors, rows and tree after the source is set, so the source-specific
				// values written below start from an empty form.
				cleanAllData();
				//解析公式中默认条件为None时选"1"，否则选"2"
				setValue(RADIOGROUP_FIELD,  "None".equals(formulaVo.getDefaultCon()) ? "1" : "2");
				getView().setVisible(false, EXTMODEL);
				// Hides every source-specific control, then shows only those mapped to the parsed
				// type. A type with no entry in the map shows none.
				getView().setVisible(false, BTN_VISIBLE_MAP.values().stream().flatMap(Collection::stream).distinct().toArray(String[]::new));
				getView().setVisible(true, BTN_VISIBLE_MAP.getOrDefault(formulaVo.getType().getVal(), Collections.emptySet()).toArray(new String[]{}));
				if (formulaVo.getType() == VDataTypeEnum.CM || formulaVo.getType() == VDataTypeEnum.CM_ETX ) {
					setValue(RETURNVALUE, formulaVo.getReturnFields());
					String modelShowNum = formulaVo.getModelNum();
					// The formula stores the model by show number, which is resolved to an id here
					// before it is written to the merge-model selector.
					Long modelId = MemberReader.findModelIdByShowNum(modelShowNum);
					setValue(DataSourceTypeEnum.MERGE_MODEL.getMark(), modelId);
					// 扩展余额表
					if (formulaVo.getType() == VDataTypeEnum.CM_ETX) {
						getView().setVisible(true, EXTMODEL,RETURNVALUE);
						setValue(ISEXT, Boolean.valueOf(true));
						getView().setVisible(false, DEFCONDITION);
						DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", ID,
								new QFilter("model", "=", getModelId()).and(new QFilter(NUMBER, "=", formulaVo.getExtNum())).toArray());
						if (extModel == null) {
							getView().showErrorNotification(ResManager.loadKDString("模型已删除，请重新选择。", "VDataFormulaPlugin_17", "fi-bcm-formplugin"));
							return;
						}
						setValue(EXTMODEL, extModel.get("id"));
						// Builds the tree in edit mode, which skips the default seven dimension
						// rows because the formula's own conditions are replayed below.
						initExtModelTree(true);
						// In single-cell mode only the first return field of the formula is kept
						// in the return-value combo.
						if(isSingleFormula() && !CollectionUtil.isEmpty(formulaVo.getReturnFields())){
							setValue(RETURNVALUE,formulaVo.getReturnFields().get(0)); }
					}else{
						getView().setVisible(false, EXTMODEL);
						initBcmModelTree(true);
					}
				} 
				else if (formulaVo.getType() == VDataTypeEnum.ISC) {
					// For integration formulas the model number carries the metadata type and the
					// ext number carries the schema number. A missing schema stops the restore
					// with an error.
					setValue(METADATATYPE, formulaVo.getModelNum());
					DynamicObject dyn=QueryServiceHelper.queryOne("isc_metadata_schema","id",new QFilter[]{new QFilter("number","=",formulaVo.getExtNum())});
					if (dyn==null){
						getView().showErrorNotification(ResManager.loadKDString("找不到编码为%s的集成对象，请检查数据。", "VDataFormulaPlugin_16", "fi-bcm-formplugin",
								formulaVo.getExtNum()));
						return;
					}
					setValue(DataSourceTypeEnum.ISC_METADATA.getMark(), dyn.getLong("id"));
					// Building the integration tree also refreshes the measure cache and the
					// return-value combo, so the return value is set only after it.
					List<IntegrateProperty> IntegratePropertyList =VDataFormulaUtils.getMetadataProperty(formulaVo.getModelNum(), formulaVo.getExtNum());
					initIntegrateTreeData(IntegratePropertyList);
					if(isSingleFormula() && !CollectionUtil.isEmpty(formulaVo.getReturnFields())){
						setValue(RETURNVALUE,formulaVo.getReturnFields().get(0)); }
					// In multi-row mode the aggregation flag is restored. The setValue override
					// ignores it if the layout has no is_sum control.
					if(!isSingleFormula()){
						setValue("is_sum",Boolean.valueOf(formulaVo.isAgg()));
					}
				}
				else if (formulaVo.getType() == VDataTypeEnum.RPT) {
					// Report-model formulas use the same show-number lookup and the same tree as
					// merge models, without extended data.
					String modelShowNum = formulaVo.getModelNum();
					Long modelId = MemberReader.findModelIdByShowNum(modelShowNum);
					setValue(DataSourceTypeEnum.RPT_MODEL.getMark(), modelId);
					initBcmModelTree(true);
				} else if (formulaVo.getType() == VDataTypeEnum.EB) {
					// The EB model is looked up by show number and the dataset by model id and ext
					// number. The first match of each is used, and the tree is built only when
					// both exist; otherwise the form stays without a tree.
					String modelShowNum = formulaVo.getModelNum();
					DynamicObjectCollection models = QueryServiceHelper.query(DataSourceTypeEnum.EB_MODEL.getFormId(),
							ID, new QFilter("shownumber", "=", modelShowNum).toArray());
					if (!models.isEmpty()) {
						long modelId =models.get(0).getLong(ID);
						setValue(EBMODEL, Long.valueOf(modelId));
						QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(modelId));
						qfBuilder.and(NUMBER, "=", formulaVo.getExtNum());
						DynamicObjectCollection dataSet = QueryServiceHelper.query("eb_dataset", ID,
								qfBuilder.toArray());
						if (!dataSet.isEmpty()) {
							long dataSetId = dataSet.get(0).getLong(ID);
							setValue(EBMODEL_SEL, Long.valueOf(dataSetId));
							initEBModelTree(true);
						}
					}
				}else if (formulaVo.getType() == VDataTypeEnum.EPM){
						// For EPM, the model number is an EPM type value and the ext number is
						// written straight into the EPM model field. That field otherwise holds
						// the list number and catalog number joined by a comma, which
						// initEPMModelTree expects.
						setValue(EPMTYPE, EPMDataTypeEnum.getByValue(formulaVo.getModelNum()).getValue());
						setValue(EPMMODEL,formulaVo.getExtNum());
						initEPMModelTree();
					if(isSingleFormula() && !CollectionUtil.isEmpty(formulaVo.getReturnFields())){
						setValue(RETURNVALUE,formulaVo.getReturnFields().get(0)); }
					if(!isSingleFormula()){
						setValue("is_sum",Boolean.valueOf(formulaVo.isAgg()));
					}
				}
				// Replays parsed conditions only when a tree was built and cached, because each
				// condition is matched to a node through that cache.
				List<VDataRowVo> conditionVos = formulaVo.getColumnVos();
				// 恢复右侧树条件选择
				if (CollectionUtils.isNotEmpty(conditionVos)
						&& StringUtils.isNotEmpty(getPageCache().get(TREE_NODE_CACHE))) {
					Map<String, TreeNode> treeNodeMap = deSerializedBytes(getPageCache().get(TREE_NODE_CACHE));
					// The index is looked up by the node id after each condition is added, so a
					// skipped node or a condition that adds two rows does not shift later writes.
					for (VDataRowVo conditionVo : conditionVos) {
						// Conditions with no matching node, such as a field no longer in the
						// model, are skipped silently.
						TreeNode treeNode = getTreeNodeByCondition(conditionVo, treeNodeMap);
						if (treeNode != null) {
							addRightConditionRow(treeNode.getId(), treeNodeMap);
							int index = findEntryRow(treeNode.getId());
							// 恢复右侧条件设置
							setRightConditionValue(formulaVo, conditionVo, index);
							// In single-cell mode a floating condition gets isfloat ticked,
							// condition "@", a locked condition cell and an editable mapping. The
							// mapping is stored as a short dimension number, converted to the full
							// number through the host model's map (kept as-is when absent), then
							// to a dimension id.
							if(formulaVo.isSingleFormula()){
								if(conditionVo.isFloat()){
									getModel().setValue(ENTRYENTITY_ISFLOAT,Boolean.valueOf(true),index);

									this.getView().setEnable(Boolean.valueOf(false),index,new String[]{ENTRYENTITY_CONDITION});
									this.getView().setEnable(Boolean.valueOf(true),index,new String[]{ENTRYENTITY_MAPPING});
									String dimNum = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(getFormCustomParam("KEY_MODEL_ID"))).getOrDefault(conditionVo.getFloatMapping(),conditionVo.getFloatMapping());
									getModel().setValue(ENTRYENTITY_MAPPING,MemberReader.getDimensionIdByNum((Long) getFormCustomParam("KEY_MODEL_ID"), dimNum),index);

									getModel().setValue(ENTRYENTITY_CONDITION,"@",index);
								}
							}else{
								// In multi-row mode the show flag of each condition is restored
								// into the isappear column instead.
								getView().getModel().setValue(ENTRYENTITY_ISAPPEAR,Boolean.valueOf(conditionVo.isShow()),index);
							}
						}
					}
				}
			} catch (Exception ex) {
				// Any failure while restoring shows its message and hides all model selectors,
				// leaving the form without a usable source.
				getView().showTipNotification(ex.getMessage());
				getView().setVisible(false, BCMMODEL, RPTMODEL, EBMODEL, EBMODEL_SEL, ISEXT, EXTMODEL,METADATATYPE,ISCMETADATA);
			}
		} else {
			// New formula: the merge model source is preselected and the tree is built for the
			// app's model with default behavior.
			setDefaultSource();
			initModelTree();
		}
	}

	/**
	 * 通过公式来解析右边设置的条件 如果和公式中解析出来的条件不同，需重新重置
	 * 
	 * @param formulaVo 公式
	 * @param conditionVo 公式拆分
	 * @param rowIndex 行号
	 */
	private void setRightConditionValue(VDataFormulaVo formulaVo, VDataRowVo conditionVo, int rowIndex) {
		// 如果是维度取数
		if (conditionVo instanceof VDataDimNodeVo && formulaVo.getType()!=VDataTypeEnum.ISC) {
			// Dimension conditions (except integration ones) take the display text of the parsed
			// member selection, falling back to the raw condition when that text is empty.
			MultiF7Results f7Results=((VDataDimNodeVo) conditionVo).getMultiF7Results();
			String condition=f7Results.getShowText();
			if(StringUtils.isEmpty(f7Results.getShowText())){
				condition=conditionVo.getCondition();
			}
			// "*" stands for all members: the row's multi-F7 cache is dropped and the condition
			// cell is left as it is. Any other text is written to the row and cached as JSON under
			// the row key.
			if ("*".equals(condition)) {
				getPageCache().remove(MULTI_F7 + getModel().getValue(ENTRYENTITY_VALUE, rowIndex));
			} else {
				getModel().setValue(ENTRYENTITY_CONDITION, condition, rowIndex);
				getPageCache().put(MULTI_F7 + getModel().getValue(ENTRYENTITY_VALUE, rowIndex), SerializationUtils.toJsonString(f7Results.toList()));
			}
			// The selection is also cached under the dimension number, or under "SourceEntity"
			// when the number is "SE". This matches the key the member dialog's callback writes.
			getPageCache().put(SE.equals(conditionVo.getNumber())?SOURCEENTITY:conditionVo.getDimNum(), SerializationUtils.toJsonString(f7Results.toList()));

		} else {
			// 如果等于*不需要更新
			if (!"*".equals(conditionVo.getCondition())) {
				getView().getModel().setValue(ENTRYENTITY_CONDITION, conditionVo.getCondition(), rowIndex);
			}
		}
	}

	/**
	 * Rebuilds the node id a parsed condition should map to and looks it up in the cached map;
	 * returns null when nothing matches.
	 */
	private TreeNode getTreeNodeByCondition(VDataRowVo conditionVo, Map<String, TreeNode> treeNodeMap) {
		if (conditionVo instanceof VDataDimNodeVo) {
			// Dimension conditions try each first-level kind in order: dim, integrate, ext,
			// voucher. For dim, a short dimension number is first expanded through the current
			// model's map, and "SE" becomes "SourceEntity", giving "SourceEntity|dim".
			for (String dim : FIRST_NODE_TYPE) {
				String tempId = conditionVo.getNumber() + '|' + dim;
				if(dim.equals(DIM)){
					Map<String, String> shortMap = MemberReader.getDimensionShortNumber2NumberMap(getModelNumber());
					if(shortMap.containsKey(conditionVo.getNumber())){
						tempId = shortMap.get(conditionVo.getNumber())+'|'+DIM;
					}else if(SE.equals(conditionVo.getNumber())){
						tempId = SOURCEENTITY+'|'+DIM;
					}
				}
				if (treeNodeMap.get(tempId) != null) {
					return treeNodeMap.get(tempId);
				}
			}

		} else if (conditionVo instanceof VDataEBVo) {
			// EB conditions map to "<dim>|dim" when they carry no property, otherwise to
			// "<dim>|<property>", such as "Account|name".
			String tempId ="" ;
			if (((VDataEBVo) conditionVo).getProperty() == null) {
				tempId = conditionVo.getDimNum() + '|' + DIM;
			} else {
				tempId = conditionVo.getDimNum() + '|' + ((VDataEBVo) conditionVo).getProperty();
			}
			return treeNodeMap.get(tempId);
		} else if (conditionVo instanceof VDataIntegrateVo) {
			return treeNodeMap.get(conditionVo.getNumber() + '|' + INTEGRATE);
		} else if(conditionVo instanceof VDataVoucherVo){
			return treeNodeMap.get(conditionVo.getNumber() + '|' + EPMVOUCHER);
		}else {
			// Other conditions are second-level rows. For dimension "Year" the candidates are
			// tried as "Year|number", then "Year|name", then "Year|<prop>|property"; the first id
			// present wins. The property cast runs only for the last candidate.
			for (String dim : SECOND_NODE_TYPE) {
				String tempId = PROPERTY.equals(dim) ? conditionVo.getDimNum() + '|' + ((VDataPropertyVo) conditionVo).getProperty() + '|' + dim : conditionVo.getDimNum() + '|' + dim;
				if (treeNodeMap.get(tempId) != null) {
					return treeNodeMap.get(tempId);
				}
			}

		}
		return null;
	}

	/**
	 * Overrides without calling super, so the base class's after-bind handling does not run for
	 * this form.
	 */
	@Override
	public void afterBindData(EventObject e) {
	}

	
	/**
	 * Writes only when the view has a control with this key. Restore code can therefore set fields
	 * such as is_sum that some layouts lack, without failing. It delegates to the three-argument
	 * variant with true.
	 */
	@Override
	public void setValue(String sign,Object value) { if(this.getView().getControl(sign)!=null){
		setValue(sign,value,true); } }

	/**
	 * 默认赋上当前APP所属体系模型
	 */
	private void initModelTree() {
		// The model id comes from the KEY_MODEL_ID custom parameter. This write goes to the model
		// directly, bypassing the control check of the setValue override.
		this.getModel().setValue(BCMMODEL, LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID")));
		initBcmModelTree(false);
	}

	/**
	 * 按钮的事件处理
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Every branch works on the first selected grid row only; the condition and delete actions
		// stop with a tip when nothing is selected.
		String key = ((Control) evt.getSource()).getKey();
		EntryGrid grid = (EntryGrid) getControl(ENTRYENTITY);
		switch (key) {
			case ENTRYENTITY_CONDITION:
				if (grid.getSelectRows().length == 0) {
					getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "VDataFormulaPlugin_4",
							"fi-bcm-formplugin", new Object[0]));
					return;
				}
				int index = grid.getSelectRows()[0];
				String rowValue = getModel().getValue(ENTRYENTITY_VALUE, index).toString();
				// Dimension rows open member selection. A member model that is present but empty
				// means a merge or report dimension and opens the member multi-select. A non-empty
				// member model, which EB rows carry, opens that model's list instead.
				if (rowValue.endsWith("|dim")) {
					if(getModel().getValue(ENTRYENTITY_MEMMODEL, index) != null && StringUtils.isEmpty(getModel().getValue(ENTRYENTITY_MEMMODEL, index).toString())){
						String dim = rowValue.split("\\|")[0];
						// An empty condition clears both cached selections for the dimension, so
						// the dialog opens with nothing preselected.
						if (getModel().getValue(ENTRYENTITY_CONDITION, index) == null
								|| StringUtils.isEmpty(getModel().getValue(ENTRYENTITY_CONDITION, index).toString())) {
							getView().getPageCache().remove(MULTI_F7 + rowValue);
							getView().getPageCache().remove(dim);
						}
						openMultiF7(dim);
						break;
					}else{
						String mems = getModel().getValue(ENTRYENTITY_CONDITION, index) == null ?
								"" :getModel().getValue(ENTRYENTITY_CONDITION, index).toString();
						String dim = rowValue.split("\\|")[0];
						openMemModel(dim,getModel().getValue(ENTRYENTITY_MEMMODEL, index).toString(),mems);
						break;
					}
				}
				// Non-dimension rows open the free-text condition dialog, seeded with the current
				// condition text.
				Object value = getModel().getValue(ENTRYENTITY_CONDITION, index);
				openConditionForm(getModel().getValue(ENTRYENTITY_FIELD, index).toString(), value.toString());
				break;
			case BTN_DEL:
				if (grid.getSelectRows().length == 0) {
					getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "VDataFormulaPlugin_4",
							"fi-bcm-formplugin", new Object[0]));
					return;
				}
				int index2 = grid.getSelectRows()[0];
				String rowValue2 = getModel().getValue(ENTRYENTITY_VALUE, index2).toString();
				// Extended formulas need the seven fixed dimensions and EB formulas need their
				// required dimensions, so deleting those dimension rows is refused with a tip.
				if(isExtFormula() && rowValue2.endsWith(DIM) && BCM_DIM.contains(rowValue2.split("\\|")[0])){
					getView().showTipNotification(String.format(ResManager.loadKDString("拓展维取数时，不允许删除必录条件维度%s。", "VDataFormulaPlugin_26",
							"fi-bcm-formplugin", new Object[0]), rowValue2.split("\\|")[0]));
					return;
				}
				if(isEB() && rowValue2.endsWith(DIM) && EB_DIM.contains(rowValue2.split("\\|")[0])){
					getView().showTipNotification(String.format(ResManager.loadKDString("不允许删除必录条件维度%s。", "VDataFormulaPlugin_25",
							"fi-bcm-formplugin", new Object[0]), rowValue2.split("\\|")[0]));
					return;
				}
				// Deleting a dimension row removes every row whose dim column matches, which
				// includes its name, number and property rows. For example, "Year|dim" also
				// removes "Year|name" and "Year|number". All indices are collected first and
				// deleted in one call, so the positions do not shift mid-loop.
				if (rowValue2.endsWith("|dim")) {
					String dim = rowValue2.split("\\|")[0];
					List<Integer> rowIndex = new ArrayList<>(10);
					int row = 0;
					DynamicObject[] dyns = ((EntryGrid) getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
					for(DynamicObject rowDyn : dyns){
						if (StringUtils.isNotEmpty(rowDyn.getString(ENTRYENTITY_DIM)) && (dim.equals(rowDyn.getString(ENTRYENTITY_DIM)))) {
							rowIndex.add(row);
						}
						row++;
					}
					int[] rows = new int[rowIndex.size()];
					for (int i = 0; i < rowIndex.size(); i++) {
						rows[i] = rowIndex.get(i);
					}
					getModel().deleteEntryRows(ENTRYENTITY, rows);
				} else {
					getModel().deleteEntryRow(ENTRYENTITY, index2);
				}
				break;
			case BTN_PREVIEW:
				// Preview first validates. If any dimension row uses a "$Cur" variable, the user
				// is asked for concrete members, and the preview continues in closedCallBack.
				// Otherwise the view is parsed with no substitutions, expanded with the FLOAT_INFO
				// rows and shown.
				if (!checkMustInput()) {
					return;
				}
				List<String> dims = checkVarDim();
				if (!dims.isEmpty()) {
					showDataSelectForm(dims);
				} else {
					VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormulaFromView(getView(), isSingleFormula(), Collections.emptyMap());
					Map<String, JSONArray> dimMap = (Map<String, JSONArray>) getView().getFormShowParameter().getCustomParam("FLOAT_INFO");
					formulaVo = VDataFormulaUtils.transferMultiRow(formulaVo, dimMap);
					showPreviewForm(formulaVo);
				}
				break;
			case BTN_OK:
				if (!checkMustInput()) {
					return;
				}
				// OK parses the view the same way, returns the formula's Excel text to the parent
				// and closes. FLOAT_INFO expansion is applied only for preview.
				VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormulaFromView(getView(), isSingleFormula(), Collections.emptyMap());
				getView().returnDataToParent(formulaVo.toExcelFormula());
				getView().close();
				break;
			case EPMMODEL:
				ListShowParameter formShowParameter = new ListShowParameter();
				formShowParameter.setBillFormId(EPDM_DM);
				formShowParameter.setFormId("epdm_dm_f7");

				// The EPM list is filtered to data models whose type number is "DataModel." plus
				// the chosen EPM type, with single selection. The pick arrives in closedCallBack
				// under EPDM_DM.
				EPMDataTypeEnum typeEnum = EPMDataTypeEnum.getByValue((String) getModel().getValue(EPMTYPE));
				formShowParameter.getListFilterParameter().setFilter(new QFilter("type.number", "=","DataModel." + typeEnum.getType()));
				formShowParameter.setCloseCallBack(new CloseCallBack(this, EPDM_DM));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				StyleCss css = new StyleCss();
				css.setWidth("960px");
				css.setHeight("580px");
				formShowParameter.getOpenStyle().setInlineStyleCss(css);
				formShowParameter.setShowTitle(false);
				formShowParameter.setMultiSelect(false);
				getView().showForm(formShowParameter);
				break;
			default:
				break;
		}
	}

	/**
	 * 打开成员建模结果
	 * @param dim
	 */
	private void openMemModel(String dim,String entityForm,String mems) {
		// Opens a multi-select list of the member-model form, limited to the current model and
		// dimension. Rows already named in the condition are preselected, and the chosen numbers
		// come back through the "memmodel" callback.
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(entityForm);
		parameter.setShowApproved(true);
		parameter.setShowUsed(true);
		parameter.setLookUp(true);
		parameter.setShowFilter(false);
		parameter.setShowQuickFilter(false);
		parameter.setShowTitle(false);
		parameter.setMultiSelect(true);

		List<QFilter> qFilters = new ArrayList<>(10);
		qFilters.add(new QFilter("model", "=", getModelId()));
		qFilters.add(new QFilter("dimension.number","=",dim));
		// Except for BudgetPeriod, members are further limited to those the EB model and dataset
		// report for the dimension. This needs both EB selectors to be filled.
		if(!dim.equals("BudgetPeriod")) {
			qFilters.add(new QFilter("number", "in",
					VDataFormulaServiceHelper.getDimMember(((DynamicObject) getModel().getValue(EBMODEL)).getString("shownumber"),
							((DynamicObject) getModel().getValue(EBMODEL_SEL)).getString(NUMBER), dim)));
		}
		if("Currency".equals(dim)){
			parameter.setCaption(ResManager.loadKDString("币种成员", "VDataFormulaPlugin_21",
					"fi-bcm-formplugin", new Object[0]));
		}

		// The condition is a comma-separated list of member numbers. For "A,B", ids are queried
		// with the same filters plus number in [A, B] and passed as selected rows.
		if(StringUtils.isNotEmpty(mems)){
			String[] nums = mems.split(",");
			List<QFilter> list = new ArrayList<>(qFilters);
			list.add(new QFilter(NUMBER,"in",Arrays.asList(nums)));
			DynamicObjectCollection dyns =  QueryServiceHelper.query(entityForm, "id",list.toArray(new QFilter[0]));
			parameter.setSelectedRows(dyns.stream().map(dyn -> dyn.getLong("id")).toArray());
		}
		parameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
		CloseCallBack closeCallBack = new CloseCallBack(this, "memmodel");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		parameter.setCloseCallBack(closeCallBack);
		parameter.getOpenStyle().setInlineStyleCss(css);
		getView().showForm(parameter);
	}


	/**
	 * 字段值是否都录入，是否是必录条件
	 * 
	 * @return
	 */
	private boolean checkMustInput() {
		// Checks run in a fixed order, and the first failure shows a tip and returns false:
		// extended model, return value, at least one row, then each row in turn, then the
		// multi-row integration measure rule.
		if (isExtFormula() && getValue(EXTMODEL) == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择拓展数据模型。", "VDataFormulaPlugin_18",
					"fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// A return value is required in single-cell mode for extended, integration and EPM
		// sources, whose tree lists several numeric fields.
		if(isSingleFormula() && (isExtFormula() || isISC() || isEPMSource())){
			String value=(String) getModel().getValue(RETURNVALUE);
			if(StringUtils.isEmpty(value)){
				getView().showTipNotification(ResManager.loadKDString("请选择度量值。", "VDataFormulaPlugin_10",
						"fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		DynamicObjectCollection entities = getModel().getEntryEntity(ENTRYENTITY);
		if (entities.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择过滤字段。", "VDataFormulaPlugin_11",
					"fi-bcm-formplugin", new Object[0]));
			return false;
		}
		Set<String> metricFields = new HashSet<>(16);

		// The measure set is empty unless an integration tree cached it; it is used only by the
		// multi-row integration check.
		String metricFieldStr = getPageCache().getBigObject(METRIC_FIELD);
		if(StringUtils.isNotBlank(metricFieldStr)){
			final Object object = SerializationUtils.deSerializeFromBase64(metricFieldStr);
			metricFields = (Set<String>)object;
		}
		// Dimension numbers of the host model given by KEY_MODEL_ID, which is not necessarily the
		// model chosen as source.
		Map<String, String> sourceDimMap = MemberReader.getDimNumberMapNameById((Long) getFormCustomParam("KEY_MODEL_ID"));
		
		boolean haveMetric = false;
		for (int i = 0; i < entities.size(); i++) {
			DynamicObject e = entities.get(i);
			String mf7Str = getPageCache().get(MULTI_F7 + e.getString(ENTRYENTITY_VALUE));
			String fieldNumber = e.getString(ENTRYENTITY_VALUE).split("\\|")[0];
			// When a row's first cached member is the CURRENT system variable, its dimension must
			// exist in the host model; otherwise the row is rejected with the field name in the
			// tip.
			if(StringUtils.isNotBlank(mf7Str)){
				List<Map<String,String>> f7result = SerializationUtils.fromJsonString(mf7Str,List.class);
				if(!CollectionUtil.isEmpty(f7result) && SystemVarsEnum.CURRENT.getNumber().equalsIgnoreCase(f7result.get(0).get(NUMBER)) && !sourceDimMap.containsKey(fieldNumber)){
					getView().showTipNotification(ResManager
							.loadKDString("当前体系不存在维度“%s”，请修改查询设置。", "VDataFormulaPlugin_19",
									"fi-bcm-formplugin", e.getString(ENTRYENTITY_FIELD)));
					return false;
				}
			}
			// A floating row must have a mapping dimension. The tip numbers rows from 1.
			if (e.getBoolean(ENTRYENTITY_ISFLOAT) && e.get(ENTRYENTITY_MAPPING) == null) {
				getView().showTipNotification(String.format(ResManager.loadKDString("请输入第%s行的浮动映射。", "VDataFormulaPlugin_12",
						"fi-bcm-formplugin", new Object[0]), (i + 1)));
				return false;
			}
			if(isSingleFormula() && e.getString(ENTRYENTITY_VALUE).endsWith("|dim")){
				if(StringUtils.isEmpty(e.getString(ENTRYENTITY_CONDITION))){
					getView().showTipNotification(String.format(ResManager.loadKDString("请输入第%s行的条件。", "VDataFormulaPlugin_7",
							"fi-bcm-formplugin", new Object[0]), (i + 1)));
					return false;
				}
			}
			// Integration rows: in single-cell mode every non-floating row needs a condition. In
			// multi-row mode the loop only records whether some measure field is ticked to show.
			if(isISC()){
				if(isSingleFormula()){
					if(!e.getBoolean(ENTRYENTITY_ISFLOAT) &&StringUtils.isEmpty(e.getString(ENTRYENTITY_CONDITION)) ){
						getView().showTipNotification(ResManager
								.loadKDString("请输入第%s行的条件。", "VDataFormulaPlugin_7",
										"fi-bcm-formplugin", (i+1)));
						return false;
					}
				}else{
					if (metricFields.contains(fieldNumber) && e.getBoolean(ENTRYENTITY_ISAPPEAR)){
						haveMetric = true;
					}
				}
			}
		}
		if(isISC() && !isSingleFormula() && !haveMetric){
			getView().showTipNotification(ResManager
							.loadKDString("至少要选择一个度量字段为显示列。", "VDataFormulaPlugin_15",
									"fi-bcm-formplugin"));
				return false;
		}
		return true;
	}
	
	/**
	 * Source checks compare the combo value with each enum's type string; an empty source matches
	 * none of them.
	 */
	private boolean isISC() {
		return DataSourceTypeEnum.ISC_METADATA.getType().equals(getModel().getValue(SOURCE));
	}

	private boolean isEB() {
		return DataSourceTypeEnum.EB_MODEL.getType().equals(getModel().getValue(SOURCE));
	}
	
	private boolean isEPMSource() {
		return DataSourceTypeEnum.EPM_DATAMANAGE.getType().equals(getModel().getValue(SOURCE));
	}

	/**
	 * Opens the variable-substitution dialog with the model id and the dimensions that use "$Cur".
	 * Its result map reaches closedCallBack under "bcm_formulaselect".
	 */
	private void showDataSelectForm(List<String> dims) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_formulaselect");
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("SHOW_DIMS", dims);
		formShowParameter.setCustomParam("SHOW_DIM_NUM_MAP", Collections.emptyMap());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_formulaselect"));
		getView().showForm(formShowParameter);
	}

	/**
	 * 检查变动维
	 */
	private List<String> checkVarDim() {
		// Collects the dimension of each dim-type row whose cached selection text contains "$Cur".
		// The dimension is the part of the field value before the first "|", so "Year|dim" gives
		// "Year".
		DynamicObjectCollection entities = getModel().getEntryEntity(ENTRYENTITY);
		List<String> dims = Lists.newArrayList();
		for (DynamicObject entity : entities) {
			if (DIM.equals(entity.getString(ENTRYENTITY_TYPE))) {
				String cache = getPageCache().get(MULTI_F7 + entity.get(ENTRYENTITY_VALUE));
				if (StringUtils.isNotEmpty(cache) && cache.contains("$Cur")
						&& StringUtils.isNotEmpty(entity.getString(ENTRYENTITY_VALUE))
						&& entity.getString(ENTRYENTITY_VALUE).contains("|")) {
					String dim = entity.getString(ENTRYENTITY_VALUE).split("\\|")[0];
					dims.add(dim);
				}
			}
		}
		return dims;
	}
	/**
	 * 值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Reacts to field changes through one switch. Only the first change set entry's new value
		// is read, and any exception is shown as a tip.
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		Object value = e.getChangeSet()[0].getNewValue();
		TreeView tree = getView().getControl(TREEVIEW_AP);
		try {
			switch (propertyName) {
				case SOURCE:
					// A source change hides all source-specific controls, shows those of the new
					// source and clears everything. Only the merge model gets a default model and
					// tree; other sources wait for their selectors.
					getView().setVisible(false,EXTMODEL);
					getView().setVisible(false,BTN_VISIBLE_MAP.values().stream().flatMap(Collection::stream).distinct().toArray(String[]::new));
					getView().setVisible(true,BTN_VISIBLE_MAP.getOrDefault(value.toString(),Collections.emptySet()).toArray(new String[]{}));
					cleanAllData();
					if (Objects.equals(value,DataSourceTypeEnum.MERGE_MODEL.getType())) {
						initModelTree();
					}
					break;
				case ISEXT:
					// Toggling extended mode always drops the extended model, tree and rows.
					// Turning it off rebuilds the model tree only when a merge model is already
					// chosen.
					getModel().setValue(EXTMODEL, null);
					tree.deleteAllNodes();
					getModel().deleteEntryData(ENTRYENTITY);
					if (Objects.equals(Boolean.valueOf(true),value)) {
						getView().setVisible(Boolean.TRUE,ISEXT,EXTMODEL,RETURNVALUE);
						getView().setVisible(false, DEFCONDITION);
					}else {
						getView().setVisible(Boolean.FALSE,EXTMODEL,RETURNVALUE);
						if(getModel().getValue(BCMMODEL)instanceof DynamicObject){
							initBcmModelTree(false);
						}
					}
					break;
				case BCMMODEL:
					// A new merge model resets extended mode to false and rebuilds the tree with
					// default behavior; clearing it empties rows and tree.
					if (value != null) {
						getView().setVisible(Boolean.TRUE,ISEXT);
						getModel().setValue(ISEXT,  Boolean.valueOf(false));
						getModel().deleteEntryData(ENTRYENTITY);
						initBcmModelTree(false);
					} else {
						getModel().setValue(ISEXT, Boolean.valueOf(false));
						getView().setVisible(false, EXTMODEL);
						getModel().deleteEntryData(ENTRYENTITY);
						tree.deleteAllNodes();
					}
					break;
				case RPTMODEL:
					if (value != null) {
						getModel().deleteEntryData(ENTRYENTITY);
						initBcmModelTree(false);
					} else {
						getModel().deleteEntryData(ENTRYENTITY);
						tree.deleteAllNodes();
					}
					break;
				case EXTMODEL:
					getModel().deleteEntryData(ENTRYENTITY);
					// Clearing the extended model also clears the return-value combo, since its
					// items came from that model's numeric fields.
					if (value != null) {
						initExtModelTree(false);
					} else {
						tree.deleteAllNodes();
						buildMoneyComboEdit(null,Collections.emptyList());
						getModel().deleteEntryData(ENTRYENTITY);
					}
					break;
				case EBMODEL:
					// Changing the EB model clears the dataset, so the tree is rebuilt only once a
					// dataset is picked again.
					getModel().setValue(EBMODEL_SEL, null);
					tree.deleteAllNodes();
					getModel().deleteEntryData(ENTRYENTITY);
					break;
				case EBMODEL_SEL:
					TreeView tree2 = getView().getControl(TREEVIEW_AP);
					tree2.deleteAllNodes();
					getModel().deleteEntryData(ENTRYENTITY);
					if (getModel().getValue(EBMODEL_SEL) instanceof DynamicObject) {
						initEBModelTree(false);
					}
					break;
				// EPMTYPE clears the EPM model and then deliberately falls through to EPMMODEL to
				// rebuild or clear the tree. At that point the model value is null, which is
				// treated as empty below.
				case EPMTYPE:
					getModel().setValue(EPMMODEL,null);
				case EPMMODEL:
					TreeView tree3 = getView().getControl(TREEVIEW_AP);
					tree3.deleteAllNodes();
					getModel().deleteEntryData(ENTRYENTITY);
					// A null or empty EPM model leaves the tree empty and clears the return-value
					// items.
					if(getModel().getValue(EPMMODEL) != null && !getModel().getValue(EPMMODEL).toString().isEmpty()){
						initEPMModelTree();
					}
					else{
						buildMoneyComboEdit(null,Collections.emptyList());
					}
					break;
				case ISCMETADATA:
					getModel().deleteEntryData(ENTRYENTITY);
					// The object number is passed as null when the selector was cleared. An empty
					// property list then clears the tree and its caches.
					DynamicObject iscDyn=(DynamicObject) getModel().getValue(ISCMETADATA);
					List<IntegrateProperty> IntegratePropertyList =VDataFormulaUtils.getMetadataProperty((String) getModel().getValue(METADATATYPE),iscDyn==null?null:iscDyn.getString(NUMBER));
					initIntegrateTreeData(IntegratePropertyList);
					break;
				case METADATATYPE:
					getModel().setValue(ISCMETADATA,null);
					break;
				case ENTRYENTITY_ISFLOAT:
					// Applies to the first selected row. The node text is read from the cached
					// map, so that row's field value must be a key there.
					EntryGrid grid = (EntryGrid) getControl(ENTRYENTITY);
					if(grid.getSelectRows().length>0){
						int index=grid.getSelectRows()[0];
						Map<String, TreeNode>treeNodeMap=deSerializedBytes(getPageCache().get(TREE_NODE_CACHE));
						//获取当前点击的字段取数条件字段
						String nodeText=treeNodeMap.get(getModel().getValue(ENTRYENTITY_VALUE,index).toString()).getText();
						if(e.getChangeSet()[0].getNewValue()!=null&& ((boolean)e.getChangeSet()[0].getNewValue())){
							//仅一级非度量字段可以浮动：条件不可编辑，浮动映射可编辑，并删除该字段的下级条件行
							if(getModel().getValue(ENTRYENTITY_TYPE,index)!=null && (FIRST_NODE_TYPE.contains(getModel().getValue(ENTRYENTITY_TYPE,index).toString()) && nodeText.startsWith(PREFIX1))){
								getModel().setValue(ENTRYENTITY_CONDITION,"@",index);
								getPageCache().remove(MULTI_F7 + getModel().getValue(ENTRYENTITY_VALUE, index));
								getPageCache().remove(getModel().getValue(ENTRYENTITY_DIM,index).toString());

								this.getView().setEnable(Boolean.valueOf(false),index,new String[]{ENTRYENTITY_CONDITION});
								this.getView().setEnable(Boolean.valueOf(true),index,new String[]{ENTRYENTITY_MAPPING});
								String fieldNumber = grid.getEntryData().getDataEntitys()[index].getString(ENTRYENTITY_VALUE).split("\\|")[0];

								// Removes the row's sibling rows of the same field and any child
								// rows. For field "amt", rows starting with "amt|" other than this
								// one (seq is 1-based, hence index+1), and rows starting with
								// "amt.", are deleted.
								int[] needDeleteIndexs = Arrays.stream(grid.getEntryData().getDataEntitys()).filter(d -> d.getString(ENTRYENTITY_VALUE).startsWith(fieldNumber+"|") && d.getInt("seq")!=(index+1) || d.getString(ENTRYENTITY_VALUE).startsWith(fieldNumber+".")).mapToInt(d -> d.getInt("seq")-1).toArray();
								if(needDeleteIndexs.length>0){
									getModel().deleteEntryRows(ENTRYENTITY,needDeleteIndexs);
								}
								break;

							}else{
								getView().showTipNotification(ResManager
										.loadKDString("仅多维一级字段、拓展维和集成对象的非度量字段可以勾选是否浮动。", "VDataFormulaPlugin_6",
												"fi-bcm-formplugin", new Object[0]));
								// Rejected rows get the old checkbox value back.
								getModel().setValue(ENTRYENTITY_ISFLOAT,e.getChangeSet()[0].getOldValue(),index);
								break;
							}
						}else if((e.getChangeSet()[0].getNewValue()!=null&& ! ((boolean)e.getChangeSet()[0].getNewValue()))){
							// Unticking restores a free condition: the condition is emptied and
							// editable, and the mapping is cleared and locked.
							getModel().setValue(ENTRYENTITY_CONDITION,"",index);
							this.getView().setEnable(Boolean.valueOf(true),index,new String[]{ENTRYENTITY_CONDITION});
							getModel().setValue(ENTRYENTITY_MAPPING,null,index);
							this.getView().setEnable(Boolean.valueOf(false),index,new String[]{ENTRYENTITY_MAPPING});
						}
					}
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			getView().showTipNotification(ex.getMessage());
		}

	}
	
	private void initEPMModelTree() {
		// The EPM model field is split by the service, and the type's stored value is converted to
		// its type code before the data model is fetched.
		String number = getModel().getValue(EPMMODEL).toString();
		String type = EPMDataTypeEnum.getByValue(getModel().getValue(EPMTYPE).toString()).getType();
		EPMDataVo epmDataModel = VDataFormulaServiceHelper.getEPMDataModel(number,type);
		TreeView tree = (TreeView) getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setId(ROOT);
		root.isDisabled();
		tree.addNode(root);
		List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);

		List<TreeNode> nums=new ArrayList<>(10);
		List<TreeNode> texts=new ArrayList<>(10);

		// Each detail becomes a root child with id "<field>|voucher" and the label as data. Text
		// fields are added before numeric ones, so they appear first and come first in the cached
		// order.
		for (EPMDataDetailVo detailVo:epmDataModel.getDetails()) {
			// 非数值类型视为文本
			if(EPM_NUM_TYPE.contains(detailVo.getDataType())){
				nums.add(createTreeNode(detailVo.getField() + '|'+EPMVOUCHER, PREFIX2 + detailVo.getLabel(), detailVo.getLabel(), ROOT));
			}else{
				texts.add(createTreeNode(detailVo.getField() +'|' + EPMVOUCHER, PREFIX1 +detailVo.getLabel(),detailVo.getLabel(), ROOT));
			}
		}

		//先放字符类型统一放到上面
		root.addChildren(texts);
		root.addChildren(nums);
		allTreeNodeList.addAll(root.getChildren());
		tree.updateNode(root);
		tree.expand(ROOT);
		if (allTreeNodeList.isEmpty()) {
			getPageCache().remove(TREE_NODE_CACHE);
		} else {
			// 树节点 id+文档对应关系 缓存
			Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
			allTreeNodeList.forEach(node -> treeNodeMap.put(node.getId(), node));
			getPageCache().put(TREE_NODE_CACHE, toByteSerialized(treeNodeMap));
		}

		// Return-value items are the numeric fields, with the field part of the node id as value;
		// "amount|voucher" gives "amount". No item is preselected here.
		ComboEdit comboEdit = getControl(RETURNVALUE);
		List<ComboItem> items = new ArrayList<>(16);
		if(!nums.isEmpty()){
			for(TreeNode num : nums){
				items.add(new ComboItem(new LocaleString(num.getData().toString()), num.getId().split("\\|")[0]));
			}
		}
		comboEdit.setComboItems(items);
	}

	/**
	 * 建模模型与数据集改变 - 改变左侧树
	 */
	private void initEBModelTree(boolean isEdit) {
		// Builds the tree for the chosen EB model and dataset; both selectors must hold objects.
		String modelNum = ((DynamicObject) getModel().getValue(EBMODEL)).getString("shownumber");
		String dataSetNum = ((DynamicObject) getModel().getValue(EBMODEL_SEL)).getString(NUMBER);
		List<EbDimVo> ebDimVos = VDataFormulaServiceHelper.getDim(modelNum, dataSetNum);
		TreeView tree = (TreeView) getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setId(ROOT);
		root.isDisabled();
		tree.addNode(root);
		List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
		// 创建维度成员
		createEBDimensionNode(root, ebDimVos, allTreeNodeList);
		tree.updateNode(root);
		tree.expand(ROOT);
		// 缓存树节点
		if (allTreeNodeList.isEmpty()) {
			getPageCache().remove(TREE_NODE_CACHE);
		} else {
			// 树节点 id+文档对应关系 缓存
			Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
			allTreeNodeList.forEach(node -> treeNodeMap.put(node.getId(), node));
			getPageCache().put(TREE_NODE_CACHE, toByteSerialized(treeNodeMap));
		}
		// Outside edit mode each required EB dimension gets a row with its member model. Rows were
		// cleared by the caller, so each new row is the last one and length-1 addresses it.
		if(!isEdit){
			// 默认加入必录维度
			for (EbDimVo ebDimVo : ebDimVos) {
				if (EB_DIM.contains(ebDimVo.getNumber())) {
					addEntryRow(ebDimVo.getName(), "", null, DIM, ebDimVo.getNumber(),ebDimVo.getNumber()+'|'+DIM);
					EntryGrid entryEntity = (EntryGrid) getControl(ENTRYENTITY);
					DynamicObject[] entities = entryEntity.getEntryData().getDataEntitys();
					getModel().setValue(ENTRYENTITY_MEMMODEL,ebDimVo.getMemberModel(),entities.length-1);
				}
			}
		}
	}

	private void createEBDimensionNode(TreeNode root, List<EbDimVo> ebDimVos, List<TreeNode> nodeList) {
		String localName = ResManager.loadKDString("名称", "VDataFormulaPlugin_0", "fi-bcm-formplugin",
				new Object[0]);
		String localNumber = ResManager.loadKDString("编码", "VDataFormulaPlugin_1", "fi-bcm-formplugin",
				new Object[0]);
		for (EbDimVo ebDimVo : ebDimVos) {
			/**
			 * -年度
			 *   -年度 name
			 *   -年度 number
			 * */
			String dimNodeId = ebDimVo.getNumber() + '|' + DIM;
			TreeNode dimNode = createTreeNode(dimNodeId, PREFIX1 + ebDimVo.getName(),ebDimVo.getName(), ROOT);
			nodeList.add(dimNode);
			root.addChild(dimNode);

			TreeNode nameNode = createTreeNode(ebDimVo.getNumber() + '|' + NAME, PREFIX1 + localName,
					ebDimVo.getName() + "-" + localName, dimNodeId);
			nodeList.add(nameNode);
			dimNode.addChild(nameNode);
			TreeNode numNode = createTreeNode(ebDimVo.getNumber() + '|' + NUMBER, PREFIX1 + localNumber,
					ebDimVo.getName() + "-" + localNumber, dimNodeId);
			nodeList.add(numNode);
			dimNode.addChild(numNode);
		}
	}

	/**
	 * 拓展模型与数据集改变 - 改变左侧树
	 */
	private void initExtModelTree(boolean isEdit) {
		// Builds the extended-data tree: the seven fixed dimensions, then the extended model's
		// dimension fields, the source entity node and the extended fields. Each dimension's
		// custom properties come from the selected merge model.
		long modelId = ((DynamicObject) getModel().getValue(BCMMODEL)).getLong(ID);
		long extendId = ((DynamicObject) getModel().getValue(EXTMODEL)).getLong(ID);
		ExtendsModel extendsModel = new ExtendsModel(Long.valueOf(extendId));
		List<String> allDim = new ArrayList<>(BCM_DIM);
		List<String> extDim = extendsModel.getDimFieldEntry().stream().map(entry -> entry.getDimension().getNumber())
				.collect(Collectors.toList());
		List<String> extCol = extendsModel.getExtFieldEntry().stream().map(entry -> entry.getExtField().getNumber())
				.collect(Collectors.toList());
		allDim.addAll(extDim);
		Map<String, DimPropList> propMap = new HashMap<>(16);
		for (String dim : allDim) {
			long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			propMap.put(dim, DimPropList.getDimPropList(dimensionId));
		}
		initTreeNode(allDim, extCol, propMap, extendsModel);

		if(!isEdit){
			// 默认加入前7个维度节点作为条件行
			String cache = getPageCache().get(TREE_NODE_CACHE);
			if (StringUtils.isNotEmpty(cache)) {
				LinkedHashMap<String, TreeNode> treeNodeMap = deSerializedBytes(cache);
				Map<String, String> dimNumber2Name = MemberReader.getDimNumberMapNameById(getModelId());
				int i = 0;
				for (Map.Entry<String, TreeNode> nodeEntry : treeNodeMap.entrySet()) {
					if (i >= 7) {
						break;
					}
					String nodeId = nodeEntry.getValue().getId();
					if (nodeId.endsWith(DIM)) {
						String dimNumber = nodeEntry.getValue().getId().split("\\|")[0];
						addEntryRow(dimNumber2Name.get(dimNumber), "", null, DIM, dimNumber, nodeId);
						i++;
					}
				}
			}
		}


	}
	private void initIntegrateTreeData(List<IntegrateProperty> integratePropertyList) {
		Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
		Map<String,String> metricMap = new LinkedHashMap<>(16);
		// Each property becomes "<prop>|integrate" under the root, with its data type as node
		// type. Only entity-type metadata adds one level of child nodes, labelled
		// "<parent>_<child>".
		if(!integratePropertyList.isEmpty()){
			TreeView tree = (TreeView) getView().getControl(TREEVIEW_AP);
			tree.deleteAllNodes();
			TreeNode root=new TreeNode();
			root.setId(ROOT);
			integratePropertyList.forEach(integrateProperty -> {
				String propNumber = integrateProperty.getPropNumber();
				String treeNodeNumber = propNumber +'|'+INTEGRATE;
				String propLabel = integrateProperty.getPropLabel();
				String dataType = integrateProperty.getDataType();
				TreeNode firstMetadataNode = createTreeNode(treeNodeNumber, propLabel, propLabel, ROOT);
				firstMetadataNode.setType(dataType);
				treeNodeMap.put(treeNodeNumber,firstMetadataNode);
				String metadataType =(String) getModel().getValue(METADATATYPE);
				// For entity metadata a type in METADATANUMTYPE marks a measure and gets PREFIX2.
				// Other types get PREFIX1. Metadata types other than entity and table get no
				// prefix and no measures.
				if(MetaDataTypeEnum.ENTITY.getType().equals(metadataType)){
					if(METADATANUMTYPE.contains(dataType)){
						firstMetadataNode.setText(PREFIX2+firstMetadataNode.getText());
						metricMap.put(propNumber,propLabel);
					}else{
						firstMetadataNode.setText(PREFIX1+firstMetadataNode.getText());
					}
					List<IntegrateProperty> childPropertyList = integrateProperty.getChildPropertyList();
					if(childPropertyList!=null && !childPropertyList.isEmpty()){
						childPropertyList.forEach(childproperty -> {
							String childPropNumber = childproperty.getPropNumber();
							String childNodeNumber = childPropNumber +'|'+INTEGRATE;
							String childPropLabel = childproperty.getPropLabel();
							String childDataType = childproperty.getDataType();
							TreeNode childMetadataNode = createTreeNode(childNodeNumber, propLabel+"_"+childPropLabel, propLabel+"_"+childPropLabel, treeNodeNumber);
							childMetadataNode.setType(childDataType);
							treeNodeMap.put(childNodeNumber,childMetadataNode);
							if(METADATANUMTYPE.contains(childDataType)){
								childMetadataNode.setText(PREFIX2+childMetadataNode.getText());
								metricMap.put(childPropNumber,propLabel+"_"+childPropLabel);
							}else{
								childMetadataNode.setText(PREFIX1+childMetadataNode.getText());
							}
							firstMetadataNode.addChild(childMetadataNode);
						});
					}
				}else if(MetaDataTypeEnum.TABLE.getType().equals(metadataType)){
					// For table metadata a type in TABLENUMTYPE or any type starting with
					// "decimal" counts as a measure.
					if(TABLENUMTYPE.contains(dataType)){
						firstMetadataNode.setText(PREFIX2+firstMetadataNode.getText());
						metricMap.put(propNumber,propLabel);
					}
					else if(dataType.startsWith(DECIMAL)){
						firstMetadataNode.setText(PREFIX2+firstMetadataNode.getText());
						metricMap.put(propNumber,propLabel);
					}
					else{
						firstMetadataNode.setText(PREFIX1+firstMetadataNode.getText());
					}
				}
				root.addChild(firstMetadataNode);
			});
			tree.addNode(root);
			tree.expand(ROOT);
			getPageCache().put(TREE_NODE_CACHE, toByteSerialized(treeNodeMap));
		}else{
			// With no properties the tree and both caches are cleared, so later lookups find
			// nothing.
			TreeView tree = (TreeView) getView().getControl(TREEVIEW_AP);
			tree.deleteAllNodes();
			getPageCache().remove(METANUMTYPE);
			getPageCache().remove(TREE_NODE_CACHE);
		}
		// The measure set and the return-value combo are rewritten on every call; an empty map
		// leaves both empty.
		getPageCache().putBigObject(METRIC_FIELD,SerializationUtils.serializeToBase64(new HashSet<>(metricMap.keySet())));
		setMetricComboItems(metricMap);
	}

	/**
	 * Label becomes the display text and property number the value. A null or empty map clears the
	 * items.
	 */
	private void setMetricComboItems(Map<String, String> metricMap){
		ComboEdit comboEdit = getControl(RETURNVALUE);
		List<ComboItem> items = new ArrayList<>(16);
		if(metricMap != null && !metricMap.isEmpty()){
			for(Map.Entry<String,String> kv: metricMap.entrySet()){
				items.add(new ComboItem(new LocaleString(kv.getValue()), kv.getKey()));
			}
		}
		comboEdit.setComboItems(items);
	}
	
	private void cleanAllData() {
		// Resets selectors, extended flag, default-condition radio, rows, tree and return-value
		// items between beginInit and endInit, then refreshes the view. Page-cache entries are
		// left in place.
		this.getModel().beginInit();
		CLEAR_PROPERTY.forEach(e -> getModel().setValue(e, null));
		this.getModel().setValue(ISEXT, Boolean.valueOf(false));
		this.getModel().setValue(RADIOGROUP_FIELD, "1");
		getModel().deleteEntryData(ENTRYENTITY);
		TreeView tree = (TreeView) getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		setMetricComboItems(null);
		this.getModel().endInit();
		getView().updateView();
	}

	/**
	 * 左侧树设置
	 */
	private void initBcmModelTree(boolean isEdit) {
		long modelId = getModelId();
		// The model comes from getModelId, which prefers the merge, then report, then EB selector.
		// Every dimension of it is listed with its custom properties.
		Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
		Map<String, DimPropList> propMap = new HashMap<>(16);
		for (String dim : dimMap.keySet()) {
			long dimensionId = MemberReader.getDimensionIdByNum(modelId, dim);
			propMap.put(dim, DimPropList.getDimPropList(dimensionId));
		}

		TreeView tree = (TreeView) getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setId(ROOT);
		root.isDisabled();
		tree.addNode(root);
		List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
		// 创建维度成员
		createDimensionNode(new ArrayList<String>(dimMap.keySet()), propMap,root, allTreeNodeList);
		tree.updateNode(root);
		tree.expand(ROOT);
		// 缓存树节点
		if (allTreeNodeList.isEmpty()) {
			getPageCache().remove(TREE_NODE_CACHE);
		} else {
			// 树节点 id+文档对应关系 缓存
			Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
			allTreeNodeList.forEach(node -> treeNodeMap.put(node.getId(), node));
			getPageCache().put(TREE_NODE_CACHE, toByteSerialized(treeNodeMap));
		}
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		String cache = getPageCache().get(TREE_NODE_CACHE);
		// Without a cached map nothing is added. In single-cell mode the rows are re-sorted into
		// tree order after each addition.
		if (StringUtils.isNotEmpty(cache)) {
			Map<String, TreeNode> treeNodeMap = deSerializedBytes(cache);
			addRightConditionRow(nodeId, treeNodeMap);
			if(isSingleFormula()){
				sortEntryData(treeNodeMap);
			}

		}
	}

	/**
	 * 双击树节点，在右侧添加条件行
	 * 
	 * @param nodeId
	 * @param treeNodeMap
	 */
	private void addRightConditionRow(String nodeId, Map<String, TreeNode> treeNodeMap) {
		if (isEB()) {
			// EB rows re-fetch the dataset's dimensions on every double-click to find the node's
			// member model.
			String modelNum = ((DynamicObject) getModel().getValue(EBMODEL)).getString("shownumber");
			String dataSetNum = ((DynamicObject) getModel().getValue(EBMODEL_SEL)).getString(NUMBER);
			List<EbDimVo> ebDimVos = VDataFormulaServiceHelper.getDim(modelNum, dataSetNum);
			String dim=nodeId.split("\\|")[0];
			Optional<EbDimVo> first = ebDimVos.stream().filter(dimVo -> dimVo.getNumber().equals(dim)).findFirst();
			if (nodeId.endsWith("|dim")) {
				first.ifPresent(ebDimVo -> {
					addEntryRow(ebDimVo.getName(), "",null, DIM, dim, nodeId);
					// The row is looked up by its node id, so an existing row gets the member model.
					getModel().setValue(ENTRYENTITY_MEMMODEL,ebDimVo.getMemberModel(),findEntryRow(nodeId));
				});
			} else if (nodeId.endsWith("|number") || nodeId.endsWith("|name")) {
				// For name and number nodes the last id segment becomes the row type. The parent
				// dimension row is added first (skipped if present), then the child row, and both
				// get the member model.
				String number=nodeId.substring(nodeId.lastIndexOf('|')+1);
				first.ifPresent(ebDimVo -> {
					addEntryRow(ebDimVo.getName(), "",null, DIM, dim, dim+'|'+DIM);
					getModel().setValue(ENTRYENTITY_MEMMODEL,ebDimVo.getMemberModel(),findEntryRow(dim+'|'+DIM));
					TreeNode treeNode1 = treeNodeMap.get(nodeId);
					addEntryRow(treeNode1.getData().toString(), "",null, number, dim, nodeId);
					getModel().setValue(ENTRYENTITY_MEMMODEL,ebDimVo.getMemberModel(),findEntryRow(nodeId));
				});
			}
		} else {

			// Other sources decide by id suffix. Property ids look like "Year|prop|property", so
			// the first segment is still the dimension. Ids with none of the known suffixes are
			// treated as extended fields.
			if (nodeId.endsWith("|dim")) {
				// 是维度直接加入dim属性为维度+Dim
				Map<String, String> dimName = MemberReader.getDimNumberMapNameById(getModelId());
				String dim = nodeId.split("\\|")[0];
				addEntryRow(SOURCEENTITY.equals(dim) ? ResManager.loadKDString("来源组织", "VDataFormulaPlugin_3",
						"fi-bcm-formplugin", new Object[0]) : dimName.get(dim), "",null,  DIM, dim, nodeId);
			} else if (nodeId.endsWith("|number")) {
				// number，name,property 逻辑相同
				addSecondLevelNode(nodeId, treeNodeMap, NUMBER);
			} else if (nodeId.endsWith("|name")) {
				addSecondLevelNode(nodeId, treeNodeMap, NAME);
			} else if (nodeId.endsWith("|property")) {
				addSecondLevelNode(nodeId, treeNodeMap, PROPERTY);
			} else if (nodeId.endsWith("|integrate")) {
				TreeNode treeNode = treeNodeMap.get(nodeId);
				addEntryRow(treeNode.getData().toString(), "",null,  INTEGRATE, "", nodeId);
			} else if (nodeId.endsWith("|voucher")) {
				TreeNode treeNode = treeNodeMap.get(nodeId);
				addEntryRow(treeNode.getData().toString(), "",null, EPMVOUCHER, "", nodeId);
			} else {
				TreeNode treeNode = treeNodeMap.get(nodeId);
				addEntryRow(treeNode.getData().toString(), "",null, EXT, "", nodeId);
			}
		}

	}

	/**
	 * Protected and non-final, so a subclass can return false to switch on the multi-row branches
	 * guarded by !isSingleFormula().
	 */
	protected boolean isSingleFormula() {
		return true;
	}

	/**
	 * 是否拓展余额表
	 * 
	 * @return
	 */
	protected boolean isExtFormula() {
		// True only when the extended flag is set and true; a null flag counts as false.
		return getModel().getValue(ISEXT) != null && (boolean) getModel().getValue(ISEXT);
	}

	

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String key = closedCallBackEvent.getActionId();
		if (Objects.nonNull(closedCallBackEvent.getReturnData())) {
			// Callbacks with null return data are ignored. Results are told apart by action id.
			if ("bcm_formulaselect".equals(key)) {
				// 变动维确认按钮
				@SuppressWarnings("unchecked")
				Map<String, String> dimNumMap = (Map<String, String>) closedCallBackEvent.getReturnData();
				// Continues the preview: the member choices for "$Cur" dimensions are applied when
				// the view is parsed.
				VDataFormulaVo formulaVo = VDataFormulaUtils.parseFormulaFromView(getView(), isSingleFormula(), dimNumMap);
				Map<String, JSONArray> dimMap = (Map<String, JSONArray>) getView().getFormShowParameter().getCustomParam("FLOAT_INFO");
				formulaVo = VDataFormulaUtils.transferMultiRow(formulaVo, dimMap);
				showPreviewForm(formulaVo);
			}else if("memmodel".equals(key)){
				// Member-model picks write their numbers joined by commas, such as "A,B", into the
				// first selected row. Any other return type empties the condition.
				EntryGrid grid = (EntryGrid) getControl(ENTRYENTITY);
				int index=grid.getSelectRows()[0];
				if(closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection){
					String condition =  (String)((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).stream().map(ListSelectedRow::getNumber).collect(Collectors.joining(","));
					getModel().setValue(ENTRYENTITY_CONDITION,condition, index);
				}else{
					getModel().setValue(ENTRYENTITY_CONDITION,"", index);
				}
			}else if(EPDM_DM.equals(key)){
				if(closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection){
					if(!((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).isEmpty()) {
						Object primaryKeyValue=((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).get(0).getPrimaryKeyValue();
						DynamicObject one=QueryServiceHelper.queryOne(DataSourceTypeEnum.EPM_DATAMANAGE.getFormId(), "id,catalog.number",
								new QFilter[]{new QFilter("id","=",primaryKeyValue)});
						// The EPM field stores "<list number>,<catalog number>" only when the
						// catalog number is non-empty. An empty selection or another return type
						// empties the field, which triggers the tree reset in propertyChanged.
						if(one!=null && StringUtils.isNotEmpty(one.getString("catalog.number"))){
							getModel().setValue(EPMMODEL,((ListSelectedRowCollection) closedCallBackEvent.getReturnData()).get(0).getNumber()+","+one.getString("catalog.number"));
						}
					}else{
						getModel().setValue(EPMMODEL,"");
					}
				}else{
					getModel().setValue(EPMMODEL,"");
				}

			} else {
				EntryGrid grid = (EntryGrid) getControl(ENTRYENTITY);
				if(grid.getSelectRows().length>0){
					int index=grid.getSelectRows()[0];
					// Remaining action ids are the condition dialog or a member dialog whose
					// action id is the dimension sign. Member results are cached both under the
					// row key and under that sign.
					if (key.equals(BCM_FORMULACONDITION) && Objects.nonNull(closedCallBackEvent.getReturnData())) {
						this.getView().getModel().setValue(ENTRYENTITY_CONDITION, closedCallBackEvent.getReturnData(), index);
					} else if (closedCallBackEvent.getReturnData() != null) {
						DynamicObjectCollection doc = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
						MultiF7Results mps=MultiF7Results.buildParam(doc);
						// An empty member selection clears the condition and both cache entries,
						// so the row again means no restriction.
						if (doc.isEmpty()) {
							getModel().setValue(ENTRYENTITY_CONDITION, null, index);
							getPageCache().remove(MULTI_F7 + getModel().getValue(ENTRYENTITY_VALUE, index));
							getPageCache().remove(key);
						} else {
							getModel().setValue(ENTRYENTITY_CONDITION, mps.getShowText(), index);
							getPageCache().put(MULTI_F7 + getModel().getValue(ENTRYENTITY_VALUE, index), SerializationUtils.toJsonString(mps.toList()));
							getPageCache().put(key, SerializationUtils.toJsonString(mps.toList()));
						}
					}
				}

			}
		}
	}
	
	private void showPreviewForm(VDataFormulaVo formulaVo) {
		try {
			// Permission is checked before the preview opens. A failure shows its message and no
			// form is opened.
			VDataFormulaUtils.hasPermission(formulaVo);
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_formulapreview");
		// Passes the serialized fetch string, the single-cell flag and the return field from the
		// view to the preview form.
		formShowParameter.setCustomParam("PREVIEW_FORMULA", toByteSerialized(formulaVo.toFetchDataString()));
		formShowParameter.setCustomParam(ISSINGLEFORMULA,formulaVo.isSingleFormula());
		formShowParameter.setCustomParam(RETURN_FIELD,VDataFormulaUtils.getReturnField(this.getView(),isSingleFormula()));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formShowParameter);
	}

	/**
	 * 右边的单据列表 按照左边树的顺序排序
	 * 
	 * @param treeNodeMap
	 */
	private void sortEntryData(Map<String, TreeNode> treeNodeMap) {
		DynamicObject[] rows = ((EntryGrid) getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
		if (rows.length > 0) {
			// Ranks each node id by its position in the cached map. Every row's field value must
			// be a key there, since a missing key gives null to comparingInt's unboxing.
			Map<String, Integer> sortMap = new HashMap<>(16);
			int index = 0;
			for (String key : treeNodeMap.keySet()) {
				sortMap.put(key, index);
				index++;
			}
			// The rows array was taken before the delete, so it still holds the old values that
			// are copied back in sorted order. For ranks Year|dim 0, Year|name 1, Period|dim 3,
			// rows [Period|dim, Year|name, Year|dim] become [Year|dim, Year|name, Period|dim].
			getModel().deleteEntryData(ENTRYENTITY);
			getModel().batchCreateNewEntryRow(ENTRYENTITY, rows.length);
			List<DynamicObject> entities = Arrays.stream(rows)
					.sorted(Comparator.comparingInt(ind -> sortMap.get(ind.getString(ENTRYENTITY_VALUE)))).collect(Collectors.toList());

			index = 0;
			for (DynamicObject dyn : entities) {
				getModel().setValue(ENTRYENTITY_FIELD, dyn.getString(ENTRYENTITY_FIELD), index);
				getModel().setValue(ENTRYENTITY_CONDITION, dyn.getString(ENTRYENTITY_CONDITION), index);
				getModel().setValue(ENTRYENTITY_ISFLOAT,Boolean.valueOf(dyn.getBoolean(ENTRYENTITY_ISFLOAT)),index);
				getModel().setValue(ENTRYENTITY_MAPPING,dyn.getDynamicObject(ENTRYENTITY_MAPPING),index);
				getModel().setValue(ENTRYENTITY_TYPE, dyn.getString(ENTRYENTITY_TYPE), index);
				getModel().setValue(ENTRYENTITY_DIM, dyn.getString(ENTRYENTITY_DIM), index);
				getModel().setValue(ENTRYENTITY_VALUE, dyn.getString(ENTRYENTITY_VALUE), index);
				getModel().setValue(ENTRYENTITY_MEMMODEL, dyn.getString(ENTRYENTITY_MEMMODEL), index);
				// Recreated rows lose their cell enablement, so floating rows get an editable
				// mapping and a locked condition again, and other rows the reverse.
				if(dyn.getBoolean(ENTRYENTITY_ISFLOAT)){
					this.getView().setEnable(Boolean.valueOf(true),index,new String[]{ENTRYENTITY_MAPPING});
					this.getView().setEnable(Boolean.valueOf(false),index,new String[]{ENTRYENTITY_CONDITION});
				}else{
					this.getView().setEnable(Boolean.valueOf(false),index,new String[]{ENTRYENTITY_MAPPING});
					this.getView().setEnable(Boolean.valueOf(true),index,new String[]{ENTRYENTITY_CONDITION});
				}
				index++;
			}

		}

	}

	/**
	 * 定义动态域
	 * 
	 * @param name 字段名称。
	 * @param condition 条件，如$Y,$S
	 */
	private void openConditionForm(String name, String condition) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(BCM_FORMULACONDITION);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// The current condition text seeds the dialog, whose result is written back to the
		// selected row under BCM_FORMULACONDITION.
		fsp.setCustomParam("condition", condition);
		fsp.setCaption(String
				.format(ResManager.loadKDString("%s条件设置", "VDataFormulaPlugin_13", "fi-bcm-formplugin", new Object[0]), name));
		fsp.setCloseCallBack(new CloseCallBack(this, BCM_FORMULACONDITION));
		getView().showForm(fsp);
	}

	/**
	 * 通过维度打开成员多选
	 *
	 * @param sign 维度编码
	 */
	private void openMultiF7(String sign) {
		FormShowParameter para = new FormShowParameter();
		String dim= "";
		String captionPrefix="";
		// "SourceEntity" is not a dimension of its own: it selects members of the entity
		// dimension, but under its own caption and callback key.
		if (SOURCEENTITY.equals(sign)) {
			dim = DimTypesEnum.ENTITY.getNumber();
			captionPrefix = ResManager.loadKDString("来源组织", "VDataFormulaPlugin_3",
					"fi-bcm-formplugin", new Object[0]);
		}else{
			dim = sign;
		}
		Long dimensionId = MemberReader.getDimensionIdByNum(getModelId(), dim);
		DynamicObject dimensionDynById = MemberReader.getDimensionDynById(dimensionId);
		captionPrefix = "".equals(captionPrefix) ? dimensionDynById.getString(NAME) : captionPrefix;
		// The intercompany dimension uses a separate member form; all others use the base
		// multi-member form.
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim)) {
			// 内部单位类型
			para.setFormId("bcm_mulmemberf7_tem_ic");
		} else {
			para.setFormId("bcm_mulmemberf7base_tem");
		}
		para.getOpenStyle().setShowType(ShowType.Modal);
		// The model id is written to the page cache as well as to the dialog parameters.
		getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
		Map<String,Object> params = new HashMap<>(16);
		params.put("KEY_MODEL_ID",String.valueOf(getModelId()));
		params.put(DIMENSIONID,String.valueOf(dimensionId));
		params.put("sign",sign);
		// System variables are offered only in single-cell mode, which is also where "$Cur"
		// variables arise.
		if (this.isSingleFormula()) {
			params.put(SHOW_VAR, SystemVarsEnum.getReportVars());
		}
		para.setCustomParams(params);
		para.setCaption(String.format(
				ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin",
						new Object[0]),
				captionPrefix));
		// The callback action id is the sign, for example "SourceEntity", which closedCallBack
		// uses as the per-dimension cache key.
		CloseCallBack closeCallBack = new CloseCallBack(this, sign);
		para.setCloseCallBack(closeCallBack);
		getView().showForm(para);
	}

	


	/**
	 * 添加第二层的数据
	 * 
	 * @param nodeId
	 * @param treeNodeMap
	 * @param number
	 */
	private void addSecondLevelNode(String nodeId, Map<String, TreeNode> treeNodeMap, String number) {
		Map<String, String> dimName = MemberReader.getDimNumberMapNameById(getModelId());
		// Ensures the parent "<dim>|dim" row exists, then adds the child row whose type is the
		// second-level kind, such as "name".
		TreeNode treeNode = treeNodeMap.get(nodeId);
		String dim = nodeId.split("\\|")[0];
		addEntryRow(SOURCEENTITY.equals(dim) ? ResManager.loadKDString("来源组织", "VDataFormulaPlugin_3",
				"fi-bcm-formplugin", new Object[0]) : dimName.get(dim), "",null, DIM, dim, dim + '|'+DIM);
		addEntryRow(treeNode.getData().toString(), "",null, number, dim, nodeId);
	}

	/**
	 * 添加列
	 * 
	 * @param fieldName 字段名称
	 * @param condition 条件
	 * @param mapping 浮动映射
	 * @param type 类型
	 * @param dim 维度
	 * @param fieldValue 取值字段
	 */
	private int addEntryRow(String fieldName, String condition, DynamicObject mapping,String type, String dim, String fieldValue) {
		EntryGrid entryEntity = (EntryGrid) getControl(ENTRYENTITY);
		DynamicObject[] entities = entryEntity.getEntryData().getDataEntitys();
		// A row is a duplicate when both type and field value match, and then nothing changes.
		// With three rows, a new row lands at index 3 and 4 is returned; a duplicate returns 3.
		boolean match = Arrays.stream(entities).anyMatch(ent -> ent.getString(ENTRYENTITY_TYPE).equals(type) && ent.getString(ENTRYENTITY_VALUE).equals(fieldValue));
		int current = entities.length;
		if (!match) {
			getModel().createNewEntryRow(ENTRYENTITY);
			getModel().setValue(ENTRYENTITY_FIELD, fieldName, entities.length);
			getModel().setValue(ENTRYENTITY_CONDITION, condition, entities.length);
			getModel().setValue(ENTRYENTITY_MAPPING, mapping, entities.length);
			getModel().setValue(ENTRYENTITY_TYPE, type, entities.length);
			getModel().setValue(ENTRYENTITY_DIM, dim, entities.length);
			getModel().setValue(ENTRYENTITY_VALUE, fieldValue, entities.length);
			// New rows start with the mapping cell locked; only ticking isfloat unlocks it.
			this.getView().setEnable(Boolean.valueOf(false),entities.length,new String[]{ENTRYENTITY_MAPPING});
			current++;
		}
		return current;
	}

	/**
	 * Returns the first row whose field value equals the given id, or -1 when none does.
	 */
	private int findEntryRow(String fieldValue) {
		DynamicObjectCollection rows = getModel().getEntryEntity(ENTRYENTITY);
		for (int i = 0; i < rows.size(); i++) {
			if (fieldValue.equals(rows.get(i).getString(ENTRYENTITY_VALUE))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 创建树形节点
	 * 
	 * @param allDim 全部维度
	 * @param extCol 拓展维类型
	 * @param propMap 维度属性
	 * @param extendsModel 拓展模型
	 */
	private void initTreeNode(List<String> allDim, List<String> extCol, Map<String, DimPropList> propMap,
			ExtendsModel extendsModel) {
		// Builds dimension nodes, then the source entity node, then extended fields. This order
		// fixes the cached order that default rows and sorting depend on.
		TreeView tree = (TreeView) getView().getControl(TREEVIEW_AP);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setId(ROOT);
		root.isDisabled();
		tree.addNode(root);
		List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
		// 创建维度成员
		createDimensionNode(allDim, propMap, root, allTreeNodeList);
		// 创建来源组织
		addSourceEntityNode(root, allTreeNodeList);
		// 创建拓展维
		createExtNode(extendsModel, extCol, root, allTreeNodeList);

		tree.updateNode(root);
		tree.expand(ROOT);
		// 缓存树节点
		if (allTreeNodeList.isEmpty()) {
			getPageCache().remove(TREE_NODE_CACHE);
		} else {
			// 树节点 id+文档对应关系 缓存
			Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
			allTreeNodeList.forEach(node -> treeNodeMap.put(node.getId(), node));
			getPageCache().put(TREE_NODE_CACHE, toByteSerialized(treeNodeMap));
		}
	}

	/**
	 * 创建来源组织树形节点
	 * 
	 * @param root
	 * @param nodeList
	 */
	private void addSourceEntityNode(TreeNode root, List<TreeNode> nodeList) {
		String localName = ResManager.loadKDString("名称", "VDataFormulaPlugin_0", "fi-bcm-formplugin",
				new Object[0]);
		String localNumber = ResManager.loadKDString("编码", "VDataFormulaPlugin_1", "fi-bcm-formplugin",
				new Object[0]);
		String sourceName = ResManager.loadKDString("来源组织", "VDataFormulaPlugin_3", "fi-bcm-formplugin",
				new Object[0]);
		// Same three-node shape as a dimension, with ids "SourceEntity|dim", "SourceEntity|name"
		// and "SourceEntity|number".
		TreeNode sourceNode = createTreeNode(SOURCEENTITY + '|' + DIM, PREFIX1 + sourceName, sourceName, ROOT);
		nodeList.add(sourceNode);
		root.addChild(sourceNode);
		TreeNode sourceNameNode = createTreeNode(SOURCEENTITY + '|' + NAME, PREFIX1 + localName,
				sourceName + "-" + localName, SOURCEENTITY);
		nodeList.add(sourceNameNode);
		sourceNode.addChild(sourceNameNode);
		TreeNode sourceNumNode = createTreeNode(SOURCEENTITY + '|' + NUMBER, PREFIX1 + localNumber,
				sourceName + "-" + localNumber, SOURCEENTITY);
		nodeList.add(sourceNumNode);
		sourceNode.addChild(sourceNumNode);
	}

	/**
	 * 创建拓展维树形节点
	 * 
	 * @param extendsModel
	 * @param extCol
	 * @param root
	 * @param allTreeNodeList
	 */
	private void createExtNode(ExtendsModel extendsModel, List<String> extCol, TreeNode root, List<TreeNode> allTreeNodeList) {
		List<String> numCols=new ArrayList<>(10);
		// Fields mapped to "textext" are added first as text nodes, and those mapped to "numext"
		// are collected and added after them as numeric nodes. Fields with neither mapping get no
		// node.
		for (String col : extCol) {
			FieldEntry entry = extendsModel.getFieldEntryByNumber(col);
			ExtField extField = entry.getExtField();
			//文本拓展余额表
			if(extField.getMapped().contains("textext")){
				TreeNode extNode = createTreeNode(extField.getNumber() + '|' + EXT, PREFIX1+extField.getName(), extField.getName(), ROOT);
				allTreeNodeList.add(extNode);
				root.addChild(extNode);
			}
			else if(extField.getMapped().contains("numext")){
				//数值拓展余额字段
				numCols.add(col);
			}
		}
		for (String numCol : numCols) {
			FieldEntry entry = extendsModel.getFieldEntryByNumber(numCol);
			ExtField extField = entry.getExtField();
			TreeNode extNode = createTreeNode(extField.getNumber() + '|' + EXT, PREFIX2+extField.getName(), extField.getName(), ROOT);
			allTreeNodeList.add(extNode);
			root.addChild(extNode);
		}
		// The numeric fields also fill the return-value combo, with the first one preselected.
		buildMoneyComboEdit(extendsModel,numCols);
	}

	/**
	 * 创建维度父节点
	 * @param root 根节点
	 * @param nodeList 所有的节点
	 */
	private void createDimensionNode(List<String> dims, Map<String, DimPropList> propMap, TreeNode root, List<TreeNode> nodeList) {
		String localName = ResManager.loadKDString("名称", "VDataFormulaPlugin_0", "fi-bcm-formplugin",
				new Object[0]);
		String localNumber = ResManager.loadKDString("编码", "VDataFormulaPlugin_1", "fi-bcm-formplugin",
				new Object[0]);
		for (String dim : dims) {
			/**
			 * -年度
			 *   -年度 name
			 *   -年度 number
			 * */
			DynamicObject dyn = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(getModelId(), dim));
			// Dimensions the model cannot resolve are skipped, so no node or row is offered for
			// them.
			if(dyn!=null){
				String dimNodeId = dim + '|' + DIM;
				TreeNode dimNode = createTreeNode(dimNodeId, PREFIX1 + dyn.getString(NAME), dyn.getString(NAME), ROOT);
				nodeList.add(dimNode);
				root.addChild(dimNode);
				TreeNode nameNode = createTreeNode(dim + '|' + NAME, PREFIX1 + localName, dyn.getString(NAME) + "-" + localName, dimNodeId);
				nodeList.add(nameNode);
				dimNode.addChild(nameNode);
				TreeNode numNode = createTreeNode(dim + '|' + NUMBER, PREFIX1 + localNumber, dyn.getString(NAME) + "-" + localNumber,dimNodeId);
				nodeList.add(numNode);
				dimNode.addChild(numNode);
				if (propMap.containsKey(dim)) {
					DimPropList dimPropList = propMap.get(dim);
					// Each custom property adds "<dim>|<prop>|property" under the dimension,
					// labelled with the property's field name.
					for (String propNum : dimPropList.getPropList()) {
						String propName = ResManager.loadKDString("自定义属性 - %s", "VDataFormulaPlugin_2", "fi-bcm-formplugin",
								new Object[0]);
						String disName = String.format(propName, dimPropList.getFieldName(propNum));
						TreeNode propNode = createTreeNode(dim + '|' + propNum + '|' + PROPERTY, PREFIX1 + disName, dyn.getString(NAME) + "-" + disName, dimNodeId);
						nodeList.add(propNode);
						dimNode.addChild(propNode);
					}
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String sourceKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
		// Each model selector gets a list filter before its F7 opens. Dependent selectors are
		// cancelled, or shown empty, when their parent choice is missing.
		if("bcmmodel".equals(sourceKey)){
			// 选择BOS模型
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BCMMODEL)).getQFilters();
			if (qFilterList == null){
				qFilterList = new ArrayList<>();
			}

			// 根据当前登录人获取对应的有效模型权限过滤器
			qFilterList.addAll(ModelUtil.getModelFilter(getView()));
			// 设置F7选择页面的模型过滤
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		} else if ("rptmodel".equals(sourceKey)) {
			// Report models are listed when they are of report type and in the user's limited
			// model list, or when they are effective for the template-list permission.
			QFilter modelFilter = new QFilter("reporttype", "=", ApplicationTypeEnum.RPT.getOIndex());
			modelFilter.and(new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser()));
			modelFilter.or(new QFilter("id", "in",  BcmFunPermissionHelper
					.getEffectiveByPermModel("bcm_templatelist").get(
							ApplicationTypeEnum.RPT)));
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(RPTMODEL)).getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList<>();
			}
			// 根据当前登录人获取对应的有效模型权限过滤器
			qFilterList.add(modelFilter);
			// 设置F7选择页面的模型过滤
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
			beforeF7SelectEvent.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", true);
		} else if (sourceKey.equals(EXTMODEL)) {
			QFilter modelFilter = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
			Object model = getModel().getValue("bcmmodel");

			// The extended model needs a merge model first; the list shows that model's extended
			// models except equity groups.
			if(model==null){
				getView().showTipNotification(ResManager.loadKDString("请选择体系。", "VDataFormulaPlugin_5", "fi-bcm-formplugin",
						new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			}else {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				showParameter.setListFilterParameter(new ListFilterParameter(
					Arrays.asList(new QFilter("model", "=", Long.valueOf(((DynamicObject)model).getLong("id"))),
							new QFilter("extendsgroup.grouptype", "in", getNoEquityExtendGroupType())),
							null));
			}
		}else if(EBMODEL.equals(sourceKey)){
			// 根据用户选择管理范围
			HasPermDimObjResult perResult = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "epm_model");
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// A null permission result filters on 1 = 0, which matches no model; partial
			// permission limits to permitted ids; full permission leaves the list unfiltered.
			if(perResult == null){
				showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("1", "=", 0)),null));
			}else if (!perResult.hasAllDimObjPerm()) {
				showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("id", "in",perResult.getHasPermDimObjs())),null));
			}
		}else if(EBMODEL_SEL.equals(sourceKey)){
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// getModelId falls through to the EB model when the merge and report selectors are
			// empty, which cleanAllData leaves them on source change.
			if(getModel().getValue(EBMODEL) instanceof DynamicObject){
				showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("model", "=", getModelId())),null));
			}else{
				showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("1", "=", 0)),null));
			}
		}else if(ENTRYENTITY_MAPPING.equals(sourceKey)){
			// FLOAT_INFO keys are short dimension numbers, expanded to full numbers through the
			// host model's map (kept as-is when absent). The mapping list offers only those
			// dimensions of the host model.
			Map<String,Set<String>> dimMap = (Map<String,Set<String>>)this.getFormCustomParam("FLOAT_INFO");
			Map<String, String> shortMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(getFormCustomParam("KEY_MODEL_ID")));
			List<String> dims = new ArrayList<>(10);
			for(String shortDim : dimMap.keySet()){
				dims.add(shortMap.getOrDefault(shortDim,shortDim));
			}
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(
									new QFilter("model", "=", getFormCustomParam("KEY_MODEL_ID")),
									new QFilter("number", "in", dims)),null));
		}else if(ISCMETADATA.equals(sourceKey)){
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(ISCMETADATA)).getQFilters();
			if(qFilterList == null){
				qFilterList = new ArrayList<>();
			}
			// Integration objects are filtered by the chosen metadata type; with no type the F7 is
			// cancelled with a tip.
			MetaDataTypeEnum metaDataTypeEnum=MetaDataTypeEnum.getByType((String)getModel().getValue(METADATATYPE));
			if(metaDataTypeEnum!=null){
				qFilterList.add(new QFilter("type","=",metaDataTypeEnum.getType()));
			}else{
				getView().showTipNotification(ResManager.loadKDString("请先选择集成对象类型。", "VDataFormulaPlugin_9", "fi-bcm-formplugin",
						new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			}
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
		}
	}

	/**
	 * 获取非权益类拓展类型
	 * @return
	 */
	private List<String> getNoEquityExtendGroupType() {
		// Returns the index of every extension group type except EQUITY.
		return Arrays.stream(ExtendDimGroupType.values())
				.filter(value -> value != ExtendDimGroupType.EQUITY)
				.map(ExtendDimGroupType::getIndex)
				.collect(Collectors.toList());
	}
	

	/**
	 * 设置默认选中的值
	 */
	private void setDefaultSource() {
		// Selects the merge model source and hides the other sources' controls, the extended model
		// and the return value.
		this.getView().getModel().setValue(SOURCE, DataSourceTypeEnum.MERGE_MODEL.getType());
		this.getView().setVisible(false, RPTMODEL,EBMODEL,EBMODEL_SEL,DataSourceTypeEnum.EPM_DATAMANAGE.getMark(), EXTMODEL, RETURNVALUE,METADATATYPE,ISCMETADATA,EPMMODEL,EPMTYPE);
	}

	/**
	 * Resolves the working model from the first filled selector, in the order merge, report, EB,
	 * else the base class value.
	 */
	@Override
	public long getModelId(){
		if(getControl(BCMMODEL)!= null && getModel().getValue(BCMMODEL) instanceof DynamicObject){
			return ((DynamicObject)getModel().getValue(BCMMODEL)).getLong(ID);
		}else if(getControl(RPTMODEL)!=null && getModel().getValue(RPTMODEL) instanceof DynamicObject){
			return ((DynamicObject)getModel().getValue(RPTMODEL)).getLong(ID);
		}else if(getControl(EBMODEL)!=null && getModel().getValue(EBMODEL) instanceof DynamicObject){
			return ((DynamicObject)getModel().getValue(EBMODEL)).getLong(ID);
		}else {
			return super.getModelId();
		}
	}

	/**
	 * Same priority as getModelId, returning the model number.
	 */
	@Override
	public String getModelNumber(){
		if(getControl(BCMMODEL)!= null && getModel().getValue(BCMMODEL) instanceof DynamicObject){
			return ((DynamicObject)getModel().getValue(BCMMODEL)).getString(NUMBER);
		}else if(getControl(RPTMODEL)!=null && getModel().getValue(RPTMODEL) instanceof DynamicObject){
			return ((DynamicObject)getModel().getValue(RPTMODEL)).getString(NUMBER);
		}else if(getControl(EBMODEL)!=null && getModel().getValue(EBMODEL) instanceof DynamicObject){
			return ((DynamicObject)getModel().getValue(EBMODEL)).getString(NUMBER);
		}else {
			return super.getModelNumber();
		}
	}

	/**
	 * Text is what the tree shows, including any prefix; data is the plain label that becomes the
	 * row's field name.
	 */
	private TreeNode createTreeNode(String id, String text, String data, String parent) {
		TreeNode treeNode = new TreeNode();
		treeNode.setId(id);
		treeNode.setText(text);
		treeNode.setData(data);
		treeNode.setParentid(parent);
		return treeNode;
	}

	private void buildComboEdit(){
		ComboEdit comboEdit = getControl(SOURCE);
		List<ComboItem> items = new ArrayList<>(16);
		//是否展示易搬快传
		boolean showEPM = true;
		try{
			// The EPM option appears only when the "iscx_catalog" entity metadata loads; a null
			// result or any exception hides it.
			MainEntityType catalog = EntityMetadataCache.getDataEntityType("iscx_catalog");
			if (catalog==null){
				showEPM = false;
			}
		}catch (Exception e){
			showEPM = false;
		}
		// Every other source type is always offered, in enum order.
		for(DataSourceTypeEnum dataSourceTypeEnum : DataSourceTypeEnum.values()){
			if(showEPM || dataSourceTypeEnum != DataSourceTypeEnum.EPM_DATAMANAGE) {
				items.add(new ComboItem(new LocaleString(dataSourceTypeEnum.getName()), dataSourceTypeEnum.getType()));
			}
		}
		comboEdit.setComboItems(items);

		ComboEdit metaTypeEdit = getControl(METADATATYPE);
		List<ComboItem> metaTypes = new ArrayList<>(16);
		for(MetaDataTypeEnum metaDataTypeEnum : MetaDataTypeEnum.values()){
			metaTypes.add(new ComboItem(new LocaleString(metaDataTypeEnum.getName()), metaDataTypeEnum.getType()));
		}
		metaTypeEdit.setComboItems(metaTypes);
	}

	private void buildMoneyComboEdit(ExtendsModel extendsModel, List<String> extCols){
		ComboEdit comboEdit = getControl(RETURNVALUE);
		List<ComboItem> items = new ArrayList<>(16);
		// A null extended model gives an empty list. Otherwise each numeric column adds its name
		// and number.
		if(extendsModel != null){
			for(String extCol : extCols){
				items.add(new ComboItem(new LocaleString(extendsModel.getFieldEntryByNumber(extCol).getExtField().getName()), extendsModel.getFieldEntryByNumber(extCol).getExtField().getNumber()));
			}
		}
		comboEdit.setComboItems(items);
		// The first item is preselected, so a return value is set as soon as numeric fields exist.
		if(!items.isEmpty()){
			this.getModel().setValue(RETURNVALUE,items.get(0).getValue());
		}
	}
}
