/*
 * Works out and stores the current user's last choice of consolidation model and related members
 * for a form view. To read a choice, getModelIdAfterCreateNewData calls
 * getUserSelectAfterCreateNewData, which tries a guide-page choice first, then the stored choice
 * for the form or the application. It then checks the model id against the models the user is
 * permitted, and switches to a permitted one when needed. The savet* methods write choices through
 * UserSelectServiceHelper and silently skip a null or "0" model id. Smaller helpers translate UI
 * dimension keys and copy stored fields into a map.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;

public class UserSelectUtil {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(UserSelectUtil.class);

    public static final String model = "model";

    public static final String year = "year";

    public static final String period = "period";

    public static final String scene = "scenario";

    public static final String entity = "entity";

    public static final String currency = "currency";

    public static final String version = "version";

    public static final String cslScheme = "cslscheme";

    public static final String TEMPLATECATALOG = "templatecatalog";

    /**
     * Lower-case UI key to dimension number, filled once by the static block below; model,
     * cslscheme and templatecatalog have no entry.
     */
    private static final Map<String, String> DimNum2UIKeyMap = new HashMap<>();

    static {
        DimNum2UIKeyMap.put(year, PresetConstant.FY_DIM);
        DimNum2UIKeyMap.put(period, PresetConstant.PERIOD_DIM);
        DimNum2UIKeyMap.put(scene, PresetConstant.SCENE_DIM);
        DimNum2UIKeyMap.put(entity, PresetConstant.ENTITY_DIM);
        DimNum2UIKeyMap.put(currency, PresetConstant.CURRENCY_DIM);
        DimNum2UIKeyMap.put(version, DimTypesEnum.VERSION.getNumber());
    }

    private final static Set<String> manaModelViews = Sets.newHashSet(
            "bcm_dimensionmanager", "bcm_extendsmanager");

    /**
     * Each key is lower-cased with the English locale before lookup, and an unmapped key adds
     * null, so the result keeps the input's size and order. For example, ["Year", "model"] gives
     * [the FY_DIM number, null].
     */
    public final static List<String> getStandardDimKeys(Collection<String> c) {
        List<String> keys = new ArrayList<>();
        c.forEach(e -> keys.add(DimNum2UIKeyMap.get(e.toLowerCase(Locale.ENGLISH))));
        return keys;
    }

    /**
     * For example, "entity" becomes "entity.dimension".
     */
    public static String getDimensionByKey(String key) {
        return key + ".dimension";
    }

    /**
     * @param formView
     * @param f7key
     * @return java.lang.String,如果没有值，则返回null
     */
    public static String getF7SelectId(IFormView formView, String f7key) {
        String f7SelectId = null;
        // Any exception while reading the field is logged and swallowed, so the method then
        // returns null rather than failing the caller.
        try {
            DynamicObject dynamicObject = (DynamicObject) formView.getModel().getValue(f7key);
            if (dynamicObject == null) {
                return null;
            }
            f7SelectId = dynamicObject.getString("id");
        } catch (Exception e) {
            log.error("error", e);
        }
        // An id of "0" is treated the same as no selection.
        return (f7SelectId == null || f7SelectId.equals("0")) ? null : f7SelectId;
    }

    /**
     * When the argument equals "scenario" and a choice is found, the scenario id is returned
     * instead of the model id. With no choice at all, it falls back to reading the F7 field named
     * by the argument.
     */
    public static String getModelIdAfterCreateNewData(IFormView formView, String model, boolean byForm) {
        UserSelectModel userselect = getUserSelectAfterCreateNewData(formView, model, byForm);

        if (scene.equals(model) && userselect != null) {
            return userselect.getScene();
        }

        return userselect != null ? userselect.getModel() : getF7SelectId(formView, model);
    }

    /**
     * Always resolves with byForm false, so the application-wide stored choice is used rather than
     * the per-form one.
     */
    public static String getModelIdAfterCreateNewData(IFormView formView, String model) {
        // The cache key is the page id plus the model argument, so within one thread each
        // argument keeps its own result for a page.
        return (String) ThreadCache.get(formView.getPageId() + model, () -> getModelIdAfterCreateNewData(formView, model, false));
    }


    /**
     * A guide-page choice wins outright and skips the permission check. Otherwise the stored
     * choice is loaded and its model is corrected against the permission set. Null is returned
     * when the user has no permitted model, and for non-managers a tip is shown first.
     */
    @SuppressWarnings("unchecked")
    public static UserSelectModel getUserSelectAfterCreateNewData(IFormView formView, String model, boolean byForm) {
        UserSelectModel userSelect = GuidePageUtils.getUserSelectAfterCreateNewData(formView);

        if (userSelect != null)
            return userSelect;

        String modelId = "";

        userSelect = new UserSelectModel();

        ApplicationTypeEnum application = ModelUtil.queryApp(formView);

        String formsign = formView.getFormShowParameter().getFormId();
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            // byForm looks up the choice saved for this form id with a fixed field list; otherwise
            // the default fields for the form are used.
            if (byForm) {
                userSelect = UserSelectServiceHelper.getUserSelectByForm(RequestContext.get().getUserId(), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", application, formsign);
            } else {
                userSelect = UserSelectServiceHelper.getUserSelect(RequestContext.get().getUserId(), UserSelectServiceHelper.getDefaultFileds(formsign), application);
            }
            // A missing choice, a missing model or "0" all normalise to "0", so the Long.valueOf
            // check further down gets a number.
            modelId = userSelect == null || userSelect.getModel() == null || userSelect.getModel().equals("0") ? "0" : userSelect.getModel();
        }

        // Starting set of models limited to this user for the application; it can be null, which
        // is guarded below.
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(application);
        if (checkConfigParam(formView)) {
            // The workbench back page is checked with the report list's permission entity.
            String entityId = "bcm_report_workbenchback".equals(formView.getEntityId()) ? "bcm_report_list" : formView.getEntityId();
            Map<ApplicationTypeEnum, Set<Long>> app2permids = BcmFunPermissionHelper.getEffectiveByPermModel(entityId);
            Set<Long> haspermids;
            // The DI application borrows the CM permissions.
            if (ApplicationTypeEnum.DI == application) {
                haspermids = app2permids.getOrDefault(ApplicationTypeEnum.CM, Collections.emptySet());
            } else {
                haspermids = app2permids.getOrDefault(application, Collections.emptySet());
            }
            Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(
                    Long.parseLong(RequestContext.get().getUserId()), "bcm_model", application, entityId, "47150e89000000ac");
            // Both sets may be null and are replaced with empty ones so that addAll does not fail.
            if (permIdSet == null) {
                permIdSet = Sets.newHashSet();
            }
            if (perRoleids == null) {
                perRoleids = Collections.emptySet();
            }
            permIdSet.addAll(perRoleids);
            permIdSet.addAll(haspermids);

            // For RPT, pages in the allow list also gain CM models. Any other page replaces the
            // whole set with the function-permission models, plus the role models whose report
            // type is RPT or PUB, so the limited list from above is dropped.
            if (application == ApplicationTypeEnum.RPT) {
                boolean userParm = ModelUtil.getAllowPageList().stream().anyMatch(x -> x.equals(entityId));
                if (userParm) {
                    Set<Long> hascmpermModelids = BcmFunPermissionHelper.getEffectiveByPermModel(entityId, ApplicationTypeEnum.CM);
                    Set<Long> perRoleModelids = BcmFunPermissionHelper.getRoleModel(RequestContext.get().getCurrUserId(), "bcm_model", ApplicationTypeEnum.CM, entityId, "47150e89000000ac");
                    permIdSet.addAll(hascmpermModelids);
                    permIdSet.addAll(perRoleModelids);
                } else {
                    permIdSet = Sets.newHashSet(haspermids);
                    if (!perRoleids.isEmpty()) {
                        QFilter filter = new QFilter("id", "in", perRoleids);
                        filter.and(new QFilter("reporttype", "in", Lists.newArrayList(ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex())));
                        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_model", "id", new QFilter[]{filter});
                        if (docs.size() > 0) {
                            permIdSet.addAll(docs.stream().map(d -> d.getLong("id")).collect(Collectors.toList()));
                        }
                    }
                }
            }
        }

        // If the stored model is not permitted, the set's first element is taken in HashSet
        // iteration order. For example, modelId "0" with a permitted set {101} becomes "101".
        if (permIdSet != null && permIdSet.size() > 0) {
            if (!permIdSet.contains(Long.valueOf(modelId))) {
                modelId = String.valueOf(permIdSet.iterator().next());
                if (userSelect == null)
                    userSelect = new UserSelectModel();
                userSelect.setModel(modelId);
            }
            return userSelect;
        }

        // With no permitted models, managers get null without any message; other users see a tip,
        // worded differently for RPT.
        if (MemberPermHelper.isManager(application))
            return null;

        switch (application) {
            case RPT:
                formView.showTipNotification(ResManager.loadKDString("无任何报表体系权限，请联系体系管理员。", "UserSelectUtil_0", "fi-bcm-formplugin", new Object[0]));
                break;
            default:
                formView.showTipNotification(ResManager.loadKDString("无任何体系权限，请先创建体系。", "UserSelectUtil_1", "fi-bcm-formplugin", new Object[0]));
                break;
        }
        return null;

    }


    /**
     * Returns false only for the two manager views when the global "isDimLmtAdmin" parameter is
     * TRUE. A null parameter counts as not true, so permissions still apply.
     */
    private static boolean checkConfigParam(IFormView formView) {
        String entityId = formView.getEntityId();
        //管理模型菜单不走权限机制
        if (manaModelViews.contains(entityId)) {
            Boolean param = ConfigServiceHelper.getGlobalBoolParam("isDimLmtAdmin");
            if (Boolean.TRUE.equals(param)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the method above, the stored choice is returned as loaded, with no permission check
     * and no tip.
     */
    public static UserSelectModel getDmUserSelectAfterCreateNewData(IFormView formView) {
        UserSelectModel userSelect = GuidePageUtils.getUserSelectAfterCreateNewData(formView);
        if (userSelect != null)
            return userSelect;
        ApplicationTypeEnum application = ModelUtil.queryApp(formView);
        userSelect = UserSelectServiceHelper.getDmUserSelectByForm(RequestContext.get().getUserId(), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", application);
        return userSelect;
    }

    /**
     * The application is derived from the view; the model alone is saved.
     */
    public static void saveUserSelectWhenModelChange(IFormView formView, String modelId) {
        ApplicationTypeEnum application = ModelUtil.queryApp(formView);
        savetUserSelectOnlyModel(modelId, application);
    }

    /**
     * Saves the model together with a scenario, so onlyModel is false.
     */
    public static void saveUserSelectWhenModelChange(IFormView formView, String modelId, String scenarioId) {
        ApplicationTypeEnum application = ModelUtil.queryApp(formView);
        savetUserSelectOnlyModel(modelId, scenarioId, application);
    }

    public static DynamicObject getUserSelectDynamicObject(String selectFileds, ApplicationTypeEnum application) {
        return UserSelectServiceHelper.getUserSelectDynamicObject(RequestContext.get().getUserId(), selectFileds, application);
    }

    /**
     * Puts the fixed base field list before the extra fields without removing duplicates; an empty
     * list gives just the base string.
     */
    public static String buildOtherSelectFileds(List<String> fileds) {
        List<String> selectFileds = new ArrayList<>();
        selectFileds.add("issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel");
        selectFileds.addAll(fileds);
        return String.join(",", selectFileds);
    }

    /**
     * Marked onlyModel, so only the model part of the choice is saved.
     */
    public static void savetUserSelectOnlyModel(String modelId, ApplicationTypeEnum application) {
        if (modelId == null || modelId.equals("0"))
            return;
        UserSelectModel userSelectModel = new UserSelectModel();
        userSelectModel.setModel(modelId);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        userSelectModel.setApplication(application);
        userSelectModel.setOnlyModel(true);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);

    }

    /**
     * The same id is stored as both the model and the dmmodel.
     */
    public static void savetDmUserSelectModel(String dmmodelId, ApplicationTypeEnum application) {
        if (dmmodelId == null || dmmodelId.equals("0"))
            return;
        UserSelectModel userSelectModel = new UserSelectModel();
        userSelectModel.setModel(dmmodelId);
        userSelectModel.setDmmodel(dmmodelId);
        userSelectModel.setModel(dmmodelId);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        userSelectModel.setApplication(application);
        userSelectModel.setOnlyModel(true);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    /**
     * scenarioId is not checked and is stored as given, even if null.
     */
    public static void savetUserSelectOnlyModel(String modelId, String scenarioId, ApplicationTypeEnum application) {
        if (modelId == null || modelId.equals("0"))
            return;
        UserSelectModel userSelectModel = new UserSelectModel();
        userSelectModel.setModel(modelId);
        userSelectModel.setScene(scenarioId);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        userSelectModel.setApplication(application);
        userSelectModel.setOnlyModel(false);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    /**
     * Skips a null model or a model id of "0" before saving, like the other savet* methods.
     */
    @SDKMark
    public static void savetUserSelect(UserSelectModel userSelectModel) {
        if (userSelectModel == null)
            return;
        String modelId = userSelectModel.getModel();
        if (modelId == null || modelId.equals("0"))
            return;
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    public static DynamicObject getUserSelectById(String modelid, String selectFileds, ApplicationTypeEnum application) {
        return UserSelectServiceHelper.getUserSelectDynamicObject(modelid, RequestContext.get().getUserId(), selectFileds, application);
    }

    public static DynamicObject getUserSelectModel(String selectFileds, ApplicationTypeEnum application) {
        return UserSelectServiceHelper.getUserSelectDynamicObject(RequestContext.get().getUserId(), selectFileds, application);
    }

    /**
     * Returns an empty map when nothing is stored; otherwise each requested key maps to that
     * field's string value.
     */
    public static Map<String, String> getUserSelectMapById(String modelid, String selectFileds, ApplicationTypeEnum application, List<String> dimKeys) {
        Map<String, String> map = new HashMap<>(8);
        DynamicObject userselect = getUserSelectById(modelid, selectFileds, application);
        if (userselect != null) {
            for (String key : dimKeys) {
                map.put(key, userselect.getString(key));
            }
        }
        return map;
    }


}
