/*
 * Drives a query page for extended-data standing books: the user picks a system, an extended data
 * model, scenario, year, period and currency members, plus multi-member selections for entity,
 * process and audit trail. Each multi-member field opens a modal picker, and the returned rows
 * become a display string in the field and a JSON list in the page cache under the same field key.
 * A query checks the required fields and opens the result form inside the "result" container,
 * passing the cached selections and the dimension numbers. It also records the result page id
 * under "standing_book_child". Edit, save, export and refresh are refused until that id exists,
 * and are then forwarded to the result page as commands.
 */
package kd.fi.bcm.formplugin.standingbook;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

import org.apache.commons.lang3.StringUtils;

public class ExtDataStandingBookPlugin extends AbstractBaseListPlugin implements MainPage, DynamicPage {
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtDataStandingBookPlugin.class);
	private static final String BTN_QUERY = "btn_query";
	private static final String BTN_RESET = "btn_reset";
	private static final String BTN_EDIT = "btn_edit";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_IMPORT = "btn_import";
	private static final String BTN_EXPORT = "btn_export";
	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_CLOSE = "btn_close";

	private static final String OPEN_AP = "openap";
	private static final String OPEN_LABEL = "openfilter";
	private static final String OPEN_ICON = "vectorap";
	private static final String CLOSE_AP = "closeap";
	private static final String CLOSE_LABEL = "closefilter";
	private static final String CLOSE_ICON = "vectorap1";
	private static final String FILTER_AP = "filterap";
	
	private static final String MODEL = "model";
	private static final String EXT_MODEL = "extdatamodel";
	private static final String SCENE = "scenario";
	private static final String YEAR = "year";
	private static final String PERIOD = "period";
	private static final String CURRENCY = "currency";
	private static final String ENTITY = "entity";
	private static final String PROCESS = "process";
	private static final String AUDIT = "audittrail";
	/**
	 * The four single-member dimension fields. They are set up as leaf pickers in initialize,
	 * refreshed together on new data or a system change, and read as numbers by
	 * getDimeF7NumberMap.
	 */
	protected static final List<String> dimKeys = Lists.newArrayList(SCENE, YEAR, PERIOD, CURRENCY);
	/**
	 * Pairs each required field key (p1) with the label used in its error message (p2). The list
	 * order decides which missing field is reported, because checkF7MustInput stops at the first
	 * empty one.
	 */
	private static final List<Pair<String, String>> mustInputF7 = Arrays.asList(
			new Pair<>(MODEL, ResManager.loadKDString("体系","ExtDataStandingBookPlugin_0", "fi-bcm-formplugin", new Object[0])),
			new Pair<>(EXT_MODEL, ResManager.loadKDString("拓展数据模型","ExtDataStandingBookPlugin_1", "fi-bcm-formplugin", new Object[0])),
			new Pair<>(SCENE, DimTypesEnum.SCENARIO.getName()),
			new Pair<>(YEAR, DimTypesEnum.YEAR.getName()),
			new Pair<>(PERIOD, DimTypesEnum.PERIOD.getName()),
			new Pair<>(CURRENCY, DimTypesEnum.CURRENCY.getName()),
			new Pair<>(ENTITY, ResManager.loadKDString("来源组织","ExtDataStandingBookPlugin_2", "fi-bcm-formplugin", new Object[0])),
			new Pair<>(PROCESS, DimTypesEnum.PROCESS.getName()),
			new Pair<>(AUDIT, DimTypesEnum.AUDITTRIAL.getName())
			);
	
	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		// Marks every dimKeys field as a leaf-level single-member picker before the pickers are
		// initialised.
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap", "toolbarap1");
		//拓展模型过滤
		BasedataEdit extModel = this.getControl(EXT_MODEL);
		extModel.addBeforeF7SelectListener(this);
		// Entity, process and audit trail are handled as click targets rather than F7 selects, so
		// click can open the multi-member picker; the four filter-panel label and icon controls
		// toggle the panel.
		addClickListeners(ENTITY, PROCESS, AUDIT, OPEN_LABEL, OPEN_ICON, CLOSE_LABEL, CLOSE_ICON);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = ((BasedataEdit) e.getSource()).getKey();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Only the extended model picker is filtered: it lists enabled models of the current
		// system whose extension group type is common or transaction.
		if(EXT_MODEL.equals(key)) {
			QFilter qf = new QFilter("model", QCP.equals, getModelId());
			qf.and(new QFilter("extendsgroup.grouptype", QCP.in, Arrays.asList(ExtendDimGroupType.COMMON.getIndex(),
					ExtendDimGroupType.TRANSACTION.getIndex())));
			qf.and(new QFilter("enable", QCP.equals, "1"));
			showParameter.getListFilterParameter().getQFilters().add(qf);
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		refreshBillByUserSelect(dimKeys, true);
		// A null key hides the save button when the page starts.
		setBtnVisible(null);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if(StringUtils.equalsAny(key, ENTITY, PROCESS, AUDIT)) {
			// A system is needed first, because the member tree lookup below uses the system's
			// number.
			if(getModel().getValue(MODEL) == null) {
        		getView().showErrorNotification(ResManager.loadKDString("请选择体系。","ExtDataStandingBookPlugin_6", "fi-bcm-formplugin", new Object[0]));
        		return;
        	}
			// Turns the lowercase field key into its dimension number and uses the root member
			// with that same number as the picker's tree root.
			String dimNum = DimEntityNumEnum.getNumberByLowercaseNumber(key);
			IDNumberTreeNode entityNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),dimNum,dimNum);
			showMulTiF7(key, dimNum, entityNode.getId());
		}else if ("closefilter".equals(key) || "vectorap1".equals(key)) {
            this.getView().setVisible(false, new String[]{"filterap", "closeap"});
            this.getView().setVisible(true, new String[]{"openap"});
        } else if ("openfilter".equals(key) || "vectorap".equals(key)) {
            this.getView().setVisible(true, new String[]{"filterap", "closeap"});
            this.getView().setVisible(false, new String[]{"openap"});
        }
	}
	
	/**
	 * The field key is passed both as the "sign" parameter and as the close-callback action id, so
	 * closedCallBack knows which field to fill. A root id of 0 leaves out the rootid parameter.
	 */
	private void showMulTiF7(String key, String number, Long rootid) {
		DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);
		IFormView view = this.getView();
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bcm_mulmemberf7base_tem");
		
		para.setCaption(String.format(ResManager.loadKDString("%s-成员选择","ExtDataStandingBookPlugin_5", "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
		para.getOpenStyle().setShowType(ShowType.Modal);
		
		getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        Map<String, Object> params = new HashMap<>();
        // The picker receives the dimension's dseq value as a string, not its number.
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", key);
		
        para.setCustomParams(params);
        
        if(rootid != 0) {
            para.setCustomParam("rootid", rootid);
        }
 
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		para.setCloseCallBack(closeCallBack);
		view.showForm(para);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent cb) {
		super.closedCallBack(cb);
		String key = cb.getActionId();
		DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
        // When the picker returns no data, the field and its cached selection stay unchanged.
        if (doc != null) {
            MemberReader.findModelNumberById(getModelId());
            StringBuilder sb = new StringBuilder();
			List<Map<String, String>> list = new ArrayList<>(doc.size());
			Object[] ids = new Object[doc.size()];
            // Returned rows are read by position: 2 is the number, 3 the name, 4 the id, 5 the
            // range value and 6 the parent id. A range of VALUE_10 shows only the name; any other
            // range appends "的" and the range name. For example, A with VALUE_10 and B with
            // another range give "A,B的<range name>," before the trailing comma is cut.
            for (int i = 0; i < doc.size(); i++) {
            	ids[i] = ((DynamicObject) doc.get(i)).get(4);
                Map<String, String> map = new HashMap<>();
                String id = ((DynamicObject) doc.get(i)).get(4).toString();
                String name = ((DynamicObject) doc.get(i)).get(3).toString();
                
                map.put("id", id);
                map.put("scope", ((DynamicObject) doc.get(i)).get(5).toString());
                map.put("number", ((DynamicObject) doc.get(i)).get(2).toString());
                map.put("name", name);
                map.put("pid", ((DynamicObject) doc.get(i)).get(6).toString());
                
                if (RangeEnum.getRangeByVal(((DynamicObject) doc.get(i)).getInt(5)) == RangeEnum.VALUE_10) {
                    sb.append(((DynamicObject) doc.get(i)).get(3).toString()).append(',');
                } else {
                    sb.append(((DynamicObject) doc.get(i)).get(3).toString()).append(ResManager
                            .loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]))
                            .append(RangeEnum.getRangeByVal(((DynamicObject) doc.get(i)).getInt(5)).getName())
                            .append(',');
                }
                list.add(map);
            }

            // An empty return clears both the field and its cached list. Otherwise the last comma
            // is dropped for display, and the JSON list is cached for query to pass on.
            if (StringUtils.isEmpty(sb.toString())) {
                this.getModel().setValue(key, "");
                this.getPageCache().put(key, null);
            } else {
                this.getModel().setValue(key, sb.substring(0, sb.length() - 1));
                this.getPageCache().put(key, SerializationUtils.toJsonString(list));
            }
        }
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent args) {
		super.beforeItemClick(args);
		String itemKey = args.getItemKey();
		if(StringUtils.equalsAny(itemKey, BTN_EDIT, BTN_SAVE, BTN_EXPORT, BTN_REFRESH)) {
			// "standing_book_child" is only set by query, so these commands need an earlier query;
			// throwing here cancels the click.
			if(getPageCache().get("standing_book_child") == null) {
				throw new KDBizException(ResManager.loadKDString("请查询后再执行此操作。", "ExtDataStandingBookPlugin_7",
						"fi-bcm-formplugin", new Object[0]));
			}
		}
		
		// Query, edit and save first check that every required field is filled; the first empty
		// one throws with its label.
		if(StringUtils.equalsAny(itemKey, BTN_QUERY, BTN_EDIT, BTN_SAVE)) {
			//校验必录维度F7
			checkF7MustInput();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Edit shows the save button, while query, refresh and save hide it again. Export is
		// forwarded without changing visibility, and close and import do nothing here.
		switch (key) {
        case BTN_QUERY:
            query();
            //查询后按钮显示
            setBtnVisible(key);
            break;
        case BTN_RESET:
            resetF7Select();
            break;
        case BTN_REFRESH:
        	sendMsg2ResultPage(key);
        	//刷新按钮后处理
        	setBtnVisible(key);
        	break;
        case BTN_EDIT:
        case BTN_SAVE:
        	sendMsg2ResultPage(key);
        	setBtnVisible(key);
        	break;
        case BTN_EXPORT:
        	sendMsg2ResultPage(key);
        	break;
        case BTN_CLOSE:
        	break;
        case BTN_IMPORT:
        default:
            break;
        }
	}

	/**
	 * Leaves the system and the extended model untouched. The cached entity, process and audit
	 * lists are removed so the next query does not send stale selections.
	 */
	private void resetF7Select() {
		getModel().setValue(SCENE, null);
		getModel().setValue(YEAR, null);
		getModel().setValue(PERIOD, null);
		getModel().setValue(CURRENCY, null);
		getModel().setValue(ENTITY, null);
		getModel().setValue(PROCESS, null);
		getModel().setValue(AUDIT, null);
		getPageCache().remove(ENTITY);
		getPageCache().remove(PROCESS);
		getPageCache().remove(AUDIT);
	}
	
	private void checkF7MustInput() {
		IDataModel model = getModel();
		mustInputF7.forEach(p -> {
			// A null or an empty string both count as missing, which covers the text fields filled
			// by closedCallBack.
			if(model.getValue(p.p1) == null || "".equals(model.getValue(p.p1))) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("请选择%s。","ExtDataStandingBookPlugin_3", "fi-bcm-formplugin", new Object[0]), p.p2));
			}
		});
	}
	
	private void sendMsg2ResultPage(String itemKey) {
		//向结果页发送消息，执行相关操作
		CommandParam commandParam = new CommandParam("bcm_standingbook","bcm_standingbook_result",itemKey,"");
		sendMsg(this.getView(), commandParam);
	}
	
	/**
	 * Save is visible only right after edit; any other key, including null, hides it.
	 */
	private void setBtnVisible(String itemKey) {
		if(BTN_EDIT.equals(itemKey)) {
			getView().setVisible(true, new String[] { BTN_SAVE });
		}else {
			getView().setVisible(false, new String[] { BTN_SAVE });
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
        case MODEL:
            propertyChangedModelUse(dimKeys);
            break;
        case ENTITY:
        case PROCESS:
        case AUDIT:
        	// Clearing the entity, process or audit text drops its cached list, so query no longer
        	// passes the earlier selection.
        	if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                getPageCache().put(key, null);
            }
            break;
		default:
	    		break;
	    }
		// Dimension fields are also passed to propertyChangedDimUse, so their new value must be a
		// DynamicObject or null.
		if (dimKeys.contains(key)) {
            propertyChangedDimUse(key, (DynamicObject) newValue, false, true);
        }
	}
	
	private void query() {
		try{
			// This returns silently, but beforeItemClick has already rejected a missing extended
			// model.
			if(getModel().getValue(EXT_MODEL) == null){
				return;
			}
			Long id = ((DynamicObject) this.getModel().getValue(EXT_MODEL)).getLong("id");
			Map<String, String[]> f7ValueMap = getDimeF7NumberMap();
			
			FormShowParameter showParameter = new FormShowParameter();
			String pageId = this.getPageIdAndCache(this.getPageCache(), "bcm_standingbook_result", true);
			showParameter.setPageId(pageId);
			showParameter.setFormId("bcm_standingbook_result");
			showParameter.setCustomParam("extModelId", id);
			// The dimension number map travels as a serialized byte string rather than as a map.
			showParameter.setCustomParam("f7ValueMap", ObjectSerialUtil.toByteSerialized(f7ValueMap));
			showParameter.setCustomParam(ENTITY, getPageCache().get(ENTITY));
			showParameter.setCustomParam(PROCESS, getPageCache().get(PROCESS));
			// The audit-trail selection is passed under the key "audit", while entity and process
			// keep their field keys.
			showParameter.setCustomParam("audit", getPageCache().get(AUDIT));
			showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("result");
			// Recording the page id is what unlocks edit, save, export and refresh. If an
			// exception occurs earlier, the id is not stored.
			this.getPageCache().put("standing_book_child", pageId);
			getView().showForm(showParameter);
		}catch (Exception e) {
			log.error("standingBook query failed:", e);
			getView().showTipNotification(ResManager.loadKDString("查询异常，请联系管理员查看日志。", "ExtDataStandingBookPlugin_4", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 维度F7的Number值
	 */
	private Map<String, String[]> getDimeF7NumberMap() {
		HashMap<String, String[]> map = new HashMap<>();
		// The casts rely on checkF7MustInput having confirmed these fields are filled. Each
		// dimension name maps to a one-element array holding the member number.
		map.put("Scenario", new String[] { ((DynamicObject) getModel().getValue(SCENE)).getString("number") });
		map.put("Year", new String[] { ((DynamicObject) getModel().getValue(YEAR)).getString("number") });
		map.put("Period", new String[] { ((DynamicObject) getModel().getValue(PERIOD)).getString("number")});
		map.put("Currency", new String[] { ((DynamicObject) getModel().getValue(CURRENCY)).getString("number") });
		return map;
	}
	
}
