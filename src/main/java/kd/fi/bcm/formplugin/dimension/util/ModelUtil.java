/*
 * Builds ORM filters that decide which bcm_model records a form may list, and fills combo boxes
 * with a model's year and period choices. queryApp derives the application from the form and its
 * app id, and getModelQfilterByApp turns that into a ReportType filter. getModelFilter and
 * getModelFilters combine that filter with upgrade-status and user-permission filters, and
 * getHasPermissionModels runs getModelFilter against bcm_model to collect model ids. The static
 * page sets and maps are shared read state: CM_VIEW_LIST and DIM_MAG_VIEW select permission
 * branches, while PAGE_MAP redirects a child page to the page whose role permissions it uses.
 */
package kd.fi.bcm.formplugin.dimension.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.PeriodUtils;

public class ModelUtil {

    private static final String RPT = "rpt";

    private static final String APP_HOME = "apphome";

    private static final String REPORT_TYPE = "ReportType";
    private static final String PARENTFORMID = "parentFormId";

    /**
     * 配置的页面权限，共享才走授权
     */
    public static final Set<String> CM_VIEW_LIST = Sets.newHashSet(
            // 转办中心
            "bcm_report_list",
            // 表样检索
            "bcm_report_search",
            // 特殊权限控制
            "bcm_user_assignperm",
            // 用户角色分配
            "bcm_user_assignrole",
            // 系统管理-单据权限，维度管理，模型管理---添加多维模型数据
            "bcm_systemperm_report",
            // 移动-用户赋权
            "bcm_roleorguser",
            "report_card_financialdata",
            // 用户与功能权限分配
            "perm_user_assigndisfun",
            // 功能权限日志
            "bcm_functionperm_log",
            // 审批意见表
            "bcm_chkspeechlist",
            // 资料收集
            "bcm_datacollection",
            //方案管理
            "bcm_analyticssolutiondata");

    /**
     * Returns the shared CM_VIEW_LIST object itself when the global isAllowCmModel parameter is
     * on, and a new empty set otherwise, so membership checks find nothing while it is off.
     */
    public static Set<String> getAllowPageList () {
        boolean isAllowCmModel = ConfigServiceHelper.getGlobalBoolParam("isAllowCmModel");
        if (isAllowCmModel) {
            return CM_VIEW_LIST;
        } else {
            return new HashSet<>(0);
        }
    }

    public static final Set<String> DIM_MAG_VIEW = Sets.newHashSet(
            // 维度管理
            "bcm_dimensionmanager",
            // 维度引用分析报告
            "bcm_memreferreport",
            // 同步维度成员
            "bcm_sycndimensionmember",
            // 基础资料映射
            "bcm_bdmapping",
            // 拓展模型
            "bcm_extendsmodel_list",
            // 拓展项列表
            "bcm_extendsmanager"
          );

    /**
     * Maps a child page to the page whose role-model permissions addSpecialFilter checks instead,
     * e.g. bcm_bdmapping is checked as bcm_dimensionmanager.
     */
    private static final Map<String, String> PAGE_MAP = new HashMap<>(10);

    /**
     * Maps a child page to the page used for the permission lookup in getParPermItemModels; it
     * holds only bcm_bdmapping.
     */
    private static final Map<String, String> PAGE_CHILD2PAR;

    static {
        PAGE_MAP.put("bcm_bdmapping", "bcm_dimensionmanager");
        PAGE_MAP.put("bcm_sycndimensionmember", "bcm_dimensionmanager");
        PAGE_MAP.put("bcm_showprogress", "bcm_mergecontrollist");
        PAGE_MAP.put("bcm_mergeoperationlog", "bcm_mergecontrollist");
        PAGE_MAP.put("bcm_analyticssolutionlist","bcm_analyticssolutiondata");
        // extends
        PAGE_MAP.put("bcm_extendsmodel_list", "bcm_dimensionmanager");
        // 维度引用分析-授权记录
        PAGE_MAP.put("bcm_memreferreport", "bcm_dimensionmanager");
        // 表样工作台-权限设置
        PAGE_MAP.put("bcm_report_workbenchback", "bcm_report_list");
        // 校验报告，审批过程查询->表样检索
        PAGE_MAP.put("bcm_formulasreport_list", "bcm_templatelist");
        // 移动端调整事项列表
        PAGE_MAP.put("bcm_rptadjust_list_dt", "bcm_rptadjust_list");
        // 同步维度成员-数据锁定设置
        PAGE_MAP.put("bcm_datalocksetting", "bcm_dimensionmanager");
        PAGE_MAP.put("bcm_singleformula", "bcm_templatelist");
        PAGE_MAP.put("bcm_multiformula", "bcm_templatelist");
        PAGE_CHILD2PAR = new HashMap<>(10);
        PAGE_CHILD2PAR.put("bcm_bdmapping", "bcm_dimensionmanager");
    }

    /**
     * 根据页面获取所属应用
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        // CM is the result when there is no view or the form has no app id.
        ApplicationTypeEnum application = ApplicationTypeEnum.CM;
        if (view == null) {
            return application;
        }
        // The cast requires the view to be a FormView. The FAR card home form is checked before
        // the app id, so it yields FAR whatever its app id is.
        String formNumber = ((FormView)view).getFormId();
        String appId = view.getFormShowParameter().getAppId();
        // 动态表达控制
        if ("far_cardapphome_bcm".equals(formNumber)) {
            return ApplicationTypeEnum.FAR;
        }
        if (StringUtils.isEmpty(appId)) {
            return application;
        }

        return ApplicationTypeEnum.getEnumByNumber(appId);
    }

    public static List<QFilter> getModelFilter(IFormView view) {
        // 应用模型的过滤(包含公共的一些)
        List<QFilter> filters = Lists.newArrayList(getModelQfilterByApp(view));

        // 所有参数中有父页面ID获取父级页面权限
        QFilter qFilter;
        // With a parent form id in the custom parameters, the allowed models are computed for that
        // parent form and the current application; otherwise the user's general allowed model list
        // is used.
        if (view.getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
            qFilter = new QFilter("id", QCP.in, MemberPermHelper.getLimitedModelListByUser(
                (String)view.getFormShowParameter().getCustomParam(PARENTFORMID), queryApp(view)));
        } else {
            // 必须过滤有权限的模型
            qFilter = new QFilter("id", QCP.in, MemberPermHelper.getLimitedModelListByUser());
        }
        // 父页面标识
        String entityName = view.getParentView() == null ? null : view.getParentView().getEntityId();
        // 成员授权控制
        if ("bcm_memberperm_view".equals(view.getEntityId())
                && !ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) {
            // This and the next two early returns give only the application filter plus qFilter.
            // They cover the member permission view while isPEnableGrantPerm is off, a dimension
            // management page while isDimLmtAdmin is on, and any page opened from
            // bcm_user_assignperm. All three skip the upgrade filter, role widening and page
            // permission below.
            filters.add(qFilter);
            return filters;
        }
        // 如果检测到维度成员授控配置了,那么模型就按照成员授权分配的模型走,维度管理也一样
        if (DIM_MAG_VIEW.contains(view.getEntityId())
                && ConfigServiceHelper.getGlobalBoolParam("isDimLmtAdmin")) {
            filters.add(qFilter);
            return filters;
        }
        // 特殊授权控制
        if ("bcm_user_assignperm".equals(entityName)) {
            filters.add(qFilter);
            return filters;
        }
        // Pages opened from bcm_card_myvalue or bcm_upgrademanage keep models that are not yet
        // upgraded.
        if (!"bcm_card_myvalue".equals(entityName) && !"bcm_upgrademanage".equals(entityName)) {
            // 需要剔除未升级的模型
            filters.add(new QFilter("id", QCP.not_in, UpgradeStatusUtil.getUnUpgradeModels()));
        }

        // Widens qFilter with the models granted through the user's roles for this page, or for
        // its PAGE_MAP parent.
        addSpecialFilter(view.getEntityId(), qFilter, view);

        // 页面权限过滤
        QFilter pagePermission = new QFilter("id", QCP.in,
                BcmFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(),queryApp(view)));

        // For pages in the allow list, which is empty unless isAllowCmModel is on, the
        // CM-application role models are also OR-ed into qFilter.
        if (getAllowPageList().contains(view.getEntityId())) {
            // 如果设计视图是转办中心等，则需要加入当前角色对应的合并模型
            QFilter perRoleIds = new QFilter("id", QCP.in,
                    BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
                            "bcm_model", ApplicationTypeEnum.CM, view.getEntityId(),
                            "47150e89000000ac"));
            qFilter.or(perRoleIds);
        }
        // 剔除未升级的模型需要通过(系统管理员角色、模型管理员角色、拥有页面权限 三个条件之一满足)
        filters.add(qFilter.or(pagePermission));
        // The filters in the list apply together. A model must match the application filter and,
        // where it was added, the upgrade filter, and it must meet one of the OR-ed permission
        // conditions.
        return filters;
    }

    /**
     * The caller passes its own qFilter as superId and keeps using that object afterwards; the
     * return value of or here is not kept.
     */
    private static void addSpecialFilter(String entryId, QFilter superId, IFormView view) {
        // 单列页面
        if (PAGE_MAP.containsKey(entryId)) {
            entryId = PAGE_MAP.get(entryId);
        }
        QFilter roleIds = new QFilter("id", QCP.in,
                BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
                        "bcm_model", queryApp(view), entryId, "47150e89000000ac"));
        superId.or(roleIds);
    }

    public static List<QFilter> getModelFilters(IFormView view) {
        // The model field's existing filter list is extended and returned; when that list is null,
        // a new one is used instead.
        List<QFilter> qFilterList = ((BasedataEdit) view.getControl("model")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        QFilter qf = getModelQfilterByApp(view);
        // In the rpt app, models with ReportType "1" are allowed in addition to the application
        // filter.
        if (RPT.equals(view.getFormShowParameter().getAppId())) {
            qf = qf.or(REPORT_TYPE, QCP.equals, "1");
        }
        List<QFilter> modelQFilters = new ArrayList<>(2);
        // 应用模型的过滤(包含公共的一些)
        modelQFilters.add(qf);
        // 必须过滤是已升级的模型
        QFilter upgradedid = new QFilter("id", QCP.in, UpgradeStatusUtil.getUpgradesModelIds());
        modelQFilters.add(upgradedid);
        // 必须过滤有权限的模型
        QFilter superid = new QFilter("id", QCP.in, MemberPermHelper.getLimitedModelListByUser());
        modelQFilters.add(superid);
        qFilterList.addAll(modelQFilters);
        return qFilterList;
    }
    
    public static List<ComboItem> getFYComboItemByCurrentModel(Object modelId){
        QFilter qcf = new QFilter("model",QCP.equals,modelId);
        // Only fiscal-year members of the model whose number starts with "FY", ordered by dseq.
        qcf.and("number",QCP.like,"FY%");
        DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_fymembertree",
                "number", new QFilter[]{qcf},"dseq");
        List<ComboItem> items = new ArrayList<>();
        List<String[]> keysAndValues = new ArrayList<String[]>(mcs.size());
        boolean language = !((Lang.get().equals(Lang.zh_CN)) || (Lang.get().equals(Lang.zh_TW)));
        for(int i =0;i < mcs.size() ;i++){
            // substring(2) strips the "FY" prefix, e.g. "FY123" gives the value "123". In Chinese
            // locales the label adds the localised year suffix; elsewhere the bare number is the
            // label.
            String number = mcs.get(i).getString("number").substring(2);
            String[] keysAndValue = new String[2];
            String year = ResManager.loadKDString("年","ModelUtil_0","fi-bcm-formplugin");
            keysAndValue[0] = language?number: number + year ;
            keysAndValue[1] = number;
            keysAndValues.add(keysAndValue);
        }
        // Each label/value pair is passed to a DynamicEnum wrapping items, and items is what the
        // method returns.
        keysAndValues.forEach(new DynamicEnum(items));
        return items;
    }
    
    public static List<ComboItem> getPeriodComboItemByModel(Object modelId){
        List<ComboItem> items = new ArrayList<>();
        List<String[]> keysAndValues = new ArrayList<String[]>();
        QFilter qcf = new QFilter("model",QCP.equals,modelId);
        // Month, quarter and half-year members of the model, chosen by number prefix and sorted by
        // number.
        QFilter qcf2 = new QFilter("number",QCP.like,"M_M%");
        qcf2.or("number",QCP.like,"Q_Q%");
        qcf2.or("number",QCP.like,"HF_HF%");
        DataSet ds = QueryServiceHelper.queryDataSet("bcm","bcm_periodmembertree", "number,name",
                new QFilter[]{qcf,qcf2},"number");
        // Each row gives one pair: the member name as label, and a value built by getPeriodValue.
        Iterator<Row> iter = ds.iterator();
        while(iter.hasNext()) {
            Row row = iter.next();
            String[] keysAndValue = new String[2];
            keysAndValue[0] = row.getString("name");
            keysAndValue[1] = getPeriodValue(row.getString("number"));
            keysAndValues.add(keysAndValue);
        }
        keysAndValues.forEach(new DynamicEnum(items));
        return items;
    }

    /**
     * The value is the prefix "Q" for quarter numbers, "HF" for half-year numbers and none for
     * months. It is followed by the second part returned by PeriodUtils.splitPeriod, with one
     * leading zero dropped; a quarter whose part is "03" gives "Q3".
     */
    private static String getPeriodValue(String number) {
        String pre = "";
        if (number.startsWith("Q_Q")) {
            pre = "Q";
        } else if (number.startsWith("HF_HF")) {
            pre = "HF";
        }
        String temp = PeriodUtils.splitPeriod(number)[1];
        if (temp.startsWith("0")) {
            temp = temp.substring(1);
        }
        return pre + temp;
    }

    public static QFilter getModelQfilterByApp(IFormView view) {
        ApplicationTypeEnum application = queryApp(view);
        // The default matches the application's own ReportType. The cases below replace it, and
        // any application not listed keeps this default.
        QFilter qcf = new QFilter(REPORT_TYPE, QCP.equals, application.getOIndex());
        switch (application) {
            case RPT:
                // RPT uses the report-admin model filter and also accepts CM models when this
                // page, or its parent page, is in the allow list.
                qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();
                // 表样工作台需要先查询数据模型，在切换到NB,改一下主数据查询的过滤器
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                // 表样模板展示特殊处理，orm异常
                if (getAllowPageList().contains(view.getEntityId()) || (parentView != null
                        && (getAllowPageList().contains(parentView.getEntityId()) || APP_HOME.contains(parentView.getEntityId())))) {
                    qcf.or(new QFilter(REPORT_TYPE, QCP.equals, ApplicationTypeEnum.CM.getOIndex()));
                }
                break;
            // IEP and DI list CM models, BGM lists BGMD, EB lists EB, BGC and BGBD list EB or
            // BGMD, and AEF lists CM, RPT and PUB models.
            case IEP:
            case DI:
                qcf = new QFilter(REPORT_TYPE, QCP.equals, ApplicationTypeEnum.CM.getOIndex());
                break;
            case BGM:
                qcf = new QFilter(REPORT_TYPE, QCP.equals, ApplicationTypeEnum.BGMD.getOIndex());
                break;
            case EB:
                qcf = new QFilter(REPORT_TYPE, QCP.equals, ApplicationTypeEnum.EB.getOIndex());
                break;
            case BGC:
            case BGBD:
                qcf = new QFilter(REPORT_TYPE, QCP.equals, ApplicationTypeEnum.EB.getOIndex())
                        .or(REPORT_TYPE, QCP.equals, ApplicationTypeEnum.BGMD.getOIndex());
                break;
            //预算预算编制多几个模型
            case AEF:
                qcf = new QFilter(REPORT_TYPE, QCP.in, Arrays.asList(ApplicationTypeEnum.CM.getOIndex(),
                        ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()));
                break;
            default:
                break;
        }
        return qcf;
    }

    /**
     * 获取拥有某一特权的父节点，比如拥有某个单据编辑特权的组织
     * @param entityName 级联的实体
     * @param permItem 特权项
     * @return 父节点id
     */
    public static List<Long> getParPermItemModels(final String entityName, String appNum, final String permItem) {
        String newEntityName = entityName;
        // The permission is looked up on the parent page when the entity is listed in
        // PAGE_CHILD2PAR.
        if (PAGE_CHILD2PAR.containsKey(newEntityName)) {
            newEntityName = PAGE_CHILD2PAR.get(newEntityName);
        }
        HasPermDimObjResult perResult =
                PermissionServiceHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(),
                        AppMetadataCache.getAppInfo(appNum).getId(),newEntityName, permItem);
        if (perResult.hasAllDimObjPerm()) {
            // 如果是全的数据，返回长度为0的集合，外面可以根据这个来判断
            return new ArrayList<>(0);
        }
        // Otherwise returns the ids of the objects on which the user holds the permission item.
        return perResult.getHasPermDimObjs();
    }

    public static Set<Long> getHasPermissionModels(IFormView view) {
        // A null view gives an empty set without any query.
        if (view == null) {
            return Sets.newHashSet();
        }
        List<QFilter> filters = getModelFilter(view);
        // Runs the getModelFilter filters against bcm_model and collects the ids of the matching
        // models.
        return QueryServiceHelper.query("bcm_model", "id", filters.toArray(filters.toArray(new QFilter[0])))
                .stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
    }
}
