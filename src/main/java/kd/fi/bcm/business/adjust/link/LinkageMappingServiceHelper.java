/*
 * Reads linkage mappings: the fields shown in a mapping's entry, and which mappings of a model
 * apply to a scenario.
 */
package kd.fi.bcm.business.adjust.link;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 联动映射(bcm_linkagemapping)的查询
 */
public class LinkageMappingServiceHelper {

	private LinkageMappingServiceHelper() {
	}

	/** 联动映射分录显示用的字段 */
	public static String getQuerySelectFields() {
		return "id,number,name,description,status,entryentity.id,entryentity.groupnum,entryentity.groupname,"
				+ "entryentity.dimshow,entryentity.operator,entryentity.weight,entryentity.linkagetype";
	}

	/**
	 * 体系中适用于情景的联动映射：没有情景设置的适用于所有情景；有设置时情景须在包含的情景中、且不在排除的情景中
	 */
	public static Set<Long> queryIds(long modelId, long scenarioId) {
		Set<Long> ids = new LinkedHashSet<>();
		Map<Long, Boolean> included = new HashMap<>();
		Map<Long, Boolean> hasInclude = new HashMap<>();
		// The query returns one row per mapping and scenario entry. A mapping without scenario
		// entries comes back with a zero scenario.
		for (DynamicObject row : QueryServiceHelper.query("bcm_linkagemapping", "id,scenarios.isexcept,scenarios.scenariomeb",
				new QFilter("model", "=", modelId).toArray())) {
			long id = row.getLong("id");
			ids.add(id);
			long scenario = row.getLong("scenarios.scenariomeb");
			if (scenario == 0L) {
				continue;
			}
			boolean except = "1".equals(row.getString("scenarios.isexcept"));
			// An exclusion hit sets false and overrides any inclusion. An inclusion hit uses
			// putIfAbsent, so it never clears an exclusion, whatever the row order.
			if (except) {
				if (scenario == scenarioId) {
					included.put(id, Boolean.FALSE);
				}
			} else {
				hasInclude.put(id, Boolean.TRUE);
				if (scenario == scenarioId) {
					included.putIfAbsent(id, Boolean.TRUE);
				}
			}
		}
		// For example, a mapping including scenarios 10 and 11 is kept for 11 and dropped for 12.
		// A mapping with only exclusions is kept unless it excludes the scenario.
		ids.removeIf(id -> Boolean.FALSE.equals(included.get(id)) || hasInclude.containsKey(id) && !included.containsKey(id));
		return ids;
	}
}
