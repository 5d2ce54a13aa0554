/*
 * Answers the PermissionService checks for the current request's user in one model. Each
 * dimension's package is built on first use from the bcm_memberperm rows for this model, dimension
 * and user, then kept in dimPerms for the life of the instance. The admin flag is looked up once
 * and copied into every package. Every single-member and batch check goes through perm, so the
 * admin override and the no-row-means-no-permission rule apply the same way everywhere.
 * getInstance always creates a new instance, so the cache lasts only as long as the caller holds
 * it.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * 成员数据权限：取自成员权限表 bcm_memberperm（体系、维度、成员id、用户、权限值）；
 * 体系管理员全部读写，未分配的成员无权限。
 */
public class PermissionServiceImpl implements PermissionService {

	private final long modelId;

	private final long userId;

	/**
	 * Keyed by dimension id, with null folded to 0. Filled lazily by getDimPermSet.
	 */
	private final Map<Long, PermPackageList> dimPerms = new HashMap<>();

	/**
	 * Null until isAdmin first runs, then cached for this instance.
	 */
	private Boolean admin;

	private PermissionServiceImpl(long modelId) {
		this.modelId = modelId;
		// The user is captured once here. Later checks ignore any change in the request context.
		this.userId = RequestContext.get().getCurrUserId();
	}

	public static PermissionServiceImpl getInstance(Long modelId) {
		// A null model id becomes 0.
		return new PermissionServiceImpl(modelId == null ? 0L : modelId);
	}

	@Override
	public boolean isAdmin() {
		if (admin == null) {
			// Root permission on the model makes the user an admin. The helper takes the model id
			// as a string.
			admin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
		}
		return admin;
	}

	@Override
	public PermPackageList getDimPermSet(Long dimensionId) {
		// A null dimension id is cached under 0, so it shares one package with dimension 0.
		return dimPerms.computeIfAbsent(dimensionId == null ? 0L : dimensionId, dimId -> {
			PermPackageList list = new PermPackageList(modelId);
			list.setAdmin(isAdmin());
			// Admins skip the query. Their package keeps an empty map and answers read-write
			// through the admin flag.
			if (!list.isAdmin()) {
				QFilter[] filters = { new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimId),
						new QFilter("user", "=", userId) };
				// For example, rows (member 7, perm 1) and (member 7, perm 2) leave member 7
				// mapped to 2.
				for (DynamicObject row : QueryServiceHelper.query("bcm_memberperm", "member,perm", filters)) {
					// 同一成员多行时取最高权限
					list.getPerms().merge(row.getLong("member"), row.getInt("perm"), Math::max);
				}
			}
			return list;
		});
	}

	private PermEnum perm(Long dimensionId, Long memberId) {
		return getDimPermSet(dimensionId).getPermEnum(memberId);
	}

	@Override
	public boolean hasNoPerm(Long dimensionId, Long memberId) {
		return perm(dimensionId, memberId) == PermEnum.NOPERM;
	}

	@Override
	public boolean hasReadPerm(Long dimensionId, Long memberId) {
		return perm(dimensionId, memberId) == PermEnum.READONLY;
	}

	@Override
	public boolean hasWritePerm(Long dimensionId, Long memberId) {
		return perm(dimensionId, memberId) == PermEnum.READWRITE;
	}

	@Override
	public boolean hasWriteOrReadPerm(Long dimensionId, Long memberId) {
		return !hasNoPerm(dimensionId, memberId);
	}

	@Override
	public boolean isAllNoPerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
		// allMatch over an empty collection is true, so an empty input counts as all
		// no-permission. The same holds for the two all-of checks below.
		return memberIds.stream().allMatch(id -> hasNoPerm(dimensionId, id));
	}

	@Override
	public boolean isAllReadPerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
		return memberIds.stream().allMatch(id -> hasReadPerm(dimensionId, id));
	}

	@Override
	public boolean isAllWritePerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
		return memberIds.stream().allMatch(id -> hasWritePerm(dimensionId, id));
	}

	@Override
	public Set<Long> matchNoPermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
		Set<Long> ids = new LinkedHashSet<>();
		// Keeps the input's iteration order and drops duplicates.
		memberIds.stream().filter(id -> hasNoPerm(dimensionId, id)).forEach(ids::add);
		return ids;
	}

	@Override
	public Set<String> matchNoPermMembersByNum(Long dimensionId, String entityName, Collection<String> numbers) {
		Set<String> result = new LinkedHashSet<>();
		if (numbers == null || numbers.isEmpty()) {
			return result;
		}
		Map<String, Long> ids = new HashMap<>();
		QFilter[] filters = { new QFilter("model", "=", modelId), new QFilter("number", "in", numbers) };
		// Numbers are resolved to ids within this model. When a number appears in several rows,
		// the first row returned keeps its id.
		for (DynamicObject row : QueryServiceHelper.query(entityName, "id,number", filters)) {
			ids.putIfAbsent(row.getString("number"), row.getLong("id"));
		}
		// An unknown number looks up a null id. For an admin that still reads as READWRITE, so
		// admins never get unknown numbers back.
		for (String number : numbers) {
			// 不存在的成员也算无权限
			if (hasNoPerm(dimensionId, ids.get(number))) {
				result.add(number);
			}
		}
		return result;
	}

	@Override
	public Set<Long> matchReadOrWritePermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
		Set<Long> ids = new LinkedHashSet<>();
		memberIds.stream().filter(id -> hasWriteOrReadPerm(dimensionId, id)).forEach(ids::add);
		return ids;
	}

	/** 只有读权限的成员 */
	public Set<Long> matchReadPermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
		Set<Long> ids = new LinkedHashSet<>();
		memberIds.stream().filter(id -> hasReadPerm(dimensionId, id)).forEach(ids::add);
		return ids;
	}

	@Override
	public Set<Long> matchWritePermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
		Set<Long> ids = new LinkedHashSet<>();
		memberIds.stream().filter(id -> hasWritePerm(dimensionId, id)).forEach(ids::add);
		return ids;
	}

	@Override
	public QFilter getReadOrWritePermFilter(Long dimensionId, String entityName, String idField) {
		// Admins get the filter idField != 0 instead of an id list.
		if (isAdmin()) {
			// 管理员不限成员
			return new QFilter(idField, "!=", 0L);
		}
		Set<Long> ids = new LinkedHashSet<>();
		// Only ids stored in the package are candidates. A non-admin with no rows gets idField in
		// an empty set.
		getDimPermSet(dimensionId).getPerms().forEach((id, perm) -> {
			if (perm != PermEnum.NOPERM.getValue()) {
				ids.add(id);
			}
		});
		return new QFilter(idField, "in", ids);
	}

	@Override
	public boolean memberCanShow(Long dimensionId, Long memberId, Map<Long, List<Long>> relationMap) {
		return MemberPermHelper.memberCanShow(memberId, getDimPermSet(dimensionId), relationMap);
	}
}
