/*
 * Drives a data-collection page on which the user picks a model, scenario, year, period and
 * currency, browses either an organization tree or a scheme-catalog tree, and runs integration
 * schemes for scheme–organization pairs. Selecting a tree node rebuilds the entry grid from scheme
 * assignments (geneOrgEntity or geneSchemeEntity), filtered by scenario and date mappings and
 * overlaid with existing execution records. A collect request passes through several checks and
 * modal forms: batch choice, template choice and acquisition mode. Their close callbacks read
 * parameters back from the page cache and hand the selected rows to collect, which submits an
 * IntegrateEntity to IntegrateDispatcher2. The page cache is the shared state across requests: the
 * serialized tree root, the search result, focused ids, F7 choices and pending collect parameters.
 * A countdown timer refreshes the queued and running counts and pushes finished-task notices.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.NoticeStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.eventcenter.BaseDataImportHelper;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据采集(方案执行)
 */
public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener,HyperLinkClickListener {

	/**
	 * Key of the entry grid; the same key is used for the grid control, its row collection and
	 * deleteEntryData, so renaming it must touch every use.
	 */
	private static final String ctl_entryentity = "entryentity";
	// 方案名称
	private final static String entry_scheme = "schemename";
	// 采集组织
	private final static String entry_org = "org";
	// 采集状态
	private static final String entry_collectstatus = "collectstatus";
	// 当前步骤
	private static final String entry_step = "step";
	// 执行批次
	private static final String entry_batch = "batch";
	// 数据状态
	private static final String entry_checkstatus = "checkstatus";
	// 最近修改人
	private static final String entry_modifier = "modifier";
	// 修改时间
	private static final String entry_modifydate = "modifydate";
	// 执行时间
	private static final String entry_optime = "optimestr";
	// 结束时间

	private static final String entry_enddate = "enddate";
	// 执行地址

	private static final String entry_exeip = "exeip";
	// 执行id
	private static final String entry_exeid = "exeid";
	/**
	 * Name of the distributed lock taken by sysnBase, so only one collection at a time imports
	 * base data.
	 */
	private static final String IS_SYNBASE = "is_synbase";

	/**
	 * Keys whose remembered F7 ids are gathered in afterCreateNewData; this list is dimKeys plus
	 * "model".
	 */
	private static final List<String> f7KEYS = Arrays.asList("model", "scenario", "year", "period", "currency");
	/**
	 * Dimension fields that are registered as leaf-only single F7s and restored from the user's
	 * last selection.
	 */
	private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period", "currency");

	/**
	 * The scheme-tab and organization-tab tree controls; getCurrentTree picks one of them by the
	 * current tab.
	 */
	private static final String treeview_scheme = "treeview_scheme";
	private static final String treeview_entity = "treeview_entity";

	/**
	 * Page-cache key of the serialized root of the current tree, written by initSchemeTree and
	 * initOrgTree and read by searchTemplate.
	 */
	private static final String ROOT_NODE = "rootNode";

	/**
	 * Page-cache key of the serialized SearchResult, so the up and down arrows can step through
	 * matches across requests.
	 */
	private static final String CACHE_SEARCH = "cache_search";

	/**
	 * Last focused organization id on the entity tab; findCacheNode prefers it over the user's
	 * remembered organization.
	 */
	private static final String CACHE_ORG_ID = "cache_org_id";
	private static final String CACHE_SCHEME_ID = "cache_scheme_id";
	
	/**
	 * Page-cache key of the current root's id; refreshEntryEntity shows no rows when the focused
	 * node is that root.
	 */
	private static final String ROOT_NODE_ID = "rootNodeid";
	/**
	 * These two keys equal the model field names, so propertyChanged can use them directly as case
	 * labels for those fields.
	 */
	private static final String CACHE_SHOW_ORG_TYPE = "showorgtype";
	private static final String CACHE_SHOW_SCHEDULE_TYPE = "showscheduletype";

	/**
	 * Page-cache key for the serialized list of scheme ids currently shown in the grid, written by
	 * cacheSchemeIds.
	 */
	private static final String cache_scheme_ids = "cache_scheme_ids";
	
	/**
	 * Wildcard member number; it is added to every lookup list so that mappings targeting "*"
	 * count for any member.
	 */
	private static final String ALL = "*";
	/**
	 * Source-system number for which checkNeedFilterTemplate requires a template selection before
	 * collecting.
	 */
	private static final String EASREP = "EASREP";
	/**
	 * Custom-parameter key under which the organization ids go to the template selection form as
	 * JSON.
	 */
	private static final String SELECT_ORG = "selectorg";

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ISSchemeDataCollectPlugin2.class);
	/**
	 * Page-cache key of a JSON map from dimension key to selected member id, kept in step by
	 * commonChange.
	 */
	private static final String f7CACHEKEY = "f7Cache";

	/**
	 * Dimensions, in order, for which getDimensionScope builds a member map for the data-clear
	 * form; only Entity, AuditTrail and Process are special-cased, the rest are read from
	 * same-named lowercase fields.
	 */
	private static final String[] arr = { "Entity", "Scenario", "Year", "Period", "AuditTrail", "Process" };

	@Override
	public void initialize() {
		// Registers scenario, year, period and currency as single-member F7s limited to leaf
		// members.
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public boolean isSingleF7() {
		// Every F7 on this page selects exactly one member.
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		// Wires search boxes, tree clicks, tab switches, grid hyperlinks, the scheme F7 filter and
		// the countdown.
		super.registerListener(e);
		addClickListeners("imageup", "imagedown", "schemeimageup", "schemeimagedown");
		// The search box is chosen by the tab that is current when this runs: the organization
		// search box on the org tab, otherwise the scheme search box.
		Search schemesearchap = getCurrencySearch();
		schemesearchap.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				String text = event.getText();
				// Blank input only shows a tip. Input of spaces passes this check and is trimmed
				// to "", which every node text contains, so every node matches.
				if (text != null && !"".equals(text)) {
					searchTemplate(text.trim());
				} else {
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				}
			}
		});
		TreeView tree = getCurrentTree();
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				// The grid is rebuilt before the caches are written, so cacheSchemeIds sees the
				// rows for the newly clicked node; on the org tab the node is also stored as the
				// user's remembered organization.
				refreshEntryEntity();
				IPageCache pageCache = getPageCache();
				if (isEntityTab()) {
					pageCache.put(CACHE_ORG_ID, String.valueOf(evt.getNodeId()));
					// 记忆节点
					UserSelectServiceHelper.setEntity(getUserId(), getModelId(), String.valueOf(evt.getNodeId()));
					cacheSchemeIds(pageCache);
				} else {
					pageCache.put(CACHE_SCHEME_ID, String.valueOf(evt.getNodeId()));
				}
			}
		});
		Tab subTab = this.getControl("tabap");
		subTab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(TabSelectEvent event) {
				// Switching tabs requires a model, because both trees are built per model; the new
				// tab's tree is built before the grid reads its focus node.
				DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
				if (modelDyn == null) {
					throw new KDBizException(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3",
							"fi-bcm-formplugin", new Object[0]));
				}
				refreshLeftTree(modelDyn.getLong("id"));
				refreshEntryEntity();
			}
		});

		// Grid hyperlinks open the collect log of the clicked row's execution record, through
		// hyperLinkClick.
		EntryGrid billList = (EntryGrid) this.getView().getControl(ctl_entryentity);
		billList.addHyperClickListener(this);
		((BasedataEdit) this.getControl("cslscheme")).addBeforeF7SelectListener(this);
		// The countdown drives onCountDownEnd, which keeps the queued and running counters and
		// user notices current.
		CountDown countdown = getView().getControl("countdownap");
		countdown.addCountDownListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		// Only the cslscheme F7 is adjusted. When the list already has a second filter on "id", it
		// becomes "(that filter) or id = rate scheme", so the default rate scheme is always
		// offered. With fewer than two filters the list is passed on unchanged, and a null list is
		// replaced with an empty one.
		if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("cslscheme")) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
			if (qFilterList == null) {
				qFilterList = Lists.newArrayListWithExpectedSize(10);
			}
			if (qFilterList.size() > 1) {
				QFilter filter = qFilterList.get(1);
				if (filter.getProperty().equals("id")) {
					filter.or(new QFilter("id", "in", getRateCslScheme()));
				}
			}
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

	private Long getRateCslScheme() {
		// Looks up the scheme numbered DefaultRateScheme in the current model and returns 0 when
		// the model has none.
		QFilter rate = new QFilter("number", "=", "DefaultRateScheme");
		QFilter model = new QFilter("model", "=", getModelId());
		DynamicObject rateCslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[] { rate, model });
		if(rateCslScheme != null) {
			return rateCslScheme.getLong("id");
		}
		return 0L;
	}

	@Override
	protected void setCslValueOfByScene(String key) {
		// Finds the first property of this form's entity whose base entity is the scene member
		// tree; nothing happens if none exists or the changed key is a different field.
		FormShowParameter parentParam = getView().getFormShowParameter();
		String formId = parentParam.getFormId();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		DataEntityPropertyCollection properties = entityType.getProperties();
		List<IDataEntityProperty> propertyScene = properties.stream().filter(
				x -> x instanceof BasedataProp && "bcm_scenemembertree".equals(((BasedataProp) x).getBaseEntityId()))
				.collect(Collectors.toList());
		if (CollectionUtils.isEmpty(propertyScene)) {
			return;
		}
		if (key.equals(propertyScene.get(0).getName())) {
			// The first cslscheme property on the form is the one checked; its value is cleared
			// when the chosen scene no longer allows it.
			List<IDataEntityProperty> propertyCsl = properties.stream().filter(
					x -> x instanceof BasedataProp && "bcm_cslscheme".equals(((BasedataProp) x).getBaseEntityId()))
					.collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(propertyCsl)) {
				String name = propertyCsl.get(0).getName();
				Object csl = getModel().getValue(name);
				Object scene = getModel().getValue(key);
				if (csl instanceof DynamicObject && scene instanceof DynamicObject) {
					long sceId = ((DynamicObject) scene).getLong("id");
					long modelId = ((DynamicObject) scene).getLong("model.id");
					// Allowed schemes are those DimensionServiceHelper lists for the scene's model
					// and scene, plus the default rate scheme appended here; for example if the
					// list is [5, 7] and the rate scheme is 9, a chosen scheme 8 is cleared while
					// 9 is kept.
					List<Long> cslIds = DimensionServiceHelper.buildCslschemeFilter(modelId, sceId);
					cslIds.add(getRateCslScheme());
					if (!cslIds.contains(((DynamicObject) csl).getLong("id"))) {
						getModel().setValue(name, null);
					}
				}
			}
		}
	}

	@Override
	public void onCountDownEnd(CountDownEvent evt) {
		// Each countdown end refreshes the counters, then sends notices, then sets the duration
		// back to 5; failures are only logged, so a bad tick never shows an error to the user.
		try {
			setIngNumber();
			setNotice();
			CountDownListener.super.onCountDownEnd(evt);
			setTimeCount(false);
		} catch (Exception e) {
			log.error("onCountDownEnd error", e);
		}
	}

	private void setIngNumber() {
		// Each dimension id is null when its field is empty; the counters are left unchanged
		// unless both year and period are set.
		Long yearId = getModel().getValue("year")==null?null: ((DynamicObject) getModel().getValue("year")).getLong("id");
		Long periodId = getModel().getValue("period")==null?null: ((DynamicObject) getModel().getValue("period")).getLong("id");
		Long sceneId = getModel().getValue("scenario")==null?null: ((DynamicObject) getModel().getValue("scenario")).getLong("id");
		if(yearId==null || periodId==null) {
			return;
		}
		QFilter modelQf = new QFilter("model", "=", getModelId());
		QFilter fyQf = new QFilter("fy", "=", yearId);
		QFilter periodQf = new QFilter("period", "=", periodId);
		// Status "2" is shown as running and "8" as queued by the labels below; records are
		// grouped by status string and each label shows its group's size, 0 when absent.
		QFilter statusQf = new QFilter(entry_collectstatus, "in", new String[] {"2",
            "8"});
		QFilter sceneQf = new QFilter("scenario", "=", sceneId);
		DynamicObjectCollection load = QueryServiceHelper.query("bcm_isschemeexecuterec", "collectstatus", new QFilter[] {modelQf,fyQf,periodQf,statusQf,sceneQf});
		Map<String, List<DynamicObject>> collect = load.stream().collect(Collectors.groupingBy(l -> l.getString("collectstatus")));
		Label label1 = getControl("labelap");
		Label label2 = getControl("labelap1");
		label1.setText(String.format(ResManager.loadKDString("排队中:%s", "ISSchemeDataCollectPlugin2_53", "fi-bcm-formplugin", new Object[0]),collect.get("8")==null?0: collect.get("8").size()));
		label2.setText(String.format(ResManager.loadKDString("执行中:%s", "ISSchemeDataCollectPlugin2_54", "fi-bcm-formplugin", new Object[0]),collect.get("2")==null?0: collect.get("2").size()));
	}

	private void setNotice() {
		// 采集通知
		QFilter userQf = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
		QFilter statusQf = new QFilter("exestatus", "in", new String[] {CollectStatusEnum.COMPLETE.getValue()+"",CollectStatusEnum.FAIL.getValue()+""});
		QFilter noticeStatusQf = new QFilter("noticestatus", "=", NoticeStatusEnum.NOT_NOTIFIED.getValue());
		// Every field read by getTitleSb and getContentsb must be in this select list, since
		// QueryServiceHelper rows carry only the selected fields.
		String selectField = "id,integrateexeclog.model.shownumber,integrateexeclog.model.name,integrateexeclog.scheme.number,integrateexeclog.scheme.name,integrateexeclog.scheme.onlynoticefailed,integrateexeclog.org.number,integrateexeclog.org.name,integrateexeclog.scenario.number,integrateexeclog.scenario.name,integrateexeclog.fy.number,integrateexeclog.fy.name,integrateexeclog.period.number,integrateexeclog.period.name,integrateexeclog.currency.number,integrateexeclog.currency.name,integrateexeclog.endtime,integratereslog.collectorstate";
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_integration_notice",
				selectField, new QFilter[] { userQf, statusQf,noticeStatusQf });
		
		DynamicObjectCollection noNeedNotifyDyn = new DynamicObjectCollection();
		DynamicObjectCollection needNotifyDyn = new DynamicObjectCollection();
		for (DynamicObject dyn : query) {
			// A scheme flagged onlynoticefailed is silent for successful runs; those notices are
			// only marked as not needing a message, while every other notice gets a message.
			if(dyn.getBoolean("integrateexeclog.scheme.onlynoticefailed") && CollectStatusEnum.SUCCESS.getValue()==dyn.getInt("integratereslog.collectorstate")) {
				noNeedNotifyDyn.add(dyn);
			}else {
				needNotifyDyn.add(dyn);
			}
		}
		for (DynamicObject log : noNeedNotifyDyn) {
			// Each notice is reloaded by id and saved on its own, so marking it here keeps the
			// next tick from selecting it again.
			DynamicObject notice = BusinessDataServiceHelper.loadSingle(log.getLong("id"),
					"bcm_integration_notice");
			notice.set("noticestatus", NoticeStatusEnum.NOT_NEED_NOTIFY.getValue());
			SaveServiceHelper.update(notice);
		}
		
		for (DynamicObject log : needNotifyDyn) {
			StringBuilder titleSb = getTitleSb(log);
			StringBuilder contentsb = getContentsb(log);
			// The message goes only to the current user, whose notices were selected above.
			List<Long> userIds = new ArrayList<>(1);
			userIds.add(RequestContext.get().getCurrUserId());
			MessageServiceUtil.sendMessageByNotice(
					String.format(
							ResManager.loadKDString("集成任务%s执行结束", "IntegrateDispatcher2_8", "fi-bcm-business"),
							titleSb),
					String.format(ResManager.loadKDString("%s执行结束;", "IntegrateDispatcher2_9", "fi-bcm-business"),
							contentsb),
					userIds);
			DynamicObject notice = BusinessDataServiceHelper.loadSingle(log.getLong("id"),
					"bcm_integration_notice");
			// The notice is marked notified after the message is sent; if sending throws, the
			// notice stays unnotified and is picked up again on a later tick.
			notice.set("noticestatus", NoticeStatusEnum.NOTIFIED.getValue());
			SaveServiceHelper.update(notice);
		}
	}

	private StringBuilder getContentsb(DynamicObject log) {
		// Builds "number-name," pairs for org, scheme, year, period, scenario, currency and model,
		// then appends the end time and a trailing comma, for example "A01-Org A,S1-Scheme
		// 1,...,<end time>,".
		StringBuilder contentsb = new StringBuilder();
		contentsb.append(log.getString("integrateexeclog.org.number")).append("-")
				.append(log.getString("integrateexeclog.org.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.scheme.number")).append("-")
				.append(log.getString("integrateexeclog.scheme.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.fy.number")).append("-")
				.append(log.getString("integrateexeclog.fy.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.period.number")).append("-")
				.append(log.getString("integrateexeclog.period.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.scenario.number")).append("-")
				.append(log.getString("integrateexeclog.scenario.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.currency.number")).append("-")
				.append(log.getString("integrateexeclog.currency.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.model.shownumber")).append("-")
				.append(log.getString("integrateexeclog.model.name")).append(",");
		contentsb.append(log.getDate("integrateexeclog.endtime")).append(",");
		return contentsb;
	}

	private StringBuilder getTitleSb(DynamicObject log) {
		// Title is the org, scheme, year and period numbers joined by commas with no trailing
		// comma, for example "A01,S1,2024,M01".
		StringBuilder titleSb = new StringBuilder();
		titleSb.append(log.getString("integrateexeclog.org.number")).append(",");
		titleSb.append(log.getString("integrateexeclog.scheme.number")).append(",");
		titleSb.append(log.getString("integrateexeclog.fy.number")).append(",");
		titleSb.append(log.getString("integrateexeclog.period.number"));
		return titleSb;
	}

	private void cacheSchemeIds(IPageCache pageCache) {
		IDataModel model = getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity(ctl_entryentity);
		List<Long> ids = new ArrayList<>();
		// Rows without a scheme are skipped, so the cached list can be shorter than the grid.
		entryEntity.forEach(row -> {
			DynamicObject scheme = row.getDynamicObject(entry_scheme);
			if (scheme != null) {
				ids.add(scheme.getLong("id"));
			}
		});
		pageCache.put(cache_scheme_ids, ObjectSerialUtil.toByteSerialized(ids));
	}

	private Search getCurrencySearch() {
		String control = "entitysearchap";
		// Any tab other than the organization tab uses the scheme search box.
		if (!isEntityTab()) {
			control = "schemesearchap";
		}
		return this.getControl(control);
	}

	private boolean isEntityTab() {
		Tab subTab = this.getControl("tabap");
		// "taborg" is the organization tab; every other tab is treated as the scheme tab.
		return "taborg".equals(subTab.getCurrentTab());
	}

	private void searchTemplate(String search) {
		TreeView tree = getCurrentTree();
		String rootNodeCache = getPageCache().get(ROOT_NODE);
		if (rootNodeCache != null) {
			// The search works on the cached copy of the current tree's root, so it sees the tree
			// as it was last built, not whatever the client has expanded.
			TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
			List<TreeNode> hitNode = new ArrayList<>();
			List<String> paths = new ArrayList<>();
			List<String> path = new ArrayList<>();
			// Matches are collected depth first down to 999 levels, each with its comma-joined id
			// path from the root.
			getTreeNodeListByText(root, hitNode, search, 999, paths, path);
			SearchResult result = null;
			if (hitNode.size() > 0) {
				result = new SearchResult(hitNode);
				result.setPath(paths);
				// The first result returned by next(1) gets the focus, and the grid and focus
				// caches are updated just as a tree click would do.
				TreeNode next = result.next(1);
				tree.focusNode(next);

				refreshEntryEntity();
				IPageCache pageCache = getPageCache();
				if (isEntityTab()) {
					pageCache.put(CACHE_ORG_ID, String.valueOf(next.getId()));
					cacheSchemeIds(pageCache);
				} else {
					pageCache.put(CACHE_SCHEME_ID, String.valueOf(next.getId()));
				}
				for (String pathId : result.getPath()) {
					tree.expand(pathId);
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称并重新搜索。",
                    "ISSchemeDataCollectPlugin2_0", "fi-bcm-formplugin", new Object[0]));
			}
			// The result is cached even when empty, so a new search with no hits also ends
			// stepping through the old matches.
			getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
		} else {
			// No cached root means no tree has been built yet, so there is nothing to search.
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	private TreeView getCurrentTree() {
		// Resolved on each call, so callers always get the tree of the tab that is current at that
		// moment.
		String control = "";
		if (isEntityTab()) {
			control = treeview_entity;
		} else {
			control = treeview_scheme;
		}
		return getControl(control);
	}

	/**
	 * 通过关键字搜索树节点
	 * 
	 * @param node
	 *            父节点
	 * @param treeNodes
	 *            返回的查询结果结合
	 * @param text
	 *            关键字
	 * @param maxLevel
	 *            查询的层级
	 */
	public  void  getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text, int maxLevel,List<String> paths,List<String > path) {
		// A copy of the path is taken before adding this node, so siblings do not share one list.
		// For example, for root "0" with child "10" and grandchild "11" whose text matches, paths
		// receives "0,10,11". maxLevel drops by one per level and recursion stops at 0.
		List<String>temp=new ArrayList<>(path);
		temp.add(node.getId());
        if (node.getText().contains(text)) {
            treeNodes.add(node);
            List<TreeNode> nodes=new ArrayList<>();
            nodes.add(node);
            paths.add(String.join(",", temp));
        }
        if (maxLevel > 0 && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text, maxLevel - 1,paths,temp);
            }
        }
    }

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Restores the user's last dimension choices and consolidation scheme before anything
		// reads those fields.
		refreshBillByUserSelect(dimKeys, false);
		initCslschemeValue(String.valueOf(getModelId()), false);

		Map<String, Object> f7KeyMap = new HashMap<>();
		// Remembered F7 ids are gathered only when the page was opened with a model id.
		String modelId = getPageCache().get("KEY_MODEL_ID");
		if (!StringUtils.isEmpty(modelId)) {
			for (String key : f7KEYS) {
				String f7id = UserSelectUtil.getF7SelectId(getView(), key);
				if (!StringUtils.isEmpty(f7id)) {
					f7KeyMap.put(key, f7id);
				}
			}
		}
		// The two display-type fields must already hold values, since toString is called on them
		// directly. They are cached here because getOrgTree and setSchemeData2View read them from
		// the cache, so this must happen before refreshLeftTree.
		String showOrgType = getModel().getValue("showorgtype").toString();
		String showScheduleType = getModel().getValue("showscheduletype").toString();
		getPageCache().put(CACHE_SHOW_ORG_TYPE, showOrgType);
		getPageCache().put(CACHE_SHOW_SCHEDULE_TYPE, showScheduleType);
		getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));

		// The currency is set before the grid is filled, because refreshEntryEntity shows no rows
		// while any of scenario, year, period or currency is empty.
		refreshCurrency();
		DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
		if (modelDyn != null) {
			refreshLeftTree(modelDyn.getLong("id"));
		}
		checkGradeOrgScheme();
		refreshEntryEntity();
		controlSetEnable();
		// The two reset buttons stay visible only when the IntegrationReset parameter has a value.
		if (StringUtils.isEmpty(ConfigServiceHelper.getStringParamNoModel("IntegrationReset"))) {
			getView().setVisible(false, "btn_exeingreset", "btn_linereset");
		}
		// The countdown is started and its control hidden, so the counters and notices refresh in
		// the background.
		setTimeCount(true);
		getView().setVisible(false, "countdownap");
	}

	private void setTimeCount(boolean start) {
		CountDown countdown = getView().getControl("countdownap");
		// The duration is set on every call, but the countdown is started only when start is true.
		countdown.setDuration(5);
		if (start) {
			countdown.start();
		}
	}

	private void controlSetEnable() {
		this.getView().setVisible(false, "btn_scheme");
		// Currency is locked because refreshCurrency sets it to the model's EC member.
		this.getView().setEnable(false, "currency");
		settingControlIsVisibleByConfigParam();
	}

	/**
	 * 有些菜单需要根据参数控制是否显示
	 */
	private void settingControlIsVisibleByConfigParam() {
		// Outside the HW app, these buttons and the batch, check status and step columns are
		// hidden.
		if (!ConfigServiceHelper.isHwApp()) {
			this.getView().setVisible(false, "btn_more");
			this.getView().setVisible(false, "btn_entryintegrate", "btn_checktable", "batch", "checkstatus", "step");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Up arrows step back one match and down arrows step forward one, on either tab's search.
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case "imageup":
		case "schemeimageup":
			searchNext(-1);
			break;
		case "imagedown":
		case "schemeimagedown":
			searchNext(1);
			break;
		default:
			break;
		}
	}

	private void searchNext(int i) {
		IPageCache pageCache = getPageCache();
		String searchResultCache = pageCache.get(CACHE_SEARCH);
		if (searchResultCache != null) {
			// The deserialized result keeps its position, and it is written back after a
			// successful step so the next click continues from there.
			SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
			TreeNode next = result.next(i);
			TreeView tree = getCurrentTree();
			// A null next node means the end in that direction has been reached; the tip depends
			// on the direction and the cache is left unchanged.
			if (next == null) {
				if (i > 0) {
					getView().showTipNotification(
							ResManager.loadKDString("当前选中的是最后一条内容。", 
									"ISSchemeDataCollectPlugin2_1", "fi-bcm-formplugin", new Object[0]));
				} else {
					getView().showTipNotification(
							ResManager.loadKDString("当前选中的是第一条内容。", 
									"ISSchemeDataCollectPlugin2_2", "fi-bcm-formplugin", new Object[0]));
				}
			} else {
				for (String id : result.getPath()) {
					tree.expand(id);
				}
				tree.focusNode(next);
				refreshEntryEntity();
				if(isEntityTab()) {
					pageCache.put(CACHE_ORG_ID, String.valueOf(next.getId()));
					cacheSchemeIds(pageCache);
				}else {
					pageCache.put(CACHE_SCHEME_ID, String.valueOf(next.getId()));
				}
				pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
			}

		} else {
			getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", 
					"ISSchemeDataCollectPlugin2_3", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private TreeNode setSchemeData2View(Long modelid) {
		TreeNode rootview = null;
		DynamicObjectCollection temlist = getSchemeColls(modelid);
		// Display type defaults to "1" (name only) when nothing is cached.
		String showType = getPageCache().get(CACHE_SHOW_SCHEDULE_TYPE);
		if (kd.fi.bcm.fel.common.StringUtils.isEmpty(showType)) {
			showType = "1";
		}
		// Builds the catalog tree from the virtual parent id "0", hanging each scheme under its
		// catalog, and then opens every node.
		rootview = getTemplateTree(mergeSchemeCatalogList(modelid), temlist, new ArrayList<>(), "0", new TreeNode(),
				showType);
		BCMTreeUtils.spreadAllNode(rootview);
		return rootview;
	}

	/**
	 * 构建方案目录树
	 * showType 1-名称,2-编码+名称，其他-编码+名称+版本号
	 */
	public TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList,
			DynamicObjectCollection templateColls, List<TreeNode> templateNodeList, String rootid, TreeNode root,
			String showType) {
		// Recursive step: schemes gathered by the caller for this catalog become its first
		// children, and sub-catalogs are appended after them. For example, catalogs A (parent "0")
		// and B (parent A) with scheme s1 in A give root → A → [s1, B]. An empty catalog list
		// returns a new empty node instead of root.
		if (templateNodeList.size() != 0) {
			root.setChildren(templateNodeList);
		}
		if (templatecatalogList.size() == 0) {
			return new TreeNode();
		}
		Iterator<Map<String, String>> iter = templatecatalogList.iterator();
		String fieldId = "";
		String fieldName = "";
		String parentid = "";
		while (iter.hasNext()) {
			Map<String, String> map = iter.next();
			fieldId = map.get("id");
			fieldName = map.get("name");
			parentid = map.get("parentid");
			// Only catalogs directly under rootid are handled at this level; deeper ones are
			// reached through the recursive call with this catalog's id.
			if (parentid.equals(rootid)) {
				if (templateColls != null && templateColls.size() > 0) {
					templateNodeList = new ArrayList<>();
					Iterator<DynamicObject> templateIter = templateColls.iterator();
					while (templateIter.hasNext()) {
						DynamicObject templateObject = templateIter.next();
						// A scheme belongs to a catalog when its templatecatalog value, as a
						// string, equals the catalog id.
						if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
							TreeNode templateNode = new TreeNode();
							templateNode.setParentid(fieldId);
							templateNode.setId(templateObject.get("id").toString());
							// 不存在versionnumber属性时版本号为空
							String versionnumber = templateObject.getDynamicObjectType().getProperty(
									"versionnumber") == null ? ""
											: String.format("V%.1f",
													templateObject.getBigDecimal("versionnumber").floatValue());
							// Display type 1 shows the name, 2 shows number and name, any other
							// value adds the version, for example "S1   Scheme 1   V1.0" for
							// version 1.
							if ("1".equals(showType)) {
								templateNode.setText(templateObject.get("name").toString());
							} else if ("2".equals(showType)) {
								templateNode.setText(templateObject.get("number").toString() + "   "
										+ templateObject.get("name").toString());
							} else {
								templateNode.setText(templateObject.get("number").toString() + "   "
										+ templateObject.get("name").toString() + "   " + versionnumber);
							}
							templateNode.setData(null);
							templateNodeList.add(templateNode);
						}
					}
				}
				TreeNode entry = new TreeNode();
				entry.setParentid(parentid);
				entry.setId(fieldId);
				entry.setText(fieldName);
				entry.setData(map.get("number"));
				// The new catalog node is filled before being attached, so its schemes and
				// sub-catalogs are in place when it joins the parent.
				entry = getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry, showType);
				List<TreeNode> children = root.getChildren();
				if (children == null) {
					children = new ArrayList<>();
					root.setChildren(children);
				}
				children.add(entry);
				entry.setIsOpened(true);
			}
		}
		return root;
	}

	private DynamicObjectCollection getSchemeColls(Long modelid) {
		// Only schemes of type-1 catalogs in this model are listed, without DI schemes the current
		// user has no permission for.
		QFilter modelFilter = new QFilter("model", "=", modelid);
		QFilter typeFilter = new QFilter("templatecatalog.type", "=", "1");
		// 过滤当前用户无权限的DI方案
		QFilter idPermFilter = new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelid));
		QFilter[] filters = new QFilter[] { modelFilter, typeFilter, idPermFilter };
		String selectFields = "id,"
				+ "name,"
				+ "number,"
				+ "templatecatalog,"
				+ "versionnumber";
		DynamicObjectCollection result = new DynamicObjectCollection();
		DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query("bcm_isscheme", selectFields, filters);
		// With scenario, year and period all chosen, the id list is passed to
		// filterSchemeByScenarioAndDate and read back afterwards, so the ids left in it after the
		// call decide which schemes are shown; otherwise every queried scheme is kept.
		if (getModel().getValue("scenario") != null && getModel().getValue("year") != null
				&& getModel().getValue("period") != null) {
			List<Long> schemeIds = new ArrayList<>(schemeEntityNew.size());
			schemeEntityNew.forEach(schemeDyn -> {
				schemeIds.add(schemeDyn.getLong("id"));
			});
			String scenarioNum = ((DynamicObject) getModel().getValue("scenario")).getString("number");
			String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
			String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
			IntegrationUtil.filterSchemeByScenarioAndDate(getModelId(), scenarioNum, periodNum,
					yearNum, schemeIds);
			schemeEntityNew.forEach(scheme -> {
				if (schemeIds.contains(scheme.getLong("id"))) {
					result.add(scheme);
				}
			});
		}else {
			result.addAll(schemeEntityNew);
		}
		return result;
	}

	private List<Map<String, String>> mergeSchemeCatalogList(Long modelid) {
		DynamicObject[] doc = getSchemecatalogList();
		List<Map<String, String>> clist = new ArrayList<>(16);
		// Each catalog becomes a map of id, localized name and parentid; a catalog without a
		// parent gets "0", the root id getTemplateTree starts from.
		for (DynamicObject dd : doc) {
			Map<String, String> map = new HashMap<>();
			map.put("id", dd.getString("id"));
			map.put("name", dd.getLocaleString("name").getLocaleValue());
			map.put("parentid", dd.getString("parent_id") == null ? "0" : dd.getString("parent_id"));
			clist.add(map);
		}
		return clist;
	}

	/**
	 * @return 获取模板目录
	 */
	private DynamicObject[] getSchemecatalogList() {
		// The model comes from the page-cache KEY_MODEL_ID, not from the model field, and catalogs
		// are loaded in longnumber order.
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
		QFilter typeFilter = new QFilter("type", "=", "1");
		QFilter[] filters = new QFilter[] { modelFilter, typeFilter };
		String selectFields = "id,parent,name";
		String orderBys = "longnumber";
		DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_schemecatalog", selectFields, filters, orderBys);
		return doc;
	}

	private void refreshLeftTree(Long modelId) {
		// The org tab builds the organization tree using the cached show type, and the scheme tab
		// builds the catalog tree.
		if (isEntityTab()) {
			AbstractTreeNode<Object> root = getOrgTree(modelId, getPageCache().get(CACHE_SHOW_ORG_TYPE));
			if (root != null) {
				initOrgTree(root);
			}
		} else {
			TreeNode root = setSchemeData2View(modelId);
			initSchemeTree(root);
		}
	}

	@Override
	public CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId, QFBuilder builder) {
		CslSchemeServiceHelper.QueryOrgParam param = super.buildQueryOrgParam(modelId, builder);
		// Exchange-rate members are included in the organization query, so rate organizations
		// appear in the tree and can reach collect, which treats them per currency.
		param.setIncludeExchangeRateMembers(true);
		return param;
	}

	private void initSchemeTree(TreeNode root) {
		TreeView tree = getCurrentTree();
		// The tree is cleared and rebuilt, and the cached scheme node, if any, is focused again so
		// a rebuild keeps the user's place.
		tree.deleteAllNodes();
		tree.addNode(root);
		String orgId = getPageCache().get(CACHE_SCHEME_ID);
		if (StringUtils.isNotEmpty(orgId)) {
			TreeNode findCacheNode = findCacheNode(root);
			tree.focusNode(findCacheNode);
		}
		// Caching the root and its id feeds searchTemplate and lets refreshEntryEntity tell the
		// root from a real selection.
		getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(root));
		getPageCache().put(ROOT_NODE_ID, root.getId());

	}

	private TreeNode findCacheNode(TreeNode root) {
		String selectnode = null;
		if (isEntityTab()) {
			// On the org tab the user's remembered organization is the default and an id cached in
			// this session overrides it; on the scheme tab only the cached id counts.
			selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
			String selectedNodeId = getPageCache().get(CACHE_ORG_ID);
			if (!StringUtils.isEmpty(selectedNodeId)) {
				selectnode = selectedNodeId;
			}
		} else {
			selectnode = getPageCache().get(CACHE_SCHEME_ID);
		}
		if (selectnode != null && !selectnode.equals(root.getId())) {
			// Every node on the path to the selected node is opened and the deepest one returned.
			// When the id is not found, or equals the root, a new node made from the root's id and
			// text is returned so the root is focused.
			List<TreeNode> childPathNodes = root.getChildPathNodes(selectnode);
			childPathNodes.forEach(v -> {
				v.setIsOpened(true);
			});
			if (childPathNodes.size() > 0) {
				return childPathNodes.get(childPathNodes.size() - 1);
			}
			return new TreeNode("0", root.getId(), root.getText());
		} else {
			// 最高节点
			return new TreeNode("0", root.getId(), root.getText());
		}
	}

	private AbstractTreeNode<Object> getOrgTree(Long modelId, String showOrgType) {
		AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) super.initOrgTree(modelId, showOrgType, false,
				false);
		if (root != null) {
			// The organization display names that the superclass left in the thread cache are
			// saved under treeCacheMap, where refreshEntryEntity looks them up by organization
			// number.
			getPageCache().put("treeCacheMap",
					ObjectSerialUtil.toByteSerialized(ThreadCache.get("orgrealnames")));
		} else {
			// With no tree built, a single node with id "0" is returned, so callers never receive
			// null.
			root = new OrgTreeNode("0", ResManager.loadKDString("全部", 
					"ISSchemeDataCollectPlugin2_4", "fi-bcm-formplugin", new Object[0]));
		}
		return root;
	}

	private void initOrgTree(AbstractTreeNode<Object> root) {
		TreeView tree = getCurrentTree();
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
			// The tree model pushes its nodes into the view; a root with no children returns
			// before focusing or caching, so the previous ROOT_NODE value stays in the cache.
			TreeNode troot = treemodel.buildEntryTree(tree);
			if (troot.getChildren() == null) {
				return;
			}
			TreeNode findCacheNode = findCacheNode(troot);
			tree.focusNode(findCacheNode);
			getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(troot));
			getPageCache().put(ROOT_NODE_ID, troot.getId());
		}
	}

	@SuppressWarnings("unused")
	private DynamicObjectCollection getTreeListORM(Long modelid) {
		DynamicObjectCollection doc = getOrgDynamicObjectCollection(modelid);
		DynamicObject orgView = (DynamicObject) getModel().getValue("cslscheme");
		if (orgView != null && orgView.getString("number").equals(CslSchemeEnum.DefaultRate.getNumber())) {
			IntegrationUtil.addExchangeRateOrg(doc, modelid);
		}
		OrgUtils.dealNoMergeOrgs(doc, getModel(), null);
		delOrgMenberPerm(doc, modelid);
		return doc;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Toolbar keys are dispatched here; those not listed fall through to the superclass
		// handling done above.
		switch (key) {
		case "btn_collect":
			actionCollect();
			break;
		case "btn_clean":
			// Clearing first checks that the period is open for every affected organization, when
			// period management is on.
			if (checkPeriodManager4ClearData()) {
				showModelOlapView(null);
			}
			break;
		case "btn_collectasync":
			actionCollectAsync();
			break;
		case "btn_collectlog":
			actionCollectLog(null);
			break;
		case "btn_refresh":
			actionRefresh();
			break;
		case "btn_executebizrule":
			actionExecuteBizrule();
			break;
		case "btn_entryintegrate":
			// The loading mask is removed in finally, so a failed entry integration cannot leave
			// the page blocked.
			getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", 
					"ISSchemeDataCollectPlugin2_9", "fi-bcm-formplugin", new Object[0])));
			try {
				actionCollectAsync(true);
			} finally {
				getView().hideLoading();
			}
			break;
		case "btn_checktable":
			actionCheckTable();
			break;
		case "btn_clear":
			batchClearData();
			break;
		case "btn_scheme":
			actionNewScheme();
			break;
		case "btn_log":
			showModelOlapView(OperationStatus.VIEW);
			break;
		case "btn_exeingreset":
			// Only the queued reset refreshes the tree and grid afterwards; the running reset
			// leaves the grid as it was.
			reset("2");
			break;
		case "btn_linereset":
			reset("8");
			actionRefresh();
			break;
		default:
			break;
		}
	}

	private void reset(String status) {
		int[] selectedRows = getSelectedEntry();
		DynamicObjectCollection dyncol = getModel().getEntryEntity(ctl_entryentity);
		List<Long> ids = new ArrayList<>(10);
		for (int row : selectedRows) {
			// Execution ids come from the selected rows' exeid column, which refreshEntryEntity
			// fills from the matching execution record.
			ids.add(((DynamicObject) dyncol.get(row)).getLong(entry_exeid));
		}
		if (ids.size() > 0) {
			QFilter idQf = new QFilter("id", "in", ids);
			QFilter statusQf = new QFilter(entry_collectstatus, "=", status);
			// 重置为待执行状态
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_schemeexecuterec", "id, collectstatus",
					new QFilter[] { idQf, statusQf });
			if (load.length > 0) {
				for (DynamicObject dynamicObject : load) {
					dynamicObject.set("collectstatus", "1");
				}
				SaveServiceHelper.save(load);
			}
		}
		// 开启该参数时删除重复的执行记录
		if (ConfigServiceHelper.getGlobalBoolParam("isIntegrationResetNum")) {
			resetCount();
		}
	}

	private void resetCount() {
		DynamicObjectCollection exes = QueryServiceHelper.query("bcm_schemeexecuterec",
				"id,scheme,org,scenario,fy,period,currency",
				new QFilter[] { new QFilter("model", "=", getModelId()) });
		Set<String> key = new HashSet<>();
		Set<Long> ids = new HashSet<>();
		exes.forEach(e -> {
			// The first record seen for each scheme, org, scenario, year, period and currency is
			// kept and later ones are deleted, so which one survives follows the query's return
			// order.
			if (!key.add("" + e.getLong("scheme") + e.getLong("org") + e.getLong("scenario") + e.getLong("fy")
					+ e.getLong("period") + e.getLong("currency"))) {
				ids.add(e.getLong("id"));
			}
		});
		if (ids.size() > 0) {
			DeleteServiceHelper.delete("bcm_schemeexecuterec", new QFilter[] { new QFilter("id", "in", ids) });
		}
	}

	private boolean checkPeriodManager4ClearData() {
		// 校验期间管理
		boolean periodManage = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
		if (periodManage) {
			DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
			DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
			if (yearDy == null || periodDy == null || scenarioDy == null) {
				this.getView().showTipNotification(ResManager.loadKDString("情景、财年、期间为必选项。", 
						"ISSchemeDataCollectPlugin2_5", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			Map<String, Object> orgNode = ((TreeView) this.getControl(treeview_entity)).getTreeState().getFocusNode();
			// With no focused node the id is 0, the member query finds nothing and the user is
			// asked to choose an organization.
			long orgid = (orgNode != null) ? Long.parseLong(orgNode.get("id").toString()) : 0;
			DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,longnumber",
					new QFilter[] { new QFilter("model", "=", getModelId()),
							new QFilter("id", "=", orgid) });
			if (orgObject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", 
						"ISSchemeDataCollectPlugin2_39", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			String orgNumber = orgObject.getString("number");
			String longnumber = orgObject.getString("longnumber");
			List<Long> orgidset = new ArrayList<>();
			Set<String> orgnumberset = new HashSet<>();
			boolean allSub = (boolean) this.getModel().getValue("allsub");
			orgidset.add(orgid);
			orgnumberset.add(orgNumber);
			// 判断是否为全部子级
			if (allSub) {
				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("model", "=", getModelId());
				// With all-sub checked, descendants are found by longnumber prefix plus "!", for
				// example "Root!A" matches "Root!A!B" and "Root!A!B!C" but not "Root!AB".
				qFBuilder.add("longnumber", "like", longnumber + "!" + "%");
				DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_entitymembertree",
						"id, number,longnumber", qFBuilder.toArray());
				Stream.of(dynamics).forEach(dynamicObject -> {
					orgidset.add(dynamicObject.getLong("id"));
					orgnumberset.add(dynamicObject.getString("number"));
				});
			}
			Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(), orgnumberset,
					scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"),
					"datastatus");
			// 判断期间状态
			if (orgnumberset.stream().anyMatch(e -> !periodOpenOrgSet.contains(e))) {
				this.getView().showTipNotification(ResManager.loadKDString("选择的组织中存在数据期间已关闭或未开启的组织，无法进行操作。", 
						"ISSchemeDataCollectPlugin2_6", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	private void actionNewScheme() {
		String modelId = getPageCache().get("KEY_MODEL_ID");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		TreeView tv = getControl(treeview_entity);

		Map<String, Object> orgNode = tv.getTreeState().getFocusNode();
		// With no focused organization the id is 0, orgNumber stays null and the form receives a
		// null company code.
		long orgId = (orgNode != null) ? Long.parseLong(orgNode.get("id").toString()) : 0;
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and("id", "=", orgId);

		DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,longnumber",
				new QFilter[] { filter });
		String orgNumber = null;
		if (orgObject != null) {
			orgNumber = orgObject.getString("number");
		}
		if (year == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择财年。", 
					"ISSchemeDataCollectPlugin2_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (period == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择期间。", 
					"ISSchemeDataCollectPlugin2_11", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The "Entity" member is the top of the organization dimension and is rejected as a
		// target.
		if ("Entity".equals(orgNumber)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择组织树形的非“组织”的其他节点。", 
					"ISSchemeDataCollectPlugin2_12", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_frommiddle");
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
		formShowParameter.setCustomParam("yearPkValue", year.getPkValue());
		formShowParameter.setCustomParam("periodPkValue", period.getPkValue());
		formShowParameter.setCustomParam("companycode", orgNumber);
		formShowParameter.setCustomParam("location", "all");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The form's close comes back as "taskcloseback", which rebuilds the tree and grid and may
		// show a background-run message.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskcloseback"));
		getView().showForm(formShowParameter);
	}

	/**
	 * 多维数据清除或操作日志
	 */
	private void showModelOlapView(OperationStatus operationStatus) {
		if (!validate()) {
			return;
		}
		// Clearing works on the focused node of the organization tree, so it is only offered on
		// the org tab.
		if (!isEntityTab()) {
			getView().showTipNotification(ResManager.loadKDString("请前往组织页签，进行清除操作。", 
					"ISSchemeDataCollectPlugin2_13", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		FormShowParameter formShowParameter = new FormShowParameter();
		String formid = "bcm_model_olap";
		ShowType showType = ShowType.Modal;
		String caption = ResManager.loadKDString("多维数据清除", 
				"ISSchemeDataCollectPlugin2_14", "fi-bcm-formplugin", new Object[0]);
		// A VIEW status opens the operation-log page in a new main tab instead of the clear form
		// in a modal.
		if (OperationStatus.VIEW == operationStatus) {
			formid = "bcm_modelolap_recordpage";
			showType = ShowType.MainNewTabPage;
			caption = ResManager.loadKDString("多维数据操作日志", 
					"ISSchemeDataCollectPlugin2_15", "fi-bcm-formplugin", new Object[0]);
		}
		// 在父视图中打开
		IFormView parentView = getView().getParentView();
		formShowParameter.setFormId(formid);
		formShowParameter.getOpenStyle().setShowType(showType);
		formShowParameter.setCaption(caption + "-" + model.getString("name"));
		formShowParameter.setCustomParam("isShowLog", true);
		formShowParameter.setCustomParam("model", model.get("id"));
		formShowParameter.setCustomParam("operationStatus", false);
		formShowParameter.setCustomParam("isdatacollect", true);
		formShowParameter.setCustomParam("isEdit", false);
		formShowParameter.setCustomParam("paramData", getDimensionScope());
		// The form is shown in the parent view, and sendFormAction pushes that view's pending
		// actions to the client along with this response.
		parentView.showForm(formShowParameter);
		getView().sendFormAction(parentView);
	}

	public Map<String, Map<Long, Integer>> getDimensionScope() {
		// 返回不同维度的参数
		Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
		// Each dimension maps one member id to scope code 10; the focused Entity gets 50 instead
		// when all-sub is checked. For example focus 123 with all-sub gives {"Entity": {123: 50}}.
		Integer scope = 10;
		String[] dims = getAllFilterDim();
		IDataModel dataModel = getModel();
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		for (String dim : dims) {
			Map<Long, Integer> dimMembers = new HashMap<>();
			if (dim.equals("Entity")) {
				TreeView tree = getCurrentTree();
				// Entity comes from the current tree's focus, which is why showModelOlapView
				// requires the org tab.
				String focusNodeId = tree.getTreeState().getFocusNodeId();
				boolean allSub = (boolean) getModel().getValue("allsub");
				dimMembers.put(Long.valueOf(focusNodeId), scope);
				if (allSub) {
					dimMembers.put(Long.valueOf(focusNodeId), 50);
				}
			} else if (dim.equals("AuditTrail")) {
				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("model", "=", model.getLong("id"));
				qFBuilder.add("number", "=", "Integration");
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id, number", qFBuilder.toArray());
				// The audit-trail member numbered "Integration" and the process member numbered
				// "IRpt" must exist in the model, otherwise a business error stops the form from
				// opening.
				if (dyn == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("未找到编码为%s的成员审计线索。", 
							"ISSchemeDataCollectPlugin2_16", "fi-bcm-formplugin", new Object[0]), "Integration"));
				}
				dimMembers.put(dyn.getLong("id"), scope);
			} else if (dim.equals("Process")) {
				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("model", "=", model.getLong("id"));
				qFBuilder.add("number", "=", "IRpt");
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", "id, number", qFBuilder.toArray());
				if (dyn == null) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("未找到编码为%s的成员过程。", 
									"ISSchemeDataCollectPlugin2_17", "fi-bcm-formplugin", new Object[0]), "IRpt"));
				}
				dimMembers.put(dyn.getLong("id"), scope);
			} else {
				// Scenario, Year and Period are read from the same-named lowercase fields and must
				// hold values; validate in showModelOlapView checks them first.
				DynamicObject obj = (DynamicObject) dataModel.getValue(dim.toLowerCase(Locale.ENGLISH));
				dimMembers.put(obj.getLong("id"), scope);
			}
			dataMap.put(dim, dimMembers);
		}
		return dataMap;
	}

	private String[] getAllFilterDim() {
		// Returns the shared static array, so callers must not change it.
		return arr;
	}

	private void actionExecuteBizrule() {
		if (!this.validate()) {
			return;
		}
		int[] selectedRows = getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先勾选待执行记录，再进行采集。", 
					"ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObjectCollection dyncol = getModel().getEntryEntity(ctl_entryentity);

		Set<Long> orgIds = new HashSet<>(16);
		Set<String> orgNums = new HashSet<>(16);

		// Sets collapse rows that share an organization, so the form receives each organization
		// once.
		for (int row : selectedRows) {
			orgIds.add(((DynamicObject) dyncol.get(row)).getDynamicObject(entry_org).getLong("id"));
			orgNums.add(((DynamicObject) dyncol.get(row)).getDynamicObject(entry_org).getString("number"));
		}

		DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");

		FormShowParameter parameter = new FormShowParameter();
		Map<String, Object> fmap = new HashMap<>();

		// Adds the scheme numbers of the selected rows as temNumbers.
		this.dealWhileFilterData(fmap);
		parameter.getCustomParams().putAll(fmap);
		parameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj);
		parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj);
		parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj);
		parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(), currencyObj);
		parameter.setCustomParam("orgIds", orgIds);
		parameter.setCustomParam("orgNums", orgNums);
		// Passes the selected rows' org and scheme numbers and names, as built for the operation
		// log.
		Map<Integer, List<Object>> map = getlogMessageMap();
		parameter.setCustomParam("logMessageMap", map);
		parameter.setFormId("bcm_isbizrulesetting");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(parameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// The F7 map is read from the cache on every change and saved back only by commonChange.
		Map<String, Object> f7KeyMap = (Map<String, Object>) SerializationUtils
				.fromJsonString(getPageCache().get(f7CACHEKEY), Map.class);
		switch (key) {
			case "model":
				DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
				if (newValue != null) {
					// The new model id is placed in the thread cache before modelChange runs.
					ThreadCache.put("getModelId", newValue.getLong("id"));
				}
				modelChange(f7KeyMap);
				break;
			case "period":
			case "year":
			case "scenario":
			case "currency":
				commonChange(e, key, f7KeyMap);
				break;
			case "cslscheme":
				saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
				refreshLeftTree(getModelId());
				refreshEntryEntity();
				break;
			case "allsub":
				changeAllSub(e.getChangeSet()[0].getNewValue());
				break;
			// The show-type cases cache the new value under the same key before the tree is
			// rebuilt, because getOrgTree and setSchemeData2View read it from the cache.
			case CACHE_SHOW_ORG_TYPE:
				String showType = (String) getModel().getValue("showorgtype");
				getPageCache().put("showorgtype", showType);
				refreshLeftTree(getModelId());
				refreshEntryEntity();
				break;
			case CACHE_SHOW_SCHEDULE_TYPE:
				String showScheduleType = (String) getModel().getValue("showscheduletype");
				getPageCache().put("showscheduletype", showScheduleType);
				refreshLeftTree(getModelId());
				refreshEntryEntity();
				break;
			default:
				break;
		}
	}

	private void changeAllSub(Object newValue) {
		// The new value itself is not needed: refreshEntryEntity reads all-sub from the model.
		refreshEntryEntity();
	}

	private void commonChange(PropertyChangedArgs e, String key, Map<String, Object> f7KeyMap) {
		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
		// Choosing the member that is already selected does nothing.
		if (newValue != null && oldValue != null) {
			if (newValue.getPkValue().equals(oldValue.getPkValue())) {
				return;
			}
		}
		// propertyChangedDimUse decides whether the change goes ahead; when it returns false the
		// F7 cache, tree and grid are left unchanged.
		Boolean isSureReturn = this.propertyChangedDimUse(key, newValue, false, false);
		if (!isSureReturn) {
			return;
		}
		if (newValue != null) {
			f7KeyMap.put(key, newValue.getLong("id"));
		} else {
			f7KeyMap.remove(key);
		}
		getPageCache().put(f7CACHEKEY, SerializationUtils.toJsonString(f7KeyMap));
		DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
		// The tree is rebuilt because the scheme catalog tree depends on scenario, year and period
		// through getSchemeColls.
		refreshLeftTree(modelDyn.getLong("id"));
		refreshEntryEntity();
	}

	private void actionCheckTable() {
		// 打开维度底表
		DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
		IFormView mainPageView = this.getView().getMainView();
		if (mainPageView == null) {
			mainPageView = this.getView();
		}
		// The page id is tied to the main page, so each main page has at most one dimension-table
		// tab, which is activated if already open.
		String pageId = "dismbidata" + mainPageView.getPageId();
		IFormView childView = mainPageView.getView(pageId);
		if (childView == null) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bcm_dismbidatalist");
			parameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
			parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(),
					periodObj == null ? null : periodObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
					sceneObj == null ? null : sceneObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(),
					currencyObj == null ? null : currencyObj.getLong("id"));
			parameter.setPageId(pageId);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.getOpenStyle().setTargetKey("_submaintab_");
			parameter.setStatus(OperationStatus.EDIT);
			IFormView appPageView = this.getView().getParentView();
			if (appPageView == null) {
				appPageView = this.getView();
			}
			appPageView.showForm(parameter);
			this.getView().showForm(parameter);
			this.getView().sendFormAction(appPageView);
		} else {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		}
	}

	private void modelChange(Map<String, Object> f7KeyMap) {
		// Dimension fields are reset for the new model before the consolidation scheme and tree
		// are recomputed.
		this.propertyChangedModelUse(dimKeys);
		initCslschemeValue(String.valueOf(this.getModelId()), false);
		// The in-memory F7 map is emptied; the cached JSON is only replaced on the next dimension
		// change.
		f7KeyMap.clear();
		DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
		refreshLeftTree(modelDyn.getLong("id"));
		refreshCurrency();
	}

	private void refreshCurrency() {
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
		// Looks up the model's EC currency member and leaves the field unchanged if the model has
		// none.
		QFilter currencyFilter = new QFilter("number", "=", CurrencyEnum.EC.getNumber());
		DynamicObject currencyDy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id",
				new QFilter[] { modelFilter, currencyFilter });
		if (currencyDy != null) {
			this.getModel().setValue("currency", currencyDy.getLong("id"));
		}
	}

	private void actionCollect() {
		// Runs the same checks and dialogs as the other collect paths with isSync false and no
		// batches; the acquisition-mode dialog's answer later decides the actual mode.
		doCollect(false, false, null);
	}

	private void actionCollectAsync() {
		// 校验
		int[] selectedRows = getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先勾选待执行记录，再进行采集。", 
					"ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 财务体系下存在中台方案时先选择批次
		if (ConfigServiceHelper.getGlobalBoolParam("P002")) {
			String modelType = HWModelParamUtil.getModelType(getModelId());
			if (HWModelTypeEnum.FIN.getNumber().equals(modelType) && existMiddleScheme()) {
				showForm();
			} else {
				doCollect(true, false, null);
			}
		} else {
			doCollect(true, false, null);
		}
	}

	private void actionCollectAsync(boolean isEntryIntegrate) {
		doCollect(true, isEntryIntegrate, null);
	}

	private void doCollect(boolean isSync, boolean isEntryIntegrate, Set<String> batchName) {
		// 校验
		if (!this.validate()) {
            return;
        }
		int[] selectedRows = getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先勾选待执行记录，再进行采集。", 
					"ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObjectCollection dyncol = getModel().getEntryEntity(ctl_entryentity);
		DynamicObjectCollection col = new DynamicObjectCollection();
		for (int row : selectedRows) {
			col.add(dyncol.get(row));
		}
		// 采集时自动同步基础资料
		boolean synstatus = sysnBase(col);
		if (!synstatus) {
			getView().showTipNotification(ResManager.loadKDString("有其它采集正在同步基础资料，请稍后再试。", 
					"ISSchemeDataCollectPlugin2_44", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 重复校验
		boolean repeatStatus = repeatVerification(col);
		if (repeatStatus) {
			getView().showTipNotification(
					ResManager.loadKDString("所选集成方案待执行记录中有采集状态为‘执行中’或‘排队中’，请稍后再试。", 
							"ISSchemeDataCollectPlugin2_48", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Replace mode applies when any import-mode row of any selected scheme is REPLACEIMPORT; a
		// single such scheme switches the warning shown for the whole batch.
		Set<Long> schemeIds = col.stream().map(d -> d.getLong("schemename.id")).collect(Collectors.toSet());
		DynamicObjectCollection integrateimpmodes = QueryServiceHelper.query("bcm_isimportmode", "importmode",
				new QFilter("scheme", "in", schemeIds).toArray());
		boolean isReplaceImport = integrateimpmodes.stream().anyMatch(s -> ISImpModeEnum.REPLACEIMPORT.getCode().equals(s.getString("importmode")));
		// 集成前先缓存数据，校验过程中使用。
		Set<Long> orgIds;
		// Parameters are cached before any dialog opens, because closedCallBack reads them back in
		// a later request.
		cacheCollectParam(isSync, isEntryIntegrate, batchName,isReplaceImport);
		// A leaf EASREP scheme focused on the scheme tab first needs a template choice; every
		// other case goes straight to the acquisition-mode dialog.
		boolean needFilterTemplate = checkNeedFilterTemplate();
		if (needFilterTemplate) {
			orgIds = col.stream().map(d -> d.getLong("org.id")).collect(Collectors.toSet());
			showTemplateSelectForm(orgIds);
		} else {
			showAcquisitionModeForm();
		}
	}

	/**
	 * 重复采集校验
	 * 
	 * @param col 选中的分录行
	 * @return 是否存在执行中或排队中的记录
	 */
	private boolean repeatVerification(DynamicObjectCollection col) {
		// All five dimension fields must hold values here; doCollect's validate call ensures it
		// before this runs.
		long modelId = (Long) ((DynamicObject) getModel().getValue("model")).get("id");
		long scenarioId = (Long) ((DynamicObject) getModel().getValue("scenario")).get("id");
		long yearId = (Long) ((DynamicObject) getModel().getValue("year")).get("id");
		long periodId = (Long) ((DynamicObject) getModel().getValue("period")).get("id");
		long currencyId = (Long) ((DynamicObject) getModel().getValue("currency")).get("id");
		Set<Pair<Long, Long>> orgSchemePairs = new HashSet<>();
		for (DynamicObject d : col) {
			// Pairs are de-duplicated, so several rows for one org and scheme are checked once.
			Pair<Long, Long> orgSchemePair = new Pair(d.get("org.id"), d.get("schemename.id"));
			orgSchemePairs.add(orgSchemePair);
		}
		QFilter modelQFilter = new QFilter("model", "=", modelId);
		QFilter scenarioQFilter = new QFilter("scenario", "=", scenarioId);
		QFilter yearQFilter = new QFilter("fy", "=", yearId);
		QFilter periodQFilter = new QFilter("period", "=", periodId);
		QFilter currencyQFilter = new QFilter("currency", "=", currencyId);
		Set<String> status = Stream.of("2", "8").collect(Collectors.toSet());
		QFilter collectStatusQFilter = new QFilter(entry_collectstatus, "in", status);
		QFilter[] filters = new QFilter[] {modelQFilter,scenarioQFilter,yearQFilter,periodQFilter,currencyQFilter,collectStatusQFilter};
		String selectFields = "id,org.id,scheme.id,collectstatus";
		// Looks for running ("2") or queued ("8") records with the same model, scenario, year,
		// period and currency. The first one whose org and scheme match any selected pair blocks
		// the collection.
		DynamicObjectCollection executors = QueryServiceHelper.query("bcm_schemeexecuterec", selectFields, filters);
		if (executors != null && executors.size() > 0) {
			for (DynamicObject executor : executors) {
				for (Pair<Long, Long> orgSchemePair : orgSchemePairs) {
					if (orgSchemePair.p1.equals(executor.getLong("org.id"))
							&& orgSchemePair.p2.equals(executor.getLong("scheme.id"))) {
						return Boolean.TRUE;
					}
				}
			}
		}
		return Boolean.FALSE;
	}

	private boolean sysnBase(DynamicObjectCollection col) {
		// 是否需要同步
		boolean needSyn = false;
		for (DynamicObject object : col) {
			// Sync is needed only when at least one selected row's scheme has synbase set;
			// otherwise the method returns true without locking.
			if (object.get("schemename.synbase") != null && object.getBoolean("schemename.synbase")) {
				needSyn = true;
				break;
			}
		}
		if (!needSyn) {
			return true;
		}
		try (DLock lock = DLock.create(IS_SYNBASE)) {
			// Waits up to 3000 ms for the lock. When it is taken, the model's base data is
			// imported and the lock released in finally; when it is not, false makes doCollect
			// stop with a "try later" tip.
			if (lock.tryLock(3000)) {
				try {
					new BaseDataImportHelper().importBaseData(getModelId());
				} finally {
					lock.unlock();
				}
				return true;
			} else {
				// 未获取锁，不允许同步
				return false;
			}
		}
	}

	private boolean checkNeedFilterTemplate() {
		// Template choice applies only on the scheme tab with a scheme node focused; catalog nodes
		// report isParent and are skipped.
		if (isEntityTab()) {
			return false;
		}
		Map<String, Object> focusNode = getCurrentTree().getTreeState().getFocusNode();
		if ((boolean) focusNode.get("isParent")) {
			return false;
		}
		String schemeId = getCurrentTree().getTreeState().getFocusNodeId();
		DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(schemeId), "bcm_isscheme");
		// The focused node id is the scheme id, and only schemes whose source number is EASREP
		// need a template choice.
		return EASREP.equals(scheme.getDynamicObject("issrc").getString("number"));
	}

	private void showTemplateSelectForm(Set<Long> orgIds) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_templateselect");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("modelid", getModelId());
		// Organization ids go as JSON, and year, period and scenario ids as strings.
		formShowParameter.setCustomParam(SELECT_ORG, ObjectSerialUtil.toJson(orgIds));
		IDataModel model = getModel();
		formShowParameter.setCustomParam("yearId", ((DynamicObject) model.getValue("year")).getString("id"));
		formShowParameter.setCustomParam("periodId", ((DynamicObject) model.getValue("period")).getString("id"));
		formShowParameter.setCustomParam("scenarioId", ((DynamicObject) model.getValue("scenario")).getString("id"));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_templateselect"));
		getView().showForm(formShowParameter);
	}

	private void showAcquisitionModeForm() {
		// Reads the flag cached by cacheCollectParam, so this must run after doCollect has cached
		// it.
		boolean isReplaceImport = Boolean.parseBoolean(getPageCache().get("isReplaceImport"));
		String caption1 = ResManager.loadKDString("提示：所选方案集成模式存在替换模式，会清除数据再集成，是否继续？", 
				"ISSchemeDataCollectPlugin2_46", "fi-bcm-formplugin", new Object[0]);
		String caption2 = ResManager.loadKDString("提示：所选方案集成模式为合并模式，是否继续?", 
				"ISSchemeDataCollectPlugin2_45", "fi-bcm-formplugin", new Object[0]);
		// Exactly one of msg1 and msg2 is sent: the replace warning when any scheme replaces data,
		// otherwise the merge prompt.
		if (isReplaceImport) {
			caption2 = null;
		} else {
			caption1 = null;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_acquisitionmode");
		formShowParameter.setCustomParam("msg1", caption1);
		formShowParameter.setCustomParam("msg2", caption2);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_acquisitionmode"));
		getView().showForm(formShowParameter);
	}

	private void cacheCollectParam(boolean isSync, boolean isEntryIntegrate, Set<String> batchName,boolean isReplaceImport) {
		IPageCache pageCache = getPageCache();
		pageCache.put("isSync", String.valueOf(isSync));
		pageCache.put("isEntryIntegrate", String.valueOf(isEntryIntegrate));
		pageCache.put("isReplaceImport", String.valueOf(isReplaceImport));
		// Batch names are cached only when given; removeCollectParamCache clears them after a
		// callback has used them.
		if (batchName != null) {
			pageCache.put("batchName", ObjectSerialUtil.toByteSerialized(batchName));
		}
	}

	private void removeCollectParamCache() {
		IPageCache pageCache = getPageCache();
		pageCache.remove("isSync");
		pageCache.remove("isEntryIntegrate");
		pageCache.remove("isReplaceImport");
		pageCache.remove("batchName");
	}

	private void collect(boolean isSync, boolean isEntryIntegrate, Set<String> batchName, List<Long> selectTemplate,
			DynamicObjectCollection col) {
		IDataModel dataModel = getModel();
		// 取得当前体系
		DynamicObject modelObj = (DynamicObject) dataModel.getValue("model");
		// LG models get the special entry-integration handling below.
		String modelType = HWModelParamUtil.getModelType(modelObj.getLong("id"));
		// 是否是法人
		boolean isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
		boolean hasShowMessage = false;
		try {

			IntegrateEntity intEntity = new IntegrateEntity();

			DynamicObject sceneObj = (DynamicObject) dataModel.getValue("scenario");
			DynamicObject yearObj = (DynamicObject) dataModel.getValue("year");
			DynamicObject periodObj = (DynamicObject) dataModel.getValue("period");
			DynamicObject currencyObj = (DynamicObject) dataModel.getValue("currency");

			intEntity.setModel(modelObj.getLong("id"), modelObj.getString("number"));
			intEntity.setScene(sceneObj.getLong("id"), sceneObj.getString("number"));
			intEntity.setYear(yearObj.getLong("id"), yearObj.getString("number"));
			intEntity.setPeriod(periodObj.getLong("id"), periodObj.getString("number"));
			intEntity.setCurrency(currencyObj.getLong("id"), currencyObj.getString("number"));
			intEntity.putCustomParam("isEntryIntegrate", isEntryIntegrate);
			// For a synchronous run the view and this plugin are attached, so the dispatcher's
			// callback can work with the page.
			if (isSync) {
				intEntity.putCustomParam("currentView", getView());
				intEntity.putCustomParam("currentPlugin", this);
			}
			if (batchName != null) {
				intEntity.putCustomParam("batchname", batchName);
			}
			if (selectTemplate != null && !selectTemplate.isEmpty()) {
				intEntity.putCustomParam("selecttemplate", selectTemplate);
			}
			// Ids of exchange-rate organizations for the model, used below to expand their rows
			// per currency.
			Set<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdSet((Long)intEntity.getModel().p1);
			Set<String> schemeNums = new HashSet<>(16);
			for (DynamicObject row : col) {
				DynamicObject orgDyn = row.getDynamicObject("org");
				DynamicObject scheme = row.getDynamicObject("schemename");
				if (isEntryIntegrate) {
					if (isLG) {
						// On an LG model, entry integration keeps only schemes whose location is
						// PR; rows with other schemes are dropped.
						if ("PR".equalsIgnoreCase(scheme.getString("location"))) {
                            intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
									scheme.getLong("id"), scheme.getString("number"));
                        }
					} else {
						// On other models, entry integration keeps only the first row of each
						// scheme number, since one organization per scheme is enough, as the
						// closing message says.
						if (!schemeNums.contains(scheme.getString("number"))) {
							schemeNums.add(scheme.getString("number"));
							intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
									scheme.getLong("id"), scheme.getString("number"));
						}
					}
				} else {
					// 汇率组织按方案配置的币种逐一添加
					if (rateOrgIdList.contains(orgDyn.getLong("id"))) {
						// For a rate organization the scheme's currencies are saved into the
						// entity, and the pair is added once per currency; for example 3
						// currencies add the same pair 3 times.
						IntegrationUtil.saveRateSchemeCurrency2IntEntity(intEntity, scheme.getLong("id"),orgDyn.getString("number"));
						List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
						for(int i=0;i<currency4Rate.size();i++) {
							intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
									scheme.getLong("id"), scheme.getString("number"));
						}
					} else {
						intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
								scheme.getLong("id"), scheme.getString("number"));
					}
				}
			}
			// No pairs can only come from the LG filter above, so the tip explains the PR
			// restriction.
			if (intEntity.getOrgSchemePairs().isEmpty()) {
				getView().showTipNotification(
						ResManager.loadKDString("法人财报的分录集成功能仅支持location为PR的集成方案。", 
								"ISSchemeDataCollectPlugin2_20", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			// When submitTaskDistribute returns false, the run went to the background, so the grid
			// is refreshed and a background message shown instead of the sync messages below.
			if (!IntegrateDispatcher2.submitTaskDistribute(intEntity, isSync, isEntryIntegrate, ctx -> {
				ISSchemeDataCollectHelper.collectRpt(ctx, this);
			})) {
				refreshEntryEntity();
				getView().showSuccessNotification(
						ResManager.loadKDString("执行时间较长，已进入后台执行中。请查看具体日志以了解执行情况。", 
								"ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin", new Object[0]));
				hasShowMessage = true;
			}
		} catch (Exception e) {
			// Business errors show their own message; any other exception is logged and a generic
			// error shown, and the grid is refreshed in both cases.
			if (e instanceof KDBizException) {
				getView().showErrorNotification(e.getMessage());
			} else {
				logger.error("datacollect error", e);
				getView().showErrorNotification(
						ResManager.loadKDString("系统异常，请联系技术人员分析日志。", 
								"ISSchemeDataCollectPlugin2_52", "fi-bcm-formplugin", new Object[0]));
			}
			refreshEntryEntity();
			return;
		}
		// 获取选中行的方案和组织数据
		Map<Integer, List<Object>> map = null;
		try {
            // The log map is read before refreshEntryEntity deletes and rebuilds the rows, while
            // the selection still points at the rows that were collected.
            map = getlogMessageMap();
        } catch (Exception e) {
            logger.error(e);
        }
		refreshEntryEntity();
		if (isSync) {
			// The entry-integration result notes are shown only for synchronous runs that did not
			// already report a background run.
			if (!hasShowMessage && isEntryIntegrate) {
				if (isLG) {
					getView().showSuccessNotification(
							ResManager.loadKDString("采集完成，法人财报的分录集成功能仅支持location为PR的集成方案。", 
									"ISSchemeDataCollectPlugin2_22", "fi-bcm-formplugin", new Object[0]));
				} else {
					getView().showSuccessNotification(
							ResManager.loadKDString("当前体系为集团财报，集团财报只需选择任一组织的集成方案即可将所有组织的源日记账数据集成生成分录。", 
									"ISSchemeDataCollectPlugin2_23", "fi-bcm-formplugin", new Object[0]));
				}
			}
			// 写操作日志
			String doName = ResManager.loadKDString("执行采集", 
					"ISSchemeDataCollectPlugin2_25", "fi-bcm-formplugin", new Object[0]);
			String doSuccesss = ResManager.loadKDString("执行采集完成", 
					"ISSchemeDataCollectPlugin2_26", "fi-bcm-formplugin", new Object[0]);
			if (map != null) {
				printLogMessage(doName, map, doSuccesss);
			}
		} else {
			// The pending count covers every running or queued execution record, not only this
			// model's.
			QFilter collectStatusQFilter = new QFilter(entry_collectstatus, "in", new String[] {"2", "8"});
			DynamicObjectCollection executors = QueryServiceHelper.query("bcm_schemeexecuterec", "id", new QFilter[]{collectStatusQFilter});
			getView().showSuccessNotification(String.format(
					ResManager.loadKDString("异步采集中，请刷新日志查看采集进度，系统当前还有%s个任务待执行。", 
							"ISSchemeDataCollectPlugin2_55", "fi-bcm-formplugin", new Object[0]),
					executors.size()));
			String doName = ResManager.loadKDString("执行采集", 
					"ISSchemeDataCollectPlugin2_25", "fi-bcm-formplugin", new Object[0]);
			String doSuccesss = ResManager.loadKDString("执行采集完成", 
					"ISSchemeDataCollectPlugin2_26", "fi-bcm-formplugin", new Object[0]);
			if (map != null) {
				printLogMessage(doName, map, doSuccesss);
			}
		}
	}

	private void printLogMessage(String doName, Map<Integer, List<Object>> map, String doSuccesss) {
		Iterator<Map.Entry<Integer, List<Object>>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			List<Object> value = iterator.next().getValue();
			// Each value holds the org number, org name, scheme number and scheme name in that
			// order, and one log line per selected row is written as "orgNumber orgName
			// schemeNumber schemeName,done".
			String orgName = (String) value.get(0);
			String number = (String) value.get(1);
			String schemeNumber = (String) value.get(2);
			String schemeName = (String) value.get(3);
			OperationLogUtil.writeOperationLog(getView(), doName,
					orgName + " " + number + " " + schemeNumber + " " + schemeName + "," + doSuccesss,
					getModelId());
		}
	}

	/**
	 * 日志方法记录
	 * 
	 * @return
	 */
	private Map<Integer, List<Object>> getlogMessageMap() {
		// Keys run 0, 1, 2, … in selection order, and each value holds the org number, org name,
		// scheme number and scheme name of that row.
		int[] selectRows = getSelectedEntry();
		Map<Integer, List<Object>> map = new HashMap<>(16);
		List<Object> list = null;
		Integer i = 0;
		for (int selectRow : selectRows) {
			list = new ArrayList<>(10);
			DynamicObject entryentityData = getModel().getEntryRowEntity(ctl_entryentity, selectRow);
			list.add(entryentityData.getString("org.number"));
			list.add(entryentityData.getString("org.name"));
			list.add(entryentityData.getString("schemename.number"));
			list.add(entryentityData.getString("schemename.name"));
			map.put(i, list);
			i++;
		}
		return map;
	}

	private void actionCollectLog(Long exeId) {

		DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");

		IFormView mainPageView = this.getView().getMainView();
		if (mainPageView == null) {
			mainPageView = this.getView();
		}
		// Without an execution id, one log tab per main page is reused and activated if open.
		String pageId = "schemecollectlog" + mainPageView.getPageId();

		IFormView childView = mainPageView.getView(pageId);
		if (exeId != null) {
			// With an execution id the page id gets the current time in milliseconds, so each
			// row's log opens in its own tab.
			pageId = "schemecollectlog" + System.currentTimeMillis();
		}
		if (childView != null && exeId == null) {
			childView.activate();
			this.getView().sendFormAction(childView);
		} else {
			ListShowParameter parameter = new ListShowParameter();
			Map<String, Object> fmap = new HashMap<>();

			dealWhileFilterData(fmap);
			parameter.getCustomParams().putAll(fmap);
			parameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
			parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(),
					periodObj == null ? null : periodObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
					sceneObj == null ? null : sceneObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(),
					currencyObj == null ? null : currencyObj.getLong("id"));

			DynamicObjectCollection dyncol = this.getModel().getEntryEntity(ctl_entryentity);

			int[] selectedRows = getSelectedEntry();
			if (selectedRows != null && selectedRows.length > 0) {
				// Only the first selected row's scheme filters the log list.
				DynamicObject schemeObj = ((DynamicObject) dyncol.get(selectedRows[0])).getDynamicObject(entry_scheme);
				parameter.setCustomParam("scheme", schemeObj == null ? null : schemeObj.getLong("id"));
			}
			parameter.setBillFormId("bcm_isschemecollectlog");
			parameter.setPageId(pageId);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.getOpenStyle().setTargetKey("_submaintab_");
			parameter.setStatus(OperationStatus.EDIT);
			// exeId is null for the toolbar button and set for a hyperlink on a row.
			parameter.setCustomParam("exeId", exeId);
			IFormView appPageView = this.getView().getParentView();
			if (appPageView == null) {
				appPageView = this.getView();
			}
			appPageView.showForm(parameter);
			this.getView().sendFormAction(appPageView);
		}
	}

	private void actionRefresh() {
		// The tree is rebuilt first so the grid reads the refreshed focus node.
		refreshLeftTree(getModelId());
		refreshEntryEntity();
	}

	private void dealWhileFilterData(Map<String, Object> fmap) {

		EntryGrid teg = (EntryGrid) this.getControl(ctl_entryentity);
		int[] sRows = teg.getSelectRows();
		Set<String> temNumbers = new HashSet<>(16);
		// Scheme numbers of the selected rows go into a set, so repeats appear once.
		for (int i : sRows) {
			temNumbers.add(getModel().getEntryRowEntity(ctl_entryentity, i).getString("schemename.number"));
		}
		fmap.put("temNumbers", temNumbers);
	}

	/**
	 * 获取当前选中行
	 */
	private int[] getSelectedEntry() {
		EntryGrid teg = (EntryGrid) this.getControl(ctl_entryentity);
		return teg.getSelectRows();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Adds a model filter to this page's list query whenever a model is chosen.
		e.getQFilters().add(getFilter());
	}

	private QFilter getFilter() {
		QFilter qf = null;
		if (getModel().getValue("model") == null) {
			qf = new QFilter("2", "=", 1);
		} else {
			Long modelid = ((DynamicObject) getModel().getValue("model")).getLong("id");
			qf = new QFilter("model", "=", modelid);
		}
		return qf;
	}

	private QFilter getMembFilter() {
		QFilter qf = null;
		if (getModel().getValue("scenario") != null && getModel().getValue("year") != null
				&& getModel().getValue("period") != null && getModel().getValue("currency") != null) {

			// Execution-record filter on model, year, period, currency and scenario, built only
			// when all four dimension fields hold values.
			Long scenarioid = ((DynamicObject) getModel().getValue("model")).getLong("id");
			qf = new QFilter("model", "=", scenarioid);
			Long fyid = ((DynamicObject) getModel().getValue("year")).getLong("id");
			qf.and(new QFilter("fy", "=", fyid));
			Long periodid = ((DynamicObject) getModel().getValue("period")).getLong("id");
			qf.and(new QFilter("period", "=", periodid));
			Long currencyid = ((DynamicObject) getModel().getValue("currency")).getLong("id");
			qf.and(new QFilter("currency", "=", currencyid));

			Long scenarioId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
			qf.and(new QFilter("scenario", "=", scenarioId));

		} else {
			qf = new QFilter("2", "=", 1);
		}
		return qf;
	}

	private void refreshEntryEntity() {
		if (getModel().getValue("currency") != null) {
			// Running records untouched for 2 hours (7,200,000 ms) and queued ones untouched for
			// 30 × 60 × 60 × 1000 = 108,000,000 ms, that is 30 hours, are marked failed before the
			// grid reads them, so stale statuses do not block collection.
			long runningTime = 2 * 60 * 60 * 1000;
			String runningStatus = Integer.toString(CollectStatusEnum.RUNNING.getValue());
			String errorInfo = ResManager.loadKDString("集成服务已关闭或停止，任务执行失败。", 
					"ISSchemeDataCollectPlugin2_49", "fi-bcm-formplugin", new Object[0]);
			this.checkAndResetRecStatus(runningTime, runningStatus, errorInfo);
			long lineupTime = 30 * 60 * 60 * 1000;
			String collectStatus = Integer.toString(CollectStatusEnum.LINEUP.getValue());
			this.checkAndResetRecStatus(lineupTime, collectStatus, errorInfo);
		}
		// The grid is emptied first, so each early return below leaves an empty grid.
		getModel().deleteEntryData(ctl_entryentity);
		if (!this.validateConditionNoTip()) {
			return;
		}
		if (!this.valicateMembConditionNoTip()) {
			return;

		}
		TreeView tree = getCurrentTree();
		String focusNodeId = tree.getTreeState().getFocusNodeId();
		String rootNodeId = getPageCache().get(ROOT_NODE_ID);
		// Node "0" (the placeholder root), an empty focus or the tree's own root produce no rows.
		if ("0".equals(focusNodeId) || StringUtils.isEmpty(focusNodeId)) {
            return;
        }else if(focusNodeId.equals(rootNodeId)) {
		        return;
		}else{
		int count = 0;
		Table<Long, Long, DynamicObject> schemeOrgIdMaps = null;
		Long focusid = LongUtil.toLong(focusNodeId);
		// Builds a table of scheme id × org id, whose cells hold either the scheme row or the
		// matching execution record.
		if (isEntityTab()) {
			schemeOrgIdMaps = geneOrgEntity(focusid);
		} else {
			schemeOrgIdMaps = geneSchemeEntity(focusid);
		}
		// 方案根据情景对比过滤
		if (getModel().getValue("scenario") != null) {
			List<Long> schemeIds = new ArrayList<>(schemeOrgIdMaps.rowKeySet());
			String scenarioNum = ((DynamicObject) getModel().getValue("scenario")).getString("number");
			if (getModel().getValue("year") != null && getModel().getValue("period") != null) {
				String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
				String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
				// The scheme id list is filtered in place by scenario and date before the year and
				// period member maps are checked.
				IntegrationUtil.filterSchemeByScenarioAndDate(getModelId(), scenarioNum, periodNum, yearNum, schemeIds);
				Long yearDimId = ((DynamicObject) getModel().getValue("year")).getDynamicObject("dimension").getLong("id");
				Long periodDimId = ((DynamicObject) getModel().getValue("period")).getDynamicObject("dimension").getLong("id");

				// Year mapping: every scheme listed in p1 for this year or "*" is kept, minus
				// those listed in p2 for this year. The period step below applies the same rule to
				// what is left.
				Pair<Map<String, List<Long>>, Map<String, List<Long>>> yearMemberPair = IntegrationUtil
						.filterSingleMapMems(yearDimId, schemeIds, new ArrayList<String>() {
							{
								add(yearNum);
								add(ALL);
							}
						});

				// 从yearMemberPair.p1中去掉yearMemberPair.p2里当前年份的方案，期间同理
				Set<Long> set = new HashSet<>();
				yearMemberPair.p1.values().forEach(set::addAll);
				if (yearMemberPair.p2.get(yearNum) != null) {
                    set.removeAll(yearMemberPair.p2.get(yearNum));
                }

				Pair<Map<String, List<Long>>, Map<String, List<Long>>> periodMemberPair = IntegrationUtil
						.filterSingleMapMems(periodDimId, set, new ArrayList<String>() {
							{
                                add(periodNum);
                                add(ALL);
                            }
						});
				Set<Long> set1 = new HashSet<>();
				periodMemberPair.p1.values().forEach(set1::addAll);
				if (periodMemberPair.p2.get(periodNum) != null) {
                    set1.removeAll(periodMemberPair.p2.get(periodNum));
                }
				schemeIds = new ArrayList<>(set1);
			} else {

				Set<Long> scenarioSchemeIds = IntegrationUtil.filterSchemeByScenario(getModelId(), scenarioNum, schemeIds);
				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("id", "in", scenarioSchemeIds);
				qFBuilder.add("status", "=", "1");
				DynamicObjectCollection dynamics = QueryServiceHelper.query("bcm_isscheme",
						"id, number, effectivedate, expiringdate, versionnumber", qFBuilder.toArray(),
						"number asc, versionnumber desc");
				schemeIds.clear();
				for (DynamicObject dynamic : dynamics) {
					schemeIds.add(dynamic.getLong("id"));
				}
			}

			//根据之前的过滤判断之前方案是否被过滤，删掉不需要的赋值
			Set<Long> sidSet = filterByScenario(schemeIds, scenarioNum);
			// Keys are gathered as "schemeId_orgId" and removed after the loop, so the table is
			// not changed while its cell set is being iterated.
			List<String> needRemove = Lists.newArrayList();
			for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
				if (!sidSet.contains(cell.getRowKey())) {
					needRemove.add(Long.toString(cell.getRowKey()) + "_" + Long.toString(cell.getColumnKey()));
				}
			}
			for (String s : needRemove) {
				String[] idArray = s.split("_");
				schemeOrgIdMaps.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
			}
		}
		if (schemeOrgIdMaps.isEmpty()) {
            return;
        }
		// Organization display names cached by getOrgTree, looked up by organization number.
		Map<String, String> treeCacheMap = (Map<String, String>) ObjectSerialUtil
				.deSerializedBytes(getPageCache().get("treeCacheMap"));
		// Up to 100 rows are written through setValue on the model; larger sets are built directly
		// on the data entity and sent with a single updateView.
		if (schemeOrgIdMaps.size() <= 100) {
			if (!schemeOrgIdMaps.isEmpty()) {
                getModel().batchCreateNewEntryRow(ctl_entryentity, schemeOrgIdMaps.size());
            }
			DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id, number, name, versionnumber",
					new QFilter("id", "in", schemeOrgIdMaps.rowKeySet()).toArray());
			Map<Long, DynamicObject> schemeIdMap = schemes.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

			for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
				getModel().setValue("schemename", cell.getRowKey(), count);
				getModel().setValue("org", cell.getColumnKey(), count);
				String number = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", cell.getColumnKey()).getNumber();
				getModel().setValue("orgname", treeCacheMap.get(number), count);
				// Version shows one decimal, for example 1 gives "V1.0".
				getModel().setValue("versionnum", String.format("V%.1f", schemeIdMap.get(cell.getRowKey()).getBigDecimal("versionnumber").floatValue()),
						count);
				// 如果有执行数据,则拿出来执行数据
				DynamicObject excutor = cell.getValue();
				// A cell holds an execution record only when its entity type is the
				// execution-record entity; otherwise it is the scheme row and the row is shown as
				// pending.
				if (excutor != null && excutor.getDataEntityType().getName().equals("bcm_isschemeexecuterec")) {
					getModel().setValue(entry_collectstatus, excutor.get(entry_collectstatus), count);
					getModel().setValue("checkstatus", excutor.get(entry_checkstatus), count);
					getModel().setValue(entry_modifier, excutor.get(entry_modifier), count);
					getModel().setValue(entry_step, excutor.get(entry_step), count);
					getModel().setValue(entry_batch, excutor.get(entry_batch), count);
					Date startDate = ((Date) excutor.getDate("modifydate"));
					Date endDate = ((Date) excutor.getDate("endtime"));
					getModel().setValue("optimestr", ((Date) excutor.getDate("optime")), count);
					getModel().setValue(entry_exeip, ((String) excutor.getString("exeip")), count);
					getModel().setValue(entry_exeid, excutor.getLong("id"), count);
					// 拿到执行时间,因为后续会根据开始时间和当前时间之间的时间差判断如果配置最大执行时间的情况是否超时,所以设置此处选用自然开始时间
					getModel().setValue(entry_modifydate, startDate, count);
					getModel().setValue(entry_enddate, endDate, count);
					if (startDate != null && endDate != null) {
						Long spend = endDate.getTime() - startDate.getTime();
						// Duration is end time minus start time, formatted by calculate.
						StringBuffer sb = calculate(spend);
						getModel().setValue("spend", sb.toString(), count);
					}
				} else {
					// 没有执行记录时设置为待执行
					if (valicateMembConditionNoTip()) {
						getModel().setValue("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()), count);
						// Rows without an execution record show check status READY and collect
						// status 1, the same value reset writes back.
						getModel().setValue(entry_collectstatus, Integer.valueOf(1), count);
					}
				}
				count++;
			}
		} else {
			// 优化方案大于一百时,使用datamodel和pagecache直接赋值
			DynamicObject dataEntity = getModel().getDataEntity(true);
			DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ctl_entryentity);
			DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id, number, name, versionnumber",
					new QFilter("id", "in", schemeOrgIdMaps.rowKeySet()).toArray());
			DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, name",
					new QFilter("id", "in", schemeOrgIdMaps.columnKeySet()).toArray());
			Map<Long, DynamicObject> schemeIdMap = schemes.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			Map<Long, DynamicObject> orgIdMap = orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			// Both maps are built from the same org rows, keyed by id.
			Map<Long, DynamicObject> orgCodeMap = orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
				DynamicObject addNew = dynamicObjectCollection.addNew();
				MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_isscheme");
				DynamicObject schemeName = new DynamicObject(dataEntityType);
				schemeName.set("id", schemeIdMap.get(cell.getRowKey()).getLong("id"));
				schemeName.set("number", schemeIdMap.get(cell.getRowKey()).getString("number"));
				schemeName.set("name", schemeIdMap.get(cell.getRowKey()).getString("name"));
				schemeName.set("versionnumber", schemeIdMap.get(cell.getRowKey()).getString("versionnumber"));
				addNew.set(entry_scheme, schemeName);
				String number = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", cell.getColumnKey()).getNumber();
				addNew.set("orgname", treeCacheMap.get(number));
				DynamicObject orgName = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_entitymembertree"));
				orgName.set("id", orgIdMap.get(cell.getColumnKey()).getLong("id"));
				orgName.set("number", orgIdMap.get(cell.getColumnKey()).getString("number"));
				orgName.set("name", orgIdMap.get(cell.getColumnKey()).getString("name"));
				addNew.set("org", orgName);
				addNew.set("versionnum", String.format("V%.1f", schemeIdMap.get(cell.getRowKey()).getBigDecimal("versionnumber").floatValue()));
				// 如果有执行数据,则拿出来执行数据
				DynamicObject excutor = cell.getValue();
				if (excutor != null && excutor.getDataEntityType().getName().equals("bcm_isschemeexecuterec")) {
					addNew.set("checkstatus", excutor.get(entry_checkstatus));
					addNew.set(entry_collectstatus, excutor.get(entry_collectstatus));
					addNew.set(entry_modifier, excutor.get(entry_modifier));
					Date startDate = (Date) excutor.getDate("modifydate");
					Date endDate = (Date) excutor.getDate("endtime");
					addNew.set(entry_optime, ((Date) excutor.getDate("optime")));
					addNew.set(entry_exeip, ((String) excutor.getString("exeip")));
					addNew.set(entry_exeid, excutor.getLong("id"));
					// 拿到执行时间,因为后续会根据开始时间和当前时间之间的时间差判断如果配置最大执行时间的情况是否超时,所以设置此处选用自然开始时间
					addNew.set(entry_modifydate, startDate);
					addNew.set(entry_enddate, endDate);
					addNew.set(entry_step, excutor.get(entry_step));
					addNew.set(entry_batch, excutor.get(entry_batch));
					if (startDate != null && endDate != null) {
						Long spend = endDate.getTime() - startDate.getTime();
						StringBuffer sb = calculate(spend);
						addNew.set("spend", sb.toString());
					}
				} else {
					// 没有执行记录时设置为待执行
					if (valicateMembConditionNoTip()) {
						addNew.set("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()));
						addNew.set(entry_collectstatus, Integer.valueOf(1));
					}
				}
			}
			// Rows added directly to the data entity reach the client only through this
			// updateView.
			getView().updateView(ctl_entryentity);
		}
		if (isEntityTab()) {
			// Organization columns are shown on the org tab.
			getView().setVisible(true, entry_org, "orgnumber");
		}
		}
	}
	private void checkAndResetRecStatus(long overTime, String collectStatus, String errorInfo) {
		QFilter modelFilter = new QFilter("model", "=", getModelId());
		QFilter statusFilter = new QFilter(entry_collectstatus, "=", collectStatus);
		// Loads every record of the model in the given status. Records whose modifydate is at
		// least overTime ago are reset; for example with overTime 7,200,000 a record modified 3
		// hours ago (10,800,000 ms) is reset, and one without modifydate never is.
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
			"id, org, scheme, model, fy, period, collectstatus, modifydate, modifier, endtime,scenario",
			new QFilter[] { modelFilter, statusFilter });
		List<DynamicObject> needResetRecs = new ArrayList<DynamicObject>();
		for (DynamicObject dynObj : dynObjs) {
			if (dynObj.getDate("modifydate") != null) {
				long startTime = dynObj.getDate("modifydate").getTime();
				long spend = new Date().getTime() - startTime;
				if (overTime <= spend) {
					needResetRecs.add(dynObj);
				}
			}
		}

		// 重置记录状态为采集失败
		for (DynamicObject dynObj : needResetRecs) {
			// A reset record becomes FAIL with its end time set to its modifydate, so its shown
			// duration stops at the moment it was last touched.
			dynObj.set(entry_collectstatus, CollectStatusEnum.FAIL.getValue());
			dynObj.set(entry_modifydate, dynObj.getDate(entry_modifydate) == null ? new Date() : dynObj.getDate(entry_modifydate));
			dynObj.set("endtime", dynObj.getDate(entry_modifydate));
		}
		OperateOption op = OperateOption.create();
		// updateModifyDate is set to "false" in the save options, so the save is meant to leave
		// modifydate as it was.
		op.setVariableValue("updateModifyDate", "false");
		SaveServiceHelper.save(needResetRecs.toArray(new DynamicObject[]{}),op);
		// 写错误日志
		writeExecuteLogs(needResetRecs.toArray(new DynamicObject[] {}), errorInfo);
	}
	
	private void writeExecuteLogs(DynamicObject[] recDyns, String errorMsg) {
        List<DynamicObject> logs = new ArrayList<DynamicObject>(10);
        for (DynamicObject recDyn : recDyns) {
            // Each log gets a fresh global id, the record's model, year, period and scenario, and
            // the page's currency.
            DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", recDyn.getDynamicObject("model").getLong("id"));
            dyObj.set("fy", recDyn.getDynamicObject("fy").getLong("id"));
            dyObj.set("period", recDyn.getDynamicObject("period").getLong("id"));
            dyObj.set("scenario", recDyn.getDynamicObject("scenario").getLong("id"));
            dyObj.set("currency", ((DynamicObject)getModel().getValue("currency")).getLong("id"));
            // Org and scheme take the org_id and scheme_id values when non-zero and fall back to
            // the org and scheme values otherwise.
            dyObj.set("org", recDyn.getLong("org_id") == 0 ? recDyn.getLong("org") : recDyn.getLong("org_id"));
            dyObj.set("scheme", recDyn.getLong("scheme_id") == 0 ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id"));
            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            dyObj.set("error", errorMsg);
            dyObj.set("result", " ");
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", recDyn.getLong("id"));
            dyObj.set("step", "A");
            logs.add(dyObj);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[]{}));
    }

	private Set<Long> filterByScenario(List<Long> schemeIds, String scenarioNum) {
		Set<Long> result = new HashSet<>();
		Long dimId = MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.SCENARIO.getNumber());
		// p1 holds the single-dimension map ids for the scenario dimension and p2 feeds the
		// public-mapping lookup.
		Pair<Set<Long>, Map<Long, Long>> dimAndSetPair = IntegrationUtil.getDimAndSetPair(schemeIds, dimId);
		//过滤出单维表和公共对照表
		QFBuilder qfb = new QFBuilder();
		qfb.add("schemeid", "in", schemeIds);
		qfb.add("dimmapid", "in", dimAndSetPair.p1);
		List<String> scenarioNumList = new ArrayList<>();
		scenarioNumList.add(scenarioNum);
		scenarioNumList.add("*");
		// Single-map rows count when their target member is the chosen scenario or "*".
		qfb.add("targmembnumber", "in", scenarioNumList);
		DynamicObjectCollection singMaps = QueryServiceHelper.query("bcm_issinglemap",
				"schemeid,dimmapid, srcmembnumber,targmembnumber",
				qfb.toArray());
		List<DynamicObject> loadAll=new ArrayList<>(16);
		loadAll.addAll(singMaps);
		// Public mapping rows for the same targets are added before the scheme ids are collected.
		IntegrationUtil.addPubMapping(loadAll, dimAndSetPair.p2, scenarioNumList, DimTypesEnum.SCENARIO.getNumber());
		loadAll.forEach(item -> {
			result.add(item.getLong("schemeid"));
		});
		//查询维度映射
		qfb.clear();
		qfb.add("scheme", "in", schemeIds);
		// Also counts schemes whose dimension map has the scenario as its default target member,
		// so the result is the union of both sources.
		qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "=", scenarioNum);
		DynamicObjectCollection dimMaps = QueryServiceHelper.query("bcm_isdimmap", "id,scheme", qfb.toArray());
		dimMaps.forEach(item -> {
			result.add(item.getLong("scheme"));
		});
		return result;
	}

	public StringBuffer calculate(Long spend) {
		// Splits milliseconds into hours, minutes, seconds and milliseconds and skips zero parts.
		// For example 3,725,500 ms gives 500 ms, 3725 % 60 = 5 s, 62 % 60 = 2 min and 1 hour. A
		// zero duration gives "0 秒".
		long mi = spend % 1000;
		long se = spend / 1000 % 60;
		long min = spend / 1000 / 60 % 60;
		long hour = spend / 1000 / 60 / 60;
		StringBuffer sb = new StringBuffer();
		if (hour > 0) {
			sb.append(hour).append(ResManager.loadKDString(" 小时 ", "ISSchemeDataCollectPlugin2_30", "fi-bcm-formplugin", new Object[0]));
		}
		if (min > 0) {
			sb.append(min).append(ResManager.loadKDString(" 分钟 ", "ISSchemeDataCollectPlugin2_31", "fi-bcm-formplugin", new Object[0]));
		}
		if (se > 0) {
			sb.append(se).append(ResManager.loadKDString(" 秒 ", "ISSchemeDataCollectPlugin2_32", "fi-bcm-formplugin", new Object[0]));
		}
		if (mi > 0) {
			sb.append(mi).append(ResManager.loadKDString(" 毫秒 ", "ISSchemeDataCollectPlugin2_33", "fi-bcm-formplugin", new Object[0]));
		}
		if(StringUtils.isEmpty(sb.toString())){
			sb.append(ResManager.loadKDString("0 秒", "ISSchemeDataCollectPlugin2_34", "fi-bcm-formplugin", new Object[0]));
		}
		return sb;
	}

	private Table<Long, Long, DynamicObject> geneOrgEntity(Long focusNodeId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(getFilter());
		// Assignments count only for enabled schemes in type-1 catalogs, whose target number is
		// NG, without DI schemes the user lacks permission for.
		qfBuilder.add(QFilter.of("scheme.enable = ?", true));
		qfBuilder.add(QFilter.of("scheme.templatecatalog.type = ?", "1"));
		// 过滤当前用户无权限的DI方案
		qfBuilder.add(new QFilter("scheme.id", "not in",
                DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId())));
		qfBuilder.add(QFilter.of("scheme.istarg.number = ?", "NG"));
		String selectProperties = "scheme,entity.id,entity.number,property,propertyvalue,"
				+ "propertyvalue.id,propertyvalue.number,range,applytype";
		// Ordering by applytype descending puts "0" rows after those with higher values within
		// each scheme, so the removals at applytype "0" are applied after the additions.
		DynamicObjectCollection schemeAssignEntitys = QueryServiceHelper.query("bcm_isschemeassignentity",
				selectProperties, qfBuilder.toArray(), "scheme,applytype desc");
		Table<Long, Long, DynamicObject> schemeOrgIdMaps =  HashBasedTable.create();
		DynamicObject orgTemp = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,isleaf,dimension",
                new QFilter[] { new QFilter("id", "=",focusNodeId) });
		boolean allSub = (boolean) this.getModel().getValue("allsub");
		Map<String, Long> orgRangeId = new HashMap<>(16);
		Set<String> shareOrgs = new HashSet<>(16);
		// With all-sub on a non-leaf organization, the whole subtree of the organization tree is
		// walked to collect numbers, ids and non-storage (shared) members.
		if (!orgTemp.getBoolean("isleaf") && allSub) {
			AbstractTreeNode<Object> root = getOrgTree(getModelId(), getPageCache().get(CACHE_SHOW_ORG_TYPE));
			ITreeNode<Object> treeNode = root.getTreeNode(Long.toString(focusNodeId), 999);
			handleALLNodes(treeNode, orgRangeId, shareOrgs);
		}
        orgRangeId.put(orgTemp.getString("number"), orgTemp.getLong("id"));
        // A lone focused organization is also treated as shared, so reSetShareOrgs can replace its
        // id with the storage member of the same number.
        if (orgRangeId.size() == 1) {
			shareOrgs.add(orgTemp.getString("number"));
        }
			reSetShareOrgs(orgRangeId, shareOrgs);
		List<String> orgNums = new ArrayList<>(orgRangeId.keySet());
		orgNums.add(ALL);
		List<Long> schemes=new ArrayList<>(schemeAssignEntitys.size());
		schemeAssignEntitys.forEach(s->schemes.add(s.getLong("scheme")));
		// Entity mappings for the collected organization numbers plus "*", used to check each
		// scheme against each organization.
		Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair 
			= IntegrationUtil.filterSingleMapMems(orgTemp.getLong("dimension"), schemes, orgNums);
		// 逐条解析各个范围设置，并存入keep&remove的集合中
		for (DynamicObject schemeAssign : schemeAssignEntitys) {
			Long entity = schemeAssign.getLong("entity.id");
			Long mId = 0L;
			String mnumber = null;
			boolean isCustom = false;
			if (entity == 0L) {
				isCustom = true;
				Long propertyvalue = schemeAssign.getLong("propertyvalue.id");
				// An assignment without an entity uses the custom property value member, and is
				// skipped when that is also empty.
				if (propertyvalue == 0L) {
					continue;
				}
				mId = propertyvalue;
				mnumber = schemeAssign.getString("propertyvalue.number");
			} else {
				mId = entity;
				mnumber = schemeAssign.getString("entity.number");
			}
			MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
            RangeEnum.getRangeByVal(schemeAssign.getInt("range")),isCustom,getModelId());
			String applytype = schemeAssign.getString("applytype");
			Long schemeid = schemeAssign.getLong("scheme");
			// The scheme row is queried once per assignment row and becomes the cell value.
			DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id, number, name",
					new QFilter[] { new QFilter("id", "=", schemeid) });
			rangItem.matchItems(c -> {
				if (orgRangeId.containsKey(c.number) && schemeid != 0L) {
					// A matched organization counts only if the scheme is mapped for its number or
					// "*" (p1) and not listed in p2 for that number. Applytype "0" then removes
					// the cell, any other value adds it.
					if (((orgMember2Pair.p1.get(c.number) != null && orgMember2Pair.p1.get(c.number).contains(schemeid))
							|| (orgMember2Pair.p1.get(ALL) != null && orgMember2Pair.p1.get(ALL).contains(schemeid)))
							&& (orgMember2Pair.p2.get(c.number) == null
									|| !orgMember2Pair.p2.get(c.number).contains(schemeid))) {
						if ("0".equals(applytype)) {
							schemeOrgIdMaps.remove(schemeid, orgRangeId.get(c.number));
						} else {
							schemeOrgIdMaps.put(schemeid, orgRangeId.get(c.number), scheme);
						}
					}
				}
			});
		}
		// 合并执行分录，赋值
		selectProperties = "scheme,org,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";
		qfBuilder.clear();
		// Execution records with the current dimensions replace the scheme row only in cells that
		// already exist, so a record never adds a row.
		qfBuilder.add(getMembFilter());
		qfBuilder.add(new QFilter("scheme", "in", schemeOrgIdMaps.rowKeySet()));
		qfBuilder.add(new QFilter("org", "in", schemeOrgIdMaps.columnKeySet()));
		DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", selectProperties,
				qfBuilder.toArray());
		for (DynamicObject excutor : excutors) {
			Long schemeId = excutor.getLong("scheme.id");
			Long orgId = excutor.getLong("org.id");
			if (schemeOrgIdMaps.contains(schemeId, orgId)) {
				schemeOrgIdMaps.put(schemeId, orgId, excutor);
			}
		}
		return schemeOrgIdMaps;
	}

	private void reSetShareOrgs(Map<String, Long> orgRangeId, Set<String> shareOrgs) {
		if (shareOrgs.size() > 0) {
			// Looks up storage-type members with the shared numbers and writes their ids over the
			// map entries, for example shared "A01" id 500 becomes storage "A01" id 100.
			QFBuilder qfBuilder1 = new QFBuilder("model", "=", getModelId());
            qfBuilder1.add("number", "in", shareOrgs);
            qfBuilder1.add("storagetype", "in", StorageTypeEnum.STORAGE.index);

			DynamicObjectCollection baseOrgs = QueryServiceHelper.query("bcm_entitymembertree",
                        "id,number", qfBuilder1.toArray());
				baseOrgs.stream().forEach(d -> orgRangeId.put(d.getString("number"), d.getLong("id")));
		}
	}

	private void handleALLNodes(ITreeNode<Object> node, Map<String, Long> orgRangeId, Set<String> shareOrgs) {
		OrgTreeNode orgNode = (OrgTreeNode) node;
		// Every node is recorded by number, and nodes whose storage type is not STORAGE are also
		// noted as shared, depth first down the whole subtree.
		orgRangeId.put(((OrgTreeNode) node).getNumber(), LongUtil.toLong(node.getId()));
		if (!StorageTypeEnum.STORAGE.index.equals(orgNode.getStoragetype())) {
			shareOrgs.add(orgNode.getNumber());
		}
		if (!node.isLeaf()) {
			node.getChildren().forEach(children -> {
				handleALLNodes(children, orgRangeId, shareOrgs);
			});
		}
	}

	private Table<Long, Long, DynamicObject> geneSchemeEntity(Long focusNodeId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(getFilter());
		// The focused node is treated as a catalog; when it has no schemes, it is taken to be a
		// scheme node and its own id is used as the scheme.
		QFilter qf = new QFilter("templatecatalog", "=", focusNodeId);
		// 过滤当前用户无权限的DI方案
		qf.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
		DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id",
				new QFilter[] { getFilter(), qf });
		if (schemes != null && schemes.size() > 0) {
			List<Long> schemeids = new ArrayList<>(schemes.size());
			for (DynamicObject scheme : schemes) {
				schemeids.add(scheme.getLong("id"));
			}
			qfBuilder.add("scheme", "in", schemeids);
		} else {
			qfBuilder.add(QFilter.of("scheme = ?", focusNodeId));
		}
		String selectProperties = "scheme,scheme.number,entity,entity.number,property,propertyvalue,"
				+ "propertyvalue.id,propertyvalue.number,range,applytype";
		DynamicObjectCollection schemeAssignEntitys = QueryServiceHelper.query("bcm_isschemeassignentity",
				selectProperties, qfBuilder.toArray(), "scheme, applytype desc");

		// 收集组织树上的全部组织
		Map<String, Long> orgRangeId = new HashMap<>();
		Set<String> shareOrgs = new HashSet<>(16);
		// All organizations of the full organization tree are candidates, since a scheme can be
		// assigned anywhere.
		AbstractTreeNode<Object> root = getOrgTree(getModelId(), getPageCache().get(CACHE_SHOW_ORG_TYPE));
		handleALLNodes(root, orgRangeId, shareOrgs);
		reSetShareOrgs(orgRangeId, shareOrgs);
		Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
		// The alias exists because schemeOrgIdMaps is reassigned later, and a lambda may only
		// capture an effectively final variable.
		Table<Long, Long, DynamicObject> tempSchemeOrgIdMaps = schemeOrgIdMaps;
		// 逐条解析各个范围设置，并存入keep&remove的集合中
		for (DynamicObject schemeAssign : schemeAssignEntitys) {
			Long entity = schemeAssign.getLong("entity");
			Long schemeId = schemeAssign.getLong("scheme");

			// Assignment rows without a scheme are skipped.
			if (schemeId == 0L) {
				continue;
			}

			Long mId = 0L;
			String mnumber = null;
			boolean isCustom = false;
			if (entity == 0L) {
				isCustom = true;
				mId = schemeAssign.getLong("propertyvalue.id");
				mnumber = schemeAssign.getString("propertyvalue.number");
			} else {
				mId = entity;
				mnumber = schemeAssign.getString("entity.number");
			}

			MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
					RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, getModelId());
			String applytype = schemeAssign.getString("applytype");

			DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id, number, name",
					new QFilter[] { new QFilter("id", "=", schemeId) });

			// Unlike the org view, no entity-mapping check happens inside the range match; it is
			// applied to the whole table afterwards.
			rangItem.matchItems(c -> {
				if (orgRangeId.containsKey(c.number)) {
					if ("0".equals(applytype)) {
						tempSchemeOrgIdMaps.remove(schemeId, orgRangeId.get(c.number));
					} else {
						tempSchemeOrgIdMaps.put(schemeId, orgRangeId.get(c.number), scheme);
					}
				}
			});
		}
		// Organization id → number for the ids present in the table; on duplicate ids the first
		// number wins.
		Map<Long, String> shareOrg = orgRangeId.entrySet().stream().filter(o -> tempSchemeOrgIdMaps.columnKeySet().contains(o.getValue()))
				.collect(Collectors.toMap(k -> k.getValue(),
						v -> v.getKey(), (v1, v2) -> v1));
		List<String> orgNums = new ArrayList<>(shareOrg.values());
		orgNums.add(ALL);
		
		List<Long> schemeIds = schemeAssignEntitys.stream()
				.map(s->s.getLong("scheme"))
				.collect(Collectors.toList());
		Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair 
			= IntegrationUtil.filterSingleMapMems(
				MemberReader.getDimensionIdByNum(getModelId(),DimTypesEnum.ENTITY.getNumber()), 
				schemeIds, orgNums);
		Table<Long, Long, DynamicObject> result = HashBasedTable.create();
		// Keeps a cell when its scheme is mapped for the organization's number or "*" and not
		// listed in p2 for that number.
		for (Table.Cell<Long, Long, DynamicObject> c : schemeOrgIdMaps.cellSet()) {
			String orgNum = shareOrg.get(c.getColumnKey());
			if (((orgMember2Pair.p1.get(orgNum) != null && orgMember2Pair.p1.get(orgNum).contains(c.getRowKey()))
					|| (orgMember2Pair.p1.get(ALL) != null && orgMember2Pair.p1.get(ALL).contains(c.getRowKey())))
					&& (orgMember2Pair.p2.get(orgNum) == null || !orgMember2Pair.p2.get(orgNum).contains(c.getRowKey()))) {
				result.put(c.getRowKey(), c.getColumnKey(), c.getValue());
			}
		}
		schemeOrgIdMaps = result;
		// 合并执行分录，赋值
		selectProperties = "org, scheme,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";
		qfBuilder.clear();
		qfBuilder.add(getMembFilter());
		// Execution records replace cells only for pairs that passed the filters above.
		qfBuilder.add(new QFilter("scheme", "in", schemeOrgIdMaps.rowKeySet()));
		qfBuilder.add(new QFilter("org", "in", schemeOrgIdMaps.columnKeySet()));
		DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", selectProperties,
				qfBuilder.toArray());
		for (DynamicObject excutor : excutors) {
			Long schemeId = excutor.getLong("scheme.id");
			Long orgId = excutor.getLong("org.id");
			if (schemeOrgIdMaps.contains(schemeId, orgId)) {
				schemeOrgIdMaps.put(schemeId, orgId, excutor);
			}
		}
		return schemeOrgIdMaps;
	}

	private boolean validateConditionNoTip() {
		// Only the model is needed for the grid to be built at all.
		if (getModel().getValue("model") == null) {
			return false;
		}
		return true;
	}

	private boolean valicateMembConditionNoTip() {
		// All four dimension fields must hold values before the grid shows any rows.
		if (getModel().getValue("scenario") == null || getModel().getValue("year") == null
				|| getModel().getValue("period") == null || getModel().getValue("currency") == null) {
			return false;
		}
		return true;
	}

	private boolean validate() {
		// Fields are checked in the order model, scenario, year, period, currency, and only the
		// first missing one is reported.
		if (getModel().getValue("model") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择体系。", 
					"ISSchemeDataCollectPlugin2_35", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (getModel().getValue("scenario") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择情景。", 
					"ISSchemeDataCollectPlugin2_36", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (getModel().getValue("year") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择财年。", 
					"ISSchemeDataCollectPlugin2_10", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (getModel().getValue("period") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择期间。", 
					"ISSchemeDataCollectPlugin2_11", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (getModel().getValue("currency") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择币种。", 
					"ISSchemeDataCollectPlugin2_37", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	private void showForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("modelId", getModelId());
		formShowParameter.setFormId("bcm_batchintegrate");

		// The batch form's close comes back as "batchconfirm", which restarts doCollect with the
		// chosen batches.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchconfirm"));
		getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Batch names come back comma-separated with blanks dropped, for example "B1,,B2" gives
		// {B1, B2}, and doCollect runs all its checks again with them.
		if (actionId.equals("batchconfirm")) {
			if (returnData == null) {
				getView().showTipNotification(
						ResManager.loadKDString("未选择批次信息，无法执行数据采集", 
								"ISSchemeDataCollectPlugin2_38", "fi-bcm-formplugin", new Object[0]));
				return;
			} else {
				Set<String> batchName = new HashSet<>();
				for (String s : ((String) returnData).split(",")) {
					if (StringUtils.isNotEmpty(s)) {
						batchName.add(s);
					}
				}
				doCollect(true, false, batchName);
			}
		}
		if (actionId.equals("taskcloseback")) {
			refreshLeftTree(getModelId());
			refreshEntryEntity();
		}
		if (actionId.equals("bcm_acquisitionmode")) {
			// Cancelling the mode dialog drops any chosen template; the other collect parameters
			// stay cached until the next attempt overwrites them.
			if (returnData == Boolean.FALSE || returnData == null) {
				getPageCache().remove("template");
				return;
			}
			Boolean isSync = Boolean.TRUE;
			Map<String, Object> dataMap = (Map<String, Object>) returnData;
			Integer modeType = (Integer) dataMap.get("modeType");
			// Mode 1 means synchronous, 2 background, and any other value stays synchronous; the
			// cached isSync flag is not used on this path.
			if (modeType == 1) {
				isSync = Boolean.TRUE;
			} else if (modeType == 2) {
				isSync = Boolean.FALSE;
			}
			IPageCache pageCache = getPageCache();
			boolean isEntryIntegrate = Boolean.parseBoolean(pageCache.get("isEntryIntegrate"));
			String batchNameStr = pageCache.get("batchName");
			Set<String> batchName = batchNameStr == null ? null : (Set<String>) ObjectSerialUtil.deSerializedBytes(batchNameStr);
			// Cached parameters are cleared before collect runs, so a retry cannot reuse stale
			// batches.
			removeCollectParamCache();
			String template = pageCache.get("template");
			List<Long> selectTemplate = template == null ? null : (List<Long>) ObjectSerialUtil.deSerializedBytes(template);
			pageCache.remove("template");
			// Collects the rows selected now, not a copy taken when the dialogs opened.
			DynamicObjectCollection selectRowsData = getSelectRowsData();
			collect(isSync,isEntryIntegrate,batchName,selectTemplate,selectRowsData);
		}
		if ("bcm_templateselect".equals(actionId) && returnData != null) {
			// The chosen templates are cached and the mode dialog opened; a cancelled template
			// dialog returns null and nothing happens.
			getPageCache().put("template", ObjectSerialUtil.toByteSerialized(returnData));
			showAcquisitionModeForm();
		}
		if ("taskcloseback".equals(actionId)) {
			taskCloseBack(returnData);
		}
	}
	private void taskCloseBack(Object returnData) {
		 // Returned data is a map whose "taskinfo" is a JSON string whose "data" is another JSON
		 // string; a "msg" there shows the background-run message.
		 Map<String, Object> returnMap = (Map<String, Object>) returnData;
		 if(returnMap != null) {
			 String taskinfoStr = (String)returnMap.get("taskinfo");
			 if(taskinfoStr != null) {
				Map<String, Object> taskinfoMap = (Map<String, Object>)JSONObject.parseObject(taskinfoStr, Map.class);
				String dataMapStr = (String)taskinfoMap.get("data");
				if(dataMapStr != null) {
					Map<String, Object> dataMap = (Map<String, Object>)JSONObject.parseObject(dataMapStr, Map.class);
					if(dataMap.get("msg") != null) {
						getView().showSuccessNotification(
								ResManager.loadKDString("执行时间较长，已进入后台执行中。请查看具体日志以了解执行情况。", 
										"ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin", new Object[0]));
					}
				}	 		
			 }
		 }
		// The grid is refreshed whether or not any task info came back.
		refreshEntryEntity();
		}
	private boolean existMiddleScheme() {
		int[] selectedRows = getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
			return false;
		}
		DynamicObjectCollection dyncol = getModel().getEntryEntity(ctl_entryentity);
		DynamicObjectCollection col = new DynamicObjectCollection();
		for (int row : selectedRows) {
			col.add(dyncol.get(row));
		}
		for (DynamicObject row : col) {
			DynamicObject scheme = row.getDynamicObject("schemename");
			// Selected rows whose scheme source number is MIDLIB need a batch choice first.
			if ("MIDLIB".equals(scheme.getString("issrc.number"))) {
				return true;
			}
		}
		return false;
	}

	private void batchClearData() {
		if (!validate()) {
			return;
		}
		// 获取选中的节点
		TreeView orgTree = getControl(treeview_entity);
		// Clearing always uses the organization tree's focus, whatever the current tab.
		Map<String, Object> node = orgTree.getTreeState().getFocusNode();
		String orgId = node.get("id").toString();
		if (StringUtils.isEmpty(orgId)) {
			throw new KDBizException(ResManager.loadKDString("请选择组织。", 
					"ISSchemeDataCollectPlugin2_39", "fi-bcm-formplugin", new Object[0]));
		}
		Map<String, Set<String>> curr_org = new HashMap<>(16);
		boolean allChild = (boolean) getModel().getValue("allsub");
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgId), "bcm_entitymembertree");
		// With all-sub, only leaf members in the same consolidation scheme at or under the
		// organization's longnumber are cleared; without it, a non-leaf organization is refused.
		if (allChild) {
			QFBuilder builder = new QFBuilder("model", "=", model.getLong("id"));
			builder.add("cslscheme", "=", ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"));
			builder.add(new QFilter("longnumber", "like", org.getString("longnumber") + "!" + "%")
					.or(new QFilter("longnumber", "=", org.getString("longnumber"))));
			builder.add("isleaf", "=", true);
			DynamicObject[] children = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,currency",
					builder.toArray());
			for (DynamicObject dot : children) {
				addEntry2Map(curr_org, dot);
			}
		} else {
			if (!org.getBoolean("isleaf")) {
				throw new KDBizException(
						ResManager.loadKDString("不可清除合并节点的数据。", 
								"ISSchemeDataCollectPlugin2_40", "fi-bcm-formplugin", new Object[0]));
			}
			addEntry2Map(curr_org, org);
		}
		String currency = ((DynamicObject) getModel().getValue("currency")).getString("number");
		// With page currency EC, one script runs per organization currency, for example A (CNY)
		// and B (USD) give two scripts, one per currency. With any other page currency, a single
		// script covers every organization with that currency.
		if (currency.equals("EC")) {
			for (Map.Entry<String, Set<String>> key : curr_org.entrySet()) {
				if (!key.getValue().isEmpty()) {
					runClearScript(model.getString("number"), model.getLong("id"), key.getValue(), key.getKey());
				}
			}
		} else {
			Set<String> orgNums = new HashSet<>(16);
			for (Map.Entry<String, Set<String>> entry : curr_org.entrySet()) {
				orgNums.addAll(entry.getValue());
			}
			if (!orgNums.isEmpty()) {
				runClearScript(model.getString("number"), model.getLong("id"), orgNums, currency);
			}
		}
		if (allChild) {
			// With all-sub the message notes that merge nodes were not cleared, since only leaves
			// were selected.
			getView().showSuccessNotification(
					ResManager.loadKDString("清除成功，合并节点的数据不会被清除。", 
							"ISSchemeDataCollectPlugin2_41", "fi-bcm-formplugin", new Object[0]));
		} else {
			getView().showSuccessNotification(
					ResManager.loadKDString("清除成功。", 
							"ISSchemeDataCollectPlugin2_42", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private Map<String, Set<String>> getResolveParam(Long modelId) {
		// Fixed members Process IRpt and AuditTrail EntityInput, plus the chosen scenario, year
		// and period numbers.
		Map<String, Set<String>> resolveParams = new HashMap<>(16);
		addDimenInfo2ResolveParam(resolveParams, "Process", "IRpt");
		addDimenInfo2ResolveParam(resolveParams, "AuditTrail", "EntityInput");
		addDimenInfo2ResolveParam(resolveParams, "Scenario",
				((DynamicObject) getModel().getValue("scenario")).getString("number"));
		addDimenInfo2ResolveParam(resolveParams, "Year",
				((DynamicObject) getModel().getValue("year")).getString("number"));
		addDimenInfo2ResolveParam(resolveParams, "Period",
				((DynamicObject) getModel().getValue("period")).getString("number"));
		return resolveParams;
	}

	private void addScope2RunScript(Map<String, Set<String>> resolveParams, RunScriptBuilder run) {
		// The first map entry, which follows HashMap iteration order, becomes the expression
		// dimension and every other entry becomes a dimension scope; each member of the first
		// entry gets a "V(dim, member) = null" expression.
		Map.Entry<String, Set<String>> scope = resolveParams.entrySet().iterator().next();
		String dimennum = scope.getKey();
		resolveParams.forEach((key, dimmemnums) -> {
			if (!key.equalsIgnoreCase(scope.getKey())) {
				run.addDimensionScope(key, dimmemnums.toArray(new String[] {}));
			}
		});
		scope.getValue().forEach(dim -> {
			run.appendV(PairList.newWithParam(dimennum, dim));
			run.appendEqualSign();
			run.appendStr(null);
			run.endRunExpress();
		});
	}

	private void addDimenInfo2ResolveParam(Map<String, Set<String>> resolveParams, String dimenNum,
			String... memberNums) {
		// Replaces any members already stored for that dimension.
		Set<String> members = new HashSet<>(Arrays.asList(memberNums));
		resolveParams.put(dimenNum, members);
	}

	private void addEntry2Map(Map<String, Set<String>> curr_org, DynamicObject dot) {
		// The "Entity" top member is never cleared; other members are grouped by their currency
		// number.
		if (!"Entity".equals(dot.getString("number"))) {
			String currency = dot.getString("currency.number");
			curr_org.computeIfAbsent(currency, k -> {
				return new HashSet<>(16);
			});
			Set<String> orgNums = curr_org.get(currency);
			orgNums.add(dot.getString("number"));
		}
	}

	/*
	 * 按组织、币种及当前维度成员生成清除脚本并执行
	 */
	private void runClearScript(String modelNum, Long modelId, Set<String> orgNums, String currency) {
		// Builds one script for these organizations and currency over the chosen scenario, year,
		// period and fixed process and audit-trail members, then runs it.
		RunScriptBuilder run = new RunScriptBuilder(modelNum);
		Map<String, Set<String>> resolveParams = getResolveParam(modelId);
		resolveParams.put("Entity", orgNums);
		addDimenInfo2ResolveParam(resolveParams, "Currency", currency);
		addScope2RunScript(resolveParams, run);
		run.runScript();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		// On a Yes to "datacollectconfirm", collect runs with the cached sync, entry and batch
		// flags, no template, and the rows selected now.
		if ("datacollectconfirm".equals(callBackId) && MessageBoxResult.Yes == event.getResult()) {
			//自定义参数
			IPageCache pageCache = getPageCache();
			boolean isSync = Boolean.parseBoolean(pageCache.get("isSync"));
			boolean isEntryIntegrate = Boolean.parseBoolean(pageCache.get("isEntryIntegrate"));
			String batchNameStr = pageCache.get("batchName");
			Set<String> batchName = batchNameStr == null ? null : (Set<String>) ObjectSerialUtil.deSerializedBytes(batchNameStr);
			removeCollectParamCache();
			collect(isSync,isEntryIntegrate,batchName,null,getSelectRowsData());
		}
	}

	private DynamicObjectCollection getSelectRowsData() {
		int[] selectedRows = getSelectedEntry();
		DynamicObjectCollection allDc = getModel().getEntryEntity(ctl_entryentity);
		DynamicObjectCollection dc = new DynamicObjectCollection();
		// Selected indices are read as positions in the grid's current rows.
		for (int row : selectedRows) {
			dc.add(allDc.get(row));
		}
		return dc;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		int rowIndex = event.getRowIndex();
		DynamicObjectCollection allDc = getModel().getEntryEntity(ctl_entryentity);
		DynamicObject dynamicObject = allDc.get(rowIndex);
		 // The row's exeid comes from its execution record, and a new log tab is opened for it.
		 Long exeid = dynamicObject.getLong("exeid");
		 actionCollectLog(exeid);
	}
}
