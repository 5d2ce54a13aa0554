// Stand-in for the platform's PermissionServiceHelper (kd.bos.servicehelper.permission): function permissions from
// t_perm_funcperm (user, app, entity, permission item, data object type and id; id 0 = every object);
// users in t_perm_adminuser hold every permission.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermDimObjResult;

public class PermissionServiceHelper {

	public static boolean isAdminUser(long userId) {
		return DB.query(DBRoute.base, "select 1 from t_perm_adminuser where fuserid = ?", new Object[] { userId },
				rs -> rs.next());
	}

	/** 1 when the user has the permission item on the entity for the data object (or all objects), else 0. */
	public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
		if (isAdminUser(userId)) {
			return 1;
		}
		boolean has = DB.query(DBRoute.base,
				"select 1 from t_perm_funcperm where fuserid = ? and fappid = ? and fentitynum = ? and fpermitemid = ?"
						+ " and (fdimid = 0 or (fdimtype = ? and fdimid = ?))",
				new Object[] { userId, appId, entityNum, permItemId, dimType, dimId }, rs -> rs.next());
		return has ? 1 : 0;
	}

	public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
		if (isAdminUser(userId)) {
			return true;
		}
		return DB.query(DBRoute.base,
				"select 1 from t_perm_funcperm where fuserid = ? and fappid = ? and fentitynum = ? and fpermitemid = ?",
				new Object[] { userId, appId, entityNum, permItemId }, rs -> rs.next());
	}

	public static boolean hasViewPermission(long userId, String appId, String entityNum) {
		if (isAdminUser(userId)) {
			return true;
		}
		return DB.query(DBRoute.base, "select 1 from t_perm_funcperm where fuserid = ? and fappid = ? and fentitynum = ?",
				new Object[] { userId, appId, entityNum }, rs -> rs.next());
	}

	public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
		return dimObjs(userId, "select fdimid from t_perm_funcperm where fuserid = ? and fappid = ? and fentitynum = ? and fpermitemid = ?",
				new Object[] { userId, appId, entityNum, permItemId });
	}

	public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
		return dimObjs(userId, "select fdimid from t_perm_funcperm where fuserid = ? and (fdimid = 0 or fdimtype = ?)",
				new Object[] { userId, dimType });
	}

	private static HasPermDimObjResult dimObjs(long userId, String sql, Object[] params) {
		if (isAdminUser(userId)) {
			return new HasPermDimObjResult(true, null);
		}
		List<Long> ids = DB.query(DBRoute.base, sql, params, rs -> {
			List<Long> list = new ArrayList<>();
			while (rs.next()) {
				list.add(rs.getLong(1));
			}
			return list;
		});
		return ids.contains(0L) ? new HasPermDimObjResult(true, null) : new HasPermDimObjResult(false, ids);
	}
}
