/*
 * Drives a multi-member selection dialog for one dimension. It loads members into a left tree,
 * lets the user search and check them, and moves them into a right-hand entry grid with a range
 * value. On OK it returns those rows in a shape chosen by the calling form. afterCreateNewData
 * stores the model id, dimension id, dimension number and member entity in the page cache, and
 * almost every later step reads them back. initTree builds the tree from a query or from a cached,
 * lazily loaded tree model, and caches the flat member list and serialized root for search and
 * moves.
 */
package kd.fi.bcm.formplugin.database;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.virtualload.SearchCursor;
import kd.fi.bcm.business.tree.virtualload.SimpleTreeNode;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PaperTemplateMemberRangeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.GrantPermUtil;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 多维度多成员树选择F7
 */

public class MultipleMemberF7BasePlugin extends AbstractBaseFormPlugin {
	//split
	public static final String SEPARATOR = "\n\n";
	/**
	 * 维度选择
	 */
	public static final String DIMENSION_COMBO = "dimensioncombo";
	/**
	 * 成员树递归条件的父节点id
	 */
	public static final String ROOTID = "rootid";
	/**
	 * 成员树
	 */
	public static final String MEMBER_TREEAP = "membertreeap";
	/**
	 * 成员列表
	 */
	public static final String MEMBERLIST = "memberlist";
	
	/**
	 * 成员选择方式
	 */
	public static final String CHOOSE_REDIO_ID = "radio";

	/**
	 * 成员范围选择
	 */
	public static final String MEMRANGDE_COMBO = "memrangdecombo";


	/**
	 * 成员给权缓存
	 */
	protected static final String PERM_MAP = "permMap";
    /**
     * 待复选成员
     */
    private static final String ROW_LIST = "rowlist";
    /**
     * 定位
     */
    private static final String FOCUS = "focus";
    /**
     * 树根节点缓存
     */
    protected static final String TREEROOT = "treeroot";
    /**
     * 搜索命中节点颜色
     */
    private static final String COLOR = "#fc8055";


    /**
     * 是否启用合并表架构
     */
	public static final String cslschemeEnable = "cslschemeEnable";
 	/**
	 * 是否启用成员范围
	 */
	public static final String memrangdeEnable = "memrangdeEnable";
	/**
	 * Key of the entry grid on the current tab. This and the five field keys below are set only by
	 * setCurrentTabPage, so they stay null until it runs, and they keep their old values when the
	 * current tab key matches neither known page.
	 */
	protected String entryentity;
	
	/**
	 * Field keys inside that grid for member number, name, id, range value and parent or property
	 * id; each ends in 1 or 2 according to the tab page.
	 */
	protected String mnum;
	protected String mname;
	protected String mid;
	protected String filltypevalue;
	protected String pid;
	/**
	 * Refilled by getDimensionComData on every call: cleared, then one four-element array is added
	 * per dimension row.
	 */
	private List<String[]> listDimension;

    /**
     * Parent form ids for which getPresetMemberDoc skips the exchange-rate plan filter;
     * queryMember checks only bcm_isschemeassign.
     */
    private static List<String> initRateOrgViews = Arrays.asList("bcm_query_mainpage", "bcm_isschemeassign");

    /**
     * The tab page is set first so that move2right, called later by the two fill methods, writes
     * to valid grid keys. The dimension is found by sequence number from the dimension param, or
     * by id from dimensionid; with neither, the method returns before any cache key is written.
     */
    @Override
	public void afterCreateNewData(EventObject e) {
        // 设置默认页签
        setCurrentTabPage();
		Object value = getView().getFormShowParameter().getCustomParam("dimension");
		String modelid = (String) getFormCustomParam("KEY_MODEL_ID");
		final String dimDataByValue = (String) getView().getFormShowParameter().getCustomParam("dimensionIden");
		// With no model id passed and a bcm_ or di_ parent form, the id is read from the parent
		// view's page cache.
		if (StringUtils.isEmpty(modelid)&&isBcm()){
			IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
			modelid = pageCache.get("KEY_MODEL_ID");
		}
		DynamicObject dim;
		
		if (ObjectUtils.isEmpty(value)) {
			value = getView().getFormShowParameter().getCustomParam("dimensionid");
            if (ObjectUtils.isEmpty(value)) {
                return;
            }
			long dimensionId = Long.parseLong(value.toString());
			dim = QueryDimensionServiceHelper.getDimById(dimensionId, modelid);
		} else {
			// The dimension param is parsed as an integer sequence number, so it must hold digits
			// only.
			int seq = Integer.parseInt(value.toString());
			dim = QueryDimensionServiceHelper.getDimByDseq(seq, modelid);
			/*
			 * 附加维成员选择
			 */
			if (dim == null) {
				// When no dimension matches the sequence and the caller asked for the extension
				// structure, the model's bcm_dimension_ext row is used instead.
				if (dimDataByValue != null && "bcm_structofextend".equals(dimDataByValue)) {
					QFilter qFilter =new QFilter("model", "=", Long.valueOf(modelid));
					dim = QueryServiceHelper.queryOne("bcm_dimension_ext", "id,number,name,dseq", new QFilter[]{qFilter});
				}
			}
		}
		// initTree, queryMember, getPresetMemberDoc and both fill methods read these keys, so they
		// are stored before the combo and tree are built.
		getPageCache().put("modelid", modelid);
		getPageCache().put("KEY_MODEL_ID", modelid);
		if (dim != null) {
			getPageCache().put("mnumber", dim.getString("number"));
			getPageCache().put("dimension", dim.getString("id"));
		}
		// Decides which member table later queries use: the extension-structure marker wins, then
		// the dimension's membermodel, else an empty string when no dimension was found.
		getPageCache().put("membermodel", "bcm_structofextend".equals(dimDataByValue)?"bcm_structofextend":dim != null ? dim.getString("membermodel") : "");

		//设置维度下拉列表
		setDimensionCombo(dim);


		// Hook for subclasses; the base implementation is empty.
		setCslscheme(dim);

		// 设置成员树状态
		setMenberTree();
		// 设置默认状态
		setDefaultState();

		// IS_VISIBLE_RANGE set to true hides the range combo; otherwise bindRange builds its items
		// and resets it to 10.
		Boolean customParam = (Boolean) this.getView().getFormShowParameter().getCustomParam("IS_VISIBLE_RANGE");
		if (Objects.equals(Boolean.TRUE, customParam)) {
			this.getView().setVisible(false, "memrangdecombo");
		} else {
			bindRange();
		}

		//先判断是否隐藏自定义属性的选项
		Boolean localradio = (Boolean) this.getView().getFormShowParameter().getCustomParam("IS_VISIBLE_CUSTOM_PROPERTY");
		if(Objects.equals(Boolean.TRUE, localradio)) {
			this.getView().setVisible(false, "localradio","filltypevalue1","filltypevalue2");
		}

		
		// Preselected members are added before the range combo is restored below, so their rows
		// carry range 10 or their own per-member range, not the passed range.
		fillSelectedMember();
		// 填充已选记录
		fillSelectedMemberEx();
		setUpDownBtn();
		
		// Runs after bindRange, so the passed value replaces the default 10 that bindRange just
		// set.
		if (getView().getFormShowParameter().getCustomParam("memrangdecombo") != null) {
			getModel().setValue(MEMRANGDE_COMBO, getView().getFormShowParameter().getCustomParam("memrangdecombo"));
		}
		
		//隐藏范围分录
		getView().setVisible(false, "memberpanel");


		// 父页面为 bcm_carrydimsetting 时隐藏自定义属性
		if("bcm_carrydimsetting".equals(getView().getFormShowParameter().getParentFormId())){
			// Either this parent check or the isHiddenLocalradio param below hides the
			// custom-property option.
			getView().setVisible(false, "localradio");
		}

		// 按参数隐藏自定义属性
		if(Boolean.TRUE.toString().equals(getFormCustomParam("isHiddenLocalradio"))){
			getView().setVisible(false, "localradio");
		}

	}
	
	/**
	 * Reads a JSON list of member numbers and resolves each one through MemberReader in the
	 * current model and dimension. Each hit becomes a map in the same shape as the tree's member
	 * list, with the name stored as number, blank-line separator, name, so move2right can split
	 * it. An empty collection is passed as the already-selected rows, so nothing is checked
	 * against existing rows. Radio 10 means each member still goes through checkHasPerm.
	 */
	private void fillSelectedMember() {
		String selectedMemberNums = (String)getView().getFormShowParameter().getCustomParam("SELECTED_MEMBER_NUMBER");
		if (StringUtils.isEmpty(selectedMemberNums)) {
			return;
		}
		List<String> memberList = (List<String>) SerializationUtils.fromJsonString(selectedMemberNums, List.class);
		
		List<Map<String, String>> list = Lists.newArrayListWithCapacity(memberList.size());
		
		String modelNumber = MemberReader.findModelNumberById(getModelId());
		// Depends on the dimension id cached by afterCreateNewData.
		String dimNum = MemberReader.getDimensionNumById(Long.parseLong(getPageCache().get("dimension")));
		for (String member : memberList) {
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNum, member);
			// Numbers that MemberReader cannot find are skipped without a message.
			if (IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
				continue;
			}
			Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
			map.put("id", node.getId().toString());
			map.put("number", node.getNumber());
			map.put("name", node.getNumber()+"\n\n"+node.getName());
			IDNumberTreeNode parent = node.getParent();
			// A root member has no parent and gets an empty parent id.
			map.put("parentid", Objects.isNull(parent) ? "" : parent.getId().toString());
			map.put("storagetype", "1");
			list.add(map);
		}
		
		// Every preselected member is moved as radio 10 with range value 10.
		move2right(list, "10", new DynamicObjectCollection(), getModel(), "10");
	}
	
	/**
	 * Works like fillSelectedMember, but the JSON holds maps with a number and an optional range,
	 * and a missing range defaults to 10. Each member gets its own move2right call so it keeps its
	 * own range. For example, {number: A, range: 50} yields a row for A with range 50.
	 */
	private void fillSelectedMemberEx() {
		String memberStrs = (String)getView().getFormShowParameter().getCustomParam("SELECTED_MEMBER_NUMBER_EX");
		if (StringUtils.isEmpty(memberStrs)) {
			return;
		}
		List<Map<String, String>> memberList = (List<Map<String, String>>) SerializationUtils.fromJsonString(memberStrs, List.class);

		String modelNumber = MemberReader.findModelNumberById(getModelId());
		String dimNum = MemberReader.getDimensionNumById(Long.parseLong(getPageCache().get("dimension")));
		for (Map<String, String> member : memberList) {
			String memberNumber = member.get("number");
			String range = member.get("range") == null ? "10" : member.get("range");
			// Entries with an empty number, or with an explicit empty range, are skipped.
			if (StringUtils.isEmpty(memberNumber) || StringUtils.isEmpty(range)) {
				continue;
			}

			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNum, memberNumber);
			if (IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
				continue;
			}
			Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
			List<Map<String, String>> list = Lists.newArrayListWithCapacity(memberList.size());

			map.put("id", node.getId().toString());
			map.put("number", node.getNumber());
			map.put("name", node.getNumber()+"\n\n"+node.getName());
			IDNumberTreeNode parent = node.getParent();
			map.put("parentid", Objects.isNull(parent) ? "" : parent.getId().toString());
			map.put("storagetype", "1");
			list.add(map);

			move2right(list, "10", new DynamicObjectCollection(), getModel(), range);
		}

	}
	
	/**
	 * Builds a member query for a dimension. It keeps enabled members only and narrows them by
	 * consolidation scheme, optional root subtree, exchange-rate plan, year and period exclusions,
	 * and a serialized custom filter, ordered by getPresetMemberOrder. Entity-tree queries also
	 * fetch level, dseq and isleaf. When customData holds a year and period and the scenario id is
	 * non-zero, the result is pruned by merge structure.
	 */
	protected DynamicObjectCollection queryMember(String dimensionid) {
		final String entityName = getPageCache().get("membermodel");
		String selectFields = "id,name,number,parent,storagetype,longnumber";
		if ("bcm_entitymembertree".equals(entityName)) {
			selectFields = selectFields.concat(",level,dseq,isleaf");
		}
		final QFilter filter1 = new QFilter("dimension", "=", Long.valueOf(dimensionid));
		// Disabled members are never returned.
		filter1.and("status", "!=", OrgStoreStatusEnum.DISABLE.getValue());
		//组织架构时判断是否为汇率方案
		Object isExchangeRate = getView().getFormShowParameter().getCustomParam("isExchangeRate");
		// Changes the filter only for bcm_entitymembertree.
		addCslSchemeFilter(filter1);
		if (getView().getFormShowParameter().getCustomParam(ROOTID) != null) {	
			final long rootId = (Long)getView().getFormShowParameter().getCustomParam(ROOTID);
			final DynamicObject oo = QueryServiceHelper.queryOne(entityName, "longnumber", new QFilter[]{new QFilter("id", "=", Long.valueOf(rootId)) });
            if (null != oo) {
                final String longnumber = oo.getString("longnumber");
                // Subtree match by long number: a root with long number A!B matches A!B!C but not
                // A!BX, and the or clause adds the root row by id.
                filter1.and(new QFilter("longnumber", "like", longnumber + "!%"));
                filter1.or(new QFilter("id", "=", Long.valueOf(rootId)) );
            }
		}
		if(isBcm()){
			String parentFormId = getView().getParentView().getFormShowParameter().getFormId();
            // Exchange-rate plan members are filtered out unless isExchangeRate is passed or the
            // parent form is bcm_isschemeassign.
            if (null == isExchangeRate && !"bcm_isschemeassign".equals(parentFormId)) {
                ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1, entityName);
            }
		}
		// 处理年
		filterFyAndPeriod(filter1, entityName);
		// 自定义过滤条件
		QFilter customFilter = getCustomFilter();
		if (customFilter != null) {
			filter1.and(customFilter);
		}
		final QFilter[] filters = new QFilter[]{filter1};
		final String orderBys = getPresetMemberOrder();
		if ("bcm_entitymembertree".equals(entityName)) {
			DynamicObjectCollection orgs = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
	    	final Map<String,Object> customData = (Map<String, Object>) getFormCustomParam("customData");
	        // Merge-structure pruning needs both a year number and a period id; a scenario id of 0
	        // skips it.
	        if (null != customData && customData.get("yearNum") != null && customData.get("periodId") != null) {
	        	long sceneId = getScenarioId();
	        	if (sceneId != 0) {
	        		// 过滤合并表架构
		        	FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneId, customData.get("yearNum").toString(), ((Long)customData.get("periodId")).longValue());
		        	EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
		        	OrgServiceHelper.dealNoMergeOrgList(orgs, getModelId(),sceneId, (Long)customData.get("yearId"), (Long)customData.get("periodId"));
	        	}
	        }
	        return orgs;
		}
		return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
	}

	/**
	 * 情景id
	 * @return
	 */
	@Override
	public long getScenarioId() {
		// Resolves the scenario in this order: the base class value, then sceneId from customData,
		// then the scenario F7 on the parent form's model. When all of these give nothing, the
		// result is 0.
		Long scenarioId = super.getScenarioId();
		if (scenarioId == 0) {
			final Map<String,Object> customData = (Map<String, Object>) getFormCustomParam("customData");
			// Without customData this becomes null, which the next check treats the same as 0.
			scenarioId = customData == null ? null : (Long)customData.get("sceneId");
		}
		if ((scenarioId == null || scenarioId == 0) && getView().getParentView() != null) {
			scenarioId =  OrgUtils.getF7Id(getView().getParentView().getModel(), "scenario");
		}

		return scenarioId == null ? 0 : scenarioId;
	}

	/**
	 * Runs once data is bound, so a scheme default can be set and the tree rebuilt with it. The
	 * rebuild happens only for consolidation models showing entity members.
	 */
	@Override
	public void afterBindData(EventObject e) {
		cslSchemeCtrl();
		// 需要控制合并表架构时重新生成树
		if(needCslschemeCtrl()){
			// lockcslscheme keeps the passed scheme fixed by disabling the field.
			if(getFormCustomParam("lockcslscheme") != null){
				getView().setEnable(false,"cslscheme");
			}
			setMenberTree();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);

		// Only the cslscheme F7 gets an extra filter; other keys pass through unchanged.
		String key = ((Control) e.getSource()).getKey();
		// 合并表架构F7过滤
		if("cslscheme".equals(key)){
			setFilterCslScheme(e);

		}
	}

	/**
	 * Limits scheme choices to the current model. When the parent form's scenario value is a data
	 * object, the allowed ids come from that scenario; otherwise the permission-based list is
	 * used.
	 */
	protected void setFilterCslScheme(BeforeF7SelectEvent e){
		QFilter qFilter = new QFilter("model","=",getModelId());

		if(isBcm() && getView().getParentView() != null) {
			IDataModel model = getView().getParentView().getModel();
			if(model.getProperty("scenario") != null && model.getValue("scenario") != null && model.getValue("scenario") instanceof DynamicObject) {
				newFilterCslscheme(model.getValue("scenario"), qFilter);

			} else {
				oldFilterCslscheme(qFilter);
			}
		} else {
			// 原来的合并表架构过滤逻辑
			oldFilterCslscheme(qFilter);

		}

		e.getCustomQFilters().add(qFilter);
	}

	protected void newFilterCslscheme(Object scene, QFilter qFilter) {
		final long modelId = getModelId();
		// Takes the scheme ids built for the model and scenario. Unless isFilterRateScheme is
		// passed, the model's DefaultRateScheme row is added before the F7 is limited to those
		// ids.
		final List<Long> ids = DimensionServiceHelper.buildCslschemeFilter(modelId, ((DynamicObject)scene).getLong("id"));
		// 这里要判断是否是引用汇率表
		 if(getView().getFormShowParameter().getCustomParam("isFilterRateScheme") == null){
			QFilter qf =new QFilter("model", "=", Long.valueOf(modelId));
			qf.and("number","=","DefaultRateScheme");
			DynamicObject rateCsl = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
			if(rateCsl != null){
				ids.add(rateCsl.getLong("id"));
			}
		}


		qFilter.and("id","in",ids);
	}

	/**
	 * Uses the current user's permitted scheme ids, calling the helper with false when
	 * isFilterRateScheme is passed and with true otherwise.
	 */
	protected void oldFilterCslscheme(QFilter qFilter) {
		// 这里要判断是否是引用汇率表
		if(getView().getFormShowParameter().getCustomParam("isFilterRateScheme") != null){
			qFilter.and("id", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false));

		} else {
			qFilter.and("id", "in",CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), true));
		}
	}

	/**
	 * 受合并表架构配置影响
	 */
	protected void cslSchemeCtrl(){
		// The scheme field is shown only when needCslschemeCtrl holds.
		boolean showCslScheme = needCslschemeCtrl();
		IFormView view = getView();
		view.setVisible(showCslScheme,"cslscheme");
		if(showCslScheme){
			// If the form's entity has a cslscheme property that already holds a value, the value
			// is kept. In every other case setCslSchemeValue runs.
			String name = getModel().getDataEntityType().getName();
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(name);
			IDataEntityProperty property = dataEntityType.getProperties().get("cslscheme");
			if(property != null){
				Object value = getModel().getValue("cslscheme");
				if(value != null){
					return;
				}
			}
			setCslSchemeValue();
		}
	}

	//判断是否需要控制合并表架构
	private boolean needCslschemeCtrl(){
		// True only for consolidation models whose member entity is bcm_entitymembertree.
		final String entity = getPageCache().get("membermodel");
		return isCMModel() && "bcm_entitymembertree".equals(entity);
	}

	/**
	 * A cslscheme custom param is written straight to the model. Without one, CslSchemeUtils
	 * applies the model's default and the field is refreshed on the view.
	 */
	private void setCslSchemeValue(){
		final long modelId = getModelId();
		IDataModel model = getModel();
		// 判断打开时传入的合并表架构
		Object schemeId = getFormCustomParam("cslscheme");
		if(schemeId == null){
			CslSchemeUtils.setDefaultCslSchemeValue(String.valueOf(modelId),false, getView());
			getView().updateView("cslscheme");
		} else {
			model.setValue("cslscheme",schemeId);
		}
	}

	/**
	 * operationcolumnap is visible only when isUpDownBtn is passed as true.
	 */
	private void setUpDownBtn(){
		Object isUpDownBtn = getView().getFormShowParameter().getCustomParam("isUpDownBtn");
    	getView().setVisible(isUpDownBtn != null && (Boolean) isUpDownBtn, "operationcolumnap");
	}

	/**
	 * 设置合并表架构
	 * @param dim
	 */
	protected void setCslscheme(DynamicObject dim) {}

    /**
     * Listeners are attached here so that tree, button, search and F7 events reach this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 页面上加控件点击事件监听
        addListeners();
    }

	/*设置默认页面状态*/
	protected void setDefaultState() {
		// Locks the dimension combo and hides the second tab and its move buttons, which leaves
		// one tab for selected members.
		getView().setEnable(false, "dimensioncombo"); // 维度控件层不可用
		getView().setVisible(false, "tabpageap2", "moveup", "movedowm");// 只显示已选
		
		// 将页签名再次设置为已选
		TabPage tp = getControl("tabpageap1");
		// The remaining tab is relabelled because it now holds the only grid.
		tp.setText(new LocaleString(ResManager.loadKDString("\u5df2\u9009", "MultipleMemberF7BasePlugin_0", "fi-bcm-formplugin", new Object[0])));

		// 设置合并表架构是否可用
		Object isCslEnable = getView().getFormShowParameter().getCustomParam(cslschemeEnable);
		// 设置成员范围是否可用
		Object isMemRanEnable = getView().getFormShowParameter().getCustomParam(memrangdeEnable);
		// A true cslschemeEnable disables the scheme field, and a true memrangdeEnable hides the
		// range combo and both range columns. Absent flags leave all of them enabled and visible.
		getView().setEnable(isCslEnable == null || !((Boolean) isCslEnable), "cslscheme");
		getView().setVisible(!(isMemRanEnable != null && (Boolean) isMemRanEnable), "memrangdecombo", "filltypevalue1", "filltypevalue2");
		
	}

	/**
	 * 添加各控件监听
	 */
	protected void addListeners() {
		// Every checkbox change in the tree calls memberNodeClick. Search and node expansion
		// branch on isVirtualModel: account members chosen by member use the cached tree model,
		// and everything else searches the fully built tree.
		TreeView tree = getControl(MEMBER_TREEAP);
		// 添加树节点点击事件
		tree.addTreeNodeCheckListener(this::memberNodeClick);
		// 添加按钮点击事件
		addClickListeners("addoneb", "addallb", "deloneb", "delallb", "btnok", "imageup", "imagedown", "mup", "mdown");
		// 添加搜索响应事件
        Search se = getControl("searchap");
		// Blank input is ignored; the virtual search lower-cases and trims the text before
		// matching.
		se.addEnterListener(event -> {
			if(StringUtils.isNotBlank(event.getText())){
				if(isVirtualModel()){
					searchMember4Virtual(event.getText().toLowerCase(Locale.ENGLISH).trim());
				}else{
					searchMember(event);
				}
			}
		});

		// Expanding a node loads children only in virtual mode, because the non-virtual tree is
		// built complete.
		tree.addTreeNodeQueryListener(event->{
			if(isVirtualModel()){
				TreeView mTree = getControl(MEMBER_TREEAP);
				loadTreeNode4Virtual(mTree, (String) event.getNodeId());
				mTree.expand((String) event.getNodeId());
			}
		});

		// 添加合并表架构F7监听
		if (null != getView().getControl("cslscheme")) {
			// This plugin is registered for beforeF7Select only when the form has a cslscheme
			// control.
			BasedataEdit basedataEdit = (BasedataEdit)getView().getControl("cslscheme");
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * For the user-defined member tree, when the model's tree-entry count is positive, the tree is
	 * rebuilt from the cached member list and stored back as TREEROOT. The search text sits in
	 * ThreadCache only while setEntryNode runs and is removed afterwards. Every other case reuses
	 * the TREEROOT cached by initTree.
	 */
	private TreeNode getRootNode(String text) {
		final String entityName = getPageCache().get("membermodel");
        TreeNode root;
		if (TreeEntryEntityUtil.getMaxCount(getModelId()) > 0 && "bcm_userdefinedmembertree".equals(entityName)) {
			ThreadCache.put("search_text", text);
			@SuppressWarnings("unchecked")
			final List<Map<String, String>> memberList = SerializationUtils.fromJsonString(getPageCache().getBigObject(MEMBERLIST), List.class);
			root = new TreeNode();
			root.setId("0");
			root.setText(ResManager.loadKDString("\u5168\u90e8\u6210\u5458",
			 "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
			// With an empty list the head id is 0, the id of the synthetic root.
			final String headId = memberList.isEmpty() ? "0" : memberList.get(0).get("parentid");
			setEntryNode(root, memberList, headId);
			getPageCache().putBigObject(TREEROOT, SerializationUtils.toJsonString(root));
			ThreadCache.remove("search_text");
		} else {
			root = SerializationUtils.fromJsonString(getPageCache().getBigObject(TREEROOT), TreeNode.class);
		}
		return root;
	}

	/**
	 * Matches node names by case-insensitive substring across the whole virtual tree below node 0.
	 * Hits are recorded in a SearchCursor, the first one is highlighted, and the cursor is cached
	 * for the up and down buttons.
	 */
	private void searchMember4Virtual(String text) {
		List<SimpleTreeNode> searchList = getVirtualTreeModel().seekAllChildrenIf("0",p->p.getName().toLowerCase(Locale.ENGLISH).contains(text));
		SearchCursor cursor = new SearchCursor();
		searchList.forEach(s-> cursor.addSearchItem(s.getId()));

		// With no hits only a tip is shown, but the empty cursor is still cached below.
		if(searchList.isEmpty()){
			getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
		}else{
			next4Virtual(cursor);
		}
		getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
	}

	/**
	 * Uses the cursor passed in, or the cached one when called from the down button; with neither,
	 * a tip is shown.
	 */
	private void next4Virtual(SearchCursor scursor){
		if(scursor == null && getPageCache().get(SEARCH_CURSOR) == null){
			getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			return;
		}
		SearchCursor cursor = scursor!=null ? scursor :
				(SearchCursor) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SEARCH_CURSOR));
		// The cursor is written back after moving so its position survives between requests.
		String  next = cursor.next();
		colorTreeNode4Search(next, cursor.getPrevNodeId());
		getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
	}

	/**
	 * Up-button counterpart of next4Virtual; it always reads the cursor from the cache.
	 */
	private void prev4Virtual(){
		if(getPageCache().get(SEARCH_CURSOR) == null){
			getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			return;
		}
		SearchCursor cursor = (SearchCursor) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SEARCH_CURSOR));
		String  prev = cursor.prev();
		colorTreeNode4Search(prev, cursor.getPrevNodeId());
		getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
	}

	/**
	 * Page cache keys for the serialized virtual search cursor and for the JSON set of node ids
	 * opened by the last lazy load.
	 */
	private static final String SEARCH_CURSOR = "Search_Cursor";
	private static final String OPENED_NODE_IDS = "Opened_Node_Ids";

	/**
	 * Highlights the hit node and clears the colour of the previous hit.
	 */
	private void colorTreeNode4Search(String nodeId, String prevNodeId) {
		TreeView mTree = getControl(MEMBER_TREEAP);
		ITreeNode<?> node = getVirtualTreeModel().getDict().get(nodeId);
		if(node == null) return;
		// The opened ids come from the most recent loadTreeNode4Virtual call.
		Set<String> opendNodeIds = SerializationUtils.fromJsonString(getPageCache().get(OPENED_NODE_IDS), Set.class);
		TreeNode root;
		// If the hit or its parent is already opened, the cached tree is reused. Otherwise the
		// path to the hit is loaded, and the opened ids are read again because that load rewrites
		// them.
		if((node.getParent() !=null && opendNodeIds.contains(node.getParent().getId())) || opendNodeIds.contains(node.getId())){
			root = SerializationUtils.fromJsonString(getPageCache().getBigObject(TREEROOT), TreeNode.class);
		}else{
			root = loadTreeNode4Virtual(mTree, nodeId);
			opendNodeIds = SerializationUtils.fromJsonString(getPageCache().get(OPENED_NODE_IDS), Set.class);
		}
		List<TreeNode> colorList = new ArrayList<>(2);
		if(StringUtils.isNotEmpty(prevNodeId)){
			ITreeNode<?> preNode = getVirtualTreeModel().getDict().get(prevNodeId);
			// The previous node is sent with an empty colour. Its cached children are reattached
			// so updating the node does not collapse its subtree.
			TreeNode preN = new TreeNode(preNode.getParent().getId(), preNode.getId(), preNode.getName());
			preN.setColor("");
			if(!preNode.isLeaf()){
				TreeNode preTreeNode = root.getTreeNode(prevNodeId, 10);
				if(preTreeNode !=null){
					preN.setChildren(preTreeNode.getChildren());
				}
			}
			colorList.add(preN);
		}
		TreeNode asd = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
		asd.setColor(COLOR);
		colorList.add(asd);
		// The cached tree is searched to depth 10. A hit not found within that depth is sent
		// without children.
		TreeNode currNode = root.getTreeNode(nodeId, 10);
		if(!node.isLeaf() && currNode!=null){
			asd.setChildren(currNode.getChildren());
		}
		mTree.updateNodes(colorList);
		mTree.focusNode(asd);
		// Every opened node is expanded again so the loaded path stays visible after the update.
		opendNodeIds.forEach(mTree::expand);
	}

	/**
	 * 搜索框搜索结果
	 *
	 * @param searchEvent
	 */
	private void searchMember(SearchEnterEvent searchEvent) {
		// Text with several space-separated words checks every node whose number or name equals
		// any word exactly. A single word collects exact matches first, then substring matches,
		// and focuses only the first. For example, 100 focuses member 100 ahead of 1001. The hit
		// list, focus index 0 and the tree are cached for the up and down buttons.
		String text = searchEvent.getText().toLowerCase(Locale.ENGLISH).trim();
		TreeView treeView = getLeftView();
		TreeNode rootNode = getRootNode(text);
		List<TreeNode> treeNodes = new LinkedList<>();
		String[] searchTexts = text.split(" ");
		List<String> searchKeys = searchEvent.getFieldNames();
		// Splitting on single spaces can yield empty pieces: a, two spaces, b gives a, empty, b.
		// Blank pieces are dropped before matching.
		if (searchTexts != null && searchTexts.length > 1) {
			Set<String> texts = Arrays.stream(searchTexts).filter(t -> StringUtils.isNotBlank(t)).collect(Collectors.toSet());
			searchNodes(rootNode, treeNodes, texts, searchKeys);
			if (treeNodes.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Earlier checks are cleared so only the new hits stay checked.
			uncheckNodes(treeView);
			treeView.focusNode(treeNodes.get(0));
			treeView.checkNodes(treeNodes);
			treeView.updateNodes(treeNodes);
			treeNodes.forEach(node -> expandTreeViewFocusNode(treeView, rootNode, node));
		} else {
			List<TreeNode> fullMatch = new ArrayList<>(16);
			List<TreeNode> fuzzyMatch = new ArrayList<>(16);
			// Exact matches are added before substring matches, so focus index 0 prefers an exact
			// hit.
			searchNode(rootNode, fullMatch, fuzzyMatch, text, searchKeys);
			treeNodes.addAll(fullMatch);
			treeNodes.addAll(fuzzyMatch);
			if (treeNodes.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			uncheckNodes(treeView);
			TreeNode firstNode = treeNodes.get(0);
			treeView.focusNode(firstNode);
			// 展开树
			expandTreeViewFocusNode(treeView, rootNode, firstNode);
		}
		// The hits are stored as a JSON array that the up and down handler reads back as
		// TreeNode[].
		getPageCache().put(ROW_LIST, SerializationUtils.toJsonString(treeNodes.toArray()));
		getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
		getPageCache().putBigObject(TREEROOT, SerializationUtils.toJsonString(rootNode));
	}

	private void uncheckNodes(TreeView treeView) {
		List<String> ids = treeView.getTreeState().getCheckedNodeIds();
		if (CollectionUtils.isNotEmpty(ids)) {
			treeView.uncheckNodes(ids);
		}
	}

	/**
	 * Pops the path stack, so ancestors are expanded from the top down, and each one is marked
	 * opened in the tree object that is cached afterwards.
	 */
	private void expandTreeViewFocusNode(TreeView treeView, TreeNode root, TreeNode focusNode) {
		Stack<TreeNode> focusNodePathStack = getFocusNodePathStack(root, focusNode);
		while (!focusNodePathStack.isEmpty()) {
			TreeNode popTreeNode = focusNodePathStack.pop();
			popTreeNode.setIsOpened(true);
			treeView.expand(popTreeNode.getId());
		}
	}

	/**
	 * 寻找根节点到定位节点的路径
	 *
	 * @param root
	 *            根节点
	 * @param focusNode
	 *            定位节点
	 * @return
	 */
	private Stack<TreeNode> getFocusNodePathStack(TreeNode root, TreeNode focusNode) {
		// Indexes nodes down to the focus node's level, then walks parent ids upward starting from
		// the focus node's parent. Each ancestor is pushed until an id is missing from the index.
		// For the path 0, A, B, focus, it pushes B, A, 0, so pops return 0, A, B.
		int level = root.getNodeLevel(focusNode.getId(), 0);
		Map<String, TreeNode> map = new HashMap<>(16);
		getTreeNodeByLevel(root, level, map);
		Stack<TreeNode> stack = new Stack<>();
		String id = focusNode.getParentid();
		// Stops at the first parent id missing from the index, which ends the walk above the top
		// collected node.
		while (map.containsKey(id)) {
			stack.push(map.get(id));
			id = map.get(id).getParentid();
		}
		return stack;
	}

	/**
	 * 获取整个树不同层级的所有节点
	 * @param root
	 * @param maxLevel
	 * @param levelAllMap
	 */
	public void getTreeNodeByLevel(TreeNode root, int maxLevel, Map<String, TreeNode> levelAllMap) {
		// Adds this node to the map by id, then recurses into its children while the computed
		// level is below maxLevel.
		int level = root.getNodeLevel(root.getId(), 1);
		levelAllMap.put(root.getId(), root);
		if (level < maxLevel) {
			List<TreeNode> children = root.getChildren();
			if (children != null && !children.isEmpty()) {
				for (TreeNode child : children) {
					getTreeNodeByLevel(child, maxLevel, levelAllMap);
				}
			}

		}
	}


	private void searchNode(TreeNode node, List<TreeNode> fullMatch, List<TreeNode> fuzzyMatch, String text, List<String> searchKeys) {
		String[] currentNode = node.getText().split(SEPARATOR);
		String number = currentNode[0].toLowerCase(Locale.ENGLISH);
		// Text without the blank-line separator, such as the root label, gets an empty name.
		String name = currentNode.length > 1 ? currentNode[1].toLowerCase(Locale.ENGLISH) : "";
		String searchText = text.toLowerCase(Locale.ENGLISH);
		if (searchKeys.contains("number") && searchKeys.contains("name")) {
			// The search keys decide which parts count: both number and name, number only, or
			// otherwise name only. An equal part goes to fullMatch and a containing part to
			// fuzzyMatch. For example, text 100 puts member 100 in fullMatch and 1001 in
			// fuzzyMatch. The whole subtree is visited, the root included.
			if (number.equals(searchText) || name.equals(searchText)) {
				fullMatch.add(node);
			} else if (number.contains(searchText) || name.contains(searchText)) {
				fuzzyMatch.add(node);
			}
		} else if (searchKeys.contains("number")) {
			if (number.equals(searchText)) {
				fullMatch.add(node);
			} else if (number.contains(searchText)) {
				fuzzyMatch.add(node);
			}
		} else {
			if (name.equals(searchText)) {
				fullMatch.add(node);
			} else if (name.contains(searchText)) {
				fuzzyMatch.add(node);
			}
		}

		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				searchNode(child, fullMatch, fuzzyMatch, text, searchKeys);
			}
		}
	}

	/**
	 * Multi-word variant: a node matches when its number or name equals one of the words exactly;
	 * substring matches are not collected.
	 */
	private void searchNodes(TreeNode node, List<TreeNode> result, Set<String> searchTexts, List<String> searchKeys) {
		String[] currentNode = node.getText().split(SEPARATOR);
		String number = currentNode[0].toLowerCase(Locale.ENGLISH);
		String name = currentNode.length > 1 ? currentNode[1].toLowerCase(Locale.ENGLISH) : "";
		if (searchKeys.contains("number") && searchKeys.contains("name")) {
			if (searchTexts.contains(number) || searchTexts.contains(name)) {
				result.add(node);
			}
		} else if (searchKeys.contains("number")) {
			if (searchTexts.contains(number)) {
				result.add(node);
			}
		} else {
			if (searchTexts.contains(name)) {
				result.add(node);
			}
		}

		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				searchNodes(child, result, searchTexts, searchKeys);
			}
		}
	}

	/**
	 * Maps the current tab to its grid and field keys, with suffix 1 for tabpageap1 and 2 for
	 * tabpageap2. Handlers that touch the grid call this first.
	 */
	protected void setCurrentTabPage() {
		final String key = ((Tab) getControl("tabap")).getCurrentTab();
		if (key.equals("tabpageap1")) {
			entryentity = "entryentity1";
			mnum = "mnum1";
			mname = "mname1";
			mid = "mid1";
			filltypevalue = "filltypevalue1";
			pid = "pid1";
		} else if (key.equals("tabpageap2")) {
			entryentity = "entryentity2";
			mnum = "mnum2";
			mname = "mname2";
			mid = "mid2";
			filltypevalue = "filltypevalue2";
			pid = "pid2";
		}
	}

	/*记录点击的树节点值*/
	protected void memberNodeClick(TreeNodeEvent ev) {
		// When grant permission is both requested and enabled globally, no click check runs here.
		if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm"))
				&& ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")){
			return;
		}

		Object nodeId = ev.getNodeId();
		try {
			// With onlyleaf set, a checked process node is unchecked unless it is a leaf
			// business-rule node. In RPT apps it is also unchecked unless its number is one of the
			// four listed. Lookup errors are only logged.
			final Boolean onlyleaf = (Boolean) getView().getFormShowParameter().getCustomParam("onlyleaf");
			if (onlyleaf != null && onlyleaf) {
				QFilter qf = new QFilter("id", "=", LongUtil.toLong(nodeId));
				DynamicObject process = QueryServiceHelper.queryOne("bcm_processmembertree",
						"number,isleaf,isbizrule", qf.toArray());
				boolean isCancel = false;
				if (process != null && (!process.getBoolean("isleaf") || !process.getBoolean("isbizrule"))) { // 入口  子流程
					isCancel = true;
				} else if (isRPT() && process != null) {
					String number = process.getString("number");
					if(!"EIRpt".equals(number) && !"ERAdj".equals(number) && !"IRpt".equals(number) && !"RAdj".equals(number)) { // 入口 报表
						isCancel = true;
					}
				}

				if (isCancel) {
					TreeView memberTree = getControl(MEMBER_TREEAP);
					// Unchecks just this node and leaves its children as they are.
					memberTree.unCheckNodeWithoutChild((String) nodeId);
				}
			}
		} catch (Exception e) {
			log.error(e);
		}

		PermissionService service = PermissionServiceImpl.getInstance(getModelId());
		long dimensionId = LongUtil.toLong(getPageCache().get("dimension"));
		// A non-admin is unchecked and warned for a member without permission; dimension system
		// variables skip this check.
		if (!service.isAdmin() && !SystemVarsEnum.isDimVars(String.valueOf(nodeId))
				&& service.hasNoPerm(dimensionId, LongUtil.toLong(nodeId))) {
			TreeView memberTree = getControl(MEMBER_TREEAP);
			memberTree.unCheckNodeWithoutChild((String) nodeId);
			getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u5f53\u524d\u64cd\u4f5c\u5bf9\u5e94\u7684\u6210\u5458\u6743\u9650\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "MultipleMemberF7BasePlugin_2", "fi-bcm-formplugin", new Object[0]));
		}

	}

	/**
	 * 根据自定义参数过滤所有的成员id集合
	 * @param id
	 * @return
	 */

	protected List<String> filter(List<String> id) {
		// Intersects the filter custom param with the given ids in place and returns that param
		// list in its own order. For example, filter [1,2,3] and ids [2,3,4] gives [2,3]. Without
		// the param, the input list is returned unchanged.
		final List<String> filter = (List<String>) getView().getFormShowParameter().getCustomParam("filter");
		if(filter != null){
			filter.retainAll(id);   // 两个集合取交集
			return filter;
		}
		return id;
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		setCurrentTabPage();
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		
		IDataModel model = getModel();
		// doc is the live row collection of the current tab's grid, so later code sees the rows as
		// they are now.
		DynamicObjectCollection doc = model.getEntryEntity(entryentity);
		
		if (key.equals("addoneb") || key.equals("addallb")) // 右移按钮
		{
			// The add buttons need the member list cached by initTree. The button key is cached so
			// confirmCallBack can replay the move after a type-change confirmation.
			String mlist = getPageCache().getBigObject(MEMBERLIST);
			getPageCache().put("key", key);
			TreeView tree = getControl(MEMBER_TREEAP);
			List<String> ids = tree.getTreeState().getSelectedNodeId();
			// Add-all needs only the cached list; add-one also needs a selected tree node.
			if (mlist == null || (ids.isEmpty() && key.equals("addoneb")))
			{
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u64cd\u4f5c\u7684\u6210\u5458\u3002",
						"MultipleMemberF7BasePlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// 处理添加成员选择类型不一致的问题
			String val = (String) getModel().getValue(CHOOSE_REDIO_ID);
			// If the first existing row has a different selection type, a confirm dialog opens and
			// the move stops here; it resumes in confirmCallBack.
			if (!doc.isEmpty() && !isAllowMove((DynamicObject) doc.get(0), val)) {
				return;
			}
			MoveMember(mlist,key,model,doc,val);

		} else if (key.equals("deloneb")){
			// 删右边已选的单个成员
			EntryGrid eg = getControl(entryentity);
			int[] selectedRows = eg.getEntryState().getSelectedRows();
			if (selectedRows.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u64cd\u4f5c\u6570\u636e\u884c\u3002", "MultipleMemberF7BasePlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			model.deleteEntryRows(entryentity,selectedRows);
		} else if (key.equals("delallb")){
			// 全部删除
			model.deleteEntryData(entryentity);
		} else if (key.equals("btnok")){

			//外币维度
			if (getView().getFormShowParameter().getCustomParam("cvtCurrencySet") != null){
				// What is returned depends on the caller. Currency conversion gets the rows and an
				// okbtn flag, and analysis pages get their page id, control key and hierarchy.
				// Conversion settings get the raw collection, extension dump gets radio and rows,
				// and analytics design also gets the scheme id. All other callers get the rows.
				Map<String, Object> map = new HashMap<>();
				map.put("doc", doc);
				map.put("okbtn", "true");
				getView().returnDataToParent(map);
			}
			//轻分析页面
			else if (getView().getFormShowParameter().getCustomParam("qingPageId") != null){
				Map<String, Object> map = new HashMap<>();
				map.put("qingPageId", getView().getFormShowParameter().getCustomParam("qingPageId"));
				map.put("controlKey", getView().getFormShowParameter().getCustomParam("controlKey"));
				map.put("hierarchy", getView().getFormShowParameter().getCustomParam("hierarchy"));
				map.put("doc", doc);
				getView().returnDataToParent(map);
			}else if (isBcm() && "bcm_convert_setting".equals(getView().getParentView().getEntityId())){

				// A null collection is replaced by an empty one, so the parent never receives
				// null.
				if (null == doc){
					doc = new DynamicObjectCollection();
				}

				getView().returnDataToParent(doc);
			} else if (getView().getFormShowParameter().getCustomParam("ext_data_dump") != null) {
				String radio = (String) getModel().getValue(CHOOSE_REDIO_ID);
				Map<String, Object> map = new HashMap<>();
				map.put("radio", radio);
				map.put("doc", doc);
				// 返回页面
				getView().returnDataToParent(map);
			//分析数据维度设计的成员多选表格
			} else if (isBcm() && "bcm_analyticsdimdesign".equals(getView().getParentView().getEntityId())) {
				Map<String, Object> map = new HashMap<>(16);
				map.put("doc", doc);
				if (getModel().getValue("cslscheme") instanceof DynamicObject) {
					map.put("cslscheme", ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"));
				}
				getView().returnDataToParent(map);

			} else {
				// A range of 10000 or more replaces the rows with one built row that takes its
				// name from the cached dynamic map, keyed by range value. It is tagged with the
				// dynamic label from 20000 up and the static label below, so 15000 is static and
				// 25000 dynamic. The dimension's top member goes into property index 4.
				Object memRange = getValue(MEMRANGDE_COMBO);
				if (Integer.parseInt(memRange.toString()) >= 10000 ) {
					String dyn = ResManager.loadKDString("_\u52a8\u6001\u5217\u8868","MultipleMemberF7BasePlugin_26", "fi-bcm-formplugin", new Object[0]);
					String stc = ResManager.loadKDString("_\u9759\u6001\u5217\u8868","MultipleMemberF7BasePlugin_27", "fi-bcm-formplugin", new Object[0]);
					String type = (Integer.parseInt(memRange.toString()) >= 20000 ? dyn : stc);
					// Without the dynamic cache entry, the grid rows are returned unchanged.
					if (getPageCache().get("dynamic") != null)
					{
						Map<String, String> map = SerializationUtils.fromJsonString(getPageCache().get("dynamic"), Map.class);
						String name = map.get(memRange);
						doc = new DynamicObjectCollection();
						DynamicObject temp = new DynamicObject(getModel().getEntryEntity("entryentity1").getDynamicObjectType());
						temp.set(4,getTopMember());
						temp.set(5,memRange);
						temp.set(2,name + type);
						temp.set(3,name);
						temp.set(6,"");
						doc.add(temp);
					}
				}
				getView().returnDataToParent(doc);
			}
			// The okbtn flag goes into ThreadCache before close, within the same request.
			ThreadCache.put("okbtn",true);
			getView().close();
		} else if (key.equals("mup") || key.equals("mdown")) {   // 上下移动成员
			// Moves the focused row by deleting it and inserting a copy of its five fields at the
			// neighbouring index. Row 2 up deletes row 2 and inserts at 1. Row 0 down deletes row
			// 0 and inserts at 1, after the row that moved up.
			EntryGrid eg = getControl(entryentity);
			int row = eg.getEntryState().getFocusRow();
			if (row < 0) {
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u64cd\u4f5c\u6570\u636e\u884c\u3002", "MultipleMemberF7BasePlugin_4", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection dc = this.getModel().getEntryEntity(entryentity);
			int insertIndex = 0;
			if (key.equals("mup")) {
				insertIndex = row-1;
				if (row == 0) {
					getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u5904\u4e8e\u7b2c\u4e00\u884c\uff0c\u65e0\u6cd5\u7ee7\u7eed\u4e0a\u79fb", "MultipleMemberF7BasePlugin_7", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			} else if (key.equals("mdown")) {
				insertIndex = row+1;
				if (row == dc.size()-1) {
					getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u5904\u4e8e\u6700\u540e\u4e00\u884c\uff0c\u65e0\u6cd5\u7ee7\u7eed\u4e0b\u79fb", "MultipleMemberF7BasePlugin_8", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
			final DynamicObject d = (DynamicObject) dc.get(row);
			model.deleteEntryRow(entryentity, row);
			final int i = model.insertEntryRow(entryentity, insertIndex);
			model.setValue(mid, d.get(mid), i);
			model.setValue(mname, d.get(mname), i);
			model.setValue(mnum, d.get(mnum), i);
			model.setValue(filltypevalue, d.get(filltypevalue), i);
			model.setValue(pid, d.get(pid), i);
			// Focus and selection follow the moved row, so repeated clicks keep moving the same
			// member.
			eg.getEntryState().setFocusRow(i);
			eg.selectRows(i);
		}
		
		// 向上向下复选成员
		if (key.equals("imageup") || key.equals("imagedown")) {
			// The up and down arrows step through search hits: virtual mode uses the SearchCursor,
			// and other modes use the cached hit list and focus index.
			if(isVirtualModel()){
				if("imageup".equals(key)){
					prev4Virtual();
				}else{
					next4Virtual(null);
				}
				return;
			}

			// Both the hit list and the focus index come from the last searchMember call; without
			// a search only a tip is shown.
			String serial = getPageCache().get(ROW_LIST);
			if (StringUtils.isEmpty(serial)) {
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u641c\u7d22\u9700\u8981\u7684\u5185\u5bb9\u3002", "MultipleMemberF7BasePlugin_9", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			TreeNode[] rowList = SerializationUtils.fromJsonString(serial, TreeNode[].class);
			if (rowList == null) {
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u641c\u7d22\u9700\u8981\u7684\u5185\u5bb9\u3002", "MultipleMemberF7BasePlugin_9", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			serial = getPageCache().get(FOCUS);
			int oldfocus = (Integer) ObjectSerialUtil.deSerializedBytes(serial);
			int newfocus = 0;
			if (key.equals("imageup")) {
				if (0 == oldfocus) {
					getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u7b2c\u4e00\u6761\u5185\u5bb9\u3002", "MultipleMemberF7BasePlugin_10", "fi-bcm-formplugin", new Object[0]));
					return;
				} else {
					newfocus = oldfocus -1;
				}
			} else if (key.equals("imagedown")) {
				// With three hits, down from index 2 or up from index 0 only shows a tip.
				if ((rowList.length-1) == oldfocus) {
					getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u6700\u540e\u4e00\u6761\u5185\u5bb9\u3002", "MultipleMemberF7BasePlugin_11", "fi-bcm-formplugin", new Object[0]));
					return;
				} else {
					newfocus = oldfocus +1;
				}
			}
			TreeView mTree = getLeftView();
			TreeNode root = SerializationUtils.fromJsonString(getPageCache().getBigObject(TREEROOT), TreeNode.class);
			TreeNode newnode = rowList[newfocus];

			expandTreeViewFocusNode(mTree, root, newnode);


			List<TreeNode> nodes = new ArrayList<>(16);
			// Each checked id is looked up in the cached tree and rechecked without children
			// before focus moves to the new hit.
			mTree.getTreeState().getCheckedNodeIds().forEach(m -> nodes.add(root.getTreeNode(m, 10))); // 第二个参数不是长度，是深度
			mTree.checkNodesWithoutChild(nodes);
			mTree.focusNode(newnode);
			getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(newfocus));
			// The tree is stored back so the opened flags set during expansion persist.
			getPageCache().putBigObject(TREEROOT, SerializationUtils.toJsonString(root));
		}

		// 成员权限来源时，右移后去掉重复成员
		Object source = getView().getFormShowParameter().getCustomParam("source");
		// For the memberPerm source, duplicate cleanup runs after every click, but memberPermClick
		// acts only on the two add keys.
		if(Objects.nonNull(source) && Objects.equals("memberPerm", String.valueOf(source))){
			this.memberPermClick(evt);
		}

	}



	/**
	 * Scans entryentity1 from the top and deletes any later row whose number repeats an earlier
	 * one. The number is read from property index 2 of each row. After a delete, the index and
	 * count step back so the row that shifted up is checked too. For example, numbers A, B, A, C
	 * leave A, B, C.
	 */
	private void memberPermClick(EventObject evt){
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		// 向右按钮不允许添加重复成员
		if (key.equals("addoneb") || key.equals("addallb")) {
			int rowCount = this.getModel().getEntryRowCount("entryentity1");
			Set<String> numberList = new HashSet<>();
			for (int index = 0; index < rowCount; index++) {
				DynamicObject[] member = this.getModel().getEntryEntity("entryentity1", index, index+1);
				if(member != null) {
					String memberNumber = member[0].getString(2);
					if (!numberList.contains(memberNumber)) {
						numberList.add(memberNumber);
					} else {
						this.getModel().deleteEntryRow("entryentity1", index);
						index--;
						rowCount--;
					}
				}
			}
		}
	}


	/**
	 * Returns false only for an empty set.
	 */
	protected boolean checkHasMembers(Set<Long> orgIds) {
		if (orgIds.isEmpty()) {
			return false;
		}
		return true;
	}
	
	// 把当前选好的成员，移到右边
	protected void MoveMember(String mlist,String key,IDataModel model,DynamicObjectCollection doc,String val)
	{
		// Takes add-one or add-all members from the cached list and sorts period members by level,
		// then number, comparing both as strings. When selecting by member, only ids in the filter
		// param are kept. The rest go to move2right with the current range value, and an empty
		// result adds nothing.
		String filltypenum = (String) getModel().getValue(MEMRANGDE_COMBO);
		List<Map<String, String>> selectmemberlist = null;
		if (key.equals("addoneb")) {
			selectmemberlist = getSelectMembers(mlist, "addoneb");
		} else {
			selectmemberlist = getSelectMembers(mlist, "addallb");
		}
		// 期间维度按层级和编码排序
		final String membermodel = getPageCache().get("membermodel");
		if ("bcm_periodmembertree".equals(membermodel)) {
			selectmemberlist = selectmemberlist.stream().sorted(Comparator.comparing((Map<String, String> x) -> x.get("level"))
					.thenComparing(x -> x.get("number"))).collect(Collectors.toList());
		}

		String radio = (String) getModel().getValue(CHOOSE_REDIO_ID);
		if ("10".equalsIgnoreCase(radio)) {
			final List<String> filter  = (List<String>)getView().getFormShowParameter().getCustomParam("filter");
			if (filter != null) {
				selectmemberlist = selectmemberlist.stream().filter(p -> filter.contains(p.get("id"))).collect(Collectors.toList());
			}
		}
		if (selectmemberlist.isEmpty()) {
			return;
		}
		move2right(selectmemberlist, val, doc, model, filltypenum);

	}
	protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
		List<Map<String, String>> oldmemberlist = SerializationUtils.fromJsonString(mlist, List.class);
		List<Map<String, String>> selectmemberlist = new ArrayList<>();
		if ("addoneb".equals(key)) {
			// 只取树上选中的成员
			TreeView tree = getControl(MEMBER_TREEAP);
			List<String> ids = tree.getTreeState().getSelectedNodeId();
			Set<String> idset = new HashSet<>(ids);
			for (Map<String, String> map : oldmemberlist) {
				// The set is seeded with the tree's selected ids, so add returning false marks a
				// member that is selected; those members are kept in list order.
				if (!idset.add(map.get("id"))) {
					selectmemberlist.add(map);
				}
			}
		}else{
			final Object ruleFlag = getView().getFormShowParameter().getCustomParam("rule");
			final Object onlyleaf = getView().getFormShowParameter().getCustomParam("onlyleaf");
			if (ruleFlag != null && onlyleaf != null && Boolean.parseBoolean(ruleFlag.toString())
					&& Boolean.parseBoolean(onlyleaf.toString())) {
				for (Map<String, String> map : oldmemberlist) {
					// Add-all with both rule and onlyleaf true keeps rows whose isleaf is true.
					// getMemberList stores isleaf only when the rule param is set.
					if (Boolean.parseBoolean(map.get("isleaf"))) {
						selectmemberlist.add(map);
					}
				}
			} else {
				selectmemberlist = oldmemberlist;
			}
		}

		return selectmemberlist;
	}

	/**
	 * 是否允许成员选择切换
	 */
	protected boolean isAllowMove(DynamicObject dd, String willmovetype) {
		String oldmovetype = "20";// 成员选择类型，10代表 成员值，20代表 自定义属性
		// Works out the type of the first existing row. A non-blank parent or property id means
		// 20. Otherwise an id shorter than four characters means 30, and a longer one means 10.
		// For example, blank pid and id 123 gives 30. A mismatch with the radio value asks for
		// confirmation and returns false.
		if (StringUtils.isEmpty(dd.getString(pid).trim())) {
			if (dd.getString(mid).length() < 4) {
				oldmovetype = "30";
			} else {
				oldmovetype = "10";
			}
		}
		if (!oldmovetype.equals(willmovetype))//如果移动对象和已存在对象选择类型不一样，则不允许移动
		{
			getView().showConfirm(
				ResManager.loadKDString("\u53ea\u53ef\u6309\u6210\u5458\u6216\u6309\u81ea\u5b9a\u4e49\u5c5e\u6027\u5176\u4e2d\u7684\u4e00\u79cd\u65b9\u5f0f\u8fdb\u884c\u6210\u5458\u9009\u62e9\uff0c\u786e\u5b9a\u8986\u76d6\u5df2\u9009\u8bb0\u5f55\uff1f",
						"MultipleMemberF7BasePlugin_12", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("move_comfirm", this));
			return false;
		}
		return true;
	}
	
	/**
	 * 判断是否成册
	 */
	protected boolean isWorkPaper() {
		// Reads a marker from the parent form's page cache, and only for bcm_ or di_ parents; any
		// other parent gives false.
		if (isBcm()) {
			final IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
			return pageCache.get("bcm_workingpaper") != null;
		}
		return false;
	}
	
	/**
	 * 判断是否rpa方案
	 */
	protected boolean isRpaScheme() {
		if (isBcm()) {
			final IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
			return pageCache.get("bcm_isrpascheme") != null;
		}
		return false;
	}

	/**
	 * 判断是否多维分析模版解决方案
	 */
	protected boolean isMDDAnalytics(){
		// Unlike the two checks above, this one does not test isBcm and needs a parent view.
		final IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
		return pageCache.get("bcm_analyticssolutiondata") != null;
	}
	
	// 这里是对callback返回后的后续操作
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		setCurrentTabPage();
		if ("move_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
			// On Yes for move_comfirm, the grid is cleared and the move is replayed with the
			// cached list, button key and current radio value. Any other answer leaves the grid as
			// it was.
			getModel().deleteEntryData(entryentity);
			DynamicObjectCollection doc = getModel().getEntryEntity(entryentity);
			String mlist = getPageCache().getBigObject(MEMBERLIST);
			String key = getPageCache().get("key");
			String val = (String) getModel().getValue(CHOOSE_REDIO_ID);
			MoveMember(mlist, key, getModel(), doc, val);
		}
	}
	
	/**
	 * Drops members whose id is already in hasSelectdoc, calls the afterBuildDataList hook, then
	 * creates one row per remaining member in a single batch. Radio 20 writes property-qualified
	 * number and name, radio 10 writes plain members after a permission check, and other radios
	 * write number and name. A denied member leaves its row for the next member. With three
	 * members and the second denied, rows 0 and 1 are filled and row 2 is deleted.
	 */
	protected void move2right(List<Map<String, String>> oldmemberlist, String radioval,
			DynamicObjectCollection hasSelectdoc, IDataModel model, String filltypenum) 
	{
		List<Map<String, String>> newmemberlist = new ArrayList<>();// 用新的list保存旧list中没有与hasSelectdoc重复的数据
		boolean isExist = false;
		for (Map<String, String> member : oldmemberlist) {
			isExist = false;
			for (DynamicObject dt : hasSelectdoc) {
				// checkExist compares ids, and subclasses can override it.
				isExist = checkExist(member, dt);
				//如果已经在已选集合中，那么不加入到newlist中,跳出小循环，大循环继续
				if (isExist)
					break;
			}
			if (!isExist) {// 在已选中不存在，那么将member添加到新集合中
				newmemberlist.add(member);
			}
		}
		
		afterBuildDataList(newmemberlist);
		
		if (newmemberlist.isEmpty()) {
			return;
		}
		int index = 0;
		int size = 0;
		int[] rows = model.batchCreateNewEntryRow(entryentity, newmemberlist.size());
		for (Map<String, String> mem : newmemberlist) {
			String realName = mem.get("name");
			// The name is split on the blank-line separator and then on a single space, taking the
			// second piece. With neither, the whole string is kept. For example, 1001, separator,
			// Cash gives Cash.
			if (mem.get("name").split(SEPARATOR).length>1 ){ // 名称也可能以空格分隔
				realName = mem.get("name").split(SEPARATOR)[1];
			}else if (mem.get("name").split(" ").length>1){
				realName = mem.get("name").split(" ")[1];
			}
			if ("20".equals(radioval)) {
				// The empty-value system member keeps its own number and name and gets its own id
				// as parent id. Other property values are looked up so number and name become
				// property number or name, colon, value.
				if(SystemVarsEnum.PR_NONE.getNumber().equals(mem.get("number"))){
					model.setValue(mid, mem.get("id"), rows[index]);
					model.setValue(mnum, mem.get("number"), rows[index]);
					model.setValue(mname, mem.get("name"), rows[index]);
					model.setValue(pid, SystemVarsEnum.PR_NONE.getId(), rows[index]);

				} else {
					model.setValue(mid, mem.get("id"), rows[index]);
					DynamicObject dd = QueryMemberDetailsHelper.getDefinedPropertyById(Long.valueOf(mem.get("id")));
					model.setValue(mnum, dd.getString("propertyid.number") + ":" + mem.get("number"), rows[index]);
					model.setValue(mname, dd.getString("propertyid.name") + ":" + realName, rows[index]);
					model.setValue(pid, ((DynamicObject)dd.get("propertyid")).get("id"), rows[index]);

				}
				// A custom-property row's range cell is enabled only when showRange is true.
				getView().setEnable(showRange(), rows[index], filltypevalue);
			}else if ("10".equals(radioval)) {
				final String memId = mem.get("id");
				final String dimensionId = getPageCache().get("dimension");
				// A denied member adds to size and skips the index increment, so the next member
				// reuses this row.
				if (!checkHasPerm(getModelId(), LongUtil.toLong(dimensionId), LongUtil.toLong(memId))) {
					size++;
					continue;
				}
				model.setValue(mid, mem.get("id"), rows[index]);
				model.setValue(mnum, mem.get("number"), rows[index]);
				model.setValue(mname, realName, rows[index]);
			} else {
				model.setValue(mid, mem.get("id"), rows[index]);
				model.setValue(mnum, mem.get("number"), rows[index]);
				if ("40".equals(radioval)){
					model.setValue(mname, realName, rows[index]);
				}else{
					model.setValue(mname, mem.get("name"), rows[index]);
				}
			}
			// The empty-value member always gets the range for value 10; other rows get the
			// combo's current range.
			if(SystemVarsEnum.PR_NONE.getNumber().equals(mem.get("number"))){
				model.setValue(filltypevalue, Integer.valueOf(RangeEnum.VALUE_10.getValue()), rows[index++]);
			}else{
				model.setValue(filltypevalue, filltypenum, rows[index++]);
			}
			
		}
		// Deleting from the end removes exactly the rows that skipped members left unfilled.
		for (int i = 1; i <= size; i++) {
			model.deleteEntryRow(entryentity, rows[rows.length - i]);
		}
	}

	/**
	 * Admins pass, and so do members with read or write permission. Otherwise grant permission
	 * decides when it is both requested and enabled globally, and the result is false in every
	 * other case. The modelId argument is used only by the grant check.
	 */
	private boolean checkHasPerm(Long modelId, Long dimId, Long memberId) {
		final PermissionService service = PermissionServiceImpl.getInstance(getModelId());
		if (service.isAdmin()) {
			return true;
		}
		if (service.hasWriteOrReadPerm(dimId, memberId) ) {
			return true;
		}

		if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm"))
				&& ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")){
			return GrantPermUtil.hasGrantPerm(modelId, dimId, memberId, RangeEnum.VALUE_10, false);
		}
		return false;
	}

	protected boolean checkExist(Map<String, String> member, DynamicObject dt) {
		// 判断加入的成员是否已在已选分录中
		return member.get("id").equals(dt.getString(mid));
	}
	
	/**
	 * Hook for subclasses to adjust the deduplicated list in place before rows are created; the
	 * base implementation is empty.
	 */
	protected void afterBuildDataList(List<Map<String, String>> newmemberlist) {}

	/**
	 * A new selection type rebuilds the tree and range items and clears search state. A new scheme
	 * rebuilds the tree. A new range switches between the normal grid panel and the member list
	 * panel.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();

		switch (key) {
			case CHOOSE_REDIO_ID:
				// 设置成员树
				refrushMember();						//获取树节点
				bindRange();							//绑定成员范围枚举
				// Clearing the search keys drops hits that point into the tree just replaced.
				getPageCache().remove("membername");	//清空树节点搜索
				getPageCache().remove("rowlist");		//清空树节点搜索
				getPageCache().remove("focus");			//清空树节点搜索
				break;
			case "cslscheme":
				setMenberTree();
				break;
			case MEMRANGDE_COMBO:
				//重新获取列表
				if ( Integer.parseInt( (String)getValue(MEMRANGDE_COMBO) ) < 1000){
					// Ranges below 1000 use the normal panel; 1000 and above show memberpanel and
					// reload its list for that range.
					getView().setVisible(false,"memberpanel");
					getView().setVisible(true,"flexpanelap2");
				}
				else
				{
					getView().setVisible(true,"memberpanel");
					getView().setVisible(false,"flexpanelap2");
					initEntryEntity();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Builds the range combo items. Non-bcm parents get values 10 to 70, plus 90 and 110 when
	 * selecting by member. For bcm_ or di_ parents, items are set only in two cases; otherwise the
	 * combo keeps its previous items. The combo is then reset to 10, except on the template path,
	 * which returns early with its own default.
	 */
	protected void bindRange() {
		setCurrentTabPage();

		ComboEdit rangeEdit = getControl(MEMRANGDE_COMBO);
		List<ComboItem> items = new ArrayList<>();
		if(isBcm()){

			IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
			String parentFormId = getView().getParentView().getFormShowParameter().getFormId();
            // Template assignment with the two listed template types uses the paper-template enum
            // instead.
            if("bcm_templateassign".equals(parentFormId)){
                String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
                if (Objects.equals(TemplateCatalogEnum.INVELIM.getTemplatetype(), templatetype) || Objects.equals(TemplateCatalogEnum.INNERTRADE.getTemplatetype(), templatetype)){
                    buildComboForPapertpl(templatetype,false);
                    return;
                }
            }
			// 外币维度分录设置或指定参数时，范围只保留仅自己和所有_仅非明细成员
			if ("EntryCvtCurrencySettingPlugin".equals(pageCache.get("openViewPlugin"))
			|| !Objects.isNull(getView().getFormShowParameter().getCustomParam("setRange10_110"))) {

				// Currency conversion entry settings, or the setRange10_110 param, reduce the
				// choices to values 10 and 110 in both the combo and the current tab's range
				// column.
				String self = ResManager.loadKDString("\u4ec5\u81ea\u5df1",
						"MultipleMemberF7BasePlugin_13", "fi-bcm-formplugin", new Object[0]);
				String all = ResManager.loadKDString("\u6240\u6709_\u4ec5\u975e\u660e\u7ec6\u6210\u5458",
						"MultipleMemberF7BasePlugin_14", "fi-bcm-formplugin", new Object[0]);

				// The bcm_invelim_distribution parent labels the same two values with the range
				// enum names.
				if ("bcm_invelim_distribution".equals(parentFormId)){
					self = RangeEnum.VALUE_310.getName();
					all = RangeEnum.VALUE_300.getName();
				}

				items.add(new ComboItem(new LocaleString(self),
						"10"));
				items.add(new ComboItem(new LocaleString(all),
						"110"));

				rangeEdit.setComboItems(items);

				// 外币维度分录设置
				if("EntryCvtCurrencySettingPlugin".equals(pageCache.get("openViewPlugin"))) {
					// 隐藏：成员选择分录
					getView().setVisible(Boolean.FALSE, "flexpanelap3");
				}

				// 设置过滤范围的filltypevalue的值
				ComboEdit rangeFilltypeEdit = getControl(filltypevalue);
				rangeFilltypeEdit.setComboItems(items);
				String number = getPageCache().get("mnumber");
				// 币种维度不显示范围类型
				if ("Currency".equals(number)){
					// The dimension numbered Currency hides both range fields.
					getView().setVisible(Boolean.FALSE, filltypevalue, MEMRANGDE_COMBO);
				}
			}
		}else {
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u4ec5\u81ea\u5df1",
					"MultipleMemberF7BasePlugin_13", "fi-bcm-formplugin", new Object[0])),
					"10"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u76f4\u63a5\u4e0b\u7ea7_\u4e0d\u542b\u81ea\u5df1",
					"MultipleMemberF7BasePlugin_15", "fi-bcm-formplugin", new Object[0])),
					"20"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u76f4\u63a5\u4e0b\u7ea7_\u542b\u81ea\u5df1",
					"MultipleMemberF7BasePlugin_16", "fi-bcm-formplugin", new Object[0])),
					"30"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u6240\u6709\u4e0b\u7ea7_\u4e0d\u542b\u81ea\u5df1",
					"MultipleMemberF7BasePlugin_17", "fi-bcm-formplugin", new Object[0])),
					"40"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u6240\u6709\u4e0b\u7ea7_\u542b\u81ea\u5df1",
					"MultipleMemberF7BasePlugin_18", "fi-bcm-formplugin", new Object[0])),
					"50"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u6240\u6709\u5e73\u7ea7_\u4e0d\u542b\u81ea\u5df1",
					"MultipleMemberF7BasePlugin_19", "fi-bcm-formplugin", new Object[0])),
					"60"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u6240\u6709\u5e73\u7ea7_\u542b\u81ea\u5df1",
					"MultipleMemberF7BasePlugin_20", "fi-bcm-formplugin", new Object[0])),
					"70"));
			// 按成员选择时增加明细/非明细范围
			boolean isMember = "10".equals(getModel().getValue(CHOOSE_REDIO_ID));
			// Values 90 and 110 are offered only when selecting by member.
			if (isMember) {
				items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u6240\u6709_\u4ec5\u660e\u7ec6\u6210\u5458",
						"MultipleMemberF7BasePlugin_21", "fi-bcm-formplugin", new Object[0])),
						"90"));
				items.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u6240\u6709_\u4ec5\u975e\u660e\u7ec6\u6210\u5458",
						"MultipleMemberF7BasePlugin_14", "fi-bcm-formplugin", new Object[0])),
						"110"));
			}

			rangeEdit.setComboItems(items);
		}
		getModel().setValue(MEMRANGDE_COMBO, "10");
	}

    /**
     * Fills the range combo and the first tab's range column with the enum values for the template
     * type. The combo then defaults to value 300 for INVELIM and to 10 otherwise.
     */
    private void buildComboForPapertpl(String templatetype,boolean flag) {
        ComboEdit rangeEdit = getControl(MEMRANGDE_COMBO);
        ComboEdit fillitems = getControl("filltypevalue1");
        List<PaperTemplateMemberRangeEnum> list = PaperTemplateMemberRangeEnum.getEnumByTemplateType(templatetype,flag);
        List<ComboItem> items = new ArrayList<>(list.size());
        for (PaperTemplateMemberRangeEnum temp : list) {
            items.add(new ComboItem(new LocaleString(temp.getDesc()), temp.getValue()));
        }
        rangeEdit.setComboItems(items);
        fillitems.setComboItems(items);
		if (Objects.equals(TemplateCatalogEnum.INVELIM.getTemplatetype(), templatetype)){
			getModel().setValue(MEMRANGDE_COMBO, Integer.valueOf(RangeEnum.VALUE_300.getValue()));
		}else {
			getModel().setValue(MEMRANGDE_COMBO, Integer.valueOf(RangeEnum.VALUE_10.getValue()));
		}
    }

    /**
     * Overridable hook; the base version only rebuilds the tree.
     */
    protected void refrushMember() {
		setMenberTree();
	}
	
	/**
	 * Fills the combo with the cached dimension list and stores it base64-serialized in the page
	 * cache.
	 */
	private void setDimensionCombo(DynamicObject dim) {
		// 设置维度下拉框
		ComboEdit dimensioncombo = (ComboEdit) getView().getControl(DIMENSION_COMBO);
		final List<String[]> dimensionlist = getDimensionComData();
		// 缓存维度信息
		getPageCache().put("listDimension", SerializationUtils.serializeToBase64(dimensionlist));
		FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
		// 设置默认维度
		String dseq = dim == null ? "" : dim.getString("dseq");
		// A known dimension's dseq is selected and locked. With no dimension and no current value,
		// the first dimension's dseq is chosen.
		if (!StringUtils.isEmpty(dseq)) {
			getModel().setValue(DIMENSION_COMBO, dseq);
			getView().setEnable(false, DIMENSION_COMBO);
			getView().setVisible(false, "tabpageap2", "moveup", "movedowm");
			// 将页签名再次修改为"已选"
			final TabPage tp = getControl("tabpageap1");
			tp.setText(new LocaleString(ResManager.loadKDString("\u5df2\u9009", "MultipleMemberF7BasePlugin_0", "fi-bcm-formplugin", new Object[0])));
		} else if(getModel().getValue(DIMENSION_COMBO) == null) {
			getModel().setValue(DIMENSION_COMBO, dimensionlist.get(0)[1]);
		}
	}
	
	/**
	 * 构造维度下拉框数据
	 * 
	 */
	private List<String[]> getDimensionComData() {
		// Queries the model's dimensions ordered by dseq; each array holds name, dseq, membermodel
		// and membertable in that order.
		final String modelID = getPageCache().get("modelid");
		final String selectFields = "name,dseq,membermodel,membertable";
		final QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelID));
		final QFilter[] filters = new QFilter[] { fmodelid };
		final String orderBys = "dseq";
		final DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters, orderBys);
		if (listDimension == null) {
			listDimension = new ArrayList<>();
		} else {
			listDimension.clear();
		}
		if (dcs != null && !dcs.isEmpty()) {
			for (final DynamicObject task : dcs) {
				final String[] dimensionMap = new String[4];
				dimensionMap[0] = task.getString("name");
				dimensionMap[1] = task.getString("dseq");
				dimensionMap[2] = task.getString("membermodel");
				dimensionMap[3] = task.getString("membertable");
				listDimension.add(dimensionMap);
			}
		}
		return listDimension;
	}
	
	

	/**
	 * Clears and rebuilds the tree. systemradio is shown only when system variables are requested.
	 * When opened from the dimension designer, the chosen scheme is saved as the user's selection
	 * for the f7modelId model.
	 */
	protected void setMenberTree() {
		TreeView mTree = getControl(MEMBER_TREEAP);
		mTree.deleteAllNodes();
		initTree(mTree);
		Object vars = getFormCustomParam("isShowSystemVariables");
		getView().setVisible(vars != null,"systemradio");
		if (StringUtils.isNotEmpty((String) getFormCustomParam("isfromDimDesigner")) && "true".equals(getFormCustomParam("isfromDimDesigner"))){
			DynamicObject schemeDyn = (DynamicObject) getModel().getValue("cslscheme");
			if (schemeDyn != null){
				UserSelectModel userSelectModel = new UserSelectModel();
				userSelectModel.setModel(getFormCustomParam("f7modelId").toString());
				userSelectModel.setApplication(ApplicationTypeEnum.CM);
				userSelectModel.setOnlyModel(false);
				userSelectModel.setModifier(RequestContext.get().getUserId());
				userSelectModel.setCslScheme(schemeDyn.getString("id"));
				UserSelectUtil.savetUserSelect(userSelectModel);
			}
		}
	}
	
	/**
	 * 是否显示成员范围
	 * @return
	 */
	protected boolean showRange() {
		// True only when showRange is passed as the string true.
		final String range = (String)getFormCustomParam("showRange");
		return "true".equals(range);
	}

	/**
	 * Only entity members are narrowed.
	 */
	private void addCslSchemeFilter(QFilter dimFilter) {
		final String entityName = getPageCache().get("membermodel");
		if (!"bcm_entitymembertree".equals(entityName)) {
			return;
		}
		boolean isModelAdmin = MemberPermHelper.isModelAdmin(getModelId());
		final DynamicObject dataEntity = getModel().getDataEntity(true);
		final DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		// Forms without a cslscheme property restrict non-admins to their permitted schemes and
		// skip the rest.
		if (!properties.containsKey("cslscheme")) {
			if (!isModelAdmin) {
				dimFilter.and("cslscheme","in",CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()),false));
			}
			return;
		}

		final Map<String,Object> customData = (Map<String, Object>) getFormCustomParam("customData");
		final CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", String.valueOf(getModelId()));
		// Scheme filtering is switched on for six app types.
		param.setNeedSchemeFilter(isCM() || isRPT() || isDI() || isFAR() || isFIDM()||isAEF());
		// 界面上设置了合并表架构条件
		DynamicObject schemeDyn = dataEntity.getDynamicObject("cslscheme");
		// A scheme chosen on the form goes into the query param. Without one, non-admins are
		// limited to their permitted schemes, and further down the permitted set is also added to
		// the param.
		if (schemeDyn != null) {
			param.setCslScheme(Pair.of(schemeDyn.getLong("id"), schemeDyn.getString("number")));
		} else if (!isModelAdmin){ // 非管理员 需要设置权限控制
			dimFilter.and("cslscheme","in",CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()),false));
		}
		// 时间条件
		if (null != customData && customData.get("yearNum") != null && customData.get("periodId") != null) {
			// Year and period are passed on only when both are present in customData.
			param.setYearNum(String.valueOf(customData.get("yearNum")));
			param.setPeriodId(String.valueOf(customData.get("periodId")));
		}
		// 共享成员过滤合并表架构
		if ("bcm_entitymembertree".equals(entityName) && param.getCslScheme() == null) {
			boolean b = getView().getFormShowParameter().getCustomParam("isFilterRateScheme") != null;
			Set<Long> cslSet = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), b);
			param.setCslSchemeSet(cslSet);
		}
		dimFilter.and(CslSchemeServiceHelper.genQueryFilter(param));
		// These four app types also exclude the member numbered Entity.
		if (isCM()||isDI()||isFAR()||isFIDM()){
			dimFilter.and(new QFilter("number", "!=", "Entity"));
		}
	}

	/**
	 * Loads the whole dimension once into a shared cache, keyed by model, dimension and language
	 * so names stay per language. The tree hangs under node 0, whose single child is the
	 * dimension's root member.
	 */
	protected TreeModel<SimpleTreeNode> getVirtualTreeModel(){
		final String dimNum = getPageCache().get("mnumber");
		final String modelNumber = MemberReader.findModelNumberById(getModelId());
		String langTag = RequestContext.getOrCreate().getLang().toString();
		String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNumber, dimNum) + "multiSelAccount" + langTag;
		TreeModel<SimpleTreeNode> treeModel = ((TreeModel<SimpleTreeNode>) GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(cacheKey,
				() -> {
			IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNumber, dimNum, dimNum);
			SimpleTreeNode virtualNode = new SimpleTreeNode("0", ResManager.loadKDString("\u5168\u90e8\u6210\u5458",
					 "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
			TreeModel<SimpleTreeNode> rootModel = new TreeModel<>(virtualNode);
			buildTreeModel(root, virtualNode);
			return rootModel;
		}));
		// Children are sorted by dseq again on every call, including cache hits.
		sortNode((SimpleTreeNode) treeModel.getRoot());
		return treeModel;
	}

	private void sortNode(SimpleTreeNode node){
		if(!node.isLeaf()){
			// The sort key is the dseq that constructSimpleTreeNode puts into detail data.
			Collections.sort(node.getChildren(), Comparator.<ITreeNode>comparingInt(c -> (int) ((SimpleTreeNode)c).getDetailData().get("dseq")));
			for( ITreeNode<Object> child :node.getChildren()){
				sortNode((SimpleTreeNode) child);
			}
		}
	}

	/**
	 * Depth-first copy: each member becomes a child of the node built for its parent.
	 */
	private void buildTreeModel(IDNumberTreeNode currNode, SimpleTreeNode rootNode){
		SimpleTreeNode simpleChildNode = constructSimpleTreeNode(currNode);
		rootNode.addChild(simpleChildNode);
		currNode.getChildren().forEach(c -> buildTreeModel(c, simpleChildNode));
	}

	/**
	 * Text uses the number, separator, name form that search and move split apart; the id is the
	 * member id as a string.
	 */
	private SimpleTreeNode constructSimpleTreeNode(IDNumberTreeNode node){
		SimpleTreeNode snode = new SimpleTreeNode(""+node.getId(), node.getNumber()+SEPARATOR+node.getName());
		snode.setNumber(node.getNumber());
		snode.setStoragetype(node.getStorageType().index);
		snode.getDetailData().put("dseq", node.getdSeq());
		return snode;
	}

	private TreeNode initTreeByVirtualModel() {
		final String dimNum = getPageCache().get("mnumber");
		TreeView mTree = getControl(MEMBER_TREEAP);
		final String modelNumber = MemberReader.findModelNumberById(getModelId());
		IDNumberTreeNode accountMember = MemberReader.findMemberByNumber(modelNumber, dimNum, dimNum);
		// The dimension's root member is found by looking up the dimension number as a member
		// number, and its path is loaded.
		TreeNode rootNode = loadTreeNode4Virtual(mTree, ""+accountMember.getId());
		return rootNode;
	}

	/**
	 * Asks the tree model to load the nodes needed to show pNodeId, and gets back the ids opened
	 * on the way.
	 */
	private TreeNode loadTreeNode4Virtual(TreeView mTree, String pNodeId){
		TreeModel<SimpleTreeNode> treeModel = getVirtualTreeModel();
		Pair<TreeNode, Set<String>> nodePair = treeModel.loadtoNode(mTree, pNodeId);


		List<Map<String, String>> memberList = new ArrayList<>(16);
		// Walks loaded nodes to depth 9999 and flattens every node except node 0 into the
		// member-list map form used by the add buttons. A node without a parent gets parent 0.
		nodePair.getLeft().iterate(9999, n-> {
			if(!"0".equals(n.getId())){
				Map<String, String> map = new HashMap<>(8);
				SimpleTreeNode node1 = treeModel.getDict().get(n.getId());
				map.put("id", node1.getId());
				map.put("number", node1.getNumber());
				map.put("name", node1.getName());
				map.put("parentid", node1.getParent() != null ? node1.getParent().getId() : "0");
				map.put("storagetype", node1.getStoragetype() == null ? null : node1.getStoragetype());
				memberList.add(map);
			}
		});

		// The filter param prunes the tree after the member list has been collected.
		final List<String> filter  = (List<String>)getView().getFormShowParameter().getCustomParam("filter");
		if (filter != null) {
			Set<String> filterSet = new HashSet<>(filter);
			BCMTreeUtils.filterTree(nodePair.getLeft(), p-> filterSet.contains(p.getId()));
		}
		// The list, opened ids and root are cached for the add buttons, colouring and lazy
		// expansion.
		getPageCache().putBigObject(MEMBERLIST, SerializationUtils.toJsonString(memberList));
		getPageCache().put(OPENED_NODE_IDS, SerializationUtils.toJsonString(nodePair.getRight()));

		getPageCache().putBigObject(TREEROOT, SerializationUtils.toJsonString(nodePair.getLeft()));
		return nodePair.getLeft();
	}

	/**
	 * Lazy loading is used only for account members selected by member.
	 */
	private boolean isVirtualModel(){
		String val = (String) getModel().getValue(CHOOSE_REDIO_ID);
		final String entityName = getPageCache().get("membermodel");
		return val.equals("10") && "bcm_accountmembertree".equals(entityName);
	}


	protected void initTree(TreeView tree) {
		getView().setEnable(true, MEMRANGDE_COMBO); // 成员范围默认可用
		String val = (String) getModel().getValue(CHOOSE_REDIO_ID);
		final String dimensionId = getPageCache().get("dimension");
		final String modelId = getPageCache().get("modelid");
		// Stores the model id in ThreadCache for this request when it is not there already.
		if (ThreadCache.get("getModelId") == null && StringUtils.isNotBlank(modelId)) { // 缓存模型id
			ThreadCache.put("getModelId", LongUtil.toLong(modelId));
		}
		TreeNode rootNode;
		// Virtual mode builds only the path to the root member; other modes build the full list.
		if (isVirtualModel()) {
			// 树节点懒加载
			rootNode = initTreeByVirtualModel();
		} else {
			List<Map<String, String>> memberList;
			if (val.equals("10")) {
				final String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimensionId));
				// 公司间维度只在 bcm_multiplememberf7b_per 中加载成员
				if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum)){
					// Intercompany members load only in bcm_multiplememberf7b_per. Elsewhere the
					// method returns before adding a root, so the tree stays empty and MEMBERLIST
					// and TREEROOT are not updated.
					if (getView().getEntityId().equals("bcm_multiplememberf7b_per")){
						// 不做处理
					} else {
						return;
					}
				}
				final DynamicObjectCollection dcs = getPresetMemberDoc(dimensionId);
				String temp = (String)getView().getFormShowParameter().getCustomParam("scenario");
				// scenario is a JSON set of scenario ids; checkSPConfig keeps only members that
				// match the periods configured for those scenarios.
				if (temp != null) {
					Set<Long> scenarios = SerializationUtils.fromJsonString(temp, Set.class);
					if (!scenarios.isEmpty()) {
						checkSPConfig(scenarios, dcs);
					}
				}
				// 根据权限过滤成员
				final Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(dcs);
				memberList = getMemberList(dcs, "id", "number", "name", "parent", "storagetype", null);
				// 根据权限过滤成员
				if (getView().getFormShowParameter().getCustomParam("isNotPermFilterF7") == null){
					delNoPermMember(memberList, relationMap, LongUtil.toLong(modelId), LongUtil.toLong(dimensionId));
				}
				if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm"))
						&& ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
					delNoPermMember(memberList, relationMap, LongUtil.toLong(dimensionId), false);
				}
			} else if (val.equals("20")) {
				// Custom-property mode drops the cached permission map.
				getPageCache().remove("permMap");
				final DynamicObjectCollection dcs = getCustomMemberDoc(dimensionId);
				memberList = getMemberList(dcs, "id", "number", "name", "parentid", null, "propertyid");

				// 浮动设置界面增加“<空>”取值
				if(isBcm() && "bcm_template_floatsetting".equals(getView().getParentView().getEntityId())){
					// Float settings add the empty-value system member at the top level.
					Map<String, String> nullMember = new HashMap<>(8);
					nullMember.put("id", SystemVarsEnum.PR_NONE.getId());
					nullMember.put("number", SystemVarsEnum.PR_NONE.getNumber());
					nullMember.put("name", SystemVarsEnum.PR_NONE.getName());
					nullMember.put("parentid", "0");
					nullMember.put("storagetype", null);
					nullMember.put("propertyid", null);
					memberList.add(nullMember);
				}

				// 权限控制
				if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("isPEnableGrantPerm"))
						&& ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
					// For custom properties, the parent-child map comes from the parentid column.
					final Map<Long, List<Long>> relationMap = buildPCRelation(dcs);
					delNoPermMember(memberList, relationMap, LongUtil.toLong(dimensionId), true);
				}

				// 成员范围是否可用
				getView().setEnable(showRange(), "memrangdecombo");
			} else if (val.equals("40")) {
				// 系统变量
				final String entityName = getPageCache().get("membermodel");
				Map<Long, IDNumberTreeNode> dimVars = MemberReader.getDimVariables(entityName);
				// 系统变量排序
				List<Map.Entry<Long, IDNumberTreeNode>> entryList = new ArrayList<Map.Entry<Long, IDNumberTreeNode>>(dimVars.entrySet());
				// System variables are sorted by dseq. Only those named in isShowSystemVariables
				// are shown, all at the top level.
				Collections.sort(entryList,Comparator.<Map.Entry<Long, IDNumberTreeNode>>comparingInt(c -> c.getValue().getdSeq()));

				List<String> vars = (List<String>) getFormCustomParam("isShowSystemVariables");
				memberList = new ArrayList<>(8);
				for (Map.Entry<Long, IDNumberTreeNode> entry : entryList) {
					IDNumberTreeNode dim = entry.getValue();
					if (vars==null || !vars.contains(dim.getNumber())){   // 只显示参数指定的系统变量
						continue;
					}
					Map<String, String> sysMember =new HashMap<>(8);
					sysMember.put("id", String.valueOf(dim.getId()));
					sysMember.put("number", dim.getNumber());
					sysMember.put("name", dim.getNumber()+SEPARATOR+dim.getName());
					sysMember.put("parentid", "0");
					sysMember.put("storagetype", null);
					sysMember.put("propertyid", null);
					memberList.add(sysMember);
				}
			} else {
				// Any other radio value takes the common member list for the member entity.
				memberList = CreateCommonFieldUtil.getMembList(getPageCache().get("membermodel"));
			}
			rootNode = new TreeNode();
			rootNode.setId("0");
			rootNode.setText(ResManager.loadKDString("\u5168\u90e8\u6210\u5458",
					 "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
			// With the default level-ascending order, the first row is at the top level, so its
			// parent id heads the tree.
			String headId = memberList.isEmpty() ? "0" : memberList.get(0).get("parentid");
			// 指定根成员时以其父级为树头
			if (val.equals("10") && getView().getFormShowParameter().getCustomParam(ROOTID) !=null) {
				// With ROOTID, the root member's parent heads the tree instead, so the root itself
				// appears.
				long rootId = (Long)getView().getFormShowParameter().getCustomParam(ROOTID);
				DynamicObject oo = QueryServiceHelper.queryOne(getPageCache().get("membermodel"), "parent.id", new QFilter[]{new QFilter("id", "=", Long.valueOf(rootId)) });
				if (oo != null) {
					headId = oo.getString("parent.id");
				}
			}
			setEntryNode(rootNode, memberList, headId);
			List<String> filter  = (List<String>)getView().getFormShowParameter().getCustomParam("filter");
			if (filter != null && val.equals("10")) {
				// The filter param prunes the tree only when selecting by member.
				rootNode = BCMTreeUtils.filterTree(rootNode, p-> filter.contains(p.getId()));
			}
			// A null result from filtering is replaced by an empty root labelled like the normal
			// one.
			if (rootNode == null) {
				rootNode = new TreeNode();
				rootNode.setId("0");
				rootNode.setText(ResManager.loadKDString("\u5168\u90e8\u6210\u5458",
						 "MultipleMemberF7BasePlugin_24", "fi-bcm-formplugin", new Object[0]));
			}
			tree.addNode(rootNode);
			// Some member entities expand only the root and its children; the others are fully
			// spread.
			if (DimensionUtil.isExpand2SecondLevel4MultiMemberF7(getPageCache().get("membermodel"))) {
				tree.expand(rootNode.getId());
				if (rootNode.getChildren() != null) {
					rootNode.getChildren().forEach(c-> tree.expand(c.getId()));
				}
			} else {
				BCMTreeUtils.spreadAllNode(rootNode);
			}
			getPageCache().putBigObject(MEMBERLIST, SerializationUtils.toJsonString(memberList));
		}
		// TREEROOT is cached in every mode, so search and the arrow buttons read the tree just
		// built.
		getPageCache().putBigObject(TREEROOT, SerializationUtils.toJsonString(rootNode));
	}

	/**
	 * Maps parent id to child ids in row order. For example, rows (5, parent 0), (6, parent 5),
	 * (7, parent 5) give 0 to [5] and 5 to [6, 7].
	 */
	private Map<Long, List<Long>> buildPCRelation(DynamicObjectCollection dcs) {
		final Map<Long, List<Long>> relationMap = new HashMap<>();
		dcs.forEach(p-> {
			long id = p.getLong("id");
			long parentId = p.getLong("parentid");
			if (relationMap.get(parentId) != null) {
				relationMap.get(parentId).add(id);
			} else {
				List<Long> children = new ArrayList<>();
				children.add(id);
				relationMap.put(parentId, children);
			}
		});
		return relationMap;
	}
	
	/**
	 * Grant-permission variant. Admins keep every member and set rootuser in the cache.
	 */
	private void delNoPermMember(List<Map<String, String>> memberList, Map<Long, List<Long>> relationMap, Long dimId,
			Boolean isCustomProp) {
		final Long modelId = LongUtil.toLong(getPageCache().get("modelid"));
		if (MemberPermHelper.isModelAdmin(modelId)) {
			getPageCache().put("rootuser", "true");
			return;
		}
		String entityName = getPageCache().get("membermodel");
		// Custom properties are checked against the property-value entity, and other members
		// against the dimension's member entity.
		if (isCustomProp) {
			entityName = "bcm_definedpropertyvalue";
		}
		final Set<String> grantPerm = GrantPermUtil.getGrantPerm(modelId, dimId, isCustomProp);
		Iterator<Map<String, String>> permIt = memberList.iterator();
		while (permIt.hasNext()) {
			Map<String, String> map = permIt.next();
			if (!GrantPermUtil.memberCanShow(modelId, entityName, grantPerm,
					LongUtil.toLong(map.get("id")), relationMap)) {
				permIt.remove();
			}
		}
	}

	private void setEntryNode(TreeNode membertree, List<Map<String, String>> menberList, String headId) {
		BCMTreeUtils.setEntryNode(membertree, menberList, headId);
	}

	/**
	 * PermissionService variant: admins keep every member.
	 */
	private void delNoPermMember(List<Map<String, String>> memberList, Map<Long, List<Long>> relationMap, long modelId, long dimId) {
		PermissionService service = PermissionServiceImpl.getInstance(modelId);
		if (service.isAdmin()) {
			return;
		}
		Iterator<Map<String, String>> member = memberList.iterator();
		while(member.hasNext()){
			Map<String, String> map = member.next();
			// A member stays only when the service says it can be shown, given the parent-child
			// map.
			if (!service.memberCanShow(dimId, LongUtil.toLong(map.get("id")), relationMap)) {
				member.remove();
			}
		}
	}
		
	
    /**
     * Turns rows into string maps keyed id, number, name, parentid, storagetype, propertyid, level
     * and dseq, with isleaf added only under the rule param. A null column name gives a null
     * value.
     */
    protected List<Map<String, String>> getMemberList(DynamicObjectCollection docs,
			String id, String pnumber, String pname, String pparentid, String pstoragetype, String property) {
    	List<Map<String, String>> memberList = new ArrayList<>(docs.size());
    	if (docs != null && !docs.isEmpty()) {
    		for (DynamicObject doc : docs) {
    			Map<String, String> memberMap = new HashMap<>(10);
    			memberMap.put("id", doc.getString(id));
    			memberMap.put("number", doc.getString(pnumber));
    			memberMap.put("name", doc.getString(pnumber) + SEPARATOR + doc.getString(pname));
    			// The parent column is read with toString, so it must hold a value for every row.
    			memberMap.put("parentid", doc.get(pparentid).toString());
    			memberMap.put("storagetype", pstoragetype == null ? null : doc.getString(pstoragetype));
    			memberMap.put("propertyid", property == null ? null : doc.getString(property));
            // 带上层级和排序号
            memberMap.put("level", doc.getString("level"));
    		memberMap.put("dseq", doc.getString("dseq"));
            final Object ruleFlag =getView().getFormShowParameter().getCustomParam("rule");
            // isleaf is stored only under the rule param, which getSelectMembers relies on for
            // onlyleaf add-all.
            if ( ruleFlag!=null && Boolean.parseBoolean(ruleFlag.toString())) {
                memberMap.put("isleaf", doc.getString("isleaf"));
            }
            memberList.add(memberMap);
    		}
    	}
    	return memberList;
	}

	/**
     * 获取预设成员数据
     * 
     */
	protected DynamicObjectCollection getPresetMemberDoc(String dimensionId) {
		
		// Preset member query: matches model and dimension, then excludes removed and disabled
		// members. It then applies scheme, root subtree, exchange-rate plan, year and period, and
		// custom filters, ordered by getPresetMemberOrder. Unlike queryMember, it always selects
		// isleaf, level and dseq and reads sceneId straight from customData for merge pruning.
		final String entityName = getPageCache().get("membermodel");
		String selectFields = "id,name,number,parent,storagetype,longnumber,isleaf,level,dseq";
		final long modelId = getModelId();
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("dimension", "=", LongUtil.toLong(dimensionId));
		// 删除和禁用的成员不显示
		filter.and("status", "not in", Arrays.asList(OrgStoreStatusEnum.REMOVE.getValue(),OrgStoreStatusEnum.DISABLE.getValue()));
		// 共享成员过滤合并表架构
		addCslSchemeFilter(filter);
		//取某个成员的子成员
		if (getView().getFormShowParameter().getCustomParam(ROOTID) !=null) {
			// The root's long number comes from MemberReader; a blank one skips the subtree
			// filter.
			final long rootId = (Long)getView().getFormShowParameter().getCustomParam(ROOTID);
			final String longNumber = MemberReader.findMemberById(modelId, entityName, rootId).getLongNumber();
            if(StringUtils.isNotBlank(longNumber)){
            	filter.and(new QFilter("longnumber", "like", longNumber + "!%"));
                filter.or(new QFilter("id", "=", rootId) );
            }
		}
		if(isBcm()){
			Object isExchangeRate = getView().getFormShowParameter().getCustomParam("isExchangeRate");
			String parentFormId = getView().getParentView().getFormShowParameter().getFormId();
			// The exchange-rate plan filter is skipped when isExchangeRate is passed or the parent
			// form is listed in initRateOrgViews.
			if (null == isExchangeRate && !initRateOrgViews.contains(parentFormId)) {
				ExchageRateServiceHelper.delExchangeRatePlanFilter(filter,entityName);
			}
		}

		// 处理年
		filterFyAndPeriod(filter, entityName);
		// 自定义过滤条件
		QFilter customFilter = getCustomFilter();
		if (customFilter != null) {
			filter.and(customFilter);
		}
		
		final String orderBys = getPresetMemberOrder();
		if ("bcm_entitymembertree".equals(entityName)) {
			// Only non-leaf entity members are offered for template assignment with INNERTRADE or
			// INVELIM templates, and for the bcm_invelim_distribution parent.
			if(isBcm() && getView().getParentView()!=null
					&& (Objects.equals("bcm_templateassign", getView().getParentView().getFormShowParameter().getFormId())
						&& (Objects.equals(TemplateCatalogEnum.INNERTRADE.getTemplatetype(),getView().getFormShowParameter().getCustomParam("templatetype"))
					||Objects.equals(TemplateCatalogEnum.INVELIM.getTemplatetype(),getView().getFormShowParameter().getCustomParam("templatetype")))
							||Objects.equals("bcm_invelim_distribution", getView().getParentView().getFormShowParameter().getFormId())
			)){
				filter.and(new QFilter("isleaf", "=", "0")); //只能选非明细成员
			}
			final DynamicObjectCollection orgs = QueryServiceHelper.query(entityName, selectFields, filter.toArray(), orderBys);
			final Map<String, Object> customData = (Map<String, Object>) getFormCustomParam("customData");
			// 按合并表架构过滤组织
			if (null != customData && customData.get("yearNum") != null && customData.get("periodId") != null) {
				// Merge-structure pruning runs only when customData holds both a year number and a
				// period id.
				final FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), (Long)customData.get("sceneId"), customData.get("yearNum").toString(), ((Long)customData.get("periodId")).longValue());
				EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
				OrgServiceHelper.dealNoMergeOrgList(orgs, getModelId(),(Long)customData.get("sceneId"), (Long)customData.get("yearId"), (Long)customData.get("periodId"));
			}	
			return orgs;
		}
		return QueryServiceHelper.query(entityName, selectFields, filter.toArray(), orderBys);
	}

	/**
	 * customFilter holds a serialized QFilter; null means no extra condition.
	 */
	protected QFilter getCustomFilter() {
		final String str = (String)getView().getFormShowParameter().getCustomParam("customFilter");
		if (str != null) {
			return QFilter.fromSerializedString(str);
		}
		return null;
	}

	/**
	 * Subclasses can override this order, which both member queries use.
	 */
	protected String getPresetMemberOrder() {
		return "level asc,dseq asc";
	}

	protected void filterFyAndPeriod(QFilter filter, String membermodel) {

		if ("bcm_fymembertree" .equals(membermodel)) {
			if (isWorkPaper()) {
				// 成册时，sign 以 year! 开头的不过滤
				Object sign = getView().getFormShowParameter().getCustomParam("sign");
				// Year members exclude LastYear and CurrentYear, unless a work-paper caller passes
				// a sign starting with year!. Period members always exclude CurrentPeriod,
				// LastPeriod and LastPeriodX.
				if (sign != null && sign.toString().startsWith("year!")) {
				} else {
					filter.and(new QFilter("number", "not in", new String[] { "LastYear", "CurrentYear" }));
				}
			} else {
				filter.and(new QFilter("number", "not in", new String[] { "LastYear", "CurrentYear" }));
			}
		}
		if ("bcm_periodmembertree" .equals(membermodel)) {
			filter.and(new QFilter("number", "not in", new String[] { "CurrentPeriod", "LastPeriod", "LastPeriodX" })); //过滤掉本期和上期
		}
	}

	private void checkSPConfig(Set<Long> scenarios, DynamicObjectCollection memberColls) {
		// Collects the period ids configured on the given scenarios.
		QFilter filter2 = new QFilter("id", "in", scenarios.toArray());
		DynamicObject[] col = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", new QFilter[] { filter2 });
		List<Long> ids = new ArrayList<Long>();
		for (DynamicObject dot : col) {
			DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
			sceneperiod.forEach(p-> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
		}
		QFilter filter3 = new QFilter("id", "in", ids.toArray());
		DynamicObjectCollection realcol = QueryServiceHelper.query("bcm_periodmembertree", "id, longnumber", new QFilter[] { filter3 });
		// Removes every member that is neither one of those periods nor contained in a configured
		// period's long number. For example, configured Q1!M01 keeps M01 by id and keeps Q1
		// because Q1!M01 contains Q1.
		memberColls.removeIf(meb-> {
			for (DynamicObject real : realcol) {
				if ((real.getLong("id") == meb.getLong("id"))
				 || (real.getString("longnumber").contains(meb.getString("longnumber")))) {
					return false;
				}
			}
			return true;
		});
	}
	
	private DynamicObjectCollection getCustomMemberDoc(String dimensionId) {
		final DynamicObjectCollection dcs = getDefinedPropertyByDimensionId(dimensionId);
		List<Long> ids = new LinkedList<Long>();
		for (final DynamicObject dd : dcs) {
			ids.add(dd.getLong("id"));
		}
		// Two-step lookup: first the property ids of the dimension, then all values of those
		// properties ordered by level, dseq and id.
		return getDefinedPropertyValueByIds(ids.toArray());
	}
	
	private DynamicObjectCollection getDefinedPropertyByDimensionId(String dimensionid){
		final String selectFields = "id";
		final QFilter fmodelid = new QFilter("dimension", "=", LongUtil.toLong(dimensionid));
		final QFilter[] filters = new QFilter[] { fmodelid };
		return QueryServiceHelper.query("bcm_definedproperty", selectFields, filters);
	}

	private DynamicObjectCollection getDefinedPropertyValueByIds(Object[] ids){
		final String selectFields = "id,number,name,parentid,propertyid,level,dseq";
		final QFilter modelId = new QFilter("propertyid", "in", ids);
		final QFilter[] filters = new QFilter[] { modelId };
		return QueryServiceHelper.query("bcm_definedpropertyvalue", selectFields, filters, "level, dseq, id");
	}

	protected void initEntryEntity() {
		// Refills the separate entryentity grid, not the tab grids, with number and name of
		// members in the selected range. A null filter from MemberListUtil leaves it empty.
		getModel().deleteEntryData("entryentity");
		final String entityName = getPageCache().get("membermodel");
		getModel().deleteEntryData("entryentity");
		final QFilter range = MemberListUtil.buildFilter(getModelId(), entityName, getValue(MEMRANGDE_COMBO));
		if (range != null) {
			DynamicObjectCollection list = QueryServiceHelper.query(entityName, "id,number,name", range.toArray());
			if (CollectionUtils.isNotEmpty(list)) {
				getModel().batchCreateNewEntryRow("entryentity", list.size());
				int row = 0;
				for (final DynamicObject dyn : list) {
					getModel().setValue("number", dyn.getString("number"), row);
					getModel().setValue("name", dyn.getString("name"), row);
					row++;
				}
			}
		}
	}
	
	public String getTopMember() {
		final String entityName = getPageCache().get("membermodel");
		String dimension = getPageCache().get("dimension");
		// Expects one member of the dimension with parent 0 and returns its id.
		QFilter qFilter = new QFilter("dimension", "=", LongUtil.toLong(dimension)).and("parent","=",0);
		DynamicObject object = QueryServiceHelper.queryOne(entityName, "id", qFilter.toArray());
		return object.getString("id");
	}
	
	
	/**
	 * True when the parent form id starts with bcm_ or di_; the parent-view lookups elsewhere are
	 * guarded by this check.
	 */
	public boolean isBcm() {
		final String entityNumber = getView().getFormShowParameter().getParentFormId();
		if (StringUtils.isNotEmpty(entityNumber) && (entityNumber.startsWith("bcm_") || entityNumber.startsWith("di_"))) {// 嵌入BCM页面的
			return true;
		}
		return false;
	}

	/**
	 * Uses the treeleft control when the parent page cache flags Multiple_filters_Search;
	 * otherwise it uses the member tree.
	 */
	private TreeView getLeftView() {
		if (isBcm()) {
			IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
			if (pageCache.get("Multiple_filters_Search") != null && "Multiple_filters_Search".equals(pageCache.get("Multiple_filters_Search"))) {
				return getControl("treeleft");
			}
		}
		return getControl(MEMBER_TREEAP);
	}
}
