/*
 * Gives BCM form plugins shared default behaviour through one abstract method, getPlugin(), from
 * which every helper reaches the view, the data model and the page cache. The main flows are:
 * checks run before a form opens (licence, model upgrade), resolving the model id and caching it
 * per thread, building the filters for single-member F7 popups, routing field values through a
 * dynamic page's page cache, building organisation node lists filtered by permission and merge
 * control, hiding buttons by permission, and exporting data. State moves between methods through
 * page cache keys such as "isroot", "KEY_MODEL_ID", "dimKeyMap2Type", the organisation permission
 * key, "bizVisibleMap" and "noModelPermButtonKey". Order matters: "isroot" is written by
 * delOrgMenberPerm, isModelManager or removeNoPermAndNoMergeNodes, and the checkOrgMember* methods
 * only read it.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.invest.InvRelationReportPlugin;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.perm.UnionPermCommon;
import kd.fi.bcm.formplugin.report.ReportListPlugin;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

@SDKMark
public interface BCMBaseFunction {
	/**
	 * Logger shared by every implementer; export failures and errors from hiding buttons are
	 * written here.
	 */
	static final WatchLogger watchlogger = BcmLogFactory.getWatchLogInstance(true, BCMBaseFunction.class);
	
	/**
	 * Form ids for which the F7 handler skips the "select fiscal year first" check.
	 */
	static final Set<String> EXCLUDE_VIEW_SET = Sets.newHashSet("bcm_createautoadjustparam", "bcm_continueentryparam",
			"bcm_shareholdingcalc", "bcm_copyinvestparam", "bcm_dispatchparam", "bcm_periodsetting",
			"bcm_dispatchmergeconfig", "bcm_dispatchperiod", "bcm_dispatchmergeflow", "bcm_showprogress");
	
	/**
	 * The only abstract member. Every default method reaches the view, model and page cache
	 * through it, so it must return a plugin attached to a live view.
	 */
	AbstractFormPlugin getPlugin();


    /**
     * 界面打开前检查许可及体系升级状态
     * @param e
     */
    default void bcmPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter fs = (FormShowParameter) e.getSource();
        fs.setHasRight(true);//弹出界面不考虑权限
        String formId = fs.getFormId();
        String appId = e.getFormShowParameter().getAppId();
        // 1.先检查licence,如果有自定义Lic，且未启用，则显示为自定义。
        String msg = BcmLicenceControl.checkByVersion(fs);
        // A non-empty message from the version check cancels the open and returns, so neither the
        // upgrade check nor the standard licence check runs.
        if (StringUtils.isNotEmpty(msg)) {
            e.setCancel(true);
            e.setCancelMessage(msg);
            BcmLicenceControl.setCustomLicWindowMsg(e, msg);
            return;
        }
        // 不在白名单中时，需要判断升级标志
        if(!UpgradeStatusUtil.isInWhiteList(fs)){
            // 2.如果是旧数据，需要先升级
            UserSelectModel userSelect = UserSelectServiceHelper.getUserSelect(RequestContext.get().getUserId(), UserSelectServiceHelper.getDefaultFileds(formId), ApplicationTypeEnum.getEnumByNumber(appId));
            Long modelId = LongUtil.toLong(userSelect.getModel());
            if(modelId!=0L && !UpgradeStatusUtil.isModelUpgraded(modelId)){
                QFilter qf = new QFilter("id", "=", modelId);
                // Only the model name is loaded, for use in the message.
                DynamicObject modelobj = QueryServiceHelper.queryOne("bcm_model", "name", qf.toArray());
                String modelName = modelobj.getString("name");
                e.setCancel(true);
                // The same localised message is used both as the cancel message and as the custom
                // licence window message.
                e.setCancelMessage(String.format(ResManager.loadKDString("应用已升级，“%s”体系需先升级才能使用。", "BCMBaseFunction_4", "fi-bcm-formplugin"), modelName));
                BcmLicenceControl.setCustomLicWindowMsg(e, String.format(ResManager.loadKDString("应用已升级，“%s”体系需先升级才能使用。", "BCMBaseFunction_4", "fi-bcm-formplugin"), modelName));
                return;
            }
        }
        // 3.标准版根据功能，检查licence
        LicenseCheckResult re = null;
        // A null result lets the form open; only a result whose hasLicense is false cancels it.
        re = BcmLicenceControl.check(appId, formId);
        if (re != null) {
            if (!re.getHasLicense()) {
                e.setCancel(true);
                e.setCancelMessage(re.getMsg());
                BcmLicenceControl.setStandardPlatformLicWindowMsg(e, re);
            }
        }
    }


    /**
     * 获取数据权限服务.
     * @return
     */
    default PermissionService getPermService(Long modelId) {
        return PermissionServiceImpl.getInstance(modelId);
    }


    /**
     * 获取父界面（考虑非弹出界面的容错）
     *
     * @return
     */
    default IFormView getParentView() {
        // For a popup the parent comes from the plugin's view. When that throws KDException, the
        // parent is looked up without plugins by the parent page id stored in the show parameter.
        try {
            return  getPlugin().getView().getParentView();
        } catch (KDException e) {// 非弹出界面
            return getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        }
    }

    /**
     * 获取体系id，非0时在线程内缓存
     *
     * @return
     */
    default long getModelId() {
        // The cache key is fixed rather than per form, so any implementer calling this on the same
        // thread gets the first non-zero id cached there, even if its own form has a different
        // model.
        Object model = ThreadCache.get("getModelId");
        if (model != null) {
            return (Long) model;
        }
        long modelid = loadModelId();
        // Zero is not cached, so a form with no model runs loadModelId again on every call.
        if (modelid != 0l) {
            ThreadCache.put("getModelId", modelid);
        }
        return modelid;

    }

    default Long loadModelId() {
        // Lookup order: the "model" field of the data entity, then the page cache key
        // KEY_MODEL_ID, then the custom show parameter KEY_MODEL_ID.
        if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
            Object model = getPlugin().getView().getModel().getValue("model");
            // If the model field exists but is empty, or holds something other than a
            // DynamicObject, the lookup falls through to the page cache.
            if (model instanceof DynamicObject) {
                return ((DynamicObject) model).getLong("id");
            }
        }
        String modelId = getPlugin().getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId))
            modelId = getFormCustomParam("KEY_MODEL_ID") == null ? "" : getFormCustomParam("KEY_MODEL_ID").toString();
        // Example: cache empty and custom param null gives modelId "", so "0" is written to both
        // the page cache and the custom param and 0 is returned. The next call finds "0" in the
        // cache and parses it to 0 without looking at the custom param.
        if (StringUtils.isEmpty(modelId) || "null".equals(modelId)) {
            getPlugin().getPageCache().put("KEY_MODEL_ID", "0");
            getPlugin().getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", 0);
            return 0l;
        }
        // A value that is not numeric makes parseLong throw NumberFormatException.
        return Long.parseLong(modelId);
    }

    default boolean isCMModel(){
        long modelId = getModelId();
        if(Objects.isNull(modelId) || modelId == 0L){
            return false;
        }
        // The reporttype lookup runs through ThreadCache under the per-model key "isCMModel_<id>",
        // so a cached answer is reused instead of querying bcm_model again.
        return (Boolean)ThreadCache.get("isCMModel_"+modelId,()->{
            DynamicObject dy = QueryServiceHelper.queryOne(
                    "bcm_model",
                    "reporttype",
                    new QFilter[]{new QFilter("id", "=", modelId)});
            if(dy==null){
                return false;
            }
            // True only when the stored reporttype equals the CM enum's OIndex; a missing model
            // row or any other type gives false.
            if(ApplicationTypeEnum.CM.getOIndex().equals(dy.getString("reporttype"))){
                return true;
            }
            return false;
        });
    }
    /**
     * 体系下维度是否存在
     *
     * @param modelNum
     * @param dimNum
     * @return
     */
    default boolean isExistDimension(String modelNum, String dimNum) {
        return MemberReader.isExistDimension(modelNum, dimNum);
    }


    /**
     * 当前审计追踪维是否存在
     *
     * @param
     * @return
     */
    default boolean isExistAuditTrailDimension() {
        return isExistAuditTrailDimension(getModelId());
    }

    /**
     * 当前变动类型维是否存在
     *
     * @param
     * @return
     */
    default boolean isExistChangeTypeDimension() {
        return isExistChangeTypeDimension(getModelId());
    }


    /**
     * 当前审计追踪维是否存在
     *
     * @param modelId
     * @return
     */
    default boolean isExistAuditTrailDimension(long modelId) {
        return isExistDimension(MemberReader.findModelNumberById(modelId), PresetConstant.AUDITTRIAL_DIM);
    }

    /**
     * 当前变动类型维是否存在
     *
     * @param modelId
     * @return
     */
    default boolean isExistChangeTypeDimension(long modelId) {
        return isExistDimension(MemberReader.findModelNumberById(modelId), PresetConstant.CHANGETYPE_DIM);
    }


    /**
     * get current userId
     *
     * @return
     */
    default long getUserId() {
        // The request's user id is parsed as a long; a non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(RequestContext.get().getUserId());
    }


    /**
     * 反序列化对象
     *
     * @param serial
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    default <T> T deSerializedBytes(String serial) {
        // A null input returns null without calling the serial util.
        return serial == null ? null : (T) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * 序列化对象为字符串
     *
     * @param t
     * @return
     */
    default String toByteSerialized(Object t) {
        return ObjectSerialUtil.toByteSerialized(t);
    }


    /**
     * 获取API打开界面参数
     *
     * @param key
     * @param <T>
     * @return
     */
    @SuppressWarnings({"unused", "unchecked"})
    default <T> T getFormCustomParam(String key) {
        // The cast is unchecked: if the stored value does not match the caller's expected type, a
        // ClassCastException happens where the result is assigned.
        return (T) getPlugin().getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * 将map中的所有key，设置为type
     *
     * @param dimKeys
     * @param type
     * @param map
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    default void asMapF7toType(List<String> dimKeys, SingleF7TypeEnum type, Map<String, SingleF7TypeEnum> map) {
        // Mutates the given map in place; an existing entry for the same key is overwritten with
        // the new type.
        dimKeys.forEach(k -> map.put(k, type));
    }

    /**
     * 初始化F7,需在配置控件默认值以及设置过滤后调用. 缓存map集合
     *
     * @param map
     */
    default void initSingleMemberF7(Map<String, SingleF7TypeEnum> map) {
        // The map is serialized into "dimKeyMap2Type" at this moment, so later changes to the map
        // object are not seen by anything reading that cache key.
        getPlugin().getView().addCustomControls(map.keySet().toArray(new String[0]));
        getPlugin().getPageCache().put("dimKeyMap2Type", toByteSerialized(map));
    }

    /**
     * 获取单成员F7事件处理句柄
     *
     * @return
     */
    default SingleMemberF7Util.ISingleMemberF7Handle getSingleMemberF7Handle(List<String> dimKeys) {
        // The handler captures dimKeys; whether the scenario-based period filter and the
        // fiscal-year-first check apply depends on the keys it contains.
        SingleMemberF7Util.ISingleMemberF7Handle handle = new SingleMemberF7Util.ISingleMemberF7Handle() {

            @Override
            public void beforeSingleMemberF7Select(BeforeF7SelectEvent arg0) {

                FormShowParameter formShowParameter = arg0.getFormShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("成员选择", "BCMBaseFunction_0", "fi-bcm-formplugin"));
                // Without a model (id 0) the selection is stopped with an error before any filter
                // is built.
                long modelId = getModelId();
                //必须有体系才能对维度设置权限
                if (0 == modelId) {
                    throw new KDBizException(ResManager.loadKDString("请选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin"));
                }

                BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) arg0.getSource();
                String f7Name = source.getFieldKey();
                // 设置基本过滤条件
                setSingleF7Filter(source);
                OrgUtils.resetBasedataFuzzySearchQFilter2Org(arg0, modelId);
                Map<String, Object> customData = source.getCustomData();
                if (customData != null) {
                    // When custom data "ifFifterDataSource" is the string "true", the list built
                    // by setSingleF7Filter is replaced by a new one holding only datasource "3",
                    // leaf members and the current model, so its dimension and permission
                    // conditions are gone for this selection.
                    Object ifFifterDataSource = customData.get("ifFifterDataSource");
                    if ("true".equals(ifFifterDataSource)) {
                        QFilter qf = new QFilter("datasource", "=", "3");
                        qf.and("isleaf", "=", "1");
                        qf.and("model", "=", getModelId());
                        List<QFilter> qflist = new ArrayList<>();
                        qflist.add(qf);
                        source.setQFilters(qflist);
                    }
                }

                // Read after the possible replacement above.
                List<QFilter> sourceqFilters = source.getQFilters();

                if (source.getCustomData() != null) {
                    // All custom data is copied into the popup's custom params, and the
                    // isContainShare flag is read back from there. If present it must be a
                    // Boolean; only an explicit false adds the storagetype filter.
                    formShowParameter.getCustomParams().putAll(source.getCustomData());
                    // 不包含共享成员时，过滤掉共享存储类型的成员
                    Object isContainShare = formShowParameter.getCustomParam("isContainShare");
                    if (isContainShare != null && !((boolean) isContainShare)) {
                        sourceqFilters.add(QFilter.of("storagetype != ?", "3"));
                    }
                }

                // 期间维度相关过滤逻辑 
                if (getPeriodLogo().equals(f7Name) && dimKeys.contains("scenario")) {
                    DynamicObject scenarioDy = (DynamicObject) source.getModel().getValue("scenario");
                    if (scenarioDy == null) {
                        scenarioDy = (DynamicObject) getValue("scenario");
                    }
                    DimensionServiceHelper.checkSPConfig(true, scenarioDy, getModelId(), getPlugin().getView().getModel(), getPeriodLogo());
                    DimensionServiceHelper.buildPeriodFilter(getModelId(), scenarioDy.getLong("id"), formShowParameter);
                    // 任务目录编辑界面不做模糊查询
                    if (!(Objects.isNull(arg0.getProperty()) || Objects.isNull(arg0.getProperty().getParent()))) {
                        if (!Objects.equals(arg0.getProperty().getParent().getName(), "bcm_taskcatalogedit")) {
                            DimensionServiceHelper.hazySearch(getModelId(), scenarioDy.getLong("id"), source);
                        }
                    } else {
                        DimensionServiceHelper.hazySearch(getModelId(), scenarioDy.getLong("id"), source);
                    }
                }

                // 选择期间前需先选择财年
                if (!EXCLUDE_VIEW_SET.contains(source.getView().getFormShowParameter().getFormId()) && source.getModel().getDataEntityType().getProperties().containsKey("year") && getPeriodLogo().equals(f7Name) && dimKeys.contains("year")) {

                    DynamicObject yearDy = (DynamicObject) source.getModel().getValue("year");
                    if (yearDy == null && getValue("year") == null
                            && !"bcm_doc_uploads".equals(source.getView().getFormShowParameter().getFormId())
                            && !"bcm_doc_manage".equals(source.getView().getFormShowParameter().getFormId())) {
                        throw new KDBizException(ResManager.loadKDString("请先选择财年。", "RptAdjustQueryEditPlugin_1", "fi-bcm-formplugin"));
                    }
                }
                // keyField is the property's string form. It is compared below against the field
                // names year, version and entity, and against the period key.
                String keyField = arg0.getProperty() == null ? null : arg0.getProperty().toString();
                // others 添加对应F7类型过滤
                if (keyField != null) {
                    // For list popups the list filter is cleared and rebuilt from the source's
                    // current filters, so filters already on the list parameter are discarded.
                    // Currency on bcm_reportlistmultiexport also excludes number "DC", and period
                    // restores the serialized custom param "periodFilter".
                    if (formShowParameter instanceof ListShowParameter) {
                        ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                        if (listFilterParameter != null) {
                            List<QFilter> paramFilters = listFilterParameter.getQFilters();
                            paramFilters.clear();
                            paramFilters.addAll(source.getQFilters());
                            if ("currency".equals(keyField) && "bcm_reportlistmultiexport".equals(source.getView().getFormShowParameter().getFormId()))
                                paramFilters.add(new QFilter("number", "!=", "DC"));

                            if ("period".equals(keyField)) {
                                // try to reset the period filter
                                String periodFilter = (String) showParameter.getCustomParam("periodFilter");
                                if (StringUtils.isNotEmpty(periodFilter)) {
                                    QFilter pFilter = deSerializedBytes(periodFilter);
                                    paramFilters.add(pFilter);
                                }
                            }
                        }
                    }

                    // MessageDigest.isEqual compares the byte arrays of the two strings, so this
                    // is an exact equality test on keyField.
                    if (MessageDigest.isEqual("year".getBytes(), keyField.getBytes())) {
                        if (formShowParameter instanceof ListShowParameter) {
                            ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                            List<QFilter> qFilters = new ArrayList<>();
                            // The year list drops the CurrentYear and LastYear members and keeps
                            // only leaf members of the current model.
                            QFilter filter1 = new QFilter("number", "<>", "CurrentYear");
                            QFilter filter2 = new QFilter("number", "<>", "LastYear");
                            QFilter filter3 = new QFilter("model", "=", getModelId());
                            QFilter isleaf = new QFilter("isleaf", "=", "1");

                            qFilters.add(filter1);
                            qFilters.add(filter2);
                            qFilters.add(filter3);
                            qFilters.add(isleaf);

                            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                            if (listFilterParameter != null) {
                                listFilterParameter.getQFilters().addAll(qFilters);
                            }
                            // When no list filter parameter existed, a new one is created holding
                            // only these filters; otherwise they are appended to the existing one.
                            showParameter.setListFilterParameter(listFilterParameter == null ? new ListFilterParameter(qFilters, null) : listFilterParameter);
                        }
                    } else if (MessageDigest.isEqual(getPeriodLogo().getBytes(), keyField.getBytes())) {
                        if (formShowParameter instanceof ListShowParameter) {
                            ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                            List<QFilter> qFilters = new ArrayList<>();
                            QFilter filter1 = new QFilter("number", "<>", "CurrentPeriod");
                            QFilter filter2 = new QFilter("number", "<>", "LastPeriod");
                            QFilter filter3 = new QFilter("model", "=", getModelId());
                            //报表查询左边的应用设置器，期间不是末层级的，需要显示非末层级期间
                            boolean isFromReportList = getPlugin() instanceof ReportListPlugin;
                            if(!isFromReportList) {
                            	QFilter isleaf = new QFilter("isleaf","=","1");
                            	qFilters.add(isleaf);
                            }
                            qFilters.add(filter1);
                            qFilters.add(filter2);
                            qFilters.add(filter3);

                            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                            if (listFilterParameter != null) {
                                listFilterParameter.getQFilters().addAll(qFilters);
                            }
                            showParameter.setListFilterParameter(listFilterParameter == null ? new ListFilterParameter(qFilters, null) : listFilterParameter);
                        }
                    } else if (MessageDigest.isEqual("version".getBytes(), keyField.getBytes())) {
                        if (formShowParameter instanceof ListShowParameter) {
                            ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                            List<QFilter> qFilters = new ArrayList<>();
                            // The version list excludes members numbered ACTUAL and Version,
                            // within the current model.
                            QFilter actualqcf = new QFilter("number", "!=", "ACTUAL").and("number", "!=", "Version");
                            QFilter filter3 = new QFilter("model", "=", getModelId());

                            qFilters.add(actualqcf);
                            qFilters.add(filter3);

                            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                            if (listFilterParameter != null) {
                                listFilterParameter.getQFilters().addAll(qFilters);
                            }
                            showParameter.setListFilterParameter(listFilterParameter == null ? new ListFilterParameter(qFilters, null) : listFilterParameter);
                        }
                    }
                    // Only for the "entity" field when custom data "from" equals
                    // DimDesignerControlPlugin, ignoring case.
                    if (customData != null && customData.get("from") != null && "DimDesignerControlPlugin".equalsIgnoreCase(customData.get("from").toString()) && MessageDigest.isEqual("entity".getBytes(), keyField.getBytes())) {
                        if (source.getSearchFilter() != null && source.getSearchFilter().getValue() != null) {

                            String value = source.getSearchFilter().getValue().toString();
                            // Search text shaped "<a>#<parent>_<child>" is rewritten. Example:
                            // "abc#P01_C02" becomes the search value "abc#C02" plus a list filter
                            // parent.number like "P01"; "abc#P01_C02_X" keeps only C02. Text
                            // without both "#" and "_", or with an empty child part, is left as
                            // is.
                            if (value.contains("#") && value.contains("_")) {
                                String[] strings = value.split("#");
                                if (strings.length > 1) {
                                    String searchParam1 = strings[0];
                                    String searchParam2 = strings[1];
                                    String[] s = searchParam2.split("_");
                                    if (s.length > 1) {
                                        String fatherNumber = s[0];
                                        String childNumber = s[1];
                                        //只需要后面的搜素条件
                                        if (StringUtils.isNotEmpty(childNumber)) {
                                            String finalValue = searchParam1 + "#" + childNumber;
                                            source.getSearchFilter().__setValue(finalValue);
                                            // This branch casts without an instanceof check, so it
                                            // requires the popup to be a list.
                                            ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                                            List<QFilter> qFilters = new ArrayList<>();
                                            QFilter filter = new QFilter("parent.number", "like", fatherNumber);
                                            qFilters.add(filter);
                                            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                                            if (listFilterParameter != null) {
                                                listFilterParameter.getQFilters().addAll(qFilters);
                                            }
                                            showParameter.setListFilterParameter(listFilterParameter == null ? new ListFilterParameter(qFilters, null) : listFilterParameter);

                                        }

                                    }

                                }

                            }

                        }

                        //设置f7选择完之后，number拼接父级成员

                        source.addAfterF7SelectListener(new AfterF7SelectListener() {

                            @Override
                            public void afterF7Select(AfterF7SelectEvent evt) {
                                // After selection, the loaded entity member's number is changed in
                                // memory to "<parent number>_<own number>" (for example "P01_C02")
                                // before it is set on the field. Members without a parent keep
                                // their own number.
                                if (evt.getInputValue() != null) {
                                    DynamicObject org = BusinessDataServiceHelper.loadSingle(evt.getInputValue(), "bcm_entitymembertree");
                                    DynamicObject parent = org.getDynamicObject("parent");
                                    if (parent != null) {
                                        String code = parent.getString("number") + "_" + org.getString("number");
                                        org.set("number", code);
                                    }
                                    // The ThreadCache flag is set before setValue, so handlers run
                                    // during that call on this thread can see it.
                                    ThreadCache.put("from_entity_refresh", true);
                                    getView().getModel().setValue(f7Name, org);
                                }

                            }
                        });
                    }
                }
                // 特殊情况处理
                if (formShowParameter.getShowParameter() instanceof ListShowParameter && source.getCustomData() != null &&
                        source.getCustomData().get("filter") != null) {
                    ((ListShowParameter) formShowParameter.getShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", source.getCustomData().get("filter")));
                }
            }

        };

        return handle;
    }

    /**
     * 期间字段根据不同的实现类，传期间值
     *
     * @return
     */
    default String getPeriodLogo() {
        // Default period field key. Implementers whose period field has another key override this,
        // and the F7 handler compares fields against it.
        return "period";
    }



    /**
     * 单成员F7基本过滤设置
     *
     * @param bdEdit
     */
    default void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        boolean isTrue = true;
        boolean isFalse = false;
        QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
        // The dimension number is resolved ignoring case for the edit's model.
        QFilter numberFilter = new QFilter("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[]{modelFilter, numberFilter});
        // When the dimension is not found, the filter keeps only the model condition plus the type
        // condition below; no dimension, permission or exchange-rate condition is added.
        if (dimObj != null) {
            bdEdit.setDimId(dimObj.getLong("id"));
            bdEdit.setF7Value(dimObj.getInt("dseq"));
            bdEdit.setEntity(dimObj.getString("memberform"));
            QFilter permissonFilter = SingleMemberF7Util.getPermissionFilter(dimObj.getString("memberform"), dimObj.getLong("id"), bdEdit.getModelId());
            Map<String, Object> customData = bdEdit.getCustomData();
            if (customData != null) {
                // A Boolean custom data flag "queryExchangeRateEntity" set to true limits the list
                // to isexchangerate "1". Otherwise, including when custom data is missing, the
                // exchange-rate helper adjusts the filter for the member form.
                Boolean queryexchangerate = (Boolean) customData.get("queryExchangeRateEntity");
                if (queryexchangerate != null && queryexchangerate) {
                    modelFilter.and("isexchangerate", "=", "1");
                } else {
                    ExchageRateServiceHelper.delExchangeRatePlanFilter(modelFilter, dimObj.getString("memberform"));
                }
            } else {
                ExchageRateServiceHelper.delExchangeRatePlanFilter(modelFilter, dimObj.getString("memberform"));
            }

            if (permissonFilter != null) {
                modelFilter.and(permissonFilter);
            }
            // Uses the dimension id set a few lines above.
            modelFilter.and(QFilter.of("dimension = ?", bdEdit.getDimId()));
        }

        // LEAF keeps only leaves, NOLEAF only non-leaves, and ROOT excludes level-1 members; any
        // other type adds nothing.
        switch (bdEdit.getType()) {
            case LEAF:
                modelFilter.and(new QFilter("isleaf", "=", isTrue));
                break;
            case NOLEAF:
                modelFilter.and(new QFilter("isleaf", "=", isFalse));
                break;
            case ROOT:
                modelFilter.and(new QFilter("level", "!=", 1));//过滤出非一级的节点
                break;
            default:
                break;
        }

        // The edit's filter list is replaced by a list holding only this combined filter, so
        // earlier filters on the edit are dropped.
        List<QFilter> qfilters = Lists.newArrayListWithCapacity(1);
        qfilters.add(modelFilter);
        bdEdit.setQFilters(qfilters);
    }


    /**
     * 自定义表单读取页面设置
     */
    default void bcmInit() {
        // Only implementers that also implement DynamicPage are affected; for others this does
        // nothing.
        if (this instanceof DynamicPage) {
            DynamicPage dp = (DynamicPage) this;
            Page page = dp.getPage(getPlugin().getView());
            if (page != null) {
                // getDataEntity is called only for its effect on the model; its return value is
                // not used.
                if (page.isChangeable()) {
                    getPlugin().getView().getModel().getDataEntity();
                }
                ((DynamicPage) this).getPage(getPlugin().getView()).bindCtrlMapping(getPlugin().getView());
            }
        }
    }

    /**
     * 属性变化 自定义表单写缓存
     *
     * @param e
     */
    default void bcmProChange(PropertyChangedArgs e) {
        // On a change, a caching dynamic page stores the new value in the matching element's page
        // cache slot and saves the page back. The shared BcmBasePluginUtil handler runs afterwards
        // for every implementer.
        if (this instanceof DynamicPage) {
            String propertyName = e.getProperty().getName();
            DynamicPage dp = (DynamicPage) this;
            if (dp.needCache()) {
                Page page = dp.getPage(getPlugin().getView());
                if (page != null) {
                    Element ele = page.findElementBySign(propertyName);
                    if (ele != null) {
                        // Only the first entry of the change set is recorded; further changed rows
                        // in the same event are not cached.
                        ele.setValue(getPlugin().getPageCache(), e.getChangeSet()[0].getNewValue());
                        dp.setPage(getPlugin().getView(), page);
                    }
                }
            }
        }
        BcmBasePluginUtil.propertyChanged(getPlugin(), e);
    }


    /**
     * 获取值
     *
     * @param sign
     * @return
     */
    default Object getValue(String sign) {
        // For a caching dynamic page the value comes from the element's page cache slot.
        // Otherwise, or when no element matches the sign, it comes from the model.
        if (this instanceof DynamicPage) {
            DynamicPage dp = (DynamicPage) this;
            if (dp.needCache()) {
                Page page = dp.getPage(getPlugin().getView());
                // A missing page shows a tip and returns null, so callers must handle null.
                if (null == page) {
                    //异常处理
                    getView().showTipNotification(ResManager.loadKDString("请先选择情景", "BCMBaseFunction_2", "fi-bcm-formplugin"));
                    return null;
                }
                Element ele = page.findElementBySign(sign);
                if (ele != null) {
                    Object ori = getPlugin().getView().getModel().getValue(sign);
                    // For multi-select fields, a cached list rebuilds the model's collection in
                    // place: it is cleared and one row is added per cached object, with
                    // fbasedataid set. Reading therefore also overwrites the model value; a null
                    // cached list returns the model value unchanged.
                    if (ori instanceof DynamicObjectCollection) {
                        List<DynamicObject> relist = (List<DynamicObject>) ele.getValue(getPlugin().getPageCache());
                        if (relist == null) {
                            return getPlugin().getView().getModel().getValue(sign);
                        } else {
                            DynamicObjectCollection result = (DynamicObjectCollection) ori;
                            result.clear();
                            for (DynamicObject oo : relist) {
                                DynamicObject addnew = result.addNew();
                                addnew.set("fbasedataid", oo);
                            }
                            return result;
                        }
                    }
                    return ele.getValue(getPlugin().getPageCache());
                }
            }
        }
        return getPlugin().getView().getModel().getValue(sign);
    }

    /**
     * 设置值
     *
     * @param sign
     * @param value
     */
    default void setValue(String sign, Object value) {
        // Saves the page back after each change.
        setValue(sign, value, true);
    }

    /**
     * 设置值
     *
     * @param sign
     * @param value
     * @param cachePage 是否缓存Page元素:false-只执行下面代码，不缓存page页面； true-将Page缓存
     */
    default void setValue(String sign, Object value, boolean cachePage) {
        // The model is set first, so the element stores the value the model holds after setting it
        // rather than the raw argument.
        getPlugin().getView().getModel().setValue(sign, value);
        if (this instanceof DynamicPage) {
            DynamicPage dp = (DynamicPage) this;
            if (dp.needCache()) {
                Page page = dp.getPage(getPlugin().getView());
                // When the page is missing, the model has already changed but nothing is written
                // to the page cache.
                if (null == page) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择情景", "BCMBaseFunction_2", "fi-bcm-formplugin"));
                    return;
                }
                Element ele = page.findElementBySign(sign);
                if (ele != null) {
                    ele.setValue(getPlugin().getPageCache(), getPlugin().getView().getModel().getValue(sign));
                    // With cachePage false the element slot is still updated, but the page itself
                    // is not saved. A caller setting many values can pass false and save once.
                    if (cachePage) {
                        dp.setPage(getPlugin().getView(), page);//保持集合
                    }
                }
            }
        }
    }

    /**
     * 自定义表单获取实体类型
     *
     * @param e
     */
    default void getBcmEntityType(GetEntityTypeEventArgs e) {
        // The original entity type is cloned and the clone installed for this form, and the page
        // caches the clone's properties into the page cache.
        if (this instanceof DynamicPage) {
            try {
                MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
                e.setNewEntityType(copy);
                Page page = ((DynamicPage) this).getPage(getPlugin().getView());
                if (page != null) {
                    page.cacheMainProp(getPlugin().getPageCache(), copy.getProperties());
                }
            } catch (CloneNotSupportedException ex) {
                // A failed clone is wrapped in an unchecked exception.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * 获取自定义表单控件
     *
     * @param e
     */
    default void getBcmControl(OnGetControlArgs e) {
        // Controls whose key matches a page element come from that element; other keys keep the
        // default control.
        if (this instanceof DynamicPage) {
            DynamicPage dp = (DynamicPage) this;
            Page page = dp.getPage(getPlugin().getView());
            if (page != null) {
                Element ele = page.findElementBySign(e.getKey());
                if (ele != null) {
                    e.setControl(ele.getControl(getPlugin().getView()));
                }
            }
        }
    }


    /**
     * 公用方法 判断key是否为模板控件
     *
     * @param controlKey
     */
    default boolean checkControlKeyPrefix(IFormView view, String controlKey) {
        return TemplateUtil.isCtrl(view, controlKey);
    }

    /**
     * 已过期方法
     *
     * @return
     */
    @Deprecated
    default boolean isEPM() {
        return false;
    }

    /**
     * 是否智能会计引擎
     *
     * @return
     */
    default boolean isFIDM() {
        // Compares the form's app id with FIDM's app number; a null app id gives false.
        String appId = getView().getFormShowParameter().getAppId();
        return Objects.equals(ApplicationTypeEnum.FIDM.appnum, appId);
    }

    /**
     * 智能会计
     *
     * @return
     */
    default boolean isFAR() {
        String appId = getView().getFormShowParameter().getAppId();
        return Objects.equals(ApplicationTypeEnum.FAR.appnum, appId);
    }

    /**
     * 是否是RPT应用
     *
     * @return
     */
    default boolean isRPT() {
        // The application comes from ModelUtil.queryApp; isRPT, isCM, isDI and isAEF each compare
        // it against one enum value.
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        return ApplicationTypeEnum.RPT == sign;

    }

    /**
     * 是否合并会计应用
     *
     * @return
     */
    default boolean isCM() {
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        return ApplicationTypeEnum.CM == sign;

    }

    /**
     * 是否是DI应用
     *
     * @return
     */
    default boolean isDI() {
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        return ApplicationTypeEnum.DI == sign;
    }

    /**
     * 是否是AEF应用
     *
     * @return
     */
    default boolean isAEF() {
        ApplicationTypeEnum sign = ModelUtil.queryApp(getPlugin().getView());
        return ApplicationTypeEnum.AEF == sign;
    }

    /**
     * 缓存和取值判断
     *
     * @param key
     * @return
     */
    default boolean isTrueFlagInCache(String key) {
        // A missing or empty value gives false; Boolean.parseBoolean makes any text other than
        // "true" (ignoring case) false.
        String str = getPlugin().getPageCache().get(key);
        return StringUtils.isEmpty(str) ? false : Boolean.parseBoolean(str);
    }

    /**
     * 单成员id获取成员id/number，含枢轴成员/基础成员
     *
     * @param id
     * @return
     */
    default long getEntityBaseMemberId(Object id) {
        // The id's string form is parsed, so it must be numeric and not null.
        return TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(id.toString()));
    }


    default Map<Long, Long> getEntityBaseMemberIds(Collection<Long> ids) {
        return TreeStructureServiceHelper.getEntityBaseMemberIds(ids);
    }

    default Map<String, Long> getEntityBaseMemberNumbers(Collection<Long> ids) {
        return TreeStructureServiceHelper.getEntityBaseMemberNumbers(ids);

    }

    default Map<Long, String> getEntityBaseMemberid2Numbers(Collection<Long> ids) {

        return TreeStructureServiceHelper.getEntityBaseMemberid2Numbers(ids);
    }

    /**
     * 获取应用id,基于视图的实现类
     *
     * @return
     */
    default ApplicationTypeEnum getApplicationType() {
        return ModelUtil.queryApp(getPlugin().getView());
    }

    /**
     * 这个方法干了几件事<br/>
     * 1.如果是管理员,则保留组织成员完整列表 <br/>
     * 2.获取组织维度的数据权限并缓存 <br/>
     * 3.过滤掉组织成员列表中无权限查看的成员 <br/>
     *
     * @param doc     基础资料
     * @param modelid 模型id
     */
    default void delOrgMenberPerm(DynamicObjectCollection doc, Object modelid) {
        // Users whose limited model list contains this model keep the full collection: "isroot" is
        // set to "true" and the collection is left untouched.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(Long.valueOf(modelid.toString()))) {
            getPlugin().getPageCache().put("isroot", "true");
            return;
        }
        // "isroot" is set to "false" before filtering; the checkOrgMember* methods read this value
        // later.
        getPlugin().getPageCache().put("isroot", "false");

        long dimensionId = queryDimensionId(modelid, PresetConstant.ENTITY_DIM);
        PermissionService permService = PermissionServiceImpl.getInstance(Long.valueOf(modelid.toString()));
        PermPackageList perms = permService.getDimPermSet(dimensionId);
        // The permission set is stored as JSON under ORG_PERM_CACHE_KEY so getPermMapFromCache can
        // rebuild it without querying again.
        getPlugin().getPageCache().put(PermCacheKey.ORG_PERM_CACHE_KEY, SerializationUtils.toJsonString(perms));
        // The parent-child map is built from the unfiltered collection, before any member is
        // removed.
        Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(doc);
        //过滤掉无权限的组织成员
        Iterator<DynamicObject> permIt = doc.iterator();
        while (permIt.hasNext()) {
            DynamicObject dd = permIt.next();
            boolean flag = MemberPermHelper.memberCanShow(dd.getLong("id"), perms, relationMap);
            if (!flag) {
                permIt.remove();
            }

        }
    }

    /**
     * 获取维度id，找不到时返回0
     *
     * @param modelid
     * @param dimNum
     * @return
     */
    default long queryDimensionId(Object modelid, String dimNum) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelid));
        filter.and("number", "=", dimNum);

        // Uses the cached dimension lookup by model and number; a null result becomes 0.
        Long dimensionId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelid), dimNum);
        return dimensionId == null ? 0 : dimensionId.longValue();
    }

    /**
     * 获取数据集合(实现数据组织方案)
     *
     * @param modelid
     * @return
     */

    default DynamicObjectCollection getOrgDynamicObjectCollection(Object modelid) {
        // Same as the custom variant with no extra builder.
        return (DynamicObjectCollection) getCustomOrgDynamicObjectCollection(modelid, null);
    }

    /**
     * 获取数据集合(实现数据组织方案), 自定义builder,拼接过滤条件.
     *
     * @param modelid
     * @return
     */
    default DynamicObjectCollection getCustomOrgDynamicObjectCollection(Object modelid, QFBuilder builder) {
        // A null model becomes an empty id string.
        String modelId = modelid == null ? "" : "" + modelid;

        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", modelId);
        //设置包含自定义builder
        param.setBuilder(builder);
        // The scheme filter depends on the form's application (CM, RPT or DI); the scheme-model
        // filter uses isCMModel, which depends on the model's report type.
        param.setNeedSchemeFilter((isCM() || isRPT() || isDI()));
        param.setNeedSchemeModelFilter((isCMModel() || isRPT() || isDI()));
        DynamicObject dataEntity = getPlugin().getView().getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        // cslscheme and year are copied by number, period and scenario by id, each from the form
        // field if present or else from the custom param.
        buildQueryParam(param, properties, "cslscheme", "number");
        buildQueryParam(param, properties, "year", "number");
        buildQueryParam(param, properties, "period", "id");
        buildQueryParam(param, properties, "scenario", "id");
        // Without a scheme on the form, the param gets every scheme the current user has
        // permission on, excluding rate schemes.
        if (param.getCslScheme() == null) {
            //当前用户有权限的非汇率方案的组织体系
            Set<Long> cslSet = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false);
            param.setCslSchemeSet(cslSet);
        }
        DynamicObjectCollection doc = CslSchemeServiceHelper.getOrgDynamicObjectCollection(param);
        return doc;
    }

    default void buildQueryParam(CslSchemeServiceHelper.QueryOrgParam param, DataEntityPropertyCollection properties, String field, String propertyField) {
        DynamicObject dyn = null;
        // A field on the form is read from the model as a DynamicObject. Otherwise the custom
        // param must be "<entityNumber>&<id>"; for example "E&123" loads record 123 of E from
        // cache. A value without "&" makes vs[1] throw ArrayIndexOutOfBoundsException.
        if (properties.containsKey(field)) {
            dyn = (DynamicObject) getPlugin().getView().getModel().getValue(field);
        } else {
            String value = (String) getPlugin().getView().getFormShowParameter().getCustomParam(field);
            if (StringUtils.isNotEmpty(value)) {
                String[] vs = value.split("&");
                dyn = BusinessDataServiceHelper.loadSingleFromCache(vs[0],
                        "id,number", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(vs[1]))});
            }
        }
        if (dyn == null) {
            return;
        }

        if (dyn != null) {
            // cslscheme is stored as an (id, number) pair and ignores propertyField; every other
            // field stores the propertyField value as a string.
            if("cslscheme".equals(field)){
            	param.setCslScheme(Pair.of(dyn.getLong("id"), dyn.getString("number")));
            }else{
            	param.set(field, dyn.getString(propertyField));
            }
        }

    }

    /**
     * 将一个存在子界面的缓存值塞到父界面的缓存中
     *
     * @param key
     * @param v
     */
    default void putCache2ParentView(String key, String v) {
        // Without a parent view nothing is stored. Otherwise the first parent plugin implementing
        // ISupportPageCacheProxy gets the value and pushes its cache to the client; if none does,
        // the parent's IPageCache service is used.
        IFormView view = getPlugin().getView();
        if (view.getParentView() != null) {
            // 普通的插件
            view = view.getParentView();
            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
            List<IFormPlugin> plugins = pluginProxy.getPlugIns();
            IPageCache pageCache = null;
            for (IFormPlugin p : plugins) {
                //获取ISupportPageCacheProxy类下第一个pageCache加一个参数
                if (ISupportPageCacheProxy.class.isAssignableFrom(p.getClass())) {
                    pageCache = ISupportPageCacheProxy.class.cast(p).getPageCache();
                    pageCache.put(key, v);
                    ISupportPageCacheProxy.class.cast(p).pushCache();// 推送到客户端
                    break;
                }
            }
            if (pageCache == null) {
                // 没有实现ISupportPageCacheProxy的插件时，直接缓存到父界面
                pageCache = view.getService(IPageCache.class);
                pageCache.put(key, v);
            }
        }
    }

    /*
    按钮权限. 此方法中,必须要是实体关联的按钮, 否则达不到效果.
     */
    default void checkItemAuthForHide(String... buttons) {
        // Buttons with permission 0 are hidden and all others shown. Buttons without a configured
        // permission item are not in the map, so their visibility is not touched.
        Map<String, Integer> btnPerms = getButtonsPerm(buttons);
        IFormView view = getPlugin().getView();
        btnPerms.forEach((btnStr, perm) -> {
            view.setVisible(perm != 0, btnStr);
        });
    }

    default Map<String, Integer> getButtonsPerm(String... buttons) {
        // Uses the current view's entity id as the permission configuration key.
        return getButtonsPermByPage(getPlugin().getView().getEntityId(), buttons);
    }

    /*
    按钮权限，通用， 仅支持BcmPermSingleModel中配置了权限项的按钮.
     */
    default Map<String, Integer> getButtonsPermByPage(String entity, String... buttons) {
        // A null varargs array returns an empty map.
        Map<String, Integer> btnPerms = Maps.newHashMapWithExpectedSize(16);
        if (buttons == null) {
            return btnPerms;
        }
        // Without a model every configured button gets 0, so checkItemAuthForHide hides them all.
        boolean hasModel = getModelId() != 0l;
        IFormView view = getPlugin().getView();
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entity);
        if (map == null || map.size() < 1) {
            return btnPerms;
        }
        for (String button : buttons) {
            if (map.get(button) == null) continue;
            String[] perm = map.get(button).split("@");
            if (perm.length >= 2) {
                int permIndex = hasModel ? BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(view.getFormShowParameter().getAppId()).getId(), perm[0], perm[1]) : 0;
                btnPerms.put(button, permIndex);
            }
        }
        return btnPerms;
    }


    /**
     * 其他F7变化时保存用户选择
     */
    default void savetUserSelectWhenOtherChange(String key, UserSelectModel userSelectModel) {
        // Nothing is saved when the view has no model selected.
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        if (modelId == null) {
            return;
        }
        ApplicationTypeEnum application = kd.fi.bcm.business.dimension.util.ModelUtil.queryApp(getView());

        userSelectModel.setModel(modelId);
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        // Only the field named by key is copied from the view; other fields of the given model
        // keep what the caller put there. For templatecatalog, the config is replaced by a
        // one-entry map.
        if ("scenario".equals(key))
            userSelectModel.setScene(UserSelectUtil.getF7SelectId(getView(), "scenario"));
        if ("year".equals(key))
            userSelectModel.setYear(UserSelectUtil.getF7SelectId(getView(), "year"));
        if ("period".equals(key))
            userSelectModel.setPeriod(UserSelectUtil.getF7SelectId(getView(), "period"));
        if ("currency".equals(key))
            userSelectModel.setCurrency(UserSelectUtil.getF7SelectId(getView(), "currency"));
        if ("entity".equals(key))
            userSelectModel.setOrg(UserSelectUtil.getF7SelectId(getView(), "entity"));
        if ("version".equals(key))
            userSelectModel.setVersion(UserSelectUtil.getF7SelectId(getView(), "version"));
        if ("cslscheme".equals(key))
            userSelectModel.setCslScheme(UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
        if ("templatecatalog".equals(key))
            userSelectModel.setConfig(MapInitHelper.ofMap("templatecatalog", UserSelectUtil.getF7SelectId(getView(), "templatecatalog")));

        UserSelectUtil.savetUserSelect(userSelectModel);
    }


    default IFormView getView() {
        return getPlugin().getView();
    }

    /**
     * 是否是模型管理员 (业务管理员)
     *
     * @param modelId
     * @return
     */
    default boolean isModelManager(long modelId) {
        // Uses the same admin test as delOrgMenberPerm and also writes "isroot" to the page cache.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(modelId)) {
            getPlugin().getPageCache().put("isroot", "true");
            return true;
        }
        getPlugin().getPageCache().put("isroot", "false");
        return false;
    }


    /**
     * 单个成员是否是无权限
     */
    default boolean checkOrgMemberIsNoPerm(String memId) {
        // Reads the "isroot" flag written earlier. A missing key parses to false, so the
        // permission service is asked. Admins get false here, true for read-write and false for
        // read-only.
        if (Boolean.parseBoolean(getPlugin().getPageCache().get("isroot"))) {
            return false;
        }

        long modelId = getModelId();
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        //获取当前界面环境的组织维度

        return permService.hasNoPerm(MemberReader.getDimensionIdByNum(modelId, "Entity"), LongUtil.toLong(memId));
    }

    /**
     * 单个成员是否是有读写权限
     */
    default boolean checkOrgMemberIsReadAndWrite(String memId) {
        if (Boolean.parseBoolean(getPlugin().getPageCache().get("isroot"))) {
            return true;
        }

        long modelId = getModelId();
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        //获取当前界面环境的组织维度

        return permService.hasWritePerm(MemberReader.getDimensionIdByNum(modelId, "Entity"), LongUtil.toLong(memId));
    }


    /**
     * 单个成员是否是有只读权限
     */
    default boolean checkOrgMemberIsOnlyRead(String memId) {
        if (Boolean.parseBoolean(getPlugin().getPageCache().get("isroot"))) {
            return false;
        }

        long modelId = getModelId();
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        //获取当前界面环境的组织维度

        return permService.hasReadPerm(MemberReader.getDimensionIdByNum(modelId, "Entity"), LongUtil.toLong(memId));
    }


    /**
     * 反序列化 缓存中的组织权限关系
     *
     * @return
     */
    default PermPackageList getPermMapFromCache() {
        // With nothing cached, an empty permission list for the current model is returned instead
        // of null.
        String permMapSerial = getPlugin().getPageCache().get(PermCacheKey.ORG_PERM_CACHE_KEY);
        if (StringUtil.isEmptyString(permMapSerial)) {
            return new PermPackageList(getModelId());
        }
        return (PermPackageList) SerializationUtils.fromJsonString(permMapSerial, PermPackageList.class);
    }


    /**
     * 隐藏【审计追踪】/ 【变动类型】 属性
     *
     * @param formView
     * @param entity   bcm_audittrialmembertree / bcm_changetypemembertree
     */
    default void hideATAndCT(IFormView formView, String entity, boolean visible) {
        // Properties come from the entity metadata cache for the view's entity id.
        String entityId = formView.getEntityId();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);

        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            // Top-level basedata fields that reference the entity are toggled. Inside entries,
            // basedata columns that reference it are toggled, and so are text columns whose name
            // ends with the lowercased audit-trail or change-type dimension number. For any other
            // entity value, text columns are left alone.
            if (property instanceof BasedataProp) {
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                if (entity.equals(baseEntityId)) {
                    formView.setVisible(visible, property.getName());
                }
            } else if (property instanceof EntryProp) {
                DataEntityPropertyCollection items = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                for (IDataEntityProperty item : items) {
                    if (item instanceof BasedataProp) {
                        if (entity.equals(((BasedataProp) item).getBaseEntityId())) {
                            formView.setVisible(visible, item.getName());
                        }
                    } else if (item instanceof TextProp) {
                        String name = "";
                        if (entity.equals("bcm_audittrialmembertree")) {
                            name = DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase();
                        } else if (entity.equals("bcm_changetypemembertree")) {
                            name = DimTypesEnum.CHANGETYPE.getNumber().toLowerCase();
                        }
                        if (StringUtils.isNotEmpty(name) && item.getName().endsWith(name)) {
                            formView.setVisible(visible, item.getName());
                        }
                    }
                }

            }
        }
    }


    /**
     * 当前用户在当前体系下是否有某项操作权限
     *
     * @param metadataName 实体编号
     * @param permItem     权限项
     * @return true-有权限，false-无权限
     */
    default boolean checkOperationPermission(String metadataName, String permItem) {
        // A root admin of the model gets true without checking the item. Otherwise a result of 0
        // means no permission and any other value counts as permission.
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()));
        if (admin) {
            return true;
        }
        String appId = AppMetadataCache.getAppInfo(getView().getFormShowParameter().getAppId()).getId();
        int have = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), appId, metadataName, permItem);
        if (have == 0) {
            return false;
        }
        return true;

    }


    /**
     * 联合权限检查通用逻辑
     *
     * @param perm
     */
    default void doCheckUnionPerm(String[] perm) {
        // A form without an app id is checked as the CM application.
        long modelId = getModelId();
        long userId = getUserId();
        String bizAppId = getView().getFormShowParameter().getAppId();
        if (bizAppId == null) {
            bizAppId = ApplicationTypeEnum.CM.appnum;
        }

        DynamicObjectCollection permClassEntities = UnionPermCommon.getPermClassId("bcm_entitymembertree", modelId, unionPermEntityIdsToAll(), bizAppId);
        // Without permission classes for the entity tree, the method returns without checking.
        if (CollectionUtils.isEmpty(permClassEntities)) {
            return;
        }
        for (DynamicObject entity : permClassEntities) {
            Long permClassId = entity.getLong("permclass.id");
            // 根据权限编码查询联合权限id
            ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
            // A class without a configured union permission, or one where the user has no
            // assignments, is skipped. Only an entry that matches this union permission id and has
            // ischeck false throws.
            Long unionPermId = UnionPermCommon.getUnionPermId(perm, applicationTypeEnum);
            if (unionPermId == null) {// 没有配置联合权限,说明不管理
                continue;
            }
            DynamicObject[] userAllPermission = UnionPermCommon.getUserAllPermission(permClassId, modelId, userId);
            if (userAllPermission.length == 0) {// 没有分配联合权限时跳过
                continue;
            }
            for (DynamicObject authInfo : userAllPermission) {
                DynamicObjectCollection entryEntity = authInfo.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryEntity) {
                    // Each row must have a non-null boolean ischeck and a Long unionpermid, or the
                    // casts fail.
                    boolean check = (boolean) dynamicObject.get("ischeck");
                    Long unionPermIdInConfig = (Long) dynamicObject.get("unionpermid");
                    if (!check && unionPermIdInConfig.equals(unionPermId)) {
                        throw new KDBizException(ResManager.loadKDString("您没有此组织操作的联合权限。", "BCMBaseFunction_3", "fi-bcm-formplugin"));
                    }
                }
            }
        }

    }

    /**
     * 配置需要验证的实体,请在实现类中重写
     */
    default Set<Long> unionPermEntityIds() {
        // Empty by default; implementers override it to name the structure ids whose union
        // permission is checked.
        return Collections.emptySet();
    }

    /**
     * 根据配置获取需要管理的所有实体
     *
     * @return
     */
    default Set<Long> unionPermEntityIdsToAll() {
        Set<Long> ids = unionPermEntityIds();
        // An empty configuration returns an empty set without running the query.
        if (ids.size() == 0) {
            return Collections.emptySet();
        }

        long modelId = getModelId();
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);

        // The self-join maps each configured id to every row of the current model with the same
        // number. Example: id 5 with number "A" yields the ids of all rows numbered "A" in this
        // model; configured ids from another model yield nothing.
        String sql = String.format("select  a.fid from t_bcm_structofent a ,t_bcm_structofent b where a.fnumber = b.fnumber and a.fmodelid = b.fmodelid and b.fid in (%s) and a.fmodelid = %s", ids.stream().map(id -> String.valueOf(id)).collect(Collectors.joining(",")), modelId);

        // try-with-resources closes the DataSet even when reading fails.
        try (DataSet dataSet = DB.queryDataSet("t_bcm_structofent", BCMConstant.DBROUTE, sql)) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                Long id = next.getLong("fid");
                idSet.add(id);
            }
        }

        return idSet;
    }

    /****
     *
     * @param sb
     * @param name
     * @param number
     * @param rangeVal 范围值
     */
    default void buildMultiF7ShowName(StringBuilder sb, String name, String number, int rangeVal) {
        // VALUE_10 adds nothing; any other range appends a localised connector and the range name.
        // Each call appends a trailing comma; for example, name "A" with VALUE_10 appends "A,".
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(rangeVal);
        StringBuilder rangeName = new StringBuilder();
        if (rangeEnum != RangeEnum.VALUE_10) {
            rangeName.append(ResManager.loadKDString("的", "BCMBaseFunction_5", "fi-bcm-formplugin")).append(rangeEnum.getName());
        }
        sb.append(name).append(rangeName).append(",");

    }


    default boolean checkIsExistExtDimension(long modelId, boolean isShowTip) {
        QFilter qf = new QFilter("model", "=", modelId);
        // Tests for any bcm_dimension_ext row of the model; the tip appears only when none exists
        // and isShowTip is true.
        boolean exist = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
        if (!exist && isShowTip) {
            getView().showTipNotification(ResManager.loadKDString("获取扩展维信息失败，请到维度界面新增扩展维后重试。", "BCMBaseFunction_6", "fi-bcm-formplugin"));
        }

        return exist;
    }


    /**
     * 获取组织节点并进行过滤
     *
     * @param modelId
     * @param filterCondition
     * @param need2RemoveNodes
     * @return
     */
    default List<IDNumberTreeNode> getOrgNodes(long modelId,
                                               Predicate<IDNumberTreeNode> filterCondition,
                                               Map<String, List<Long>> need2RemoveNodes) {
        // Same lookup without exchange-rate members.
        return getOrgNodes(modelId, filterCondition, need2RemoveNodes, false);
    }

    /**
     * 获取组织节点并进行过滤
     *
     * @param modelId
     * @param filterCondition
     * @param need2RemoveNodes
     * @param isShowRate       按汇率查询
     * @return
     */
    default List<IDNumberTreeNode> getOrgNodes(long modelId,
                                               Predicate<IDNumberTreeNode> filterCondition,
                                               Map<String, List<Long>> need2RemoveNodes,
                                               boolean isShowRate) {
        // The scheme, year, period and scenario come from the current form (see
        // buildQueryOrgParam).
        CslSchemeServiceHelper.QueryOrgParam param = buildQueryOrgParam(modelId, null);
        if (filterCondition != null) {
            param.setFilterCondition(filterCondition);
        }
        // The same flag turns on both the rate display and the inclusion of exchange-rate members.
        param.setShowExchangeRate(isShowRate);
        //如果是按汇率展现成员,需要加一个汇率成员
        param.setIncludeExchangeRateMembers(isShowRate);

        Map<Long, IDNumberTreeNode> orgNodesFromCache = CslSchemeServiceHelper.getOrgNodesFromCache(param);
        // 版本控制过滤
        if (StringUtils.isNotEmpty(param.getYearNum()) && StringUtils.isNotEmpty(param.getPeriodId())) {
            List<Long> filterVersionNodeIds = EntityVersioningUtil.filterVersionOrgTreeNodes(orgNodesFromCache, modelId, LongUtil.toLong(param.getSceneId()), param.getYearNum(), LongUtil.toLong(param.getPeriodId()));
            need2RemoveNodes.put("filterVersionNodeIds", filterVersionNodeIds);
        }

        // 根据权限对成员进行过滤，并且剔除非合并单位
        return removeNoPermAndNoMergeNodes(modelId, orgNodesFromCache, need2RemoveNodes);
    }


    /**
     * 默认需要过滤权限
     *
     * @return true - 不需要过滤权限  false - 需要过滤权限
     */
    default boolean isIgnoreOrgPermFilter() {
        // Implementers return true to skip the permission pass in removeNoPermAndNoMergeNodes;
        // admins skip permission removal either way.
        return false;
    }

    /**
     * 构建查询组织参数，主要获取体系和过滤条件
     *
     * @param modelId
     * @param builder
     * @return
     */
    default CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId, QFBuilder builder) {
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", modelId);
        //设置包含自定义builder
        param.setBuilder(builder);
        param.setNeedSchemeFilter((isCM() || isRPT() || isDI()));
        param.setNeedSchemeModelFilter((isCMModel() || isRPT() || isDI()));

        DynamicObject dataEntity = getPlugin().getView().getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        // 对于投资关系报告,忽略掉年、期间、场景过滤
        boolean filterYear = InvRelationReportPlugin.class != getPlugin().getClass();
        buildQueryParam(param, properties, "cslscheme", "number");
        if (filterYear) {
            buildQueryParam(param, properties, "year", "number");
            buildQueryParam(param, properties, "period", "id");
            buildQueryParam(param, properties, "scenario", "id");
        }
        // Without a scheme on the form, every permitted non-rate scheme of the current model is
        // used.
        if (param.getCslScheme() == null) {
            //当前用户有权限的非汇率方案的组织体系
            Set<Long> cslSet = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), false);
            param.setCslSchemeSet(cslSet);
        }
        return param;
    }


    /**
     * 移除无权限和禁止合并的组织节点
     *
     * @param modelId
     * @param orgNodesFromCache
     * @param need2RemoveNodes
     * @return
     */
    default List<IDNumberTreeNode> removeNoPermAndNoMergeNodes(long modelId, Map<Long, IDNumberTreeNode> orgNodesFromCache, Map<String, List<Long>> need2RemoveNodes) {
        IPageCache pageCache = getPlugin().getPageCache();
        IDataModel model = getView().getModel();
        // 权限过滤逻辑
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // "isroot" is refreshed here too, so the checkOrgMember* methods see the result of this
        // call.
        pageCache.put("isroot", String.valueOf(modelIds.contains(modelId)));
        long dimensionId = queryDimensionId(modelId, PresetConstant.ENTITY_DIM);
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        PermPackageList perms = permService.getDimPermSet(dimensionId);
        // Cached as JSON for later reads through getPermMapFromCache.
        getPlugin().getPageCache().put(PermCacheKey.ORG_PERM_CACHE_KEY, SerializationUtils.toJsonString(perms));

        // 获取年、情景、期间id
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // Ids stay null when the form has no such field and are passed to the merge lookup as
        // null.
        Long yearId = null, scenarioId = null, periodId = null;
        if (properties.containsKey("year")) {
            yearId = OrgUtils.getF7Id(model, "year");
        }
        if (properties.containsKey("scenario")) {
            scenarioId = OrgUtils.getF7Id(model, "scenario");
        }
        if (properties.containsKey("period")) {
            periodId = OrgUtils.getF7Id(model, "period");
        }
        // 不合并组织
        List<Long> noMergeNodeIds = Lists.newArrayListWithExpectedSize(orgNodesFromCache.size());
        // 无权限
        List<Long> noPermNodeIds = Lists.newArrayListWithExpectedSize(orgNodesFromCache.size());
        Map<Long, List<Long>> relationMap = Maps.newHashMapWithExpectedSize(orgNodesFromCache.size());
        // The table is keyed by (parent number, child number); a FALSE value marks the child as
        // not merged under that parent.
        Table<String, String, Boolean> isMergeMap = MergeControlHelper.getAllStructInfoForTable(modelId, scenarioId, yearId, periodId);

        // First pass: build parent id to child ids, and collect nodes whose pair is FALSE. A
        // missing pair (null) is not no-merge, and a node without a parent is never no-merge.
        orgNodesFromCache.forEach((id, node) -> {
            Long orgId = node.getId();
            IDNumberTreeNode parent = node.getParent();
            if (parent != null) {
                String orgNumber = node.getNumber();
                String parentNumber = parent.getNumber();
                relationMap.computeIfAbsent(parent.getId(), k -> new ArrayList<>()).add(orgId);

                if (Boolean.FALSE.equals(isMergeMap.get(parentNumber, orgNumber))) {
                    noMergeNodeIds.add(orgId);
                }
            }
        });

        // 根据模型维度权限过滤
        if (!isIgnoreOrgPermFilter()) {
            orgNodesFromCache.forEach((id, node) -> {
                if (!MemberPermHelper.memberCanShow(node.getId(), perms, relationMap)) {
                    noPermNodeIds.add(node.getId());
                }
            });
        }

        // 获取组织显示禁止合并组织配置,如果不显示，则直接将禁止合并的组织都过滤
        boolean showNoMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "CM030");
        boolean showNoMergeOrgOfNonLeaf = ConfigServiceHelper.getNonLeafOfCM030(modelId);

        // 当不显示禁止合并组织，并且禁止合并组织不为空的时候
        Set<Long> noMergeChilds = new HashSet<>(10);
        // When hidden, leaves stay in the no-merge list. A non-leaf is taken off the list (and so
        // kept) if some leaf below it is still mergeable. Example: P with leaf C1 mergeable and
        // leaf C2 no-merge gives hasMergeNodes true, so P leaves the list.
        if (!showNoMergeOrg && CollectionUtils.isNotEmpty(noMergeNodeIds)) {
            noMergeNodeIds.removeIf(id -> {
                IDNumberTreeNode node = orgNodesFromCache.get(id);
                // 叶子成员保留在禁止合并列表中
                if (node.isLeaf()) {
                    return false;
                }
                // 不显示非末级时，将其下级成员一并剔除
                if (!showNoMergeOrgOfNonLeaf) {
                    // With the non-leaf setting off, the node and all its descendants are
                    // collected here whatever the pruning decides.
                    noMergeChilds.add(node.getId());
                    OrgServiceHelper.addAllChildrens(node, noMergeChilds);
                }
                // Decides the removal from the no-merge list for non-leaf nodes.
                return hasMergeNodes(noMergeNodeIds, node.getChildren());
            });
        }

        // Descendants are added back after pruning, so a non-leaf pruned above is still removed
        // when the non-leaf setting is off. In the example, P, C1 and C2 would all be hidden.
        if (noMergeChilds.size() > 0) {
            noMergeNodeIds.addAll(noMergeChilds);
        }

        // 过滤掉无权限和禁止合并组织
        Set<Long> orgIds = new HashSet<>();
        // Admins keep nodes without permission, and "noPermNodeIds" is written only for
        // non-admins.
        if (!modelIds.contains(modelId)) {
            orgIds.addAll(noPermNodeIds);
            need2RemoveNodes.put("noPermNodeIds", noPermNodeIds);
        }
        // With CM030 true, no-merge nodes stay in the result but are still reported under
        // "noMergeNodeIds".
        if (!showNoMergeOrg) {
            orgIds.addAll(noMergeNodeIds);
        }

        // The result follows the iteration order of the cached node map.
        List<IDNumberTreeNode> orgNodes = new ArrayList<>();
        orgNodesFromCache.forEach((id, node) -> {
            if (orgIds.contains(id))
                return;

            orgNodes.add(node);
        });
        need2RemoveNodes.put("noMergeNodeIds", noMergeNodeIds);
        return orgNodes;
    }


    /**
     * 判断节点下是否还有可合并的末级节点
     *
     * @param noMergeNodeIds
     * @param nodes
     * @return
     */
    default boolean hasMergeNodes(List<Long> noMergeNodeIds, List<IDNumberTreeNode> nodes) {
        // Recursive: true when any leaf below is not in the no-merge list. An empty child list
        // gives false, so a non-leaf without children counts as having nothing mergeable.
        return nodes.stream().anyMatch(node -> {
            boolean hasMergeNode;
            if (node.isLeaf()) {
                hasMergeNode = !noMergeNodeIds.contains(node.getId());
            } else {
                hasMergeNode = hasMergeNodes(noMergeNodeIds, node.getChildren());
            }
            return hasMergeNode;
        });
    }

    /**
     * 请在子实现类中重写对应特殊过滤条件
     */
    default Predicate<IDNumberTreeNode> dealBuilder(QFBuilder builder) {
        // Accepts every node; implementers override it to filter with the builder.
        return (node) -> {
            return true;
        };
    }


    /**
     * 考虑数据权限，根据实体编码和权限项进行判断
     *
     * @param entityNum
     * @param permItemId
     * @param modelId
     * @param curAppId
     */
    @SDKMark(description = "")
    default void doCheckPermission(String entityNum, String permItemId, Long modelId, String curAppId) {
        // 当实体需要进行管理, 并且没有分配权限时. 给出提示信息
        PermissionControlType pct = EntityMetadataCache.getPermissionControlType(entityNum);
        if (pct != null) {
            List<String> publishApps = pct.getPublishApps();
            if (publishApps != null) {
                String appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
                String currAppId = AppMetadataCache.getAppInfo(curAppId).getId();
                if (!currAppId.equals(appId) && !publishApps.contains(currAppId)) {
                    //不是同一个应用且应用没有发布
                    return;
                }
            }
        }

        // 检查权限
        int is = BcmBasePluginUtil.checkPermission(getUserId(), modelId,
                AppMetadataCache.getAppInfo(curAppId).getId(), entityNum, permItemId);

        // A result of 0 passes only for the model's root admin; everyone else gets the error. Any
        // non-zero result passes.
        if (is == 0) {
            if (isCurModelAdmin(modelId))
                return;

            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4", "fi-bcm-formplugin"));
        }
    }


    default boolean isCurModelAdmin(Long modelId) {
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(modelId));

        return admin;
    }


    /***
     * 导出相关类
     *
     * @param entityName      导出实体
     * @param qFilters        过滤值
     * @param filename
     * @param templateNumber
     * @param entityNum
     * @param permItemId
     */
    default void exportData(String entityName, QFilter[] qFilters, String filename, String templateNumber, String entityNum, String permItemId) {
        // An empty filter array returns without exporting or telling the user.
        if (0 == qFilters.length) {
            return;
        }
        if (StringUtils.isEmpty(filename)) {
            filename = ResManager.loadKDString("导出数据", "BCMBaseFunction_7", "fi-bcm-formplugin");
        }
        String entityNameImp = entityName;
        QFBuilder filters = new QFBuilder();
        // The import template is found by business object number unless a template number is
        // given, and its type must be IMPT or null. At most two keys are fetched and only the
        // first is used.
        if (StringUtil.isEmptyString(templateNumber)) {
            filters.add(new QFilter("bizobject.number", "=", entityNameImp));
        } else {
            filters.add(new QFilter("number", "=", templateNumber));
        }
        // 模板类型
        String tempLateType = "templatetype";
        filters.add(new QFilter(tempLateType, "=", "IMPT").or(new QFilter(tempLateType, "is null", null)));
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(), StringUtils.getEmpty(), 2);
        try {
            // If the view is not a FormView, the cast fails inside the try and is reported with
            // the template message below.
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            DynamicObject[] dys = (DynamicObject[]) BusinessDataServiceHelper.loadFromCache(entityName, qFilters).values().toArray(new DynamicObject[0]);
            // 对于某些特殊情况需要在导出前对dy进行再次加工处理
            handleDys(dys);
            // If no template was found, pkIds.get(0) throws IndexOutOfBoundsException, which the
            // generic catch turns into the "check the export template exists" message.
            downloadFile(ExportUtil.export(dys, pkIds.get(0), routeAppId,entityNameImp, filename + ".xlsx"),entityNum,permItemId);
        } catch (KDBizException e) {
            // Business errors are logged and rethrown with only their message; all other errors
            // are logged and wrapped with the template hint.
            watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new KDBizException(e, new ErrorCode(StringUtils.getEmpty(),
                    ResManager.loadKDString("请检查导出模板是否存在。", "BCMBaseFunction_8", "fi-bcm-formplugin")), new Object[0]);
        }
    }


    default void downloadFile(String url ,String entityNum,String permItemId){
        // An empty url does nothing. Download authorization is registered for the model, app,
        // entity and permission item before the client download action is added.
        if(StringUtils.isNotEmpty(url)){
            DownFileUtil.authorizedDownLoadFileUrl(url, getModelId(), getView().getFormShowParameter().getAppId(), entityNum, permItemId);
            ((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }

    default void exportData(String entityName, QFilter[] qFilters, String filename, String entityNum, String permItemId) {
        // An empty template number makes the template lookup go by business object number.
        exportData(entityName, qFilters, filename,StringUtils.getEmpty(),entityNum,permItemId);
    }

    /**
     * No-op by default; see exportData.
     */
    default void handleDys(DynamicObject[] dys){

    }

    default void resetDyValue(Page page) {
        // Only unstable pages are restored. Each element's value from getValue is written straight
        // onto the data entity with set rather than through setValue, so the page cache is not
        // rewritten.
        if (page.isUnStable()) {
            // 界面控件还原
            page.getAreaList().forEach(a -> {
                a.getElementListList().forEach(e -> {
                    getView().getModel().getDataEntity().set(e.getSign(), getValue(e.getSign()));
                });
            });
        }
    }

    default void setF7Disable() {
        // Custom param "f7_disable_list" names the fields to disable; keys without a control on
        // the view are ignored.
        List<String> f7Keys = (List<String>) getPlugin().getView().getFormShowParameter().getCustomParam("f7_disable_list");
        if (CollectionUtils.isNotEmpty(f7Keys)) {
            for (String f7Key : f7Keys) {
                if (null != getPlugin().getView().getControl(f7Key)) {
                    getPlugin().getView().setEnable(false, f7Key);
                }
            }
        }
    }

    default void hideNoModelPermButton(){
        // 仅针对RPT应用且开启了隐藏无权限按钮参数时，隐藏无体系级别权限的按钮
        String bizAppId = getView().getFormShowParameter().getAppId();
        // Runs only for the RPT application when the global isHideNoPermButton parameter is on.
        if (!ApplicationTypeEnum.RPT.getAppnum().equals(bizAppId)
            || !ConfigServiceHelper.getGlobalBoolParam("isHideNoPermButton")) {
            return;
        }
        try {
            long modelId = getModelId();
            // 仅在非管理员时处理.
            if (modelId > 0L && !isCurModelAdmin(modelId)) {
                // The marker lets isHidingNoModelPermButton report true while visibility is being
                // changed below; it is removed at the end of the normal path.
                getPlugin().getPageCache().put("hideNoModelPermButton", String.valueOf(modelId));
                Map<String, Map<String, String>> allPermItemMap = BcmPermSingleModel.getInstance().getPermitem();
                String entityId = getPlugin().getView().getEntityId();
                Map<String, String> buttonItemMap = allPermItemMap.get(entityId);
                if (buttonItemMap != null && !buttonItemMap.isEmpty()) {
                    //先恢复上次因无权限隐藏的按钮
                    Set<String> noModelPermButtonKeyFromPageCache  = getNoModelPermButtonKeyFromPageCache();
                    if (!noModelPermButtonKeyFromPageCache.isEmpty()) {
                        getView().setVisible(true, noModelPermButtonKeyFromPageCache.toArray(new String[1]));
                    }
                    // 还原业务设置的按钮可见状态
                    Map<String, Boolean> bizBtnVisibleFromPageCache = getBizVisibleFromPageCache();
                    Set<String> allShowButtonSet = new HashSet<>(16), allHideButtonSet = new HashSet<>(16);
                    for (Map.Entry<String, Boolean> entry : bizBtnVisibleFromPageCache.entrySet()) {
                        if (entry.getValue()) {
                            allShowButtonSet.add(entry.getKey());
                        } else {
                            allHideButtonSet.add(entry.getKey());
                        }
                    }
                    //取消这些按钮的隐藏
                    if (!allShowButtonSet.isEmpty()) {
                        getView().setVisible(true, allShowButtonSet.toArray(new String[1]));
                    }
                    //隐藏一些按钮
                    if (!allHideButtonSet.isEmpty()) {
                        getView().setVisible(false, allHideButtonSet.toArray(new String[1]));
                    }
                    //收集无体系权限的按钮
                    long userId = getUserId();
                    Set<String> noModelPermButtonSet = new HashSet<>(16);
                    for (Map.Entry<String, String> entry : buttonItemMap.entrySet()) {
                        String buttonKey = entry.getKey();
                        String permItemValue = entry.getValue();
                        // The value must be "<entity>@<permItem>" with both parts non-empty;
                        // anything else is skipped and the button is not checked.
                        if (StringUtil.isEmptyString(buttonKey) || permItemValue == null || !permItemValue.contains("@")) {
                            continue;
                        }
                        String[] permArrayKey = permItemValue.split("@");
                        String permEntityId = permArrayKey[0];
                        String permItemId = permArrayKey[1];
                        if (StringUtil.isEmptyString(permEntityId) || StringUtil.isEmptyString(permItemId)) {
                            continue;
                        }
                        int isHasPerm = BcmBasePluginUtil.checkPermission(userId, modelId, AppMetadataCache.getAppInfo(bizAppId).getId(), permEntityId, permItemId);
                        if (isHasPerm == 0) {
                            noModelPermButtonSet.add(buttonKey);
                        }
                    }
                    if (!noModelPermButtonSet.isEmpty()) {
                        // Saved so the next run can restore these buttons. It is only written when
                        // non-empty, so a run that hides nothing leaves the previous set in the
                        // cache.
                        getPlugin().getPageCache().put("noModelPermButtonKey", SerializationUtils.serializeToBase64(noModelPermButtonSet));
                        getView().setVisible(false, noModelPermButtonSet.toArray(new String[1]));
                    }
                }
                getPlugin().getPageCache().remove("hideNoModelPermButton");
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the form keeps running with whatever
            // visibility had been set so far.
            watchlogger.error(String.format("hideBcmButton error：%s", ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
        }
    }



    default Set<String> getNoModelPermButtonKeyFromPageCache() {
        String noModelPermButtonKeySerial = getPlugin().getPageCache().get("noModelPermButtonKey");
        if (!StringUtil.isEmptyString(noModelPermButtonKeySerial)) {
            // Deserialized from Base64 as a raw Set; a missing or empty value gives an immutable
            // empty set.
            return (Set) SerializationUtils.deSerializeFromBase64(noModelPermButtonKeySerial);
        }
        return Collections.emptySet();
    }

    default boolean isHidingNoModelPermButton() {
        // True only while hideNoModelPermButton is working.
        return getPlugin().getPageCache().get("hideNoModelPermButton") != null;
    }

    default Map<String, Boolean> getBizVisibleFromPageCache() {
        String visibleMapSerial = getPlugin().getPageCache().get("bizVisibleMap");
        // The first read stores an empty map, so later reads deserialize instead of creating a new
        // one.
        if (StringUtil.isEmptyString(visibleMapSerial)) {
            Map<String, Boolean> buttonVisibleMap = new HashMap<>(16);
            getPlugin().getPageCache().put("bizVisibleMap", SerializationUtils.serializeToBase64(buttonVisibleMap));
            return buttonVisibleMap;
        }
        return (Map<String, Boolean>) SerializationUtils.deSerializeFromBase64(visibleMapSerial);

    }

    /***
     * 缓存按钮的业务可见状态
     * @param buttonVisibleMap
     */
    default void updateBizVisibleFromPageCache(Map<String, Boolean> buttonVisibleMap) {
        // Null is ignored; otherwise the whole cached map is replaced, not merged.
        if (buttonVisibleMap != null) {
            getPlugin().getPageCache().put("bizVisibleMap", SerializationUtils.serializeToBase64(buttonVisibleMap));
        }
    }
}
