/*
 * Loads the organization members at level 2 of a model.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 体系升级
 */
public class UpgradeServiceHelper {

	/**
	 * 体系的第二级组织（根组织的直接下级）
	 */
	public static DynamicObject[] getOrgLevel2List(long modelId) {
		// Returned as full objects rather than query rows, so callers can change and save them.
		return BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,name,cslscheme",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("level", "=", 2) });
	}
}
