/*
 * Looks up the members of the given user groups with one query on bos_usergroupstaff, returning
 * usergroup and user columns for each row. The class only holds static methods and keeps no state.
 */
package kd.fi.bcm.business.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组与用户
 */
public class UserDistributeServiceHelper {

	/**
	 * Static helper; not meant to be instantiated.
	 */
	private UserDistributeServiceHelper() {
	}

	/** 各用户组的成员（行字段 usergroup、user 为用户 id） */
	public static DynamicObjectCollection queryAllUsersByGroupIds(List<Long> groupIds) {
		return QueryServiceHelper.query("bos_usergroupstaff", "usergroup,user",
				new QFilter[]{new QFilter("usergroup", "in", groupIds)});
	}
}
