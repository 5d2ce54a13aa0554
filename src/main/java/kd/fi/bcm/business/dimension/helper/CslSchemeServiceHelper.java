/*
 * Queries the organisation members of a model, from the database or from the member cache,
 * filtered by consolidation scheme and by the exchange-rate flag. It also answers related
 * questions about schemes: the enabled non-rate schemes, permission filtering, the default scheme
 * for reports, a scheme tree for a tree control, and whether an org is in the rate view.
 * QueryOrgParam gathers the conditions, and its schemeIds decides whether scheme filtering applies
 * and with which ids. getOrgDynamicObjectCollection, getOrgNodesFromCache and genQueryFilter all
 * apply that same scheme and rate rule, and each keeps orgs with scheme 0 alongside those in the
 * chosen schemes.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 合并方案（bcm_cslscheme）与方案下的组织：组织成员的 cslscheme 为其所属方案，未指定方案的组织（如根）属于所有方案
 */
public class CslSchemeServiceHelper {

	private static final String ORG_ENTITY = "bcm_entitymembertree";

	/**
	 * Number of the exchange-rate scheme; the non-rate scheme query always excludes it, and the
	 * tree excludes it when asked.
	 */
	private static final String RATE_SCHEME = "DefaultRateScheme";

	/**
	 * 查询组织的条件：体系、年(编码)、期间(id)、情景(id)、合并方案、自定义过滤
	 */
	public static class QueryOrgParam {

		/**
		 * Keyed by "model", "year", "period" and "scenario". The getters read these keys, so
		 * set("model", ...) or of("model", ...) is how the model id gets in.
		 */
		private final Map<String, Object> values = new HashMap<>(8);
		/**
		 * Its conditions are copied only into the database query; getOrgNodesFromCache and
		 * genQueryFilter ignore it.
		 */
		private QFBuilder builder;
		private boolean needSchemeFilter;
		private boolean needSchemeModelFilter;
		private Pair<Long, String> cslScheme;
		private Set<Long> cslSchemeSet;
		/**
		 * Applied only by getOrgNodesFromCache; the database query does not use it.
		 */
		private Predicate<IDNumberTreeNode> filterCondition;
		private boolean showExchangeRate;
		private boolean includeExchangeRateMembers;

		public static QueryOrgParam of(String key, Object value) {
			QueryOrgParam param = new QueryOrgParam();
			param.set(key, value);
			return param;
		}

		public void set(String key, Object value) {
			values.put(key, value);
		}

		/**
		 * Absent keys read as null, and other values go through toString, so a Long period id
		 * comes back as its decimal text.
		 */
		private String str(String key) {
			Object value = values.get(key);
			return value == null ? null : value.toString();
		}

		public long getModelId() {
			return LongUtil.toLong(values.get("model"));
		}

		public String getYearNum() {
			return str("year");
		}

		public void setYearNum(String yearNum) {
			set("year", yearNum);
		}

		public String getPeriodId() {
			return str("period");
		}

		public void setPeriodId(String periodId) {
			set("period", periodId);
		}

		public String getSceneId() {
			return str("scenario");
		}

		public void setSceneId(String sceneId) {
			set("scenario", sceneId);
		}

		public QFBuilder getBuilder() {
			return builder;
		}

		public void setBuilder(QFBuilder builder) {
			this.builder = builder;
		}

		public boolean isNeedSchemeFilter() {
			return needSchemeFilter;
		}

		public void setNeedSchemeFilter(boolean needSchemeFilter) {
			this.needSchemeFilter = needSchemeFilter;
		}

		public boolean isNeedSchemeModelFilter() {
			return needSchemeModelFilter;
		}

		public void setNeedSchemeModelFilter(boolean needSchemeModelFilter) {
			this.needSchemeModelFilter = needSchemeModelFilter;
		}

		/**
		 * 选定的合并方案（id, 编码）
		 */
		public Pair<Long, String> getCslScheme() {
			return cslScheme;
		}

		public void setCslScheme(Pair<Long, String> cslScheme) {
			this.cslScheme = cslScheme;
		}

		public Set<Long> getCslSchemeSet() {
			return cslSchemeSet;
		}

		public void setCslSchemeSet(Set<Long> cslSchemeSet) {
			this.cslSchemeSet = cslSchemeSet;
		}

		public Predicate<IDNumberTreeNode> getFilterCondition() {
			return filterCondition;
		}

		public void setFilterCondition(Predicate<IDNumberTreeNode> filterCondition) {
			this.filterCondition = filterCondition;
		}

		public boolean isShowExchangeRate() {
			return showExchangeRate;
		}

		public void setShowExchangeRate(boolean showExchangeRate) {
			this.showExchangeRate = showExchangeRate;
		}

		public boolean isIncludeExchangeRateMembers() {
			return includeExchangeRateMembers;
		}

		public void setIncludeExchangeRateMembers(boolean includeExchangeRateMembers) {
			this.includeExchangeRateMembers = includeExchangeRateMembers;
		}

		/**
		 * 按方案过滤时可用的方案id；不按方案过滤为 null
		 */
		Set<Long> schemeIds() {
			// A single chosen scheme takes priority over cslSchemeSet. Otherwise the set is
			// returned as is, and a null set also means no scheme filter in every caller.
			if (!needSchemeFilter) {
				return null;
			}
			if (cslScheme != null) {
				return Collections.singleton(cslScheme.getLeft());
			}
			return cslSchemeSet;
		}
	}

	/**
	 * 体系下启用的非汇率合并方案
	 */
	public static Set<Long> getCurrUserHavePermCslSchemeIdNotRateScheme(String modelId, boolean includeDisabled) {
		// Filters only on model, on number and, unless includeDisabled is set, on isenable. The
		// insertion-ordered set keeps the query's row order.
		QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId)).and("number", "!=", RATE_SCHEME);
		if (!includeDisabled) {
			filter.and("isenable", "=", true);
		}
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject scheme : QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter[] { filter })) {
			ids.add(scheme.getLong("id"));
		}
		return ids;
	}

	/**
	 * 条件下的组织成员（id, number, name, parent, longnumber, level, isleaf, storagetype, cslscheme, currency）
	 */
	public static DynamicObjectCollection getOrgDynamicObjectCollection(QueryOrgParam param) {
		QFBuilder qf = new QFBuilder("model", "=", param.getModelId());
		if (param.getBuilder() != null) {
			// The caller's conditions are added to the same filter array as the model condition.
			param.getBuilder().toList().forEach(qf::add);
		}
		Set<Long> schemeIds = param.schemeIds();
		if (schemeIds != null) {
			// The OR with cslscheme = 0 keeps orgs not bound to any scheme, such as the root, in
			// every scheme's result. For example, schemes {5} return the orgs of scheme 5 plus
			// those with 0.
			qf.add(new QFilter("cslscheme", "in", schemeIds).or("cslscheme", "=", 0L));
		}
		if (!param.isIncludeExchangeRateMembers()) {
			// Rate-view orgs are left out unless the caller asks for them.
			qf.add("isexchangerate", "=", false);
		}
		// Sorting by dseq returns the rows in tree order.
		return QueryServiceHelper.query(ORG_ENTITY, "id,number,name,parent,longnumber,level,isleaf,storagetype,cslscheme,currency",
				qf.toArray(), "dseq");
	}

	/**
	 * 条件下的组织树节点：成员id -> 节点（保持树的顺序）
	 */
	public static Map<Long, IDNumberTreeNode> getOrgNodesFromCache(QueryOrgParam param) {
		Set<Long> schemeIds = param.schemeIds();
		Map<Long, IDNumberTreeNode> nodes = new LinkedHashMap<>();
		// Reads the model's cached nodes instead of querying, and the LinkedHashMap keeps the
		// cache's iteration order.
		MemberReader.getAllNodeFromCache(ORG_ENTITY, param.getModelId()).forEach((id, node) -> {
			// A scheme id of 0 passes the scheme check, which matches the cslscheme = 0 branch of
			// the database query.
			long schemeId = LongUtil.toLong(node.getProperty("cslscheme.id"));
			if (schemeIds != null && schemeId != 0L && !schemeIds.contains(schemeId)) {
				return;
			}
			// Boolean.TRUE.equals treats a missing flag as false, so such nodes are kept.
			if (!param.isIncludeExchangeRateMembers() && Boolean.TRUE.equals(node.getProperty("isexchangerate"))) {
				return;
			}
			if (param.getFilterCondition() != null && !param.getFilterCondition().test(node)) {
				return;
			}
			nodes.put(id, node);
		});
		return nodes;
	}

	/** 体系下当前用户无权限的合并方案（权限类中“无权限”的 bcm_cslscheme） */
	public static Set<Long> getNoPermCslSchemeIds(long modelId) {
		return new LinkedHashSet<>(kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.getPermissionMap("bcm_cslscheme",
				String.valueOf(modelId), kd.bos.context.RequestContext.get().getUserId()).get("1"));
	}

	/**
	 * 去掉当前用户无权限(权限类型 1)的合并方案；体系管理员不过滤
	 */
	public static void filterByPerm(DynamicObjectCollection schemes, long modelId) {
		// Model managers see every scheme.
		if (kd.fi.bcm.business.serviceHelper.MemberPermHelper.isModelManager(modelId)) {
			return;
		}
		// Removal matches on each row's id, and null rows are kept.
		java.util.List<Long> noPerm = kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.getPermissionMap("bcm_cslscheme",
				String.valueOf(modelId), String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId())).get("1");
		schemes.removeIf(scheme -> scheme != null && noPerm.contains(scheme.getLong("id")));
	}

	/**
	 * 报表(RPT)应用用的合并方案：编码为 DefaultScheme 的方案，没有时为体系的法定组织视图；都没有时为 0
	 */
	public static long getRptDefaultSchemeId(long modelId) {
		// Looks up the default scheme number first; the legal org view is only a fallback.
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[] { new QFilter("model", "=", modelId),
				new QFilter("number", "=", kd.fi.bcm.common.enums.CslSchemeEnum.Default.getNumber()) });
		if (scheme == null) {
			scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[] { new QFilter("model", "=", modelId),
					new QFilter("islegalorgview", "=", Boolean.TRUE) });
		}
		// 0 means neither scheme exists in the model.
		return scheme == null ? 0L : scheme.getLong("id");
	}

	/**
	 * 组织成员按方案、汇率组织过滤的条件(与 getOrgDynamicObjectCollection 的条件相同，不含体系)
	 */
	public static QFilter genQueryFilter(QueryOrgParam param) {
		QFBuilder qf = new QFBuilder();
		Set<Long> schemeIds = param.schemeIds();
		if (schemeIds != null) {
			qf.add(new QFilter("cslscheme", "in", schemeIds).or("cslscheme", "=", 0L));
		}
		if (!param.isIncludeExchangeRateMembers()) {
			qf.add("isexchangerate", "=", false);
		}
		// With neither condition present, the always-true filter 1 = 1 is returned, so callers
		// still get a usable QFilter.
		return qf.toList().isEmpty() ? new QFilter("1", "=", 1) : qf.toFilter();
	}

	/**
	 * 体系的合并方案(组织视图)树加到树控件：根为“全部”(id 0)；excludeRate 时不含汇率方案；expand 时展开根
	 */
	public static void addTreeNode2TreeView(long modelId, boolean excludeRate, kd.bos.form.control.TreeView treeView, boolean expand) {
		// The root's id "0" is the parent given to every scheme node and the key that is expanded
		// below.
		kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode("", "0", kd.bos.dataentity.resource.ResManager.loadKDString("全部", "CslSchemeServiceHelper_0", "fi-bcm-business"));
		Map<String, kd.bos.entity.tree.TreeNode> nodes = new LinkedHashMap<>(16);
		// Ordering by id sets the order of children under each parent.
		DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_cslscheme", "id,number,name,parent", new QFilter[] { new QFilter("model", "=", modelId) }, "id");
		for (DynamicObject scheme : schemes) {
			if (excludeRate && RATE_SCHEME.equals(scheme.getString("number"))) {
				continue;
			}
			nodes.put(scheme.getString("id"), new kd.bos.entity.tree.TreeNode("0", scheme.getString("id"), scheme.getString("name")));
		}
		// A second pass links parents only after every node exists, so a parent may come after its
		// child in id order.
		for (DynamicObject scheme : schemes) {
			kd.bos.entity.tree.TreeNode node = nodes.get(scheme.getString("id"));
			if (node == null) {
				continue;
			}
			// A scheme whose parent has no node, for example because the parent is the excluded
			// rate scheme, attaches directly to the root.
			kd.bos.entity.tree.TreeNode parent = nodes.get(scheme.getString("parent"));
			(parent == null ? root : parent).addChild(node);
		}
		treeView.addNode(root);
		if (expand) {
			treeView.expand("0");
		}
	}

	/** 组织是汇率组织视图（汇率方案）的成员 */
	public static boolean checkOrgIsRateOrgById(long modelId, Long orgId) {
		DynamicObject org = QueryServiceHelper.queryOne(ORG_ENTITY, "isexchangerate", new QFilter[] {
				new QFilter("model", "=", modelId).and("id", "=", orgId) });
		// An org that does not exist in the model yields false.
		return org != null && org.getBoolean("isexchangerate");
	}
}
