/*
 * Reads models, dimensions and member trees through QueryServiceHelper; each call queries again
 * and nothing is kept between calls. Model arguments pass through toModelNumber or toModelId, so
 * callers may give a model id or a model number. Dimension lookups load all dimensions of the
 * model in dseq order and match the number ignoring case. Member lookups map a dimension to its
 * member-tree entity, then buildTree queries that entity's rows, builds one node per row and links
 * parents and share bases in a second pass. Finders scan the resulting map in order and return
 * NotFoundTreeNode rather than null.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 体系、维度及维度成员的读取。体系参数可为体系id(数值)或体系编码(字符串)；成员按成员树实体整体读出并建立上下级。
 */
public class MemberReader {

	private static final String MODEL = "bcm_model";
	private static final String DIMENSION = "bcm_dimension";

	// ---------------- 体系 ----------------

	public static String findModelNumberById(Object modelId) {
		// Returns null when no model has this id; the id goes through LongUtil.toLong first.
		DynamicObject model = queryModel("id", LongUtil.toLong(modelId));
		return model == null ? null : model.getString("number");
	}

	public static String findModelSNumberById(Object modelId) {
		DynamicObject model = queryModel("id", LongUtil.toLong(modelId));
		return model == null ? null : model.getString("shownumber");
	}

	public static Long findModelIdByNum(String modelNum) {
		DynamicObject model = queryModel("number", modelNum);
		// 0 rather than null marks a model number that was not found.
		return model == null ? 0L : model.getLong("id");
	}

	public static Long findModelIdByShowNum(String showNum) {
		DynamicObject model = queryModel("shownumber", showNum);
		return model == null ? 0L : model.getLong("id");
	}

	public static String findModelNumberByShowNum(String showNum) {
		DynamicObject model = queryModel("shownumber", showNum);
		return model == null ? null : model.getString("number");
	}

	/**
	 * A null value returns null without querying; callers treat a null result as "no such model".
	 */
	private static DynamicObject queryModel(String field, Object value) {
		if (value == null) {
			return null;
		}
		return QueryServiceHelper.queryOne(MODEL, "id,number,shownumber,name",
				new QFilter[] { new QFilter(field, "=", value) });
	}

	/**
	 * 体系编码：数值为体系id，字符串为体系编码（找不到该编码且为数字时按id）
	 */
	private static String toModelNumber(Object model) {
		if (model == null) {
			return null;
		}
		// Numbers are always read as model ids, never as model numbers.
		if (model instanceof Number) {
			return findModelNumberById(model);
		}
		String str = model.toString();
		// A string is first tried as a model number. Only if no model has that number and the
		// string is all digits is it read as an id: "123" with no model numbered "123" becomes
		// findModelNumberById("123"). A non-digit string that matches nothing is returned
		// unchanged.
		if (queryModel("number", str) == null && LongUtil.isvalidLong(str) && str.matches("\\d+")) {
			return findModelNumberById(str);
		}
		return str;
	}

	private static Long toModelId(Object model) {
		// A Number is taken as the id without checking that the model exists; anything else
		// resolves to a number and back to an id, ending at 0 when unresolved.
		if (model instanceof Number) {
			return ((Number) model).longValue();
		}
		String number = toModelNumber(model);
		return number == null ? 0L : findModelIdByNum(number);
	}

	// ---------------- 维度 ----------------

	/**
	 * 体系下的维度，按编码，维度顺序
	 */
	public static Map<String, DynamicObject> getDimDyoByModelId(Object modelId) {
		// LinkedHashMap keeps the dseq order of the query; two dimensions with the same number
		// would leave only the later one.
		Map<String, DynamicObject> dims = new LinkedHashMap<>();
		for (DynamicObject dim : QueryServiceHelper.query(DIMENSION, fields(DIMENSION, false),
				new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelId)) }, "dseq")) {
			dims.put(dim.getString("number"), dim);
		}
		return dims;
	}

	private static DynamicObject findDimension(Object model, String dimNumber) {
		if (dimNumber == null) {
			return null;
		}
		// Loads every dimension of the model on each call and compares numbers ignoring case, so
		// "account" finds "Account".
		for (Map.Entry<String, DynamicObject> entry : getDimDyoByModelId(toModelId(model)).entrySet()) {
			if (entry.getKey().equalsIgnoreCase(dimNumber)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public static boolean isExistDimension(String modelNum, String dimNumber) {
		return findDimension(modelNum, dimNumber) != null;
	}

	public static boolean isExistAuditTrailDimension(Object modelId) {
		return findDimension(LongUtil.toLong(modelId), DimTypesEnum.AUDITTRIAL.getNumber()) != null;
	}

	public static boolean isExistChangeTypeDimension(Object modelId) {
		return findDimension(LongUtil.toLong(modelId), DimTypesEnum.CHANGETYPE.getNumber()) != null;
	}

	public static Long getDimensionIdByNum(Object modelId, String dimNumber) {
		DynamicObject dim = findDimension(LongUtil.toLong(modelId), dimNumber);
		return dim == null ? null : dim.getLong("id");
	}

	public static DynamicObject getDimensionDynById(Object dimId) {
		DynamicObject dim = QueryServiceHelper.queryOne(DIMENSION, fields(DIMENSION, false),
				new QFilter[] { new QFilter("id", "=", LongUtil.toLong(dimId)) });
		// 拓展维不在维度表中，再按 id 到拓展维度表中找
		return dim != null ? dim : QueryServiceHelper.queryOne("bcm_dimension_ext", fields("bcm_dimension_ext", false),
				new QFilter[] { new QFilter("id", "=", LongUtil.toLong(dimId)) });
	}

	public static String getDimensionNumById(Object dimId) {
		DynamicObject dim = getDimensionDynById(dimId);
		return dim == null ? null : dim.getString("number");
	}

	public static String getDimensionNameById(Object dimId) {
		DynamicObject dim = getDimensionDynById(dimId);
		return dim == null ? null : dim.getString("name");
	}

	/**
	 * 维度编码 -> 维度名称
	 */
	public static Map<String, String> getDimNumberMapNameById(Object modelId) {
		Map<String, String> map = new LinkedHashMap<>();
		// Keeps the model's dimension order (dseq) because both maps are LinkedHashMaps.
		getDimDyoByModelId(modelId).forEach((number, dim) -> map.put(number, dim.getString("name")));
		return map;
	}

	/**
	 * 自定义维度（非系统预置）编码 -> 名称
	 */
	public static Map<String, String> getUsetDefineDimNumberMapNameById(Object modelId) {
		Map<String, String> map = new LinkedHashMap<>();
		getDimDyoByModelId(modelId).forEach((number, dim) -> {
			if (!DimTypesEnum.include(number)) {
				map.put(number, dim.getString("name"));
			}
		});
		return map;
	}

	/**
	 * 维度简码 -> 维度编码
	 */
	public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
		Map<String, String> map = new LinkedHashMap<>();
		// Short numbers become keys, so dimensions sharing a short number (or both lacking one)
		// collapse to the later dimension.
		getDimDyoByModelId(toModelId(modelNum)).forEach((number, dim) -> map.put(dim.getString("shortnumber"), number));
		return map;
	}

	/**
	 * 维度的成员树实体编码；拓展维（Extends，不在体系维度中）的成员为拓展字段
	 */
	public static String getEntityNumberByDim(String modelNum, String dimNumber) {
		DynamicObject dim = findDimension(modelNum, dimNumber);
		// The Extends fallback applies only when the model has no dimension of that number; a real
		// Extends dimension uses its own membermodel.
		if (dim == null && "Extends".equalsIgnoreCase(dimNumber)) {
			return "bcm_structofextend";
		}
		return dim == null ? null : dim.getString("membermodel");
	}

	// ---------------- 成员 ----------------

	public static IDNumberTreeNode findMemberById(Object model, String entityName, Object memberId) {
		// Rebuilds the whole member map of the entity for a single id lookup; an unknown id gives
		// NotFoundTreeNode.
		IDNumberTreeNode node = getAllNodeFromCache(entityName, model).get(LongUtil.toLong(memberId));
		return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
	}

	/**
	 * @param dimNumber 维度编码，也可为成员树实体编码
	 */
	public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNumber, String number) {
		for (IDNumberTreeNode node : getDimNodes(modelNum, dimNumber)) {
			// Share members are skipped so that a number shared by a base and its share copies
			// yields the base member. The match is case-sensitive and the first hit in
			// dseq-then-number order wins.
			if (!node.isShare() && node.getNumber().equals(number)) {
				return node;
			}
		}
		return IDNumberTreeNode.NotFoundTreeNode;
	}

	public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNumber, String longNumber) {
		for (IDNumberTreeNode node : getDimNodes(modelNum, dimNumber)) {
			// Unlike findMemberByNumber this match also accepts share members, returning whichever
			// comes first in map order.
			if (longNumber != null && longNumber.equals(node.getLongNumber())) {
				return node;
			}
		}
		return IDNumberTreeNode.NotFoundTreeNode;
	}

	public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNumber, String modelNum) {
		return getDimNodes(modelNum, dimNumber);
	}

	/**
	 * 成员是否为动态计算成员
	 */
	public static boolean isDynamicStorageType(String modelNum, String dimNumber, String number) {
		// An unknown member yields NotFoundTreeNode with DEFAULT storage, so the answer is false.
		return findMemberByNumber(modelNum, dimNumber, number).getStorageType() == StorageTypeEnum.DYNAMIC;
	}

	public static IDNumberTreeNode findEntityMemberById(Object model, Object id) {
		return findDimMemberById(model, DimTypesEnum.ENTITY, id);
	}

	/** 组织按编码找；编码也可为“上级编码_组织编码”（组织在某一上级下的位置，如共享组织、调整数据的组织） */
	public static IDNumberTreeNode findEntityMemberByNum(Object model, String number) {
		IDNumberTreeNode node = findDimMemberByNum(model, DimTypesEnum.ENTITY, number);
		// The scan runs only when the plain number lookup fails and the number contains "_".
		// "100_101" then finds the member numbered "101" whose parent is "100", which may be a
		// share member. A member whose own number is "100_101" would already have been found by
		// the first lookup.
		if (node == IDNumberTreeNode.NotFoundTreeNode && number != null && number.contains("_")) {
			for (IDNumberTreeNode n : getDimNodes(toModelNumber(model), DimTypesEnum.ENTITY.getNumber())) {
				if (n.getParent() != null && number.equals(n.getParent_SonNumber())) {
					return n;
				}
			}
		}
		return node;
	}

	public static IDNumberTreeNode findCurrencyMemberById(Object model, Object id) {
		return findDimMemberById(model, DimTypesEnum.CURRENCY, id);
	}

	public static IDNumberTreeNode findCurrencyMemberByNum(Object model, String number) {
		return findDimMemberByNum(model, DimTypesEnum.CURRENCY, number);
	}

	public static IDNumberTreeNode findFyMemberById(Object model, Object id) {
		return findDimMemberById(model, DimTypesEnum.YEAR, id);
	}

	public static IDNumberTreeNode findFyMemberByNum(Object model, String number) {
		return findDimMemberByNum(model, DimTypesEnum.YEAR, number);
	}

	public static IDNumberTreeNode findPeriodMemberById(Object model, Object id) {
		return findDimMemberById(model, DimTypesEnum.PERIOD, id);
	}

	public static IDNumberTreeNode findPeriodMemberByNum(Object model, String number) {
		return findDimMemberByNum(model, DimTypesEnum.PERIOD, number);
	}

	public static IDNumberTreeNode findProcessMemberById(Object model, Object id) {
		return findDimMemberById(model, DimTypesEnum.PROCESS, id);
	}

	public static IDNumberTreeNode findProcessMemberByNum(Object model, String number) {
		return findDimMemberByNum(model, DimTypesEnum.PROCESS, number);
	}

	public static IDNumberTreeNode findScenaMemberById(Object model, Object id) {
		return findDimMemberById(model, DimTypesEnum.SCENARIO, id);
	}

	public static IDNumberTreeNode findScenaMemberByNum(Object model, String number) {
		return findDimMemberByNum(model, DimTypesEnum.SCENARIO, number);
	}

	private static IDNumberTreeNode findDimMemberById(Object model, DimTypesEnum dim, Object id) {
		String modelNum = toModelNumber(model);
		// An entity name cannot be resolved when the model lacks the dimension; that case returns
		// NotFoundTreeNode without building any tree.
		String entityName = getEntityNumberByDim(modelNum, dim.getNumber());
		return entityName == null ? IDNumberTreeNode.NotFoundTreeNode : findMemberById(modelNum, entityName, id);
	}

	private static IDNumberTreeNode findDimMemberByNum(Object model, DimTypesEnum dim, String number) {
		return findMemberByNumber(toModelNumber(model), dim.getNumber(), number);
	}

	/**
	 * 实体下体系的全部成员（含共享成员）：成员id -> 节点
	 */
	public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityName, Object model) {
		String modelNum = toModelNumber(model);
		if (entityName == null || modelNum == null) {
			return new HashMap<>(0);
		}
		// Entity names ending in "membertree" and declared entities go straight to buildTree.
		// Other names are tried as a dimension's memberform, and the original name is used when
		// none matches.
		if (!entityName.endsWith("membertree") && !EntityMetadataCache.isDeclared(entityName)) {
			// 维度的成员表单（memberform，如 bcm_accountmember）不是实体时，代表其成员树实体（membermodel）
			for (DynamicObject dim : getDimDyoByModelId(findModelIdByNum(modelNum)).values()) {
				if (entityName.equals(dim.getString("memberform"))) {
					return buildTree(modelNum, dim.getString("membermodel"));
				}
			}
		}
		return buildTree(modelNum, entityName);
	}

	/**
	 * 实体各成员的数据类型(datatype)：成员编码 -> 数据类型
	 */
	public static Map<String, Object> getMemberDataType(Object modelId, String entityName, String dimNumber) {
		Map<String, Object> types = new LinkedHashMap<>();
		for (IDNumberTreeNode node : getAllNodeFromCache(entityName, modelId).values()) {
			// Nodes from entities without a dimension field have a null dimension number and are
			// kept for any dimNumber. Members sharing a number, such as share copies, overwrite
			// earlier entries in map order.
			if (dimNumber == null || node.getDimNumber() == null || dimNumber.equalsIgnoreCase(node.getDimNumber())) {
				types.put(node.getNumber(), node.getProperty("datatype"));
			}
		}
		return types;
	}

	private static List<IDNumberTreeNode> getDimNodes(String modelNum, String dimNumber) {
		List<IDNumberTreeNode> nodes = new ArrayList<>();
		if (dimNumber == null) {
			return nodes;
		}
		// A value starting with "bcm_" is taken as the entity name itself and every node is
		// returned unfiltered. Otherwise, for example "Account", the dimension is mapped to its
		// entity and nodes are kept when their dimension matches or is unknown.
		boolean isEntity = dimNumber.startsWith("bcm_");
		String entityName = isEntity ? dimNumber : getEntityNumberByDim(modelNum, dimNumber);
		for (IDNumberTreeNode node : getAllNodeFromCache(entityName, modelNum).values()) {
			if (isEntity || node.getDimNumber() == null || dimNumber.equalsIgnoreCase(node.getDimNumber())) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	private static Map<Long, IDNumberTreeNode> buildTree(String modelNum, String entityName) {
		// An unknown model number yields id 0, which drives both the dimension lookup and the
		// model filter below.
		Long modelId = findModelIdByNum(modelNum);
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		Map<Long, String> dimNumbers = new HashMap<>();
		getDimDyoByModelId(modelId).values().forEach(d -> dimNumbers.put(d.getLong("id"), d.getString("number")));

		// Entities without a model property are read whole, with no filter.
		QFilter[] filters = type.getProperties().containsKey("model")
				? new QFilter[] { new QFilter("model", "=", modelId) }
				: new QFilter[0];
		Map<Long, IDNumberTreeNode> nodes = new LinkedHashMap<>();
		Map<Long, Long> parents = new HashMap<>();
		String fields = fields(entityName, true);
		List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(entityName, fields, filters));
		// Rows are sorted by dseq when the entity has one, then by number. This order fixes the
		// LinkedHashMap iteration and so decides which node the finders return first.
		rows.sort(Comparator.comparingInt((DynamicObject r) -> has(type, "dseq") ? r.getInt("dseq") : 0)
				.thenComparing(r -> r.getString("number")));
		for (DynamicObject row : rows) {
			long id = row.getLong("id");
			// Missing fields fall back: name and longnumber to number, level and dseq to 0,
			// storage type to DEFAULT, and isleaf to true. The currency is taken from
			// currency.number.
			IDNumberTreeNode node = new IDNumberTreeNode(id, row.getString("number"),
					has(type, "name") ? row.getString("name") : row.getString("number"),
					has(type, "level") ? row.getInt("level") : 0, has(type, "dseq") ? row.getInt("dseq") : 0,
					has(type, "aggoprt") ? row.getString("aggoprt") : null,
					storageType(has(type, "storagetype") ? row.getString("storagetype") : null),
					!has(type, "isleaf") || row.getBoolean("isleaf"),
					has(type, "currency") ? row.getString("currency.number") : null,
					has(type, "copyfrom") ? row.getLong("copyfrom") : 0L,
					has(type, "longnumber") ? row.getString("longnumber") : row.getString("number"));
			node.setModelNum(modelNum);
			node.setEntityName(entityName);
			node.setDimNumber(has(type, "dimension") ? dimNumbers.get(row.getLong("dimension")) : null);
			// Every queried column is kept under its exact field string, including dotted ones
			// such as "currency.number" and "accountpart.isaccountoffset".
			for (String key : fields.split(",")) {
				node.putProperty(key, row.get(key));
			}
			// 引用字段按编码记（如 cslscheme 为方案编码），其 id 另记在 cslscheme.id
			for (IDataEntityProperty prop : type.getProperties()) {
				if (prop instanceof BasedataProp) {
					node.putProperty(prop.getName(), row.get(prop.getName() + ".number"));
				}
			}
			// Parent ids are only recorded here. The links are made after all rows exist, because
			// a parent row can sort after its child.
			if (has(type, "parent")) {
				parents.put(id, row.getLong("parent"));
			}
			nodes.put(id, node);
		}
		for (IDNumberTreeNode node : nodes.values()) {
			// A node with no recorded parent, a parent id of 0, or a parent outside the loaded
			// rows finds no entry and stays a root.
			IDNumberTreeNode parent = nodes.get(parents.get(node.getId()));
			if (parent != null) {
				node.setParent(parent);
			}
			// The share base must be in the same loaded map; otherwise the share node stays
			// unlinked and getBaseTreeNode returns itself.
			IDNumberTreeNode base = node.isShare() ? nodes.get(node.getCopyfromId()) : null;
			if (base != null) {
				node.setBaseTreeNode(base);
			}
		}
		return nodes;
	}

	private static StorageTypeEnum storageType(String index) {
		for (StorageTypeEnum type : StorageTypeEnum.values()) {
			// A null or unknown index matches no constant and falls through to DEFAULT.
			if (type.index.equals(index)) {
				return type;
			}
		}
		return StorageTypeEnum.DEFAULT;
	}

	private static boolean has(MainEntityType type, String prop) {
		return type.getProperties().containsKey(prop);
	}

	/**
	 * 实体的全部字段（不含分录）；引用字段另取其 id 与编码，如 cslscheme.id、cslscheme.number
	 */
	private static String fields(String entityName, boolean withRefs) {
		// Example: for properties id, number and a basedata currency, withRefs gives
		// "id,number,currency,currency.id,currency.number", and without refs gives
		// "id,number,currency". Entry properties and a second id are skipped.
		StringBuilder sb = new StringBuilder("id");
		for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
			String name = prop.getName();
			if ("id".equals(name) || prop instanceof EntryProp) {
				continue;
			}
			sb.append(',').append(name);
			if (withRefs && prop instanceof BasedataProp) {
				sb.append(',').append(name).append(".id,").append(name).append(".number");
			}
			// 科目的科目属性：抵销标识，记作 accountpart.isaccountoffset
			if (withRefs && "accountpart".equals(name)) {
				sb.append(",accountpart.isaccountoffset");
			}
		}
		return sb.toString();
	}

	/**
	 * 维度系统变量(当前成员、关联组织、空)，id 为变量的固定负数标识；entityName 为成员树实体
	 */
	public static Map<Long, IDNumberTreeNode> getDimVariables(String entityName) {
		Map<Long, IDNumberTreeNode> vars = new LinkedHashMap<>(4);
		for (SystemVarsEnum var : SystemVarsEnum.values()) {
			// Each variable becomes a level-1 leaf with LABEL storage, dSeq equal to its ordinal
			// plus 1, and its number as long number. No model or dimension number is set.
			IDNumberTreeNode node = new IDNumberTreeNode(Long.valueOf(var.getId()), var.getNumber(), var.getName(), 1, var.ordinal() + 1,
					null, StorageTypeEnum.LABEL, true, null, 0L, var.getNumber());
			node.setEntityName(entityName);
			vars.put(node.getId(), node);
		}
		return vars;
	}
}
