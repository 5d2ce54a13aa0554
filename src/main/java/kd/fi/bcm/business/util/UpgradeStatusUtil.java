/*
 * Reads upgrade flags from t_bcm_modelupgrade to tell which models are not yet upgraded, and lists
 * all other models, with a set of forms exempt from the check. Each call queries the database
 * again; nothing is cached.
 */
package kd.fi.bcm.business.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;

/**
 * 体系升级状态：应用升级后，体系须先执行升级（t_bcm_modelupgrade 中未升级的体系）才能使用
 */
public class UpgradeStatusUtil {

	/** 不检查体系升级状态的界面：升级管理及体系维护 */
	private static final Set<String> WHITE_LIST = new HashSet<>(Arrays.asList("bcm_upgrademanage", "bcm_model",
			"bcm_modellist", "bcm_modelremovallist"));

	/**
	 * Matches only by form id.
	 */
	public static boolean isInWhiteList(FormShowParameter fs) {
		return WHITE_LIST.contains(fs.getFormId());
	}

	public static boolean isModelUpgraded(Long modelId) {
		// A model with no row in the upgrade table counts as upgraded.
		return !getUnUpgradeModels().contains(modelId);
	}

	public static Set<Long> getUnUpgradeModels() {
		// A LinkedHashSet keeps the ids in query row order.
		return DB.query(BCMConstant.DBROUTE, "select fmodelid from t_bcm_modelupgrade where fupgraded = false", rs -> {
			Set<Long> ids = new LinkedHashSet<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids;
		});
	}

	public static Set<Long> getUpgradesModelIds() {
		Set<Long> unUpgraded = getUnUpgradeModels();
		Set<Long> ids = new LinkedHashSet<>();
		// Loads every model through an empty filter array and keeps those not flagged as
		// unupgraded.
		for (DynamicObject model : QueryServiceHelper.query("bcm_model", "id", new QFilter[0])) {
			if (!unUpgraded.contains(model.getLong("id"))) {
				ids.add(model.getLong("id"));
			}
		}
		return ids;
	}
}
