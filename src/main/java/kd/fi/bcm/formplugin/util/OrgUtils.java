/*
 * Handles organisation (Entity dimension) members on forms, where a shared organisation is shown
 * as its parent number, an underscore, then its number. Before an F7 fuzzy search, search text of
 * that form is split into a number and a parent filter. After the search, shared rows get the
 * combined number written back. Other methods read a basedata field's id, swap organisation names
 * for the name in effect at a period end, and drop organisations not taking part in consolidation
 * for the form's scenario, year and period.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * 组织成员在界面上的处理：共享组织以“上级编码_编码”区分
 */
public class OrgUtils {

	/**
	 * 字段所选基础资料的id，未选为 null
	 */
	public static Long getF7Id(IDataModel model, String key) {
		Object value = model.getValue(key);
		// A basedata field holds a DynamicObject; any other non-null value is converted with
		// LongUtil.
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return value == null ? null : LongUtil.toLong(value);
	}

	/**
	 * 组织 F7 模糊搜索“上级编码_编码”时，按编码搜索并限定上级
	 */
	public static void resetBasedataFuzzySearchQFilter2Org(BeforeF7SelectEvent evt, long modelId) {
		if (!(evt.getSource() instanceof BasedataEditSingleMemberF7)) {
			return;
		}
		BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) evt.getSource();
		Object search = f7.getSearchFilter().getValue();
		// Only Entity-dimension F7s whose search text contains an underscore are changed; anything
		// else keeps the default search.
		if (!"Entity".equalsIgnoreCase(f7.getDimNumber()) || search == null || !search.toString().contains("_")) {
			return;
		}
		String text = search.toString();
		// Splitting at the last underscore keeps parent numbers that contain underscores whole:
		// "A_01_B" gives parent "A_01" and number "B".
		String parentNumber = text.substring(0, text.lastIndexOf('_'));
		String number = text.substring(text.lastIndexOf('_') + 1);
		// If the part before the underscore is not an Entity member of the model, the text stays
		// as typed and no parent filter is added.
		if (number.isEmpty() || MemberReader.findEntityMemberByNum(modelId, parentNumber) == IDNumberTreeNode.NotFoundTreeNode) {
			return;
		}
		f7.getSearchFilter().__setValue(number);
		List<QFilter> filters = f7.getQFilters() == null ? new ArrayList<>() : f7.getQFilters();
		filters.add(new QFilter("parent.number", "=", parentNumber));
		f7.setQFilters(filters);
	}

	/**
	 * 组织 F7 模糊搜索结果（每行：id, 编码, 名称...）中，共享组织的编码显示为“上级编码_编码”
	 */
	public static List<Object> resetBasedataFuzzySearchResult2Org(long modelId, Map<String, Object> customData, List<Object> queryData) {
		if (queryData == null) {
			return null;
		}
		List<Object> result = new ArrayList<>(queryData.size());
		for (Object data : queryData) {
			if (data instanceof List && ((List<?>) data).size() > 1) {
				@SuppressWarnings("unchecked")
				List<Object> row = new ArrayList<>((List<Object>) data);
				IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(row.get(0)));
				if (node.isShare()) {
					row.set(1, node.getParent_SonNumber());
				}
				result.add(row);
			} else {
				result.add(data);
			}
		}
		return result;
	}

	/**
	 * 组织名称换为该财年期间生效的名称（组织的名称变更记录中期末已生效的最后一条）；行中须有 orgField 及 orgField.name
	 */
	public static void changeOrgName2Dy(long modelId, long yearId, long periodId, java.util.Collection<DynamicObject> rows, String orgField,
			boolean withNumber) {
		// A zero year or period means nothing is chosen, so names are left as they are.
		if (rows == null || rows.isEmpty() || yearId == 0L || periodId == 0L) {
			return;
		}
		String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
		java.util.Date[] range = kd.fi.bcm.business.dimension.util.EntityVersioningUtil.getPeriodRange(modelId, yearNum, periodId);
		if (range == null) {
			return;
		}
		for (DynamicObject row : rows) {
			Object ref = row.get(orgField);
			long orgId = ref instanceof DynamicObject ? ((DynamicObject) ref).getLong("id") : LongUtil.toLong(ref);
			DynamicObject org = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
			if (org == null) {
				continue;
			}
			String name = null;
			for (DynamicObject record : org.getDynamicObjectCollection("namechangerds")) {
				java.util.Date eff = record.getDate("nameeffdate");
				// Records are read in collection order, and each one effective on or before the
				// second date of the range replaces the previous one, so the last qualifying
				// record wins; a record with no date always qualifies.
				if (eff == null || !eff.after(range[1])) {
					name = record.getString("namerds");
				}
			}
			String shown = withNumber ? org.getString("number") + " " + name : name;
			if (name != null && ref instanceof DynamicObject) {
				((DynamicObject) ref).set("name", shown);
			} else if (name != null && row.containsProperty(orgField + ".name")) {
				row.set(orgField + ".name", shown);
			}
		}
	}

	/**
	 * 去掉界面所选情景、财年、期间下不参与合并(已禁用)的组织；sceneKey 为空时取字段 scenario
	 */
	public static void dealNoMergeOrgs(kd.bos.dataentity.entity.DynamicObjectCollection orgs, IDataModel model, String sceneKey) {
		Long modelId = getF7Id(model, "model");
		if (modelId == null) {
			return;
		}
		kd.fi.bcm.business.dimension.helper.OrgServiceHelper.dealNoMergeOrgList(orgs, modelId,
				getF7Id(model, sceneKey == null ? "scenario" : sceneKey), getF7Id(model, "year"), getF7Id(model, "period"));
	}
}
