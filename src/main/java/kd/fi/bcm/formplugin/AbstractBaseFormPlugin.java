/*
 * Base form plugin that adds permission checks, member F7 controls, page-cache handling and
 * operation logging to the platform form lifecycle. initialize and registerListener prepare the
 * form; afterBindData and propertyChanged show or hide the scheme field, the audit-trail and
 * change-type trees, and buttons the user has no model permission for. itemClick, click and
 * hyperLinkClick check operation permissions. onGetControl builds single-member F7 controls on
 * demand from a dimension map kept in the page cache and reuses them through cacheControls. When
 * proxy mode is on, getPageCache wraps the platform cache in a proxy that is shared as a view
 * service; setView and destory push that proxy's contents back and restore the original cache. For
 * RPT forms, setView can also wrap the view so that setVisible calls are filtered by model
 * permission.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.proxy.ITransationHandle;
import kd.fi.bcm.common.proxy.Interceptor;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.report.MultiTabReportProcess4TaskPlugin;
import kd.fi.bcm.formplugin.template.model.IPageCacheProxy;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * @desc:添加表单注册事件
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin
		implements HyperLinkClickListener, IOperationLog, BeforeF7SelectListener,BCMBaseFunction, IWatchableClickPlugin, IWatchableItemClickPlugin, ISupportPageCacheProxy
{

	/**
	 * Page-cache key of a serialized map from a requested F7 control key to the key the control is
	 * actually built for; onGetControl reads it.
	 */
	protected static final String F7KEY2DIM = "f7Key2Dim";

	/**
	 * Key of the consolidation scheme field, the same key that setCSLSchemeF7Visiable and
	 * createRootOrgTreeNode use.
	 */
	protected static final String cslscheme = "cslscheme";

	/**
	 * Case-insensitive, so "Entity" and "entity" find the same entry; onGetControl fills it under
	 * the key the page requested.
	 */
	protected Map<String, Control> cacheControls =  new CaseInsensitiveMap(16);
	
	/**
	 * Shared by all instances; destory writes the page-cache monitor output through it.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,AbstractBaseListPlugin.class);
	/**
	 * Stays null until getPageCache runs with proxy mode on; after that it holds the cache view
	 * that every page-cache access in this class goes through.
	 */
	private IPageCache pageCacheProxy = null;
	/**
	 * Set together with pageCacheProxy; it provides pushCache and the original platform cache that
	 * destory restores.
	 */
	private IPageCacheProxy.PageCacheProxy proxy;

	@Override
    public void initialize() {
		// Runs bcmInit after the platform has initialised, and records the current app id for the
		// thread before any page-cache write; Optional skips the flag when there is no view.
		super.initialize();
		bcmInit();
		ThreadCacheUtil.putCurrentAppId(this.getView());
		Optional.ofNullable(getView()).map(IFormView::getPageCache).ifPresent(pageCache->{
		    pageCache.put("BOS.setRowDataByNumberDisable", "true");
		});
    }

	/**
	 * Opens the platform import form modally, with one plugin descriptor that names pluginPath and
	 * carries the current model id. The close callback uses closeCallBackKey, so the result comes
	 * back to this plugin's closed-callback handling under that key.
	 */
	protected void invokeOperation(String entityName, String pluginPath, String name, String closeCallBackKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_importstart");
		Map<String, Object> parameter = Maps.newHashMapWithExpectedSize(16);
		List<Object> plugins = Lists.newArrayListWithExpectedSize(1);
		Map<String, Object> plugin = Maps.newLinkedHashMapWithExpectedSize(6);
		plugin.put("Type", 0);
		plugin.put("_Type_", "Plugin");
		plugin.put("ClassName", pluginPath);
		plugin.put("Enabled", Boolean.TRUE);
		plugin.put("rowKey", null);
		plugin.put("modelid", getModelId());
		plugins.add(plugin);
		parameter.put("plugins", plugins);
		// Subclass parameters are merged after "plugins", so a "plugins" entry from
		// getCustomParam2Import replaces the descriptor list.
		parameter.putAll(getCustomParam2Import());
		showParameter.setCustomParams(parameter);
		// These setCustomParam calls come after setCustomParams, so BillFormId, ListName,
		// OperateKey, ServiceAppId and modelid are set last, over any same-named entries from the
		// merged map.
		showParameter.setCustomParam("BillFormId", entityName); // 单据标识
		showParameter.setCustomParam("ListName", name); // 标题
		showParameter.setCustomParam("OperateKey", "donothing");
		showParameter.setCustomParam("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
		showParameter.setCustomParam("modelid", getModelId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
		getView().showForm(showParameter);
	}


	/**
	 * Hook for subclasses; the default adds nothing to the import parameters.
	 */
	protected Map<String, Object> getCustomParam2Import() {
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
		return map;
	}
	
	  /**
     * 父类实现了BeforeF7SelectListener接口，继承类无需再次定义
     */
    @Override
    public void registerListener(EventObject e) {
    	// Looks up the control under getModelSign(); when the form has no such control, no F7
    	// listener is added. A control of another type under that key would fail the cast.
    	BasedataEdit basedataEdit = (BasedataEdit)getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

	@Override public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	/**
	 * 数据绑定后处理合并方案、审计线索、变动类型及无体系权限按钮的显示
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Order is scheme visibility first, then the audit-trail and change-type trees, then
		// permission-based button hiding. The tree step is skipped for
		// MultiTabReportProcess4TaskPlugin and its subclasses, and whenever no model is chosen (id
		// 0).
		super.afterBindData(e);
		setCSLSchemeF7Visiable(e);
		if ( !MultiTabReportProcess4TaskPlugin.class.isAssignableFrom(this.getClass()) &&
				getModelId() != 0) {
			hideATAndCT(getView(), "bcm_audittrialmembertree", isExistAuditTrailDimension());
			hideATAndCT(getView(), "bcm_changetypemembertree", isExistChangeTypeDimension());
		}
		hideNoModelPermButton();

	}
	/**
	 * 合并方案f7的展示性设置
	 * 
	 * @param e
	 */
	public void setCSLSchemeF7Visiable(EventObject e)
	{
		// Acts only when the event comes from a FormView, the app is CM or RPT, and the form has a
		// cslscheme control. On the four single-member selector forms the field is shown only for
		// the scheme or entity member entity and only when the form is opened from the guide or in
		// a CM model. On other forms the last condition alone decides. Example: bcm_singlemember
		// with entity bcm_accountmembertree is hidden even in a CM model.
		boolean isTrue = true;
		boolean isFalse = false;
		if (e.getSource() instanceof FormView)
		{
			FormView source = (FormView)e.getSource();
			if (isCM() || isRPT())
			{
				if (getView().getControl("cslscheme") == null)
				{
					return;
				}
				String entity = (String)((IFormView)source).getFormShowParameter().getCustomParam("entity");
				String formId = ((FormView)source).getFormId();
				
				// 单成员选择界面
				if (formId.equals("bcm_singlemember") || formId.equals("bcm_singlemember_root") || formId.equals("bcm_singlemember_rate") || formId.equals("bcm_singlemember_float")) {
					// The first else belongs to the inner guide/CM test, and the second else
					// belongs to the entity test, as the indentation shows.
					if ("bcm_cslscheme".equals(entity) || "bcm_entitymembertree".equals(entity))
						if(GuidePageUtils.isFromGuide(getView()) || isCMModel()) {
							getView().setVisible(isTrue, "cslscheme");
						} else {
							getView().setVisible(isFalse, "cslscheme");
						} 
					else {
						getView().setVisible(isFalse, "cslscheme");
					}
				}else {
					if (GuidePageUtils.isFromGuide(getView()) || isCMModel()) {
						getView().setVisible(isTrue, "cslscheme");
					} else {
						getView().setVisible(isFalse, "cslscheme");
					}
				}
			}
		}
	}

	/**
	 * Gets entity id on perm. <br> subClassOf not follow SuperClass rule
	 *
	 * @return
	 */
	public String getPermEntityId() {
		return this.getView().getEntityId();
	}

	/**
	 * 操作权校验
	 *
	 * @param opkey
	 */
	public void checkPerm(String opkey) {
		// No configured permission item for this entity and key means no check at all. A BGMD app
		// id is checked as EB. This overload also runs doCheckUnionPerm, which the two-argument
		// overload does not.
		String[] perm = getPerm(opkey,getPermEntityId());
		if (perm == null) {
			return;
		}
		String bizAppId = this.getBizAppId();
		if (ApplicationTypeEnum.BGMD.getAppnum().equalsIgnoreCase(bizAppId)) {
			bizAppId = ApplicationTypeEnum.EB.getAppnum();
		}
		doCheckPermission(perm[0], perm[1], this.getModelId(), bizAppId);
		doCheckUnionPerm(perm);
	}
	
	/**
	 * 操作权校验
	 *
	 * @param opkey
	 */
	public void checkPerm(String opkey, String entityId) {
		// Same as checkPerm(opkey), except that the entity id is given by the caller and no union
		// permission check is run.
		String[] perm = getPerm(opkey,entityId);
		if (perm == null) {
			return;
		}
		String bizAppId = this.getBizAppId();
		if (ApplicationTypeEnum.BGMD.getAppnum().equalsIgnoreCase(bizAppId)) {
			bizAppId = ApplicationTypeEnum.EB.getAppnum();
		}
		doCheckPermission(perm[0], perm[1], this.getModelId(), bizAppId);
	}
	
	/**
	 * 
	 * @desc 获取权限项
	 * @param opkey
	 * @return
	 */
	protected String[] getPerm(String opkey,String entityId) {
		// Reads the permission-item table as entity id to operation key to an "@"-separated
		// string. Example: "X@Y" gives ["X","Y"]; "X" gives null, so the caller skips the check;
		// "X@Y@Z" gives three parts, and callers use only the first two.
		Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
		Map<String, String> map = permitem.get(entityId);
		if (null == map || null == map.get(opkey)) {
			return null;
		}
		String perm = map.get(opkey);
		String[] perm_arr = perm.split("@");
		if (perm_arr.length < 2) {
			return null;
		}
		return perm_arr;
	}

	/**
	 * 按钮权限
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String opkey = evt.getItemKey();
		// The toolbar item key is used as the operation key, so item keys must match the keys in
		// the permission-item table. EPM contexts skip the check.
		if(!isEPM()) {
			checkPerm(opkey);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The key of the clicked control is the operation key, as for item clicks.
		String opkey = ((Control)evt.getSource()).getKey();
		if(!isEPM()) {
			checkPerm(opkey);
		}
	}

	/**
	 * 分录权限控制
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent arg0) {
		// Checks one fixed permission item for the current entity. A result of 0 still passes when
		// the user has root permission on the model; otherwise a localized KDBizException stops
		// the hyperlink action.
		int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), this.getView().getEntityId(),
				"4715a0df000000ac");
		if (is == 0) {
			if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
				return;
			}
			throw new KDBizException(ResManager.loadKDString("您没有此操作权限！","AbstractBaseFormPlugin_0","fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 获取单据Model上属性值 例: getValueOnModel("sourcebill");
	 */
	public <T> T getValueOnModel(final String propName) {
		// The name is lower-cased with the English locale, so the result does not depend on the
		// user's locale case rules.
		return getValueOnModel(getModel(), propName.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * 设置单据Model属性值 例: setValueOnModel("id", 10);
	 */
	public void setValueOnModel(final String propName,
			final Object value) {
		// The property name is passed as given; unlike the getter, it is not lower-cased.
		setValueOnModel(getModel(), propName, value);
	}

	/**
	 * 获取单据客户端代理
	 */
	public IClientViewProxy getClientViewProxy() {
		return (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
	}
	/**
	 * 获取场景id
	 * @return
	 */
	public long getScenarioId() {

		// Looks in the page cache first, then the form custom parameter. When both are empty, it
		// stores 0 in both places, so later calls hit the cache. A non-numeric stored value makes
		// Long.parseLong throw NumberFormatException.
		String scenarioId =getPageCache().get("KEY_SCENARIO_ID");
		if(StringUtils.isEmpty(scenarioId))
			scenarioId= getFormCustomParam("KEY_SCENARIO_ID")==null? "" :getFormCustomParam("KEY_SCENARIO_ID").toString();
		if (StringUtils.isEmpty(scenarioId)) {
			getPageCache().put("KEY_SCENARIO_ID", "0");
			this.getView().getFormShowParameter().setCustomParam("KEY_SCENARIO_ID", 0);
			return 0;
		}
		else {
			return Long.parseLong(scenarioId);
		}
	}

	/**
	 * 获取体系编码
	 * @return
	 */
	public String getModelNumber() {

		// Same lookup order as getScenarioId, but with no default: an empty result throws
		// IllegalArgumentException. A custom parameter that is not a String would fail the cast.
		String modelNum = getPageCache().get("KEY_MODEL_NUMBER");
		if(StringUtils.isEmpty(modelNum)){
			modelNum = (String)getFormCustomParam("KEY_MODEL_NUMBER");
		}
		if (StringUtils.isEmpty(modelNum)) {
			throw new IllegalArgumentException(ResManager.loadKDString("获取体系编码为空。","AbstractBaseFormPlugin_1","fi-bcm-formplugin", new Object[0]));
		}
		return modelNum;
	}

	public long getOrgId(){
		return RequestContext.get().getOrgId();
	}

	public Lang getLang() {
		return RequestContext.get().getLang();
	}

	public Date getCurrentSysTime() {
		return TimeServiceHelper.now();
	}

	public boolean isAddNewStatus() {
		return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
	}

	public boolean isEditStatus() {
		return OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus());
	}

	public boolean isViewStatus() {
		return OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus());
	}

	/**
	 * 获取Model上动态对象属性值 例: getValueOnModel(dynaObj, "codenumber");
	 */
	public <T> T getValueOnModel(final IDataModel model, final String propName) {
		// The cast is unchecked; a wrong T only fails at the caller's assignment.
		return (T) model.getValue(propName.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * 设置Model上动态对象属性值 例: setValueOnModel(dynaObj, "codenumber", "xzx");
	 */
	public void setValueOnModel(final IDataModel model,
			final String propName, final Object value) {
		model.setValue(propName, value);
	}

	/**
	 * 为模型单据体某行设置值但是不出发值改变事件,代码自行控制操作
	 *
	 * @param propName
	 * @param value
	 */
	public void setValueOnModelNotFireChangeEvent(final String propName,
			final Object value) {
		// Writes straight to the data entity and not through IDataModel.setValue, so
		// propertyChanged, bcmProChange and the model-change hiding in this class do not run for
		// this value.
		this.getModel().getDataEntity().set(propName, value);
	}

	/**
	 * 获取单据动态对象上属性值 例: getValueOnModel("sourcebill");
	 */
	public <T> T getDynaObjectPropValue(final DynamicObject dynaObj, final String propName) {
		return (T) dynaObj.get(propName.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * 设置自定义参数,以便在另一form中获取自定义ID
	 *
	 * @param key
	 * @param value
	 */
	public void setFormCustomParam(String key, Object value) {
		this.getView().getFormShowParameter().setCustomParam(key, value);
	}

	/**
	 * 获取自定义ID参数 <br> 带默认参数
	 *
	 * @param key
	 * @return
	 */
	public <T> T getFormCustomParam(String key, T defaultVal) {
		// Reads the single-argument overload twice; only null falls back to defaultVal, so a
		// stored empty string is returned as is.
		return getFormCustomParam(key) == null ? defaultVal : getFormCustomParam(key);
	}

	/**
	 * 获取自定义ID参数
	 *
	 * @param key
	 * @return
	 */
	public <T> T getFormCustomParam(FormShowParameter parameter, String key) {
		return (T) parameter.getCustomParam(key);
	}

	/**
	 * 显示报错
	 */
	protected final void checkValidataInshowTipNotify() {
		// Any exception from checkValidata is turned into a tip notification and not rethrown. The
		// method is final, so subclasses supply checkValidata.
		try {
			checkValidata();
		}
		catch (Exception e) {
			this.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * 编辑或查看操作,参数跳转校验形参
	 */
	protected void checkValidata() {
	}

	/**
	 * 放入控件缓存,boolean值
	 *
	 * @param key
	 * @param b
	 */
	protected final void cacheTrueOrFalseFlag(final String key, final boolean b) {
		// Stored as the text "true" or "false"; readers must parse the string.
		getPageCache().put(key, Boolean.toString(b));
	}

	/**
	 * 删除缓存中值
	 *
	 * @param key
	 */
	protected final void removeCache(final String key) {
		getPageCache().remove(key);
	}

	/**
	 * 维表单成员f7初始化
	 *
	 * @param dimkeys
	 *            f7控件key
	 * @param f7type
	 *            f7类型,单成员,多成员,多层级引用
	 */
	protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
		// A null list is treated as empty. Every key gets the same F7 type, and duplicate keys
		// collapse into one map entry before the map overload is called.
		Map<String, SingleF7TypeEnum> f7map = Maps.newHashMapWithExpectedSize(16);
		if (dimkeys == null) {
			dimkeys = Lists.newArrayListWithExpectedSize(16);
		}
		dimkeys.forEach(dimkey -> f7map.put(dimkey, f7type));
		initSingleMemberF7(f7map);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// getBcmControl runs first for every key; only keys in the cached dimension map get a
		// single-member F7 here.
		getBcmControl(e);
		String f7Key = e.getKey();
		// pagekey keeps the key the page asked for, while f7Key may be remapped. Example: with the
		// mapping {"entity2":"entity"}, a request for "entity2" builds an F7 for "entity" and
		// caches it under "entity2".
		String pagekey = e.getKey();
		// The second getDimKeysFromCache call returns the memoized map without reading the page
		// cache again.
		if (getDimKeysFromCache().containsKey(f7Key)) {
			SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
			// 存在f7Key2Dim映射时,替换为映射后的控件key
			Map<String, String> f7Key2Dim = null;
			if(StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))){
				// The mapping is deserialized again on each call; a key with no mapping, or an
				// empty one, keeps its own name.
				f7Key2Dim = (Map<String, String>) deSerializedBytes(getPageCache().get(F7KEY2DIM));
				f7Key = (f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)))? f7Key2Dim.get(f7Key) : f7Key;
			}
			Control ctrl;
			// The lookup uses the possibly remapped key, while the put below uses pagekey; for
			// unmapped keys the two are equal, so a repeated request reuses the built control.
			if ((ctrl = cacheControls.get(f7Key))!= null) {
				e.setControl(ctrl);
			}
			else {
				// 动态获取
				BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(),
						this.getModel(), getModelId(), f7Key,pagekey,
						ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet()))
								.beforeSingleMemberF7Select(ev),
						false, type);
				this.initBasedataEditSingleMemberF7(f7Key, f7);
				// BasedataEdit显示属性默认是Name字段，如果希望改变可使用setDisplayProp
				f7.setDisplayProp("name");
				e.setControl(f7);
				cacheControls.put(pagekey,f7);
			}
		}
	}

	/**
	 * Hook called on each newly built F7 before its display property is set; it does nothing by
	 * default.
	 */
	protected void initBasedataEditSingleMemberF7(String f7Key, final BasedataEditSingleMemberF7 f7) {
	}

	/**
	 * Memo for getDimKeysFromCache. It is filled on the first read and never reloaded, so later
	 * changes to "dimKeyMap2Type" in the page cache are not seen by this instance.
	 */
	protected Map<String, SingleF7TypeEnum> map;

	/**
	 * 从 pageCache中取出维度及其类型信息
	 *
	 * @return
	 */
	protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
		if (map == null) {
			// A missing or empty cache entry gives an empty map, so onGetControl builds no member
			// F7 controls.
			final String searialDimKeys = getPageCache().get("dimKeyMap2Type");
			map = StringUtils.isNotEmpty(searialDimKeys) ? (Map) deSerializedBytes(searialDimKeys) : new HashMap<>(0);
		}
		return map;
	}

	/**
	 * body 体系值改变事件
	 */
	protected void propertyChangedModelUse(final List<String> dimKeys) {
		// The model id is taken as the string stored under KEY_MODEL_ID in the page cache, not
		// read from the model field.
		String modelId = getPageCache().get("KEY_MODEL_ID");
		SingleMemberF7Util.cacheDimPrem(getPageCache(), modelId, dimKeys);
	}

	/**
	 * 维度值改变事件,维度值变更后,检查数据权限 return true 数据权限校验ok ,false 数据权限校验失败
	 *
	 * @param key
	 * @param newValue
	 * @return
	 */
	protected Boolean propertyChangedDimUse(final String key, final DynamicObject newValue) {
		boolean isFalse = false;
		// When the permission check fails, the field is cleared in init mode and the view is then
		// refreshed so that the cleared value reaches the client; the result is returned either
		// way.
		boolean isSureReturn = SingleMemberF7Util.isSureReturn(getPageCache(), key, newValue, isFalse);
		if (!isSureReturn) {
			this.getModel().beginInit();
			this.getModel().setValue(key, null);
			this.getModel().endInit();
			this.getView().updateView();
		}
		return isSureReturn;
	}
	
	@Override
	public String getBizEntityNumber() {
		// The data entity type name; the logging methods and getSourceKey use it as the business
		// entity number.
		return this.getModel().getDataEntityType().getName();
	}
	@Override
	public String getBizAppId() {
		return this.getView().getFormShowParameter().getAppId();
	}

	public void writeLog(String opName, String opDescriotion,
			String bizEntityNumber) {
		// Builds the log entry with the current model id and the given entity number, then hands
		// it to the platform log service.
		ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,
				opDescriotion, getModelId(), bizEntityNumber);

		logService.addLog(logInfo);
	}
	
	@Override
	@Deprecated
	public void writeLog(String opName, String opDescriotion) {
		// Same as the three-argument writeLog, with the entity number taken from
		// getBizEntityNumber.
		ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,
				opDescriotion, getModelId(), getBizEntityNumber());
		logService.addLog(logInfo);
	}

	@Override
	public void writeMultiLangLog(final OpNameMultiLangEnumBridge opNameBridge, final OPDescMultiLangEnumBridge opDescBridge) {
		// The model id is read once, before the entry is built with both multi-language bridges.
		final long modelId = getModelId();
		final ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);

		final AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, getBizEntityNumber());
		logService.addLog(logInfo);
	}

	@Deprecated
	public void writeSuccessLog(String opName, String objNumber) {
		// The localized template is filled with objNumber first and opName second.
		writeLog(opName, String.format(ResManager.loadKDString("编号%1$s，%2$s成功","AbstractBaseFormPlugin_2","fi-bcm-formplugin", new Object[0]), objNumber,opName));
	}

	/**
	 * @param opName 对应资源包中的语言描述
	 * @param objNumber 编号等
	 */
	public void writeSuccessLog(final OpNameMultiLangEnumBridge opName, final String objNumber) {
		// Uses the same resource key as the string overload, but the arguments travel as bridge
		// arguments: objNumber and the operation name's description.
		final OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge("编号%1$s，%2$s成功", "AbstractBaseFormPlugin_2", "fi-bcm-formplugin",
				OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{objNumber, opName.getDescription()}));
		writeMultiLangLog(opName, opDesc);
	}

	/**
	 *
	 * @param opName
	 * @param result
	 */
	@Deprecated
	public void writeOperationLog(String opName, String result) {
		// The template joins the operation name and the result with no separator.
		writeLog(opName, String.format(ResManager.loadKDString("%1$s%2$s","AbstractBaseFormPlugin_4","fi-bcm-formplugin", new Object[0]), opName, result));
	}

	/**
	 * @param opName OpNameMultiLangEnumBridge，对应resources下的资源描述和文件
	 * @param result 操作结果字段
	 */
	public void writeOperationLog(final OpNameMultiLangEnumBridge opName, final String result) {
		final OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge("%1$s%2$s","AbstractBaseFormPlugin_4","fi-bcm-formplugin",
				OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{opName.getDescription(), result}));
		writeMultiLangLog(opName, opDesc);
	}

	/**
	 * 记录操作日志模板有4个占位符
	 * @param opName
	 * @param objNumber
	 * @param objName
	 * @param result
	 */
	public void writeOperationLog(final OpNameMultiLangEnumBridge opName, final String objNumber, final String objName, final String result) {
		// Four arguments: number, name, the operation name loaded through loadKDString, and the
		// result.
		writeMultiLangLog(opName,
				new OPDescMultiLangEnumBridge("%1$s %2$s，%3$s%4$s","AbstractBaseFormPlugin_7","fi-bcm-formplugin",
						OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{objNumber, objName, opName.loadKDString(), result})));
	}

	public void writeMultiLangLogWithEntityNumber(final String entityNumber, final OpNameMultiLangEnumBridge opNameBridge, final OPDescMultiLangEnumBridge opDescBridge) {
		// Like writeMultiLangLog, but the entity number is supplied by the caller and not taken
		// from the form.
		final AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, getModelId(), entityNumber);
		final ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
		logService.addLog(logInfo);
	}

	@Deprecated
	public void writeSuccessMultiLangLogWithEntityNumber(final String entityNumber, final OpNameMultiLangEnumBridge opName, final String objNumber) {
		// The single argument is passed as a plain String array rather than through genBridgeArgs.
		writeMultiLangLogWithEntityNumber(entityNumber, opName, new OPDescMultiLangEnumBridge("编号%1$s，操作成功","AbstractBaseFormPlugin_8","fi-bcm-formplugin",
				new String[]{objNumber}));
	}

	public String getModelSign() {
		// Subclasses override this to point registerListener, beforeF7Select and
		// isEntityContainsModel at a different model field.
		return "model";
	}

	/**
	 * 自定义返回参数，序列化
	 *
	 * @param obj
	 */
	public void returnDataToParent(Object obj) {
		// Serialized with toByteSerialized; the parent must read it through getReturnData, which
		// reverses this.
		this.getView().returnDataToParent(toByteSerialized(obj));
	}

	/**
	 * 获取自定义返回参数，反序列化
	 *
	 * @param closedCallBackEvent
	 * @return
	 */
	public Object getReturnData(ClosedCallBackEvent closedCallBackEvent) {
		// The return data is cast to String, so a child that returned data other than through
		// returnDataToParent would fail here.
		final String seria = (String)closedCallBackEvent.getReturnData();
		final Object obj = deSerializedBytes(seria);
		return obj;
	}


	/**
	 * 是否引导菜单界面,为true时体系F7不添加过滤条件
	 * @return
	 */
	protected boolean isGuideMenu() { return false; }
	/**
	 *数据权限过滤条件.
	 */
	@Override public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {

		// 编辑体系F7的过滤条件
		if(((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) && !isGuideMenu()) {
			// For the model field, the model control's own filters, or a new list when there are
			// none, are extended with ModelUtil's model filter and set as the list filter. The
			// guide menu skips this.
			if (StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null) {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qFilterList = ((BasedataEdit)getControl(getModelSign())).getQFilters();
				if(qFilterList == null){ qFilterList = Lists.newArrayListWithExpectedSize(16); }
				qFilterList.addAll(ModelUtil.getModelFilter(getView()));
				showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
			}
		}
		//币种过滤权限
		else if(((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals("currency")){
			// The currency filter applies only when the entity has a model property. If no model
			// is chosen, the user is told and the selection is cancelled.
			if (!isEntityContainsModel()) {
				return;
			}
			final Object model = getModel().getValue(getModelSign());
			if (model == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择体系","AbstractBaseFormPlugin_5","fi-bcm-formplugin", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qFilterList = ((BasedataEdit)getControl(getModelSign())).getQFilters();
				// The model control's filters are copied, so the currency conditions are not added
				// to that control's own list.
				qFilterList = qFilterList == null ? Lists.newArrayListWithExpectedSize(16) : Lists.newArrayList(qFilterList);
				// Excludes the numbers PC and Currency, and limits the list to the currently
				// chosen model id.
				qFilterList.add(new QFilter("number","not in",new Object[]{"PC","Currency"}));
				qFilterList.add(new QFilter("model","=",((DynamicObject)model).get("id")));
				showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
			}
		}
	}

	private boolean isEntityContainsModel() {
		// Checks the data entity type's properties for the key returned by getModelSign.
		return this.getModel().getDataEntity(true).getDataEntityType().getProperties().containsKey(getModelSign());
	}
	

	protected boolean isUserDefineDimension(String memberEntityNumber) {
		return BcmBasePluginUtil.isUserDefineDimension(memberEntityNumber);
	}

	protected String getEntityNumByF7key(String f7key) {
		// A user-defined dimension key maps to the shared bcm_userdefinedmembertree entity; any
		// other key is already an entity number.
		return isUserDefineDimension(f7key) ?
				"bcm_userdefinedmembertree" : f7key;
	}

	/**
	 * 从f7Key中根据规则解析出自定义维度编码
	 * @param f7key
	 * @return
	 */
	protected String splitUserDefineDimNumByF7key(String f7key) {
		if (isUserDefineDimension(f7key)) {
			// Skips the prefix plus one separator character. Example: a key made of the prefix,
			// one separator and "UD1" gives "UD1"; keys that are not user-defined give null.
			return f7key.substring("bcm_userdefinedmembertree".length() + 1);
		}
		return null;
	}

	/**
	 * 给F7控件key加上前缀
	 * @param memberEntityNumber F7控件key后缀
	 * @param dimNumber 维度编码
	 * @return
	 */
	protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
		return BcmBasePluginUtil.sugarF7Key(memberEntityNumber, dimNumber);
	}


	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// bcmPreOpen runs after the platform's preOpenForm.
		bcmPreOpen(e);
	}
	/**
	 * 属性值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// bcmProChange runs for every property. The checks below run only when the property
		// literally named "model" changes to a nonzero model; they do not use getModelSign.
		bcmProChange(e);
		final String name = e.getProperty().getName();
		if ("model".equals(name) && getModelId() != 0) {
			hideNoModelPermButton();
			hideATAndCT(getView(), "bcm_audittrialmembertree", isExistAuditTrailDimension());
			hideATAndCT(getView(), "bcm_changetypemembertree", isExistChangeTypeDimension());
		}
	}

	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Pages implementing DynamicPage take their entity type from getBcmEntityType, and the
		// platform default is not called.
		if (this instanceof DynamicPage) {
			getBcmEntityType(e);
		}
		else {
			super.getEntityType(e);
		}

	}

	
	/**
	 * 从引导页打开时,关闭后一并关闭引导主页面
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Only for a guide-opened page whose id starts with "&guidemain". If the main view's tab
		// shows "tabpageap" and the main view was opened from the guide page, a closeWindow client
		// action is queued for the main page.
		if ( GuidePageUtils.isFromGuide(this.getView()) && this.getView().getPageId().startsWith("&guidemain") ) {
			final Tab tab = this.getView().getMainView().getControl("_submaintab_");
			if ( tab != null && "tabpageap".equals(tab.getCurrentTab()) ) {
				final IFormView mainView = this.getView().getMainView();
				if ( mainView != null && mainView.getFormShowParameter().getCustomParam("from_guide_page") != null ) {
					Map<String, Object> arg = new HashMap<>(16);
			        arg.put("pageId", mainView.getPageId());
			        IClientViewProxy proxy = (IClientViewProxy)mainView.getService(IClientViewProxy.class);
			        proxy.addAction("closeWindow", arg);
				}
			}
		}
	}
	
	@Override
	public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit)
	{
		// After the default filter, an entity-dimension F7 gets the form's scenario id in its
		// custom data, and the map is created when missing. A scenario that is null or 0 adds
		// nothing.
		BCMBaseFunction.super.setSingleF7Filter(bdEdit);
		if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(bdEdit.getDimNumber()))
		{
			// 添加场景
			Long sceneId = OrgUtils.getF7Id(this.getModel(), "scenario");
			if (sceneId == null || sceneId == 0)
			{
				return;
			}
			if (bdEdit.getCustomData() == null)
			{
				bdEdit.setCustomData(new HashMap<>(1));
			}
			bdEdit.getCustomData().put("scenarioId", sceneId);
		}
	}
	
	/**
	 * 从分录中获取选中行中的数据集
	 * @param entityid
	 * @return
	 */
	protected List<DynamicObject> getEntrySeleteDatas(String entityid) {
		// Turns the grid's selected row indexes into row entities and skips rows that return null,
		// so the list can be shorter than the selection.
		EntryGrid eg = (EntryGrid)getControl(entityid);
		int[] rows = eg.getSelectRows();
		List<DynamicObject> list = Lists.newArrayListWithExpectedSize(rows.length);
		for(int row : rows) {
			DynamicObject dd = getModel().getEntryRowEntity(entityid, row);
			if(dd != null) {
				list.add(dd);
			}
		}
		return list;
	}

	@Override
	public String getCurModelNumber() {
		// Model id 0 gives an empty string without a lookup.
		long modelId = getModelId();
		if (modelId == 0) {
			return "";
		}

		return MemberReader.findModelNumberById(modelId);
	}

	@Override
	public String getSourceKey() {
		return this.getBizEntityNumber();
	}

	@Override
	public void addClickListeners(String... keys) {
		// Keys whose control is missing or does not implement ISuportClick are skipped. Each
		// control gets its own PluginClickProxy around this plugin.
		for (String key : keys) {
			Control c = this.getControl(key);
			if (c instanceof ISuportClick)
			{
				((ISuportClick)c).addClickListener(new PluginClickProxy(this));
			}
		}
	}

	@Override
	public void addItemClickListeners(String... keys) {
		// Same filter as addClickListeners; matching controls get a PluginItemClickProxy for item
		// clicks.
		for (String key : keys) {
			Control c = this.getControl(key);
			if (c instanceof ISuportClick)
			{
				((ISuportClick)c).addItemClickListener(new PluginItemClickProxy(this));
			}
		}
	}

    protected OrgTreeNode initOrgTree(long modelId, String showType, boolean isShowRate, boolean isOpened) {
        // No filter condition.
        return initOrgTree(modelId, showType, isShowRate, isOpened, null);
    }

	protected OrgTreeNode initOrgTree(long modelId, String showType, boolean isShowRate, boolean isOpened, Predicate<IDNumberTreeNode> filterCondition) {
		// getOrgNodes fills need2RemoveNodes as an output, which is then passed on to the tree
		// builder.
		Map<String, List<Long>> need2RemoveNodes = Maps.newHashMapWithExpectedSize(16);
		List<IDNumberTreeNode> orgNodes = getOrgNodes(modelId, filterCondition, need2RemoveNodes);
		return createRootOrgTreeNode(modelId, need2RemoveNodes, orgNodes, showType, isShowRate, isOpened);
	}
	
	protected OrgTreeNode createRootOrgTreeNode(long modelId, Map<String, List<Long>> need2RemoveNodes, List<IDNumberTreeNode> orgNodes, String showType, boolean isShowRate, boolean isOpened) {
		// The root is the first node in list order that has no parent; without one, null is
		// returned. The tree also uses the form's scheme id and the model's CM030 boolean setting
		// as showNoMergeOrg.
		IDNumberTreeNode root = null;
		for (IDNumberTreeNode node : orgNodes) {
			if (node.getParent() == null) {
				root = node;
				break;
			}
		}
		if (root == null) {
			return null;
		}
		Long cslShemeId = OrgUtils.getF7Id(getModel(), "cslscheme");
		boolean showNoMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "CM030");
		return TreeBuilder.createOrgTreeNode(modelId, showNoMergeOrg, need2RemoveNodes, root, showType, cslShemeId, isShowRate, isOpened);
	}

	@Override
	public IPageCache getPageCache() {
		// The proxy-mode setting is read on every call. On first use in proxy mode, a
		// PageCacheProxy already registered on the view is reused, so plugins on the same view
		// share one proxy; otherwise one is created around the platform cache and registered. Its
		// cache view is then also registered as the view's IPageCache service.
		if (isOpenPageCacheProxy()){
			if (pageCacheProxy == null) {
				IPageCacheProxy.PageCacheProxy proxy2 = (IPageCacheProxy.PageCacheProxy)getView().getService(IPageCacheProxy.class);
				if (proxy2 == null) {
					proxy2 = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
					getView().addService(IPageCacheProxy.class, proxy2);
				}
				pageCacheProxy = proxy2.getProxy();
				proxy = proxy2;
				getView().addService(IPageCache.class, this.pageCacheProxy);
			}
			return pageCacheProxy;
		} else {
			return super.getPageCache();
		}
	}

	protected void forcePushCache() {
		// Does nothing before the proxy exists. beforeDestroy runs before the push so that
		// subclasses can write final entries.
		if (proxy != null ) {
			this.beforeDestroy();
			proxy.pushCache();
		}
	}

	/**
	 * Hook called just before the proxy cache is pushed; empty by default.
	 */
	protected void beforeDestroy() {

	}


	/**
	 * Keeps setView from wrapping the plugin proxy service more than once for this plugin
	 * instance.
	 */
	private boolean isInitFormViewInterceptor = false;
	@Override
	public void setView(IFormView formView){
		IFormView bcmFormView = formView;
		// A class name containing CGLIB marks a view that is already a generated proxy, so it is
		// not wrapped again.
		if (null != formView && !(formView.getClass().getName().contains("CGLIB"))){
			// The wrapper applies only to RPT forms and only when the global setting
			// isHideNoPermButton is on.
			if (ApplicationTypeEnum.RPT.getAppnum().equals(formView.getFormShowParameter().getAppId())
					&& ConfigServiceHelper.getGlobalBoolParam("isHideNoPermButton")){
				bcmFormView = (IFormView) new Interceptor(formView, new ITransationHandle() {
					@Override
					public void beforeTransation(Method method, Object[] args) {
						// 记录业务权限的按钮可见状态(无论有没有模型权限)
						// 根据模型权限, 记录需要隐藏的按钮(需隐藏按钮/实际最终可见按钮)
						if ("setVisible".equals(method.getName())
								&& !isHidingNoModelPermButton()){
							// Records the requested visibility of each key, then drops keys
							// without model permission from a show request. Example:
							// setVisible(true, ["a","b"]) with the no-permission set {"b"} records
							// both as true and passes only ["a"] on. If every key is dropped, the
							// arguments are left unchanged.
							Map<String, Boolean> bizVisibleFromPageCache = getBizVisibleFromPageCache();
							Boolean isShow = (Boolean) args[0];
							String[] buttonArray = (String[]) args[1];
							// 记录业务权限的按钮可见状态
							for (String buttonKey : buttonArray) {
								bizVisibleFromPageCache.put(buttonKey, isShow);
							}
							updateBizVisibleFromPageCache(bizVisibleFromPageCache);

							// 在有模型权限的前提下, 如果需要显示该按钮,则过滤模型权限不允许显示的按钮
							if (isShow){
								Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
								Set<String> showButton = new HashSet<>(16);
								// no-perm-button 中的 key 代表需要对哪些按钮隐藏
								for (String key : buttonArray) {
									if (!noModelPermButtonKey.contains(key)){
										showButton.add(key);
									}
								}
								if (!showButton.isEmpty()){
									args[1] = showButton.toArray(new String[1]);
								}
							}

						}
					}

					@Override
					public void afterTransation(Method method, Object[] args) {
						// After a show request, every key without model permission is hidden
						// through the unwrapped formView, so this call does not pass through the
						// interceptor again.
						if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()){
							Boolean isShow = (Boolean) args[0];
							if (isShow){
								// 没有模型权限,但是需要显示的按钮, 再将按钮隐藏
								Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
								if (!noModelPermButtonKey.isEmpty()){
									formView.setVisible(Boolean.FALSE, noModelPermButtonKey.toArray(new String[1]));
								}
							}
						}
					}
				}).createProxy();
			}
		}
		// The platform receives the wrapping proxy when one was created, otherwise the original
		// view.
		super.setView(bcmFormView);
		if (isOpenPageCacheProxy()){
			if (isInitFormViewInterceptor)
				return;
			// 在注册拦截器之前先初始化缓存代理
			this.getPageCache();
			if (null != formView){
				// Wraps the view's plugin proxy so that, after closed or confirmed callbacks, each
				// plugin implementing ISupportPageCacheProxy is destroyed. The current plugins are
				// registered on the wrapper, and it replaces the service.
				FormViewPluginProxy viewProxy = (FormViewPluginProxy) formView.getService(FormViewPluginProxy.class);
				if ( null != viewProxy && !(viewProxy.getClass().getName().contains("CGLIB"))){
					// 关闭回调后,销毁支持缓存代理的插件
					FormViewPluginProxy proxyService =	(FormViewPluginProxy) new Interceptor(viewProxy, new ITransationHandle() {
						@Override
						public void beforeTransation(Method method, Object[] args) {

						}

						@Override
						public void afterTransation(Method method, Object[] args) {
							if ("fireClosedCallBack".equals(method.getName()) || "fireConfirmedCallBack".equals(method.getName())){
								for (IFormPlugin pl : viewProxy.getPlugIns()) {
									if (ISupportPageCacheProxy.class.isAssignableFrom(pl.getClass())) {
										((AbstractFormPlugin) AbstractFormPlugin.class.cast(pl)).destory();
									}
								}
							}
						}
					}).createProxy();
					proxyService.registerPlugins(viewProxy.getPlugIns());
					formView.addService(FormViewPluginProxy.class,proxyService);
				}
				// Set even when there is no plugin proxy or it is already a CGLIB class, so later
				// setView calls skip this block.
				isInitFormViewInterceptor = true;
			}
		}
	}

	/**
	 * 不调用destory强制写入Cache
	 */
	@Override
	public void pushCache() {
		forcePushCache();
	}


	@Override
	public void destory() {
		// In proxy mode, pushes the proxy contents, puts the original platform cache back as the
		// view's IPageCache service and logs the proxy's monitor JSON; the platform destory runs
		// last in every case.
		if (isOpenPageCacheProxy()){
			if (proxy != null) {
				forcePushCache();
				getView().addService(IPageCache.class,proxy.getOriginalPageCache());
				log.info(String.format("class[%s],bcm-pageCache-monitor-->%s",this.getClass().getSimpleName(),proxy.toJsonMonitor()));
			}
		}
		super.destory();
	}

	@Override public boolean isOpenPageCacheProxy() {
		// Proxy mode is on when either the global setting isOpenPageCacheProxy or the
		// configuration property bcm.isOpenPageCacheProxy equal to "1" says so.
		return ConfigServiceHelper.getGlobalBoolParam("isOpenPageCacheProxy")|| "1".equals(ConfigurationUtil.getString("bcm.isOpenPageCacheProxy"));
	}
}
