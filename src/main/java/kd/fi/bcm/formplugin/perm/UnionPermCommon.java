/*
 * Static lookups for union permissions. getPermClassId returns the permission class of each
 * organization member. getUnionPermId returns the union permission configured for an entity@item
 * pair in one application. getUserAllPermission loads a user's assignment records for a class and
 * model, with entry rows that hold the union permission id and its checked flag. The three queries
 * share no state and can be called in any order.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 联合权限：组织成员所属的权限类（bcm_permclass_entity），权限项对应的联合权限（bcm_unionperm），
 * 用户在权限类下的联合权限分配（bcm_userunionperm，分录 entryentity：unionpermid、ischeck）
 */
public class UnionPermCommon {

	/**
	 * 成员所属的权限类（entityid、permclass.id）；没有成员时为空
	 */
	public static DynamicObjectCollection getPermClassId(String entityName, long modelId, Set<Long> entityIds, String bizAppId) {
		// Null or empty ids return an empty collection without querying. Only entityIds filter the
		// query; entityName, modelId and bizAppId do not take part in it.
		if (entityIds == null || entityIds.isEmpty()) {
			return new DynamicObjectCollection();
		}
		return QueryServiceHelper.query("bcm_permclass_entity", "entityid,permclass.id",
				new QFilter[] { new QFilter("entityid", "in", entityIds) });
	}

	/**
	 * 权限项（"实体@权限项"）在应用下配置的联合权限id，未配置为 null
	 */
	public static Long getUnionPermId(String[] perm, ApplicationTypeEnum application) {
		// perm needs at least two elements, the entity number at index 0 and the item at index 1,
		// as in the "entity@item" form split on '@'. A shorter array throws
		// ArrayIndexOutOfBoundsException. application contributes its app number as a third
		// filter.
		DynamicObject unionPerm = QueryServiceHelper.queryOne("bcm_unionperm", "id",
				new QFilter[] { new QFilter("entitynum", "=", perm[0]), new QFilter("permitem", "=", perm[1]),
						new QFilter("application", "=", application.getAppnum()) });
		// queryOne gives null when no row matches, which is passed on as a null id rather than 0.
		return unionPerm == null ? null : unionPerm.getLong("id");
	}

	public static DynamicObject[] getUserAllPermission(Long permClassId, long modelId, long userId) {
		// BusinessDataServiceHelper.load returns full data objects, so the entryentity rows with
		// unionpermid and ischeck can be read and changed. Rows are filtered by class, model and
		// user.
		return BusinessDataServiceHelper.load("bcm_userunionperm", "id,entryentity.unionpermid,entryentity.ischeck",
				new QFilter[] { new QFilter("permclass", "=", permClassId), new QFilter("model", "=", modelId),
						new QFilter("user", "=", userId) });
	}
}
