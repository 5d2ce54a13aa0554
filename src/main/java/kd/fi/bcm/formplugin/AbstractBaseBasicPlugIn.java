/*
 * Base form plugin for the BCM forms: it limits the model F7 field to the models the view allows,
 * swaps single-member dimension F7 controls into the view on demand, and writes operation logs. In
 * the report app, when the global flag isHideNoPermButton is set, it wraps the form view in a
 * proxy around setVisible, so that buttons without model permission stay hidden. The page cache
 * holds the serialized dimension-key map and the f7Key2Dim key remap. Lifecycle hooks first run
 * the superclass step and then hand off to the bcm* hooks. Each log method builds an AppLogInfo
 * through OperationLogUtil and submits it through ILogService.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.proxy.ITransationHandle;
import kd.fi.bcm.common.proxy.Interceptor;
import kd.fi.bcm.common.util.ThreadCacheUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class AbstractBaseBasicPlugIn extends AbstractBasePlugIn
		 implements BeforeF7SelectListener, BCMBaseFunction,IOperationLog {
	//控件被代理对象的key, old Key
    protected  static final String F7KEY2DIM = "f7Key2Dim";
    /**
     * Built single-member F7 controls, reused across onGetControl calls and stored under the page
     * key; lookups ignore key case.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap();
	
    @Override
	public void registerListener(EventObject evt) {
		// Forms without a field under getModelSign get no listener, so beforeF7Select never fires
		// for them.
		BasedataEdit basedataEdit = (BasedataEdit) this.getControl(this.getModelSign());
		if (basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * 隐藏无权限按钮
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		hideNoModelPermButton();
	}

	@Override
	public void initialize() {
		super.initialize();
		bcmInit();
		ThreadCacheUtil.putCurrentAppId(this.getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		String name = evt.getProperty().getName();
		// Buttons are hidden again only when the model field changes to a nonzero id, but
		// bcmProChange runs on every property change.
		if ("model".equals(name) && this.getModelId() != 0) {
			hideNoModelPermButton();
		}
		bcmProChange(evt);
	}

	@Override
	public void setView(IFormView formView) {
		// The view is passed through unchanged unless all proxy conditions hold.
		IFormView bcmFormView = formView;
		// 代理IFormView的setVisible方法, 已被CGLIB代理的视图不再代理
		if (formView != null
				&& !formView.getClass().getName().contains("CGLIB") && ApplicationTypeEnum.RPT.getAppnum().equals(formView.getFormShowParameter().getAppId())
				&& ConfigServiceHelper.getGlobalBoolParam("isHideNoPermButton")) {
			// Views whose class name already contains CGLIB are skipped, so a view is never
			// wrapped twice.
			bcmFormView = (IFormView) new Interceptor(formView, new ITransationHandle() {

				@Override
				public void beforeTransation(Method method, Object[] args) {
					// 针对setVisible函数, 但页面没有隐藏无权限模型按钮时, 记录更新至pagecache
					if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()) {
						// Each requested visibility is stored per button key in the page cache.
						// Calls made while the view itself is hiding unpermitted buttons are not
						// stored.
						Map<String, Boolean> bizVisibleFromPageCache = getBizVisibleFromPageCache();
						Boolean isShow = (Boolean) args[0];
						String[] buttonArray = (String[]) args[1];
						for (String buttonKey : buttonArray) {
							bizVisibleFromPageCache.put(buttonKey, isShow);
						}
						updateBizVisibleFromPageCache(bizVisibleFromPageCache);

						// Example: setVisible(true, ["a","b"]) with "b" unpermitted rewrites
						// args[1] to ["a"]. If every key is unpermitted, args stay unchanged and
						// afterTransation hides them again.
						if (isShow) {
							Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
							Set<String> showButton = new HashSet<>(16);
							// 过滤掉无模型权限的按钮key
							for (String key : buttonArray) {
								if (!noModelPermButtonKey.contains(key)) {
									showButton.add(key);
								}
							}
							if (!showButton.isEmpty()) {
								args[1] = showButton.toArray(new String[1]);
							}
						}
					}
				}

				@Override
				public void afterTransation(Method method, Object[] args) {
					// 页面没有隐藏无权限模型按钮时, setVisible为true, 需要再次隐藏无模型权限的按钮
					if ("setVisible".equals(method.getName()) && !isHidingNoModelPermButton()) {
						Boolean isShow = (Boolean) args[0];
						if (isShow) {
							Set<String> noModelPermButtonKey = getNoModelPermButtonKeyFromPageCache();
							if (!noModelPermButtonKey.isEmpty()) {
								// Calls the unwrapped formView, so this hiding call does not pass
								// through the interceptor again.
								formView.setVisible(false, noModelPermButtonKey.toArray(new String[1]));
							}
						}
					}
				}
			}).createProxy();
		}

		super.setView(bcmFormView);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// EPM app ids skip bcmPreOpen and are granted the right to open the form directly.
		if (!AppUtil.isEpmAppId(e.getFormShowParameter().getAppId())) {
			bcmPreOpen(e);
		} else {
			FormShowParameter fs = (FormShowParameter) e.getSource();
			fs.setHasRight(true);
		}
	}

	/**
	 * Subclasses override this when the model field has another key; registerListener and
	 * beforeF7Select both use it.
	 */
	public String getModelSign() {
		return "model";
	}

	/**
	 * 控件序列化的原先key显示可能不是原先的控件
	 * key，设置成员过滤按钮、过滤条件设置逻辑会出现异常。需要做一份缓存处理
	 * 
	 * @param dimkeys
	 */
	protected void initSingleMemberF7(List<String> dimkeys,SingleF7TypeEnum f7type) {
		// Each key gets the same type; a null list becomes an empty map, which is still passed on.
		Map<String, SingleF7TypeEnum> f7map = Maps.newHashMapWithExpectedSize(16);
		if(dimkeys==null){
			dimkeys = Lists.newArrayListWithExpectedSize(16);
		}
		dimkeys.forEach(dimkey-> f7map.put(dimkey, f7type));
		initSingleMemberF7(f7map);
	}
	
	@Override
	public void onGetControl(OnGetControlArgs e) {
		getBcmControl(e);
		String f7Key = e.getKey();
		// pagekey keeps the requested key, while f7Key may be remapped below to the key stored in
		// the f7Key2Dim map.
		String pagekey = e.getKey();
		if (getDimKeysFromCache().containsKey(f7Key)) {
			SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
			Map<String, String> f7Key2Dim = null;
			// The remap applies only when the page cache holds an f7Key2Dim entry and that entry
			// has a non-empty value for the key.
			if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
				f7Key2Dim = (Map<String, String>) this
						.deSerializedBytes(getPageCache().get(F7KEY2DIM));
				f7Key = (f7Key2Dim == null || StringUtils
						.isEmpty(f7Key2Dim.get(f7Key))) ? f7Key : f7Key2Dim
						.get(f7Key);
			}

			// A control built earlier is reused instead of being rebuilt.
			Control ctrl = cacheControls.get(f7Key);
			if (ctrl != null) {
				e.setControl(ctrl);
			} else {
				// The control's before-select handler receives every cached dimension key, not
				// only this one.
				BasedataEditSingleMemberF7 f7 = SingleMemberF7Util
						.getBasedataEditSingleMemberF7(this.getView(),
								this.getModel(), this.getModelId(), f7Key,
								pagekey,
								ev -> getSingleMemberF7Handle(
										Lists.newArrayList(getDimKeysFromCache().keySet()))
										.beforeSingleMemberF7Select(ev), false, type);
				f7.setDisplayProp("name");
				e.setControl(f7);
				// Stored under pagekey.
				cacheControls.put(pagekey, f7);

			}
		}

	}

	/**
	 * Memo of the dimension-key map, filled from the page cache on first use only.
	 */
	private Map<String, SingleF7TypeEnum> map;
	/**
	 * 从缓存中读取dim key，及其校验对象类型
	 * @return
	 */
	private Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
		// Read once per plugin instance, so later writes to "dimKeyMap2Type" are not seen. An
		// empty cache entry gives an empty map, and then onGetControl ignores every key.
		if(map == null) {
			String searialDimKeys = getPageCache().get("dimKeyMap2Type");
			map = StringUtils.isNotEmpty(searialDimKeys) ? deSerializedBytes(searialDimKeys)
					: new HashMap<String, SingleF7TypeEnum>(0);
		}
		return map;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Acts only for the model field, and only when that field exists on the form.
		if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(this.getModelSign())
				&& StringUtils.isNotEmpty(this.getModelSign()) && this.getControl(this.getModelSign()) != null) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// The field's own filters are combined with the model filters from ModelUtil, and the
			// result becomes the list filter of the F7 window.
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
			if (qFilterList == null) {
				qFilterList = Lists.newArrayListWithExpectedSize(16);
			}
			qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e){
		// DynamicPage plugins supply their entity type through getBcmEntityType. All others use
		// the default.
		if(this instanceof DynamicPage){
			this.getBcmEntityType(e);
		}else{
			super.getEntityType(e);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);

		// 从指引页面打开的子页面关闭时，若主页面当前处于指定页签，则一并关闭主页面
		if (GuidePageUtils.isFromGuide(this.getView())
				&& this.getView().getPageId().startsWith("&guidemain")) {
			// Closing applies only while the main view's _submaintab_ tab shows tabpageap.
			Tab tab = (Tab) this.getView().getMainView().getControl("_submaintab_");
			if (tab != null && "tabpageap".equals(tab.getCurrentTab())) {
				IFormView mainView = this.getView().getMainView();
				// The main window is closed through a client action, and only if it was opened
				// with the from_guide_page parameter.
				if (mainView != null && mainView.getFormShowParameter().getCustomParam("from_guide_page") != null) {
					Map<String, Object> arg = new HashMap<>(16);
					arg.put("pageId", mainView.getPageId());
					((IClientViewProxy)mainView.getService(IClientViewProxy.class)).addAction("closeWindow", arg);
				}
			}
		}
	}
	
	@Override
	public String getBizEntityNumber() {
		// Entity name of the bound data model, used as the log object in writeLog and
		// writeMultiLangLog.
		return this.getModel().getDataEntityType().getName();
	}

	@Override
	public String getBizAppId() {
		return this.getView().getFormShowParameter().getAppId();
	}

	/**
	 * @param opName
	 * @param opDescriotion
	 * @deprecated
	 */
	@Override
	@Deprecated
	public void writeLog(String opName, String opDescriotion) {
		// Logs against the current model id and this form's entity.
		long modelId = this.getModelId();
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, this.getBizEntityNumber());
		logService.addLog(logInfo);
	}
	
	@Override
	public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
		long modelId = this.getModelId();
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, this.getBizEntityNumber());
		logService.addLog(logInfo);
	}

	/**
	 * 记录操作日志基础方法
	* @deprecated please use method writeOperationLog(OpNameMultiLangEnumBridge opNameBridge,OPDescMultiLangEnumBridge opDescBridge)
	* @param opName 操作名称
	* @param objNumber 操作对象的编号
	* @param objName 操作对象的名称
	* @param result 操作结果描述
	 */
	@Deprecated
	public void writeOperationLog(String opName, String objNumber, String objName, String result) {
		// Example: opName "Save", objNumber "A01", objName "Cash" gives "A01 Cash,Save" followed
		// by the localized result text.
		writeLog(opName, objNumber + " " + objName + "," + opName
				+ ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "AbstractBaseBasicPlugIn_0"));
	}
	
	public void writeOperationLog(OpNameMultiLangEnumBridge opNameBridge,OPDescMultiLangEnumBridge opDescBridge) {
		// Same as writeMultiLangLog. A subclass that keeps the interface's empty default would log
		// nothing, but this class overrides it.
		writeMultiLangLog(opNameBridge, opDescBridge);
	}

	/**
	 * @param entityNumber
	 * @param opName
	 * @param opDescriotion
	 * @deprecated please use method writeLogWithEntityNumber(String
	 *             entityNumber,OpNameMultiLangEnumBridge
	 *             opNameBridge,OPDescMultiLangEnumBridge opDescBridge)
	 */
	@Deprecated
	public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescriotion) {
		// Like writeLog, but logs against the given entity number instead of this form's entity.
		long modelId = this.getModelId();
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, entityNumber);
		logService.addLog(logInfo);
	}
	
	public void writeLogWithEntityNumber(String entityNumber, OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		// Multilingual form: the bridges carry the text keys, and the model id is read at the time
		// of the call.
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, getModelId(), entityNumber);
		logService.addLog(logInfo);
	}

	/**
	 * @param entityNumber
	 * @param opName
	 * @param objNumber
	 * @deprecated please use method writeSuccessLogWithEntityNumber(String
	 *             entityNumber,OpNameMultiLangEnumBridge
	 *             opNameBridge,String objNumber)
	 */
	@Deprecated
	public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
		// The message is formatted with objNumber as %1$s and opName as %2$s, e.g. "A01" and
		// "Save" fill both slots.
		writeLogWithEntityNumber(entityNumber, opName,
				String.format(ResManager.loadKDString("编号%1$s，%2$s成功", "AbstractBaseBasicPlugIn_1", "fi-bcm-formplugin"),
						objNumber, opName));
	}
	
	public void writeSuccessLogWithEntityNumber(String entityNumber, OpNameMultiLangEnumBridge opNameBridge,
			String objNumber) {
		// The operation description from the name bridge fills %2$s, so both languages share the
		// same arguments.
		writeLogWithEntityNumber(entityNumber, opNameBridge,
				new OPDescMultiLangEnumBridge("编号%1$s，%2$s成功", "AbstractBaseBasicPlugIn_1", "fi-bcm-formplugin",
						OPDescMultiLangEnumBridge.genBridgeArgs(objNumber, opNameBridge.getDescription())));
	}

}
