/*
 * Model settings for intercompany versions. One method sets the CM060 parameter to true for a
 * model. The other copies the effective and expiry dates of every intercompany member tree node in
 * the model from its change records, and saves the changed members in one batch.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * 往来版本
 */
public class ICVersionServiceHelper {

	/**
	 * 开启体系的往来版本（CM060 参数置为开启，开启后不能关闭）
	 */
	public static void openICVersion(long modelId) {
		// The value function ignores its input and yields TRUE each time, so calling this again
		// sets the same value.
		ParamSettingServiceHelper.save(modelId, ConfigEnum.CM060.getNumber(), (v) -> Boolean.TRUE);
	}

	/**
	 * 往来组织成员的生效、失效日期与其变更记录同步：生效日期取第一条记录的生效日期，失效日期取最后一条记录的失效日期
	 */
	public static void batchSynchroMemberSlowEvolving(long modelId) {
		// Only the date fields and the icchangerds entry dates are loaded, which is all the loop
		// reads and writes.
		kd.bos.dataentity.entity.DynamicObject[] members = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_icmembertree",
				"effdate,expdate,icchangerds.effdate,icchangerds.expdate", new kd.bos.orm.query.QFilter[] {
						new kd.bos.orm.query.QFilter("model", "=", modelId) });
		java.util.List<kd.bos.dataentity.entity.DynamicObject> changed = new java.util.ArrayList<>();
		for (kd.bos.dataentity.entity.DynamicObject member : members) {
			kd.bos.dataentity.entity.DynamicObjectCollection records = member.getDynamicObjectCollection("icchangerds");
			// Members without change records keep their dates and are left out of the save.
			if (records.isEmpty()) {
				continue;
			}
			// First and last are taken by position in the loaded entry collection, so the result
			// depends on that collection's order.
			member.set("effdate", records.get(0).getDate("effdate"));
			member.set("expdate", records.get(records.size() - 1).getDate("expdate"));
			changed.add(member);
		}
		kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
	}
}
