/*
 * Maps organization members to their base member. A shared member with a non-zero copyfrom maps to
 * the member it copies, and every other member maps to itself. baseMembers does the lookup once
 * for a batch of ids. The public methods reshape its result into id-to-id, number-to-id and
 * id-to-number maps.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 组织成员的基础成员：共享组织的基础成员为其来源组织（copyfrom），其他组织为自身
 */
public class TreeStructureServiceHelper {

	/**
	 * The result keeps the input order of the ids and leaves out ids with no row. The base row of
	 * each shared member is fetched with a separate single-row query.
	 */
	private static Map<Long, DynamicObject> baseMembers(Collection<Long> ids) {
		Map<Long, DynamicObject> members = new HashMap<>();
		Map<Long, Long> copyFrom = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,number,storagetype,copyfrom,copyfrom.number",
				new QFilter[] { new QFilter("id", "in", ids) })) {
			members.put(row.getLong("id"), row);
			// Only members whose storage type is share, and whose copyfrom is set, are redirected;
			// all others keep their own row.
			if (StorageTypeEnum.SHARE.index.equals(row.getString("storagetype")) && row.getLong("copyfrom") != 0L) {
				copyFrom.put(row.getLong("id"), row.getLong("copyfrom"));
			}
		}
		Map<Long, DynamicObject> result = new LinkedHashMap<>();
		for (Long id : ids) {
			DynamicObject row = members.get(id);
			if (row != null) {
				result.put(id, row);
			}
		}
		copyFrom.forEach((id, base) -> result.put(id, QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number",
				new QFilter[] { new QFilter("id", "=", base) })));
		return result;
	}

	public static long getEntityBaseMemberId(long id) {
		// If the id has no row, the id itself is returned.
		DynamicObject base = baseMembers(Collections.singleton(id)).get(id);
		return base == null ? id : base.getLong("id");
	}

	/**
	 * 成员id -> 基础成员id
	 */
	public static Map<Long, Long> getEntityBaseMemberIds(Collection<Long> ids) {
		Map<Long, Long> map = new LinkedHashMap<>();
		// For example, shared member 8 copying 3 and member 4 give {8=3, 4=4}.
		baseMembers(ids).forEach((id, base) -> map.put(id, base.getLong("id")));
		return map;
	}

	/**
	 * 基础成员编码 -> 基础成员id
	 */
	public static Map<String, Long> getEntityBaseMemberNumbers(Collection<Long> ids) {
		Map<String, Long> map = new LinkedHashMap<>();
		// Members that share one base collapse into a single entry keyed by that base's number.
		baseMembers(ids).values().forEach(base -> map.put(base.getString("number"), base.getLong("id")));
		return map;
	}

	/**
	 * 成员id -> 基础成员编码
	 */
	public static Map<Long, String> getEntityBaseMemberid2Numbers(Collection<Long> ids) {
		Map<Long, String> map = new LinkedHashMap<>();
		baseMembers(ids).forEach((id, base) -> map.put(id, base.getString("number")));
		return map;
	}

	/**
	 * 成员的长编码；成员不存在时为 null
	 */
	public static String getLongNumber(String entity, long id) {
		DynamicObject row = QueryServiceHelper.queryOne(entity, "longnumber", new QFilter[] { new QFilter("id", "=", id) });
		return row == null ? null : row.getString("longnumber");
	}
}
