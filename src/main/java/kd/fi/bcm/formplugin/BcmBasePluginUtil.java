package kd.fi.bcm.formplugin;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 插件公用：功能权限检查、体系切换、自定义维 F7 的 key
 */
public class BcmBasePluginUtil {

	private static final String USER_DEFINE_ENTITY = "bcm_userdefinedmembertree";

	/**
	 * 用户在体系下对实体权限项的权限，0 为无权限
	 */
	public static int checkPermission(long userId, long modelId, String appId, String entityNum, String permItemId) {
		// The permission is checked against modelId as an instance of "bcm_model".
		return PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, appId, entityNum, permItemId);
	}

	/**
	 * 体系变化时：清掉线程内缓存的体系id，首次选体系时记下其id
	 */
	public static void propertyChanged(AbstractFormPlugin plugin, PropertyChangedArgs e) {
		if (!"model".equals(e.getProperty().getName())) {
			return;
		}
		Object model = plugin.getView().getModel().getValue("model");
		// Removed even when the model is cleared, so a model id cached earlier on this thread
		// isn't reused after the change.
		ThreadCache.remove("getModelId");
		// only the first model is recorded: on a later change the plug-in compares the new model with the
		// recorded one and stores it itself
		if (model instanceof DynamicObject && plugin.getPageCache().get("KEY_MODEL_ID") == null) {
			// Stored as a string because the page cache holds strings.
			plugin.getPageCache().put("KEY_MODEL_ID", String.valueOf(((DynamicObject) model).getLong("id")));
		}
	}

	/**
	 * F7 key 是否为自定义维（以自定义维成员实体开头）
	 */
	public static boolean isUserDefineDimension(String memberEntityNumber) {
		// startsWith also matches keys built by sugarF7Key, such as
		// "bcm_userdefinedmembertree_D1".
		return memberEntityNumber != null && memberEntityNumber.startsWith(USER_DEFINE_ENTITY);
	}

	/**
	 * 自定义维的 F7 key 为 成员实体_维度编码，其他维为成员实体
	 */
	public static String sugarF7Key(String memberEntityNumber, String dimNumber) {
		// Only an exact match gets the suffix, e.g. ("bcm_userdefinedmembertree", "D1") gives
		// "bcm_userdefinedmembertree_D1".
		return USER_DEFINE_ENTITY.equals(memberEntityNumber) ? memberEntityNumber + "_" + dimNumber : memberEntityNumber;
	}
}
