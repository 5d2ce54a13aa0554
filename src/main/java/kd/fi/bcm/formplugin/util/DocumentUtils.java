/*
 * Filters and checks documents and report attachments against the dimension members chosen on a
 * page. Documents carry a dimension string of "Dim|Member" pairs, which parseDocDimension turns
 * into a map. getPageDimMemMap collects the page's scenario, year, period and expanded
 * organization set, and isMatchDimMems compares the two maps. getSelectOrgs expands the page's
 * organization choices by range and caches the result in the page cache. Permission lookups are
 * passed to PermClassCache.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 文档管理：文档的维度串（"Entity|C01,Scenario|MRpt,Year|FY2025,Period|M_M01"）、页面维度过滤与文档权限
 */
public class DocumentUtils {

	/** 需按成员权限检查的维度 -> 报表附件行上的成员字段 */
	public static final Map<String, String> NEED_CHECKDIM = new LinkedHashMap<>();

	/** 文档维度串中的维度 -> 上传页面上的字段 */
	private static final Map<String, String> DIM_FIELDS = new LinkedHashMap<>();

	static {
		// Both LinkedHashMaps keep the order Entity, Scenario, Year, Period. DIM_FIELDS's order is
		// the order in which getDimFilterBuffer writes pairs.
		NEED_CHECKDIM.put("Entity", "entity");
		NEED_CHECKDIM.put("Scenario", "scene");
		NEED_CHECKDIM.put("Year", "year");
		NEED_CHECKDIM.put("Period", "period");
		DIM_FIELDS.put("Entity", "entity");
		DIM_FIELDS.put("Scenario", "scenario");
		DIM_FIELDS.put("Year", "year");
		DIM_FIELDS.put("Period", "period");
	}

	private DocumentUtils() {
	}

	/** 当前用户对文档(bcm_docmodel)的权限为所给类型之一的文档 id */
	public static Collection<Long> getPermIds(long modelId, DataTypeEnum... types) {
		return PermClassCache.getPermClassIds(modelId, "bcm_docmodel", types);
	}

	/** 当前用户无权限的报表模板 id */
	public static Set<Long> getNoPermTemplateIds(long modelId) {
		return PermClassCache.getPermClassIds(modelId, "bcm_templateentity", DataTypeEnum.NO);
	}

	/** 上传页面所选的组织、情景、财年、期间组成的维度串，没有选时为空 */
	public static StringBuffer getDimFilterBuffer(IDataModel model) {
		StringBuffer buffer = new StringBuffer();
		DIM_FIELDS.forEach((dim, field) -> {
			// Fields missing from the page's entity type are skipped, so pages that lack some of
			// these fields still work.
			if (model.getDataEntityType().getProperty(field) == null) {
				return;
			}
			Object value = model.getValue(field);
			// Only a selected base-data object is written; an empty field adds nothing. For
			// example, entity C01 and year FY2025 selected gives "Entity|C01,Year|FY2025".
			if (value instanceof DynamicObject) {
				if (buffer.length() > 0) {
					buffer.append(',');
				}
				buffer.append(dim).append('|').append(((DynamicObject) value).getString("number"));
			}
		});
		return buffer;
	}

	/** 维度串 -> 维度编码到成员编码（维度编码按 NEED_CHECKDIM 的写法，不区分大小写） */
	public static Map<String, String> parseDocDimension(String dimensionStr) {
		Map<String, String> result = new HashMap<>(8);
		if (dimensionStr == null || dimensionStr.isEmpty()) {
			return result;
		}
		for (String pair : dimensionStr.split(",")) {
			String[] parts = pair.split("\\|");
			// Pairs that do not split into exactly two parts, such as "Entity" or "a|b|c", are
			// dropped.
			if (parts.length == 2) {
				String dim = parts[0].trim();
				for (String known : NEED_CHECKDIM.keySet()) {
					// Known dimension names are normalized to their NEED_CHECKDIM spelling, so
					// "entity" becomes "Entity"; other names are kept as written. A repeated
					// dimension keeps its last member.
					if (known.equalsIgnoreCase(dim)) {
						dim = known;
					}
				}
				result.put(dim, parts[1].trim());
			}
		}
		return result;
	}

	/** 单元格附件的来源：各维度成员的名称，逗号分隔 */
	public static String getCellAttachmentSource(String dimensionStr, long modelId) {
		String modelNum = MemberReader.findModelNumberById(modelId);
		List<String> names = new ArrayList<>();
		if (dimensionStr != null) {
			for (String pair : dimensionStr.split(",")) {
				String[] parts = pair.split("\\|");
				if (parts.length == 2) {
					IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, parts[0], parts[1]);
					// A member that cannot be found shows its number instead of a name. A null
					// string gives "".
					names.add(node == IDNumberTreeNode.NotFoundTreeNode ? parts[1] : node.getName());
				}
			}
		}
		return String.join(",", names);
	}

	/**
	 * 组织过滤（页面缓存 entitys：多选成员及范围）展开后的组织编码，算过的结果缓存在 selectentitys；
	 * 没有组织过滤时为空
	 */
	public static Set<String> getSelectOrgs(IPageCache pageCache, long modelId) {
		String cached = pageCache.get("selectentitys");
		// A cached set is returned without reading "entitys" again. After the selection changes,
		// "selectentitys" must be removed for the set to be rebuilt.
		if (cached != null) {
			return ObjectSerialUtil.deSerializedBytes(cached);
		}
		LinkedHashSet<String> orgs = new LinkedHashSet<>();
		String entitys = pageCache.get("entitys");
		// With no organization selection, an empty set is returned and nothing is cached.
		if (entitys == null || entitys.isEmpty()) {
			return orgs;
		}
		String modelNum = MemberReader.findModelNumberById(modelId);
		List<?> items = SerializationUtils.fromJsonString(entitys, List.class);
		for (Object o : items) {
			Map<?, ?> item = (Map<?, ?>) o;
			IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, item.get("id"));
			// Items whose id no longer resolves to an organization member are skipped.
			if (node == IDNumberTreeNode.NotFoundTreeNode) {
				continue;
			}
			String scope = item.get("scope") == null ? "" : item.get("scope").toString();
			// A missing or blank scope means the member alone (VALUE_10). Otherwise the number is
			// parsed into a RangeEnum, and a non-numeric scope throws NumberFormatException.
			RangeEnum range = scope.isEmpty() ? RangeEnum.VALUE_10 : RangeEnum.getRangeByVal(Integer.parseInt(scope));
			for (IDNumberTreeNode member : rangeMembers(node, range)) {
				orgs.add(member.getNumber());
			}
		}
		pageCache.put("selectentitys", ObjectSerialUtil.toByteSerialized(orgs));
		return orgs;
	}

	private static List<IDNumberTreeNode> rangeMembers(IDNumberTreeNode node, RangeEnum range) {
		List<IDNumberTreeNode> members = new ArrayList<>();
		// Range handling: VALUE_20 gives the children; VALUE_30 the member and its children;
		// VALUE_40 getAllChildren(); VALUE_50 the member plus getAllChildren(). VALUE_60 gives the
		// parent's children, which include the member itself, or just the member at the root. Any
		// other range gives the member itself.
		switch (range) {
			case VALUE_20:
				members.addAll(node.getChildren());
				break;
			case VALUE_30:
				members.add(node);
				members.addAll(node.getChildren());
				break;
			case VALUE_40:
				members.addAll(node.getAllChildren());
				break;
			case VALUE_50:
				members.add(node);
				members.addAll(node.getAllChildren());
				break;
			case VALUE_60:
				members.addAll(node.getParent() == null ? java.util.Collections.singletonList(node) : node.getParent().getChildren());
				break;
			default:
				members.add(node);
		}
		return members;
	}

	/** 页面的维度过滤：情景、财年、期间为所选成员编码，组织为过滤出的组织编码集合 */
	public static Map<String, Object> getPageDimMemMap(IPageCache pageCache, long modelId, IDataModel model) {
		Map<String, Object> map = new HashMap<>(8);
		putNumber(map, "Scenario", model.getValue("scenario"));
		putNumber(map, "Year", model.getValue("year"));
		putNumber(map, "Period", model.getValue("period"));
		// Entity is added only when an organization filter exists. If the expanded set is empty,
		// isMatchDimMems rejects every document that carries an organization.
		if (pageCache.get("entitys") != null) {
			map.put("Entity", getSelectOrgs(pageCache, modelId));
		}
		return map;
	}

	private static void putNumber(Map<String, Object> map, String dim, Object value) {
		if (value instanceof DynamicObject) {
			map.put(dim, ((DynamicObject) value).getString("number"));
		}
	}

	/**
	 * 文档（维度串 dims）或报表附件（维度串 dimensionstr，或表头成员）的成员是否在页面过滤内；
	 * 文档没有的维度不过滤。noOrg：设了组织过滤却没有可用组织，带组织的文档都不显示。
	 */
	public static boolean isMatchDimMems(DynamicObject doc, Map<String, Object> pageDimMemMap, boolean noOrg) {
		Map<String, String> mems = docDimMems(doc);
		// Documents without an Entity member are still shown under noOrg; only those with one are
		// rejected.
		if (noOrg && mems.containsKey("Entity")) {
			return false;
		}
		for (Map.Entry<String, Object> page : pageDimMemMap.entrySet()) {
			String mem = mems.get(page.getKey());
			// A page dimension the document does not carry imposes no restriction.
			if (mem == null) {
				continue;
			}
			Object value = page.getValue();
			// Organization values are sets matched by membership; other dimensions compare numbers
			// exactly. For example, page {Year=FY2025, Entity={C01,C02}} rejects
			// "Entity|C03,Year|FY2025" but accepts "Year|FY2025".
			boolean match = value instanceof Collection ? ((Collection<?>) value).contains(mem) : mem.equals(value);
			if (!match) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, String> docDimMems(DynamicObject doc) {
		// "dims" is tried before "dimensionstr", and the first one that is present and non-empty
		// is parsed.
		for (String key : new String[]{"dims", "dimensionstr"}) {
			if (doc.containsProperty(key) && doc.getString(key) != null && !doc.getString(key).isEmpty()) {
				return parseDocDimension(doc.getString(key));
			}
		}
		Map<String, String> mems = new HashMap<>(8);
		// Without a dimension string, the members come from the NEED_CHECKDIM reference fields,
		// read as field.number, such as "scene.number" for Scenario.
		NEED_CHECKDIM.forEach((dim, field) -> {
			if (doc.containsProperty(field + ".number") && doc.getString(field + ".number") != null
					&& !doc.getString(field + ".number").isEmpty()) {
				mems.put(dim, doc.getString(field + ".number"));
			}
		});
		return mems;
	}
}
