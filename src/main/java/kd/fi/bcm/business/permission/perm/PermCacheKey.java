package kd.fi.bcm.business.permission.perm;

/**
 * 权限在页面缓存中的键
 */
public class PermCacheKey {

	/** 组织维的成员权限(PermPackageList 的 JSON) */
	public static final String ORG_PERM_CACHE_KEY = "bcm_org_perm_cache";
}
