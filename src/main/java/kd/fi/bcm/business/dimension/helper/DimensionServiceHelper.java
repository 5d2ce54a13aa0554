/*
 * Collects model-level helpers for dimensions and members: which periods a scenario applies to and
 * how that limits period pickers, and which consolidation schemes a scenario may use. It also
 * covers default fields for new members and base data, creating currency members, copying custom
 * property values to shared members, mapping dimensions to detail fields, and comparing member
 * trees with the OLAP cube. The scenario period helpers all read the scenario's sceneperiod
 * multi-select. When no period is configured, getScenePeriodIds returns an empty list, getFilter
 * returns null and getScenePeriod returns all leaf periods, and each of these means every period
 * applies. The methods keep no state between calls.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/**
 * 维度与成员的公用服务。情景的适用期间（情景成员的 sceneperiod，多选期间成员）为“情景期间配置”，未配置时所有期间适用。
 */
public class DimensionServiceHelper {

	/** 汇率方案，不作为组织合并方案 */
	private static final String RATE_SCHEME = "DefaultRateScheme";

	/**
	 * 情景适用的期间id；情景未配置适用期间时为空
	 */
	private static List<Long> getScenePeriodIds(long scenarioId) {
		List<Long> ids = new ArrayList<>();
		DynamicObject scene = BusinessDataServiceHelper.loadSingle(scenarioId, "bcm_scenemembertree", "id,sceneperiod");
		// A missing scenario gives an empty list, the same as a scenario with no periods, so
		// callers treat both as unrestricted.
		if (scene != null) {
			scene.getDynamicObjectCollection("sceneperiod").forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
		}
		return ids;
	}

	/**
	 * 情景是否配置了适用期间；配置了且 clearInvalid 时，界面上不适用的期间被清空
	 */
	public static boolean checkSPConfig(boolean clearInvalid, DynamicObject scenario, long modelId, IDataModel model, String periodKey) {
		if (scenario == null) {
			return false;
		}
		List<Long> periodIds = getScenePeriodIds(scenario.getLong("id"));
		if (periodIds.isEmpty()) {
			return false;
		}
		// The value is read only when the form's entity has the field. It is cleared only when it
		// is a period outside the scenario's list; for example, with list {11, 12}, period 13 is
		// set to null and period 12 is kept.
		if (clearInvalid && model.getDataEntityType().getProperties().containsKey(periodKey)) {
			Object period = model.getValue(periodKey);
			if (period instanceof DynamicObject && !periodIds.contains(((DynamicObject) period).getLong("id"))) {
				model.setValue(periodKey, null);
			}
		}
		// Returns true whenever periods are configured, whether or not anything was cleared.
		return true;
	}

	/**
	 * 情景配置了适用期间时，期间 F7 的过滤条件（序列化 QFilter）放入参数 periodFilter
	 */
	public static void buildPeriodFilter(long modelId, long scenarioId, FormShowParameter showParameter) {
		List<Long> periodIds = getScenePeriodIds(scenarioId);
		if (!periodIds.isEmpty()) {
			// The filter is serialized to bytes so it can travel as a custom parameter. Nothing is
			// set when the scenario has no periods, so the picker stays unfiltered.
			showParameter.setCustomParam("periodFilter", ObjectSerialUtil.toByteSerialized(new QFilter("id", "in", periodIds)));
		}
	}

	/**
	 * 期间 F7 的模糊搜索也只在情景适用的期间中进行
	 */
	public static void hazySearch(long modelId, long scenarioId, BasedataEditSingleMemberF7 source) {
		List<Long> periodIds = getScenePeriodIds(scenarioId);
		if (periodIds.isEmpty()) {
			return;
		}
		// A new list is started when the control has none, and the list is written back, so the id
		// filter is added to any existing ones.
		List<QFilter> filters = source.getQFilters() == null ? new ArrayList<>() : source.getQFilters();
		filters.add(new QFilter("id", "in", periodIds));
		source.setQFilters(filters);
	}

	/**
	 * 情景可用的合并方案id（启用、非汇率方案，方案引用的情景为空或为该情景）
	 */
	public static List<Long> buildCslschemeFilter(long modelId, long scenarioId) {
		List<Long> ids = new ArrayList<>();
		QFilter filter = new QFilter("model", "=", modelId).and("isenable", "=", true).and("number", "!=", RATE_SCHEME);
		for (DynamicObject scheme : QueryServiceHelper.query("bcm_cslscheme", "id,scenequote", new QFilter[] { filter })) {
			long quote = scheme.getLong("scenequote");
			// A scenequote of 0 means the scheme is not tied to a scenario, so it is offered for
			// every scenario.
			if (quote == 0L || quote == scenarioId) {
				ids.add(scheme.getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * 新成员的公共字段：可用状态(C)、创建人与修改人、创建与修改时间（实体有这些字段时）
	 */
	public static void initDimensionDyObjectWithOrg(DynamicObject member) {
		long userId = kd.bos.context.RequestContext.get().getCurrUserId();
		java.util.Date now = kd.bos.servicehelper.TimeServiceHelper.now();
		// Each field is set only if the member's type declares it, so the same helper serves
		// member entities with different fields.
		setIfPresent(member, "status", "C");
		setIfPresent(member, "creator", userId);
		setIfPresent(member, "createtime", now);
		setIfPresent(member, "modifier", userId);
		setIfPresent(member, "modifytime", now);
	}

	/** 新成员（成员实体）的状态、创建人、创建时间等 */
	public static void initCommonDyObject(DynamicObject member) {
		initDimensionDyObjectWithOrg(member);
	}

	/** 新成员树节点的状态、创建人、创建时间等 */
	public static void initDimensionDyObject(DynamicObject member) {
		initDimensionDyObjectWithOrg(member);
	}

	/** 成员实体中该 id 的成员编码，没有时为 null */
	public static String getMemberNumber(String entity, Object memberId) {
		DynamicObject row = QueryServiceHelper.queryOne(entity, "number", new QFilter[]{new QFilter("id", "=", memberId)});
		return row == null ? null : row.getString("number");
	}

	private static void setIfPresent(DynamicObject obj, String prop, Object value) {
		// Leaves the object unchanged when the property is absent.
		if (obj.getDynamicObjectType().getProperty(prop) != null) {
			obj.set(prop, value);
		}
	}

	/**
	 * 在币种维根成员下新增币种成员；已有同编码成员时不新增，返回null
	 */
	public static DynamicObject createCurrencyMember(Long modelId, String modelNum, String number, String name, String source) {
		QFilter model = new QFilter("model", "=", modelId);
		// The duplicate check is per model and by exact number; a duplicate returns null and
		// writes nothing.
		if (QueryServiceHelper.exists("bcm_currencymembertree", new QFilter[]{model, new QFilter("number", "=", number)})) {
			return null;
		}
		// The root is the member numbered Currency, and the new member becomes its direct child.
		DynamicObject root = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,dimension,level,longnumber",
				new QFilter[]{model, new QFilter("number", "=", "Currency")});
		// Only the child with the highest dseq is fetched, by sorting descending with a limit of
		// 1.
		kd.bos.dataentity.entity.DynamicObjectCollection children = QueryServiceHelper.query("bcm_currencymembertree", "dseq",
				new QFilter[]{model, new QFilter("parent", "=", root.getLong("id"))}, "dseq desc", 1);
		DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_currencymembertree");
		initDimensionDyObjectWithOrg(member);
		member.set("model", modelId);
		member.set("dimension", root.getLong("dimension"));
		member.set("parent", root.getLong("id"));
		member.set("number", number);
		member.set("name", name);
		// Level, long number and dseq are derived from the root and its children. For example, a
		// root at level 1 with long number Currency, whose last child has dseq 5, gives level 2,
		// Currency!USD and dseq 6 for number USD, or dseq 1 if the root has no children.
		member.set("level", root.getInt("level") + 1);
		member.set("longnumber", root.getString("longnumber") + "!" + number);
		member.set("isleaf", true);
		member.set("dseq", children.isEmpty() ? 1 : children.get(0).getInt("dseq") + 1);
		// Saved immediately; the returned object is the saved member.
		kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{member});
		return member;
	}

	/**
	 * 新币种对应的过程成员：过程维成员不按币种区分，新币种无需新增过程成员
	 */
	public static void createProcessMember(Long modelId, DynamicObject currencyMember, String modelNum, String source) {
	}

	/** 组织 id -> 组织本位币（id, 编码）；没有本位币的组织不在结果中 */
	/** 维度（按简码）中编码为 memberNumber 的成员（id,number,name），没有时为 null */
	public static kd.bos.dataentity.entity.DynamicObject getMemberDy(String shortNumber, long modelId, String memberNumber) {
		// Resolves the dimension number from the short number, then the dimension's member entity.
		// A dimension not in the model gives null, and so does a missing member.
		String dimNumber = kd.fi.bcm.common.enums.DimTypesEnum.getDimNumber(shortNumber, modelId);
		kd.bos.dataentity.entity.DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
				new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", dimNumber)});
		if (dim == null) {
			return null;
		}
		return kd.bos.servicehelper.QueryServiceHelper.queryOne(dim.getString("membermodel"), "id,number,name",
				new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", memberNumber)});
	}

	/** 同上，组织 id 为数组 */
	public static java.util.Map<Long, kd.fi.bcm.common.Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, Long[] orgIds) {
		// Arrays.asList wraps the array without copying and passes it to the collection overload.
		return getCurrencyDynaByOrgIds(modelId, java.util.Arrays.asList(orgIds));
	}

	/**
	 * Turns each currency object that OrgCurrencyServiceHelper returns into an (id, number) pair
	 * keyed by the org id.
	 */
	public static java.util.Map<Long, kd.fi.bcm.common.Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, java.util.Collection<Long> orgIds) {
		java.util.Map<Long, kd.fi.bcm.common.Pair<Long, String>> result = new java.util.HashMap<>(16);
		kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper.getOrgDefaultCurrencys(modelId, orgIds)
				.forEach((org, cur) -> result.put(org, kd.fi.bcm.common.Pair.onePair(cur.getLong("id"), cur.getString("number"))));
		return result;
	}

	/** 体系内按编码取 id（找不到为 0） */
	public static long getIdByNum(String entity, long modelId, String number) {
		DynamicObject row = QueryServiceHelper.queryOne(entity, "id",
				new QFilter[] { new QFilter("model", "=", modelId).and("number", "=", number) });
		return row == null ? 0L : row.getLong("id");
	}

	/** 情景适用的期间，行的 fbasedataid 为期间id；情景未配置适用期间时为体系的全部明细期间 */
	public static DynamicObjectCollection getScenePeriod(Long modelId, Long scenarioId) {
		DynamicObjectCollection rows = QueryServiceHelper.query("bcm_scenemembertree", "sceneperiod.fbasedataid as fbasedataid",
				new QFilter[] { new QFilter("id", "=", scenarioId) });
		// Rows whose period reads as 0 are dropped. When none remain, the result falls back to all
		// leaf periods of the model in dseq order, so callers always find period ids in
		// fbasedataid.
		rows.removeIf(row -> row.getLong("fbasedataid") == 0L);
		if (rows.isEmpty()) {
			rows = QueryServiceHelper.query("bcm_periodmembertree", "id as fbasedataid",
					new QFilter[] { new QFilter("model", "=", modelId).and("isleaf", "=", true) }, "dseq");
		}
		return rows;
	}

	/** 情景适用的期间（情景的 sceneperiod）；情景未设期间时为 null */
	public static QFilter getFilter(long modelId, long scenarioId) {
		List<Long> periods = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_scenemembertree", "sceneperiod.fbasedataid",
				new QFilter[] { new QFilter("id", "=", scenarioId) })) {
			// Unset entries read as 0 and are skipped. An empty list returns null, so callers can
			// tell an unrestricted scenario from a restricted one.
			if (row.getLong("sceneperiod.fbasedataid") != 0L) {
				periods.add(row.getLong("sceneperiod.fbasedataid"));
			}
		}
		return periods.isEmpty() ? null : new QFilter("id", "in", periods);
	}

	/** 新建的基础资料：创建人、修改人为当前用户，创建、修改时间为现在（对象有这些字段时） */
	public static void initObject4BaseInfo(DynamicObject obj) {
		long userId = kd.bos.context.RequestContext.get().getCurrUserId();
		java.util.Date now = new java.util.Date();
		for (String user : new String[] { "creator", "modifier" }) {
			// Only empty fields are filled, so values already on the object are kept. The time
			// comes from new Date(), not from the server time helper used by
			// initDimensionDyObjectWithOrg.
			if (obj.getDataEntityType().getProperty(user) != null && obj.get(user) == null) {
				obj.set(user, userId);
			}
		}
		for (String time : new String[] { "createtime", "modifytime" }) {
			if (obj.getDataEntityType().getProperty(time) != null && obj.get(time) == null) {
				obj.set(time, now);
			}
		}
	}

	/**
	 * 成员树与立方体成员不一致的成员，按维度编码分组(维度按顺序号)：只在成员树 {num, name}；只在立方体 {onum}；
	 * 编码只差大小写 {numbers: "成员编码|立方体成员编码", name}
	 */
	public static com.google.common.collect.LinkedHashMultimap<String, java.util.Map<String, String>> getNotSyncDimensionMember(long modelId) {
		com.google.common.collect.LinkedHashMultimap<String, java.util.Map<String, String>> result = com.google.common.collect.LinkedHashMultimap.create();
		String cube = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
		// Dimensions are read in dseq order, so the multimap's groups appear in that order.
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,membermodel", new QFilter("model", "=", modelId).toArray(), "dseq")) {
			String dimNumber = dim.getString("number");
			java.util.Map<String, String> dbMembers = new java.util.LinkedHashMap<>(16);
			// Members with storagetype 3 are left out of the comparison.
			for (DynamicObject member : QueryServiceHelper.query(dim.getString("membermodel"), "number,name",
					new QFilter("model", "=", modelId).and("dimension.number", "=", dimNumber).and("storagetype", "!=", "3").toArray(), "number")) {
				dbMembers.put(member.getString("number"), member.getString("name"));
			}
			java.util.Map<String, String> olapByLower = new java.util.LinkedHashMap<>(16);
			// OLAP numbers are keyed by their English lower case, so tree numbers and cube numbers
			// match case-insensitively.
			kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryDimensionMembers(cube, dimNumber).keySet()
					.forEach(n -> olapByLower.put(n.toLowerCase(java.util.Locale.ENGLISH), n));
			for (java.util.Map.Entry<String, String> member : dbMembers.entrySet()) {
				// remove marks the cube member as matched, so whatever remains afterwards exists
				// only in the cube. For example, tree USD against cube usd gives {numbers:
				// USD|usd, name}, tree EUR with no cube match gives {num: EUR, name}, and exact
				// matches add nothing.
				String olapNumber = olapByLower.remove(member.getKey().toLowerCase(java.util.Locale.ENGLISH));
				java.util.Map<String, String> record = new java.util.HashMap<>(4);
				if (olapNumber == null) {
					record.put("num", member.getKey());
				} else if (!olapNumber.equals(member.getKey())) {
					record.put("numbers", member.getKey() + "|" + olapNumber);
				} else {
					continue;
				}
				record.put("name", member.getValue());
				result.put(dimNumber, record);
			}
			// Cube-only members carry just onum, since only the cube number is known for them.
			olapByLower.values().forEach(n -> {
				java.util.Map<String, String> record = new java.util.HashMap<>(2);
				record.put("onum", n);
				result.put(dimNumber, record);
			});
		}
		return result;
	}

	/** 体系的明细财年成员 id，按顺序 */
	public static List<String> getAllDim(Long modelId) {
		// Collects the model's dimension numbers in dseq order.
		List<String> dims = new java.util.ArrayList<>(16);
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
			dims.add(dim.getString("number"));
		}
		return dims;
	}

	/**
	 * Ids of the model's leaf fiscal-year members, in dseq order.
	 */
	public static List<Long> getYearIdsByModel(long modelId) {
		List<Long> ids = new java.util.ArrayList<>();
		for (DynamicObject year : QueryServiceHelper.query("bcm_fymembertree", "id",
				new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isleaf", "=", Boolean.TRUE)}, "dseq")) {
			ids.add(year.getLong("id"));
		}
		return ids;
	}

	/**
	 * 维度编码（不区分大小写）对应的成员实体：系统维度为其成员树，其他（自定义维度）为 bcm_userdefinedmembertree
	 */
	public static String getDimMembEntityNumByDimNum(String dimNumber) {
		// Lower-cases the number before the lookup so any case matches; a null or unknown number
		// falls back to the user-defined member entity.
		kd.fi.bcm.common.enums.dimension.SysDimensionEnum dim = dimNumber == null ? null
				: kd.fi.bcm.common.enums.dimension.SysDimensionEnum.getEnumByLowerCaseNumber(dimNumber.toLowerCase());
		return dim == null ? "bcm_userdefinedmembertree" : dim.getMemberTreemodel();
	}

	/**
	 * 新增的共享成员带上源成员(copyfrom)的自定义扩展属性值
	 */
	public static void syncCustomValuesOfMembers(long modelId, long dimensionId, String entityName, List<DynamicObject> members) {
		List<DynamicObject> values = new ArrayList<>(16);
		for (DynamicObject member : members) {
			Object copyfrom = member.get("copyfrom");
			// copyfrom may hold the source member object or just its id. Either way, 0 means there
			// is no source and the member is skipped.
			long sourceId = copyfrom instanceof DynamicObject ? ((DynamicObject) copyfrom).getLong("id") : kd.fi.bcm.common.util.LongUtil.toLong(copyfrom);
			if (sourceId == 0L) {
				continue;
			}
			for (DynamicObject value : QueryServiceHelper.query("bcm_dimcustompro_value", "custompro,value",
					new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).and("member", "=", sourceId).toArray())) {
				DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bcm_dimcustompro_value");
				copy.set("model", modelId);
				copy.set("dimension", dimensionId);
				copy.set("custompro", value.getLong("custompro"));
				// Copies are written under the new member's id, so members must already have ids
				// when passed in. All copies are saved in one call at the end.
				copy.set("member", member.getLong("id"));
				copy.set("value", value.getString("value"));
				values.add(copy);
			}
		}
		if (!values.isEmpty()) {
			kd.bos.servicehelper.operation.SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 维度编码 -> 明细（如调整分录行）上存该维度成员的字段：系统维度为其字段标识（entity、account...），
	 * 自定义维度按维度顺序为 dim1..dim6
	 */
	public static java.util.Map<String, String> getDimensionNumMapped(long modelId) {
		java.util.Map<String, String> mapped = new java.util.LinkedHashMap<>(16);
		// Counts only non-system dimensions, so the n-th one in dseq order gets dimn. For example,
		// the order system, custom, system, custom gives the two custom dimensions dim1 and dim2.
		int custom = 0;
		for (DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "number",
				new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
			String number = dim.getString("number");
			String sign = null;
			for (kd.fi.bcm.common.enums.dimension.SysDimensionEnum e : kd.fi.bcm.common.enums.dimension.SysDimensionEnum.values()) {
				if (e.getNumber().equals(number)) {
					sign = e.getSign();
				}
			}
			if (sign == null) {
				sign = "dim" + (++custom);
			}
			mapped.put(number, sign);
		}
		return mapped;
	}

	/** 体系是否有本方组织维度 */
	public static boolean existsMyCompanyDim(Long modelId) {
		// Checks through the member cache by model number. A boxed Long argument selects this
		// overload, while a primitive long selects the database-query version below.
		return kd.fi.bcm.common.cache.MemberReader.isExistDimension(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId),
				kd.fi.bcm.common.enums.DimEntityNumEnum.MYCOMPANY.getNumber());
	}

	/** 体系的全部财年（明细成员）编码，以逗号分隔，按顺序号 */
	public static String getAllUseYear(long modelId) {
		java.util.List<String> years = new ArrayList<>();
		for (DynamicObject fy : QueryServiceHelper.query("bcm_fymembertree", "number",
				new QFilter[] { new QFilter("model", "=", modelId).and("isleaf", "=", true) }, "dseq")) {
			years.add(fy.getString("number"));
		}
		// An empty result gives an empty string; two years A and B give "A,B".
		return String.join(",", years);
	}

	/** 体系有 MyCompany 维度 */
	public static boolean existsMyCompanyDim(long modelId) {
		// Queries bcm_dimension directly for the fixed number MyCompany.
		return QueryServiceHelper.exists("bcm_dimension", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "MyCompany") });
	}

	/** 体系有 MultiGAAP 维度 */
	public static boolean existsMGMultiGAAPDim(long modelId) {
		return QueryServiceHelper.exists("bcm_dimension", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "MultiGAAP") });
	}

    /** 期间是否适用于情景：情景未设适用期间时都适用 */
    public static boolean checkScenePeriod(long modelId, long sceneId, long periodId) {
        java.util.Set<Long> periods = kd.fi.bcm.common.util.PeriodUtils.getPeriodByScene(modelId, sceneId);
        // An empty set from PeriodUtils means the scenario has no restriction, so any period
        // passes.
        return periods.isEmpty() || periods.contains(periodId);
    }
}
