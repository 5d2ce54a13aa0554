/*
 * Answers which models a user may use for a page, by asking the platform permission service per
 * application and then selecting the matching model rows. getRoleModel does the lookup, and the
 * view-permission helpers call it for the current request user, once per application in the map
 * variant. The check helpers test permission on the bcm_model dimension and either return a flag
 * or throw a business exception.
 */
package kd.fi.bcm.business.permission;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 功能权限按体系（维度对象 bcm_model）判断：用户在哪些体系下有页面的权限项
 */
public class BcmFunPermissionHelper {

	/** 页面查看权限项 */
	private static final String VIEW_PERM_ITEM = "47150e89000000ac";

	/**
	 * 当前用户在各应用下有页面查看权限的体系
	 */
	public static Map<ApplicationTypeEnum, Set<Long>> getEffectiveByPermModel(String entityId) {
		Map<ApplicationTypeEnum, Set<Long>> map = new EnumMap<>(ApplicationTypeEnum.class);
		for (ApplicationTypeEnum app : ApplicationTypeEnum.values()) {
			Set<Long> ids = getEffectiveByPermModel(entityId, app);
			// Applications with no permitted model are left out of the map, so a missing key means
			// none.
			if (!ids.isEmpty()) {
				map.put(app, ids);
			}
		}
		return map;
	}

	/**
	 * 当前用户在该应用下有页面查看权限的、该应用的体系
	 */
	public static Set<Long> getEffectiveByPermModel(String entityId, ApplicationTypeEnum application) {
		return getRoleModel(RequestContext.get().getCurrUserId(), "bcm_model", application, entityId, VIEW_PERM_ITEM);
	}

	/**
	 * 用户有该权限项的、该应用的体系
	 */
	public static Set<Long> getRoleModel(long userId, String dimType, ApplicationTypeEnum application, String entityId, String permItem) {
		// The application number is resolved to its app id through the metadata cache before the
		// permission query.
		HasPermDimObjResult result = PermissionServiceHelper.getHasPermDimObjs(userId,
				AppMetadataCache.getAppInfo(application.getAppnum()).getId(), entityId, permItem);
		QFilter filter = new QFilter("reporttype", "=", application.getOIndex());
		// With full dimension permission no id condition is added, so every model of the
		// application's report type is returned.
		if (!result.hasAllDimObjPerm()) {
			filter.and(new QFilter("id", "in", result.getHasPermDimObjs()));
		}
		// LinkedHashSet keeps the query's row order and drops duplicates.
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject model : QueryServiceHelper.query(dimType, "id", new QFilter[] { filter })) {
			ids.add(model.getLong("id"));
		}
		return ids;
	}

	/**
	 * 报表应用的体系
	 */
	public static QFilter getRptAdminModelQFilter() {
		return new QFilter("reporttype", "=", ApplicationTypeEnum.RPT.getOIndex());
	}

	/**
	 * 当前用户在体系下是否有页面的查看权限
	 */
	public static boolean isHasModelFuncPermToPage(Long modelId, String entityId) {
		return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "bcm_model", modelId,
				AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), entityId, VIEW_PERM_ITEM) != 0;
	}

	/**
	 * 校验报告要按合并流程状态控制可见：用户不是体系管理员时
	 */
	public static boolean needCheckMGStatus(long userId, long modelId) {
		// Any bcm_modelperm row for this user and model means no check is needed; without one the
		// result is true.
		return !kd.bos.servicehelper.QueryServiceHelper.exists("bcm_modelperm", new QFilter[]{
				new QFilter("model", "=", modelId).and("user", "=", userId)});
	}
	/**
	 * 按钮的操作权（页面 entityId 的权限项表中 key 对应的“页面@权限项”）：体系下没有该权限时抛出提示
	 */
	public static void checkPerm(String key, String entityId, Long modelId, Long userId, String bizAppId) {
		Map<String, String> items = kd.fi.bcm.business.permission.cache.BcmPermSingleModel.getInstance().getPermitem().get(entityId);
		String perm = items == null ? null : items.get(key);
		// An unknown page or key, or a value without '@', leaves the action allowed without any
		// permission call.
		if (perm == null || perm.split("@").length < 2) {
			return;
		}
		String[] parts = perm.split("@");
		// parts[0] is used as the page and parts[1] as the permission item, and a result of 0
		// raises the no-permission message.
		if (PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, AppMetadataCache.getAppInfo(bizAppId).getId(),
				parts[0], parts[1]) == 0) {
			throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString("无该操作的权限。",
					"BcmFunPermissionHelper_0", "fi-bcm-business"));
		}
	}
}
