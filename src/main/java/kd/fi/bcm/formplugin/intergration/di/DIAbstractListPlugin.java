/*
 * Base list plugin for the data-integration pages. It restores the user's last saved choice of
 * model, scheme and dimension members when the list is refreshed, and it reads the current scheme
 * id for subclasses. refreshBillByUserSelect loads the saved user-selection row for the model and
 * applies the scheme stored in its config JSON. It then sets each dimension member that exists in
 * the model, passes the permission check and meets the leaf rule, and mirrors each one into the
 * page cache. getSchemeId keeps a non-zero scheme id in the thread cache under "getSchemeId", and
 * model and member change events are handed to DIUserSelectUtil.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.intergration.di.utils.DIUserSelectUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * @Description 轻BCM 数据集成插件基类
 * 
 */
public abstract class DIAbstractListPlugin extends AbstractBaseListPlugin {
	/**
	 * Returns the scheme id from the thread cache if an earlier call on this thread found one.
	 * Otherwise it reads the view's scheme field and gives 0 when the view has no scheme field or
	 * the field is empty. Only non-zero ids are cached, so a page whose scheme is still empty
	 * looks again on the next call.
	 */
	protected long getSchemeId() {
		Long schemeId = (Long) ThreadCache.get("getSchemeId");
		if (schemeId != null) {
			return schemeId.longValue();
		}
		Optional<IDataEntityProperty> schemeProp = DIUserSelectUtil.getSchemeProp(this.getView());
		if (schemeProp.isPresent()) {
			DynamicObject scheme = (DynamicObject) this.getModel().getValue(schemeProp.get().getName());
			schemeId = scheme == null ? 0L : scheme.getLong("id");
		}
		// Null here means the view has no scheme property at all, not just an empty one.
		if (schemeId == null) {
			schemeId = 0L;
		} else if (schemeId.longValue() != 0) {
			ThreadCache.put("getSchemeId", schemeId);
		}
		return schemeId.longValue();
	}

	/**
	 * Nothing happens when the guide page handled the refresh or F7 initialisation from the saved
	 * selection is off. Otherwise the model is fixed first, because every later query and the
	 * permission service are scoped to it.
	 */
	@Override
	protected void refreshBillByUserSelect(List<String> dimKeys, Boolean isOnlyLeaf) {
		if (GuidePageUtils.refreshBillByUserSelect4List(dimKeys, this.getView())) {
			return;
		}
		if (!isInitF7BySelected) {
			return;
		}
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
		// With no usable model, the cached model id is cleared and the rest of the refresh is
		// skipped.
		if (StringUtils.isEmpty(modelId)) {
			this.getPageCache().put("KEY_MODEL_ID", null);
			this.getView().showTipNotification(
					ResManager.loadKDString("没有体系可以使用。", "AbstractBaseListPlugin_5", "fi-bcm-formplugin"));
			return;
		} else {
			this.getModel().setValue("model", modelId);
			this.getPageCache().put("KEY_MODEL_ID", modelId);
		}

		ApplicationTypeEnum application = this.getApplicationType();
		// Model permissions are cached in the page cache before any member is applied.
		SingleMemberF7Util.cacheModelPrem(this.getPageCache(), Long.valueOf(modelId), application);
		List<String> dimensions = new ArrayList<String>(10);

		// Each key k adds three columns to one query: the field for k's dimension, that field's
		// membermodel, and k.isleaf. The permission and leaf checks below read them from this
		// single row.
		for (String key : dimKeys) {
			dimensions.add(UserSelectUtil.getDimensionByKey(key));
			dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
			dimensions.add(key + ".isleaf");
		}
		String selectFields = UserSelectUtil.buildOtherSelectFileds(dimensions);
		if (DIUserSelectUtil.isHasScheme(this.getView())) {
			selectFields = selectFields + ",config";
		}
		DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);

		// A saved selection from another model is ignored. This return comes before beginInit, so
		// the model is not left in init mode.
		if (userSelect == null || !modelId.equals(userSelect.getString("model"))) {
			return;
		}
		// Every setValue up to endInit runs while the model is in init mode.
		this.getModel().beginInit();

		// 数据集成增加方案判断
		if (DIUserSelectUtil.isHasScheme(this.getView())) {
			String name = DIUserSelectUtil.getSchemeProp(this.getView()).get().getName();
			// The scheme id is stored in the config JSON under "scheme". A blank config or a
			// missing key leaves the scheme field as it is.
			String config = userSelect.getString("config");
			if (StringUtils.isNotEmpty(config)) {
				JSONObject jsonObject = JSONObject.parseObject(config);
				Long schemeId = jsonObject.getLong("scheme");
				if (schemeId != null) {
					this.getView().getModel().setValue(name, schemeId);
				}
			}
		}

		PermissionService permSerivce = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId));
		for (String key : dimKeys) {
			try {
				// A member id of 0 means no member was saved for this dimension.
				Long memberId = userSelect.getLong(key);
				if (memberId == 0) {
					continue;
				}
				SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
				// 若存在于该模型下
				if (QueryServiceHelper.exists(dim.getMemberTreefrom(),
						QFilter.of("model = ? and id = ?", Long.valueOf(modelId), memberId).toArray())) {
					// 该成员是有权限的或者叶节点限制
					boolean isNoPerm = permSerivce.isAllNoPerm(userSelect.getLong(UserSelectUtil.getDimensionByKey(key)),
							userSelect.getString(UserSelectUtil.getDimensionByKey(key) + ".membermodel"),
							Lists.newArrayList(memberId));
					// && binds tighter than ||, so a member is skipped when the user has no
					// permission, or when only leaves are allowed and the member is not a leaf.
					if (isNoPerm || isOnlyLeaf && !userSelect.getBoolean(key + ".isleaf")) {
						continue;
					}
					this.getModel().setValue(key, memberId);
					this.getPageCache().put(key, String.valueOf(memberId));
				}
			} catch (Exception e) {
				// A failure on one dimension is logged and the loop moves on to the next key, so
				// endInit is still reached.
				log.error(String.format("Model %1$s userSelect get dim %2$s error", modelId, key));
			}
		}
		this.getModel().endInit();
	}

	/** 数据集成插件：体系发生变化事件 */
	@Override
	protected void propertyChangedModelUse(List<String> dimKeys) {
		// 将维度值设置为最新值,如果新体系中没有，那么维度值为默认值
		DIUserSelectUtil.propertyChangedModelUse(this.getView(), dimKeys);
	}

	/** 数据集成插件：维度成员发生变化事件  */
	protected void propertyChangedUse(String key, DynamicObject newValue, Boolean isOnlyLeaf, Boolean hasCurrency) {
		// 更新pagecache 和 userSelect 数据
		DIUserSelectUtil.propertyChangedUse(this.getView(), key, newValue, isOnlyLeaf, hasCurrency);
	}
}
