/*
 * Organization helpers over the entity member tree. They collect descendant ids, read an
 * organization's consolidation scheme, keep the organizations the current user may write, and
 * narrow lists for merging. dealNoMergeOrgList changes the caller's collection in place, while
 * getOrgListByPremOnWrite and getNoMergeOrgList build new collections.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 组织成员
 */
public class OrgServiceHelper {

	/**
	 * 把节点的全部下级成员id加入集合
	 */
	public static void addAllChildrens(IDNumberTreeNode node, Set<Long> ids) {
		// Depth-first recursion adds every descendant, not just direct children; the starting node
		// itself is never added, and the set removes repeats.
		for (IDNumberTreeNode child : node.getChildren()) {
			ids.add(child.getId());
			addAllChildrens(child, ids);
		}
	}

	/**
	 * 组织所属的合并方案id；未指定方案（如根）或组织不存在时为 0
	 */
	public static long getCslSchemeId(Long orgId) {
		kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
				new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", orgId)});
		// Returns 0 when the id finds no row.
		return org == null ? 0L : org.getLong("cslscheme");
	}

	/**
	 * 当前用户有读写权限的组织（id,number,name），按传入顺序
	 */
	public static kd.bos.dataentity.entity.DynamicObjectCollection getOrgListByPremOnWrite(long modelId, java.util.List<Long> orgIds) {
		// Write permission is checked against the model's Entity dimension.
		Long dimId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, "Entity");
		kd.fi.bcm.business.permission.perm.PermissionServiceImpl perm = kd.fi.bcm.business.permission.perm.PermissionServiceImpl.getInstance(modelId);
		java.util.Map<Long, kd.bos.dataentity.entity.DynamicObject> rows = new java.util.HashMap<>();
		kd.bos.dataentity.entity.DynamicObjectCollection all = kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree",
				"id,number,name", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", orgIds)});
		// Rows are indexed by id so the output can follow the order of orgIds rather than query
		// order.
		all.forEach(r -> rows.put(r.getLong("id"), r));
		kd.bos.dataentity.entity.DynamicObjectCollection result = new kd.bos.dataentity.entity.DynamicObjectCollection();
		for (Long id : orgIds) {
			// Ids with no row or without write permission are skipped; an id repeated in orgIds
			// adds the same row twice.
			if (rows.containsKey(id) && perm.hasWritePerm(dimId, id)) {
				result.add(rows.get(id));
			}
		}
		return result;
	}

	/**
	 * 去掉不参与合并的组织：已禁用的组织
	 */
	public static void dealNoMergeOrgList(kd.bos.dataentity.entity.DynamicObjectCollection orgs, long modelId, Long sceneId,
			Long yearId, Long periodId) {
		// The early return avoids an "in" query with an empty set.
		if (orgs.isEmpty()) {
			return;
		}
		java.util.Set<Long> ids = new java.util.HashSet<>(16);
		orgs.forEach(o -> ids.add(o.getLong("id")));
		java.util.Set<Long> disabled = new java.util.HashSet<>(8);
		for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree",
				"id,enable", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "in", ids) })) {
			if (!row.getBoolean("enable")) {
				disabled.add(row.getLong("id"));
			}
		}
		// Removal happens in place on the caller's collection; ids that no query row matched are
		// kept.
		orgs.removeIf(o -> disabled.contains(o.getLong("id")));
	}

	/**
	 * 不参与合并的组织：组织成员设为不参与合并（isparticipmerge 为否）
	 */
	public static kd.bos.dataentity.entity.DynamicObjectCollection getNoMergeOrgList(kd.bos.dataentity.entity.DynamicObjectCollection orgs,
			long modelId, long sceneId, long yearId, long periodId) {
		kd.bos.dataentity.entity.DynamicObjectCollection noMerge = new kd.bos.dataentity.entity.DynamicObjectCollection();
		for (kd.bos.dataentity.entity.DynamicObject org : orgs) {
			IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, org.getLong("id"));
			// Only an explicit Boolean.FALSE counts, so a null or missing property keeps the
			// organization out of the result.
			if (Boolean.FALSE.equals(node.getProperty("isparticipmerge"))) {
				noMerge.add(org);
			}
		}
		return noMerge;
	}
}
