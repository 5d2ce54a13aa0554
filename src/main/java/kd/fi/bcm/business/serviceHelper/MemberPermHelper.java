/*
 * Model administrator and dimension member permission checks for the current user. Administrator
 * status comes from bcm_modelperm rows (model, user). Member permissions come from
 * PermissionServiceImpl's per-dimension PermPackageList. BuildPCRelation and memberCanShow work
 * together: the first turns a member collection into a map from parent id to child ids. The second
 * walks that map to show a member without permission when some descendant is visible.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * 体系管理员与成员权限。体系管理员记在 bcm_modelperm（体系、用户）。
 */
public class MemberPermHelper {

	/**
	 * Entity holding the model administrator rows.
	 */
	private static final String MODEL_ADMIN = "bcm_modelperm";

	/**
	 * The user id comes from the request context, so these methods answer for whoever made the
	 * current request.
	 */
	private static long currUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * 当前用户为管理员的体系
	 */
	public static Set<Long> getLimitedModelListByUser() {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(MODEL_ADMIN, "model",
				new QFilter[] { new QFilter("user", "=", currUserId()) })) {
			ids.add(row.getLong("model"));
		}
		return ids;
	}

	/**
	 * 当前用户为管理员的、该应用的体系
	 */
	public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
		Set<Long> ids = getLimitedModelListByUser();
		// No application means no filtering; an empty admin set returns at once, skipping the
		// bcm_model query.
		if (ids.isEmpty() || application == null) {
			return ids;
		}
		Set<Long> appIds = new LinkedHashSet<>();
		// Keeps only admin models whose reporttype equals the application's index; LinkedHashSet
		// keeps the query order.
		for (DynamicObject row : QueryServiceHelper.query("bcm_model", "id", new QFilter[] {
				new QFilter("id", "in", ids), new QFilter("reporttype", "=", application.getOIndex()) })) {
			appIds.add(row.getLong("id"));
		}
		return appIds;
	}

	/**
	 * 从父页面打开时：按父页面所在应用的管理员体系
	 */
	public static Set<Long> getLimitedModelListByUser(String parentFormId, ApplicationTypeEnum application) {
		return getLimitedModelListByUser(application);
	}

	public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
		// The literal "null" is checked because isModelManager passes String.valueOf(modelId),
		// which gives "null" for a null Long. A non-numeric string still throws
		// NumberFormatException at parseLong.
		if (modelId == null || modelId.isEmpty() || "null".equals(modelId)) {
			return false;
		}
		return QueryServiceHelper.exists(MODEL_ADMIN, new QFilter[] { new QFilter("user", "=", userId),
				new QFilter("model", "=", Long.parseLong(modelId)) });
	}

	public static boolean isModelManager(Long modelId) {
		return ifUserHasRootPermByModel(currUserId(), String.valueOf(modelId));
	}

	public static boolean isModelAdmin(Long modelId) {
		return isModelManager(modelId);
	}

	/**
	 * 是否为该应用某个体系的管理员
	 */
	public static boolean isManager(ApplicationTypeEnum application) {
		// True when the current user administers at least one model of the application; a null
		// application counts models of any application.
		return !getLimitedModelListByUser(application).isEmpty();
	}

	public static boolean isManager(ApplicationTypeEnum application, String billFormId) {
		return isManager(application);
	}

	/**
	 * 当前用户在维度下的成员权限：成员id -> 权限值（管理员为全部成员读写）
	 */
	public static Map<Long, Integer> getMemberPermission(String entityName, long dimensionId, Object modelId) {
		// modelId may be any object whose toString is a long number, for example a Long or a
		// numeric string.
		long model = Long.parseLong(modelId.toString());
		PermPackageList perms = PermissionServiceImpl.getInstance(model).getDimPermSet(dimensionId);
		// Non-admins get a copy of their stored permission map, so callers can change it without
		// touching the package.
		if (!perms.isAdmin()) {
			return new HashMap<>(perms.getPerms());
		}
		Map<Long, Integer> all = new HashMap<>();
		// Admins get every member of the dimension mapped to READWRITE, read through queryMembers.
		for (DynamicObject row : queryMembers(entityName, dimensionId, model)) {
			all.put(row.getLong("id"), PermEnum.READWRITE.getValue());
		}
		return all;
	}

	/**
	 * 当前用户无权限的成员id
	 */
	public static Set<Long> getNoPermissionIds(String entityName, Long dimensionId, Long modelId) {
		PermPackageList perms = PermissionServiceImpl.getInstance(modelId).getDimPermSet(dimensionId);
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject row : queryMembers(entityName, dimensionId, modelId)) {
			// Only members whose permission is exactly NOPERM are collected, and the set keeps
			// query order.
			if (perms.getPermEnum(row.getLong("id")) == PermEnum.NOPERM) {
				ids.add(row.getLong("id"));
			}
		}
		return ids;
	}

	private static DynamicObjectCollection queryMembers(String entityName, long dimensionId, long modelId) {
		QFilter filter = new QFilter("model", "=", modelId);
		// The dimension condition is added only when the entity has a dimension property; entities
		// without it return all members of the model.
		if (EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey("dimension")) {
			filter.and("dimension", "=", dimensionId);
		}
		return QueryServiceHelper.query(entityName, "id", new QFilter[] { filter });
	}

	/**
	 * 组织（及其上级 pid，非 0 时）须有读写权限，否则提示
	 */
	public static void checkEntityMemberPerm(Long pid, Long entityId, Long modelId, Long dimensionId) {
		PermissionServiceImpl service = PermissionServiceImpl.getInstance(modelId);
		// The entity is checked first; the parent check is skipped when pid is null or 0, so a
		// root organization passes on its own permission.
		if (!service.hasWritePerm(dimensionId, entityId) || (pid != null && pid != 0L && !service.hasWritePerm(dimensionId, pid))) {
			throw new KDBizException(ResManager.loadKDString("您没有该组织的读写权限。", "MemberPermHelper_0", "fi-bcm-business"));
		}
	}

	/**
	 * 成员集合的上下级关系：上级id -> 下级id
	 */
	public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection members) {
		Map<Long, List<Long>> relation = new HashMap<>();
		for (DynamicObject member : members) {
			Object parent = member.get("parent");
			// parent may be a loaded object, a raw id or null, and null maps to 0. Example: member
			// 1 with no parent and members 2 and 3 under 1 give {0=[1], 1=[2,3]}.
			long parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id")
					: parent == null ? 0L : Long.parseLong(parent.toString());
			relation.computeIfAbsent(parentId, k -> new ArrayList<>()).add(member.getLong("id"));
		}
		return relation;
	}

	/**
	 * 成员有权限，或任一下级可显示时显示
	 */
	public static boolean memberCanShow(Long memberId, PermPackageList perms, Map<Long, List<Long>> relationMap) {
		// Any permission other than NOPERM shows the member directly, without looking at
		// descendants.
		if (perms.getPermEnum(memberId) != PermEnum.NOPERM) {
			return true;
		}
		// Otherwise the search goes depth first through the children and stops at the first
		// visible one; a member with no entry in the map has no children.
		List<Long> children = relationMap.get(memberId);
		if (children != null) {
			for (Long child : children) {
				if (memberCanShow(child, perms, relationMap)) {
					return true;
				}
			}
		}
		return false;
	}
}
