/*
 * Keeps a data-integration page's model, dimension members and integration scheme in step with the
 * user's saved selection. useSelectAfterCreateNewData fills the page on opening, and
 * propertyChangedModelUse refills it when the model changes. propertyChangedUse writes one changed
 * member or scheme back to the saved selection. All three share the model id that the first two
 * cache under KEY_MODEL_ID; the write path does nothing until that key holds a model. The scheme
 * is kept as "scheme" inside the selection's JSON config.
 */
package kd.fi.bcm.formplugin.intergration.di.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import com.alibaba.fastjson.JSONObject;

/**
 * 数据集成界面的用户选择：体系、维度成员之外还记住所选集成方案（用户选择 config 中的 scheme）
 */
public class DIUserSelectUtil {

    /**
     * Base entity that marks a page field as the integration scheme field.
     */
    private static final String SCHEME_ENTITY = "bcm_isscheme";

    private DIUserSelectUtil() {
    }

    /**
     * 界面上引用集成方案的基础资料字段
     */
    public static Optional<IDataEntityProperty> getSchemeProp(IFormView view) {
        // Returns the first basedata property, in the entity's property order, that points at the
        // scheme entity; pages without such a field get an empty Optional.
        for (IDataEntityProperty prop : view.getModel().getDataEntityType().getProperties()) {
            if (prop instanceof BasedataProp && SCHEME_ENTITY.equals(((BasedataProp) prop).getBaseEntityId())) {
                return Optional.of(prop);
            }
        }
        return Optional.empty();
    }

    public static boolean isHasScheme(IFormView view) {
        return getSchemeProp(view).isPresent();
    }

    /**
     * 打开页面：体系取用户选择（没有时用页面上的体系），集成方案取该体系下保存的用户选择；维度成员同体系切换
     */
    public static void useSelectAfterCreateNewData(IFormView view, List<String> dimKeys) {
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(view, UserSelectUtil.model);
        // A missing model or the id "0" leaves the page untouched, so no members or scheme are
        // filled.
        if (modelId == null || "0".equals(modelId)) {
            return;
        }
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(UserSelectUtil.model, Long.valueOf(modelId));
        model.endInit();
        // Caching the id here is what lets the later change handlers tell a real model switch from
        // a repeat and allows propertyChangedUse to save.
        view.getPageCache().put("KEY_MODEL_ID", modelId);
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        SingleMemberF7Util.cacheModelPrem(view.getPageCache(), Long.valueOf(modelId), application);
        String fields = UserSelectUtil.buildOtherSelectFileds(Collections.singletonList("config"));
        DynamicObject userSelect = UserSelectServiceHelper.getUserSelectDynamicObject(modelId,
                RequestContext.get().getUserId(), fields, application);
        model.beginInit();
        // For each dimension key other than the model, a stored basedata object is reduced to its
        // primary key, and a missing value or an id of 0 clears the field.
        for (String key : dimKeys) {
            if (UserSelectUtil.model.equals(key)) {
                continue;
            }
            Object id = userSelect == null ? null : userSelect.get(key);
            if (id instanceof DynamicObject) {
                id = ((DynamicObject) id).getPkValue();
            }
            model.setValue(key, id == null || "0".equals(String.valueOf(id)) ? null : id);
        }
        Optional<IDataEntityProperty> schemeProp = getSchemeProp(view);
        // On opening, the scheme is set only when a saved selection exists, so the page's own
        // value stays otherwise; a model switch instead clears it.
        if (schemeProp.isPresent() && userSelect != null) {
            model.setValue(schemeProp.get().getName(), getConfigScheme(userSelect.getString("config")));
        }
        model.endInit();
    }

    /**
     * 体系切换：维度成员、方案取新体系下保存的用户选择，没有的清空
     */
    public static void propertyChangedModelUse(IFormView view, List<String> dimKeys) {
        IPageCache pageCache = view.getPageCache();
        IDataModel model = view.getModel();
        String modelId = UserSelectUtil.getF7SelectId(view, UserSelectUtil.model);
        // A null id means the model field was cleared, so the previous model is restored from the
        // cache and chooseBackModel is flagged for other handlers to see.
        if (modelId == null) {
            pageCache.put("chooseBackModel", "true");
            model.setValue(UserSelectUtil.model, pageCache.get("KEY_MODEL_ID"));
            return;
        }
        // Picking the model already cached does nothing, which avoids overwriting members that
        // belong to the same model.
        if (modelId.equals(pageCache.get("KEY_MODEL_ID"))) {
            return;
        }
        pageCache.put("KEY_MODEL_ID", modelId);
        ApplicationTypeEnum application = ModelUtil.queryApp(view);
        SingleMemberF7Util.cacheModelPrem(pageCache, Long.valueOf(modelId), application);
        String fields = UserSelectUtil.buildOtherSelectFileds(Collections.singletonList("config"));
        DynamicObject userSelect = UserSelectServiceHelper.getUserSelectDynamicObject(modelId,
                RequestContext.get().getUserId(), fields, application);
        model.beginInit();
        for (String key : dimKeys) {
            if (UserSelectUtil.model.equals(key)) {
                continue;
            }
            Object id = userSelect == null ? null : userSelect.get(key);
            if (id instanceof DynamicObject) {
                id = ((DynamicObject) id).getPkValue();
            }
            model.setValue(key, id == null || "0".equals(String.valueOf(id)) ? null : id);
        }
        Optional<IDataEntityProperty> schemeProp = getSchemeProp(view);
        // With no saved selection for the new model, the scheme field is set to null and so
        // cleared.
        if (schemeProp.isPresent()) {
            Long schemeId = userSelect == null ? null : getConfigScheme(userSelect.getString("config"));
            model.setValue(schemeProp.get().getName(), schemeId);
        }
        model.endInit();
        // The refresh runs after endInit so the view shows every value set in the init block,
        // scheme field included.
        for (String key : dimKeys) {
            view.updateView(key);
        }
        schemeProp.ifPresent(p -> view.updateView(p.getName()));
        // The switch itself is then stored as the user's selection for the new model.
        UserSelectUtil.saveUserSelectWhenModelChange(view, modelId);
    }

    /**
     * 维度成员或方案切换：校验成员（叶子限制），缓存并保存到用户选择
     */
    public static void propertyChangedUse(IFormView view, String key, DynamicObject newValue, Boolean isOnlyLeaf,
            Boolean hasCurrency) {
        IPageCache pageCache = view.getPageCache();
        // Without a cached model there is no selection to write to, so the change is ignored.
        String modelId = pageCache.get("KEY_MODEL_ID");
        if (modelId == null || "0".equals(modelId)) {
            return;
        }
        UserSelectModel select = new UserSelectModel();
        select.setModel(modelId);
        select.setModifier(RequestContext.get().getUserId());
        select.setApplication(ModelUtil.queryApp(view));
        Optional<IDataEntityProperty> schemeProp = getSchemeProp(view);
        // A scheme change saves a selection whose config holds only the new scheme id, or null
        // when the field was cleared, and stops there.
        if (schemeProp.isPresent() && schemeProp.get().getName().equals(key)) {
            Map<String, Object> config = new JSONObject();
            config.put("scheme", newValue == null ? null : newValue.getPkValue());
            select.setConfig(config);
            UserSelectServiceHelper.saveUserSelect(select);
            return;
        }
        // A cleared value, or one that isSureReturn rejects under the leaf-only rule, drops the
        // cached id; a rejected value is also blanked on the page.
        if (newValue == null || !SingleMemberF7Util.isSureReturn(pageCache, key, newValue, isOnlyLeaf)) {
            if (newValue != null) {
                view.getModel().beginInit();
                view.getModel().setValue(key, null);
                view.getModel().endInit();
                view.updateView(key);
            }
            pageCache.remove(key);
            return;
        }
        String id = String.valueOf(newValue.getPkValue());
        pageCache.put(key, id);
        // Each known key maps to one selection setter; currency counts only when hasCurrency is
        // true, and any other key has its id cached but not saved.
        if (UserSelectUtil.entity.equals(key)) {
            select.setOrg(id);
        } else if (UserSelectUtil.year.equals(key)) {
            select.setYear(id);
        } else if (UserSelectUtil.period.equals(key)) {
            select.setPeriod(id);
        } else if (UserSelectUtil.scene.equals(key)) {
            select.setScene(id);
        } else if (UserSelectUtil.currency.equals(key) && Boolean.TRUE.equals(hasCurrency)) {
            select.setCurrency(id);
        } else {
            return;
        }
        UserSelectServiceHelper.saveUserSelect(select);
    }

    /**
     * Reads the scheme id from the stored JSON config: for example {"scheme":123} gives 123, and a
     * null or empty config gives null.
     */
    private static Long getConfigScheme(String config) {
        if (config == null || config.isEmpty()) {
            return null;
        }
        return JSONObject.parseObject(config).getLong("scheme");
    }
}
