/*
 * Holds one user's permission values for a single dimension as a map from member id to an int,
 * plus an admin flag that overrides the map. Lookups turn the stored int into a PermEnum, and any
 * member missing from the map reads as no permission.
 */
package kd.fi.bcm.business.permission.perm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * 用户在一个维度下的成员权限：成员id -> 权限值；管理员对全部成员读写。可按 JSON 缓存。
 */
public class PermPackageList implements Serializable {

	private static final long serialVersionUID = 1L;

	private long modelId;

	private boolean admin;

	private Map<Long, Integer> perms = new HashMap<>();

	public PermPackageList() {
	}

	public PermPackageList(long modelId) {
		this.modelId = modelId;
	}

	public PermEnum getPermEnum(Long memberId) {
		// The admin flag is checked before the map, so even a null or unknown id reads as
		// read-write for an admin.
		if (admin) {
			return PermEnum.READWRITE;
		}
		Integer perm = memberId == null ? null : perms.get(memberId);
		return perm == null ? PermEnum.NOPERM : PermEnum.getPermEnum(perm);
	}

	/** 本权限包已是 userId 的权限 */
	public PermEnum getPermEnum(Long memberId, Long userId) {
		return getPermEnum(memberId);
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public Map<Long, Integer> getPerms() {
		return perms;
	}

	public void setPerms(Map<Long, Integer> perms) {
		this.perms = perms;
	}

	public PermEnum getPermEnum(String memberId) {
		// A null or empty string maps to a null id. A non-numeric string makes Long.valueOf throw
		// NumberFormatException.
		return getPermEnum(memberId == null || memberId.isEmpty() ? null : Long.valueOf(memberId));
	}
}
