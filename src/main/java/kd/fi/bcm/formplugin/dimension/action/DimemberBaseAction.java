/*
 * Validates tree edits on dimension members: adding a child or sibling, cutting and pasting. Each
 * check returns an empty string when the edit is allowed and a localized message when it is
 * refused. Each check reads the member from the entity table named in entityid, or from the member
 * cache keyed by modelNum. It then tests the member's storage type, system flag, level and long
 * number, and in the entity tree its consolidation scheme. Members whose long number contains
 * "!IFRS!" pass the add, cut and paste checks unchecked. checkAddEnable also asks the action built
 * by DimensionFactory for a per-dimension restriction code through checkEnable.
 */
package kd.fi.bcm.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.entity.EntityTreeUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

/**
 * The fields are filled by whichever constructor is used and any field it does not set stays null,
 * so the checks that read entityid, modelid or modelNum depend on the constructor chosen.
 */
public class DimemberBaseAction {

	protected String id;

	protected String dimensionName;

	protected String dimensionNumber;

	protected String actionId;

	/**
	 * Holds the entity (table) name that the checks query, such as bcm_entitymembertree; the
	 * constructors store their entityName argument here.
	 */
	protected String entityid;

	protected String memberName;

	protected String modelid;

	protected String AppId;

	// 科目维度中不可剪切的预置成员
	protected Set<String> noCutAccountMember = new HashSet<>(
		Arrays.asList("Account", "RPTItem", "ExchangeRate", "BOYRate", "BOYAverageRate", "BOYUserdefinedRate", "ClosingRate", "AverageRate", "UserdefinedRate"));
	/**
	 *
	 * 模型编码
	 */
	protected String modelNum;

	protected Long schemeId = 0L;


	/**
	 * Numbers of the system ChangeType members that allow add-child or add-share in
	 * checkAddEnable; those actions are refused on any other system ChangeType member.
	 */
	private static String[] canaddsubStr = {"FYIncrease", "FYDecrease", "CPIncrease", "CPDecrease", "BBOY", "ChangeType", "FYChanges",
		"CPChanges",};
	/**
	 * Numbers of the system ChangeType members that allow every other action, such as add-sibling,
	 * in checkAddEnable.
	 */
	private static String[] canaddlevelStr = {"BBOY", "BOP", "BFLY", "BBOY01", "BBOY02", "BBOY03", "BBOY04", "EndingBalance", "YTD",
		"CurrentPeriod"};

	public DimemberBaseAction() {
		super();
	}

	public DimemberBaseAction(String id, String dimensionNumber, String entityName, String actionId) {
		super();
		this.id = id;

		this.dimensionNumber = dimensionNumber;

		this.entityid = entityName;

		this.actionId = actionId;
	}

	public DimemberBaseAction(String entityid, String memberName, String modelid) {
		super();
		this.entityid = entityid;

		this.memberName = memberName;

		this.modelid = modelid;
	}

	public DimemberBaseAction(String id, String dimensionNumber, String entityName, String actionId, String modelid) {
		super();
		this.id = id;

		this.dimensionNumber = dimensionNumber;

		this.entityid = entityName;

		this.actionId = actionId;

		this.modelid = modelid;

		// modelNum is resolved only here and only when modelid is non-empty, and the cache lookup
		// in checkPasteOperation needs it. Long.valueOf throws NumberFormatException if modelid is
		// not numeric.
		if (!StringUtils.isEmpty(modelid)) {
			this.modelNum = MemberReader.findModelNumberById(Long.valueOf(modelid));
		}

	}

	public String getAppId() {
		return AppId;
	}

	public void setAppId(String appId) {
		AppId = appId;
	}

	/**
	 * 检查当前成员是否允许新增下级或平级成员
	 * 
	 * @param memberId
	 * @return
	 */
	public String checkOpen(String memberId) {
		// The action checked is the one in actionId. cslscheme is selected only for the entity
		// tree, because only that branch reads it.
		String selectFields = "storagetype,parent,level,number,model";
		if ("bcm_entitymembertree".equals(entityid)) {
			selectFields += ",cslscheme";
		}
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityid, selectFields, filters, "");
		// Zero rows, or more than one, count as allowed rather than as an error.
		if (null == dcs || dcs.size() != 1) {
			return "";
		}
		int storagetype = dcs.get(0).getInt("storagetype");
		long parent = dcs.get(0).getLong("parent");
		int level = dcs.get(0).getInt("level");
		long modelId = dcs.get(0).getLong("model");
		if ("baritemaddsub".equals(actionId)) {
			// Storage type 3 is what the share-member message refers to. Outside the entity tree a
			// share member can never get a child; inside it, EntityTreeUtil decides by the
			// member's scheme.
			if (storagetype == 3) {
				if (!"bcm_entitymembertree".equals(entityid)) {
					return ResManager.loadKDString("不可创建共享成员的下级成员。", "DimemberBaseAction_0", "fi-bcm-formplugin", new Object[] {});
				}
				long schemeId = dcs.get(0).getLong("cslscheme");
				if (!EntityTreeUtil.isBelongCurSchemeOfShareMem(modelId, schemeId, Long.parseLong(memberId))) {
					return ResManager.loadKDString("不可创建共享成员的下级成员。", "DimemberBaseAction_0", "fi-bcm-formplugin", new Object[] {});
				}
			}
		} else if ("baritemaddlevel".equals(actionId)) {
			// Level 1 with parent 0 identifies the root member.
			if (level == 1 && parent == 0) {
				return ResManager.loadKDString("不可创建与根成员平级的成员。", "DimemberBaseAction_1", "fi-bcm-formplugin", new Object[] {});
			}
			if ("eb_datetypemembertree".equals(entityid)
				&& (dcs.get(0).getString("number").equals("Actual") || dcs.get(0).getString("number").equals("Budget"))) {

				return ResManager.loadKDString("不可创建平级成员。", "DimemberBaseAction_2", "fi-bcm-formplugin", new Object[] {});
			}
		}
		return "";
	}

	/**
	 * 检查成员新增下级或平级的限制，默认不限制
	 * 
	 * @param selectedRowNumber
	 *            选中成员编码
	 * @return
	 */
	public String checkEnable(String modelid, String selectedRowNumber) {

		// The base rule places no restriction. checkAddEnable reads the code: "3" blocks both
		// actions, a leading "0" blocks add-sibling and a leading "1" blocks add-child.
		return "";
	}

	/**
	 *
	 *
	 * 得到 id
	 *
	 * @return id
	 **/

	public String getId() {
		return id;
	}

	/**
	 *
	 * 得到 维度名称
	 *
	 * @return 维度名称
	 **/

	public String getDimensionName() {
		return dimensionName;
	}

	/**
	 *
	 *
	 * 得到 actionid
	 *
	 * @return actionid
	 **/

	public String getActionId() {
		return actionId;
	}

	/**
	 *
	 *
	 * 得到 entityid
	 *
	 * @return entityid
	 **/

	public String getEntityid() {
		return entityid;
	}

	/**
	 *
	 * 得到 维度编码
	 *
	 * @return 维度编码
	 **/

	public String getDimensionNumber() {
		return dimensionNumber;
	}

	/**
	 *
	 * 得到 维度成员名
	 *
	 * @return 维度成员名
	 **/

	public String getMemberName() {
		return memberName;
	}

	/**
	 *
	 * 得到 modelid
	 *
	 * @return modelid
	 **/

	public String getModelid() {
		return modelid;
	}

	public String getModelNum() {
		return modelNum;
	}

	/**
	 * 检查是否能添加同级成员和下级成员
	 * 
	 * @return
	 */

	public String checkAddEnable(String number, String modelId, String dimNum, String entityName, String actionName, String issysmember,
		boolean ispaste) {
		// The NotFoundTreeNode sentinel is tested first, so getLongNumber is only read from a real
		// node; an IFRS extension member skips every rule below.
		IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(LongUtil.toLong(modelId)), dimNum, number);
		if (node != IDNumberTreeNode.NotFoundTreeNode && node.getLongNumber().contains("!IFRS!")) {
			return "";
		}
		// For system ChangeType members, baritemaddsub and baritemaddshare pass only for
		// canaddsubStr numbers, and any other actionName falls to the else branch and needs
		// canaddlevelStr. For example, BBOY is in both lists and passes either way, while BOP
		// passes only the else branch.
		if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimNum) && "1".equals(issysmember)) {
			if ("baritemaddsub".equals(actionName) || "baritemaddshare".equals(actionName)) { // 新增下级
				if (!Arrays.asList(canaddsubStr).contains(number)) {
					return ResManager.loadKDString("该成员不可新增下级或新增共享。", "DimemberBaseAction_4", "fi-bcm-formplugin", new Object[] {});
				}
			} else if (!Arrays.asList(canaddlevelStr).contains(number))// 新增平级
				return ResManager.loadKDString("该成员不可新增平级。", "DimemberBaseAction_5", "fi-bcm-formplugin", new Object[] {});
		}
		// The dimension-specific action is built from dimNum and entityName, so its checkEnable
		// override, if any, supplies the restriction code.
		DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimNum, entityName, null);
		String enable = action.checkEnable(modelId, number);
		if ("3".equals(enable)) {
			return ispaste ? ResManager.loadKDString("该成员无法进行粘贴操作。", "DimemberBaseAction_6", "fi-bcm-formplugin", new Object[] {})
				: ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7", "fi-bcm-formplugin", new Object[] {});
		} else {
			// Trace: with "0", baritemaddlevel is refused and baritemaddsub passes; with "1",
			// baritemaddsub is refused and baritemaddlevel passes. ispaste only chooses which
			// message is returned.
			if (enable.startsWith("0")) {
				if ("baritemaddlevel".equals(actionName)) {
					return ispaste ? ResManager.loadKDString("该成员无法进行粘贴操作。", "DimemberBaseAction_6", "fi-bcm-formplugin", new Object[] {})
						: ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7", "fi-bcm-formplugin",
							new Object[] {});
				}
			} else if (enable.startsWith("1")) {
				if ("baritemaddsub".equals(actionName))
					return ispaste ? ResManager.loadKDString("该成员无法进行粘贴操作。", "DimemberBaseAction_6", "fi-bcm-formplugin", new Object[] {})
						: ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7", "fi-bcm-formplugin",
							new Object[] {});
				else if ("baritemaddlevel".equals(actionName)) {
					return "";
				}
			}
		}
		return "";
	}

	/**
	 * 检查节点是否可以剪切
	 */
	public String checkCutOperation(Long memberId, Long schemeId) {
		// 情景维度成员不能剪切
		if ("bcm_scenemembertree".equals(entityid)) {
			return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切情景成员。", "DimemberBaseAction_13", "fi-bcm-formplugin", new Object[] {});
		}
		// 我方组织维度成员不能剪切
		if ("bcm_mycompanymembertree".equals(entityid)) {
			return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切我方组织成员。", "DimemberBaseAction_14", "fi-bcm-formplugin", new Object[] {});
		}
		// Scene and my-company members are refused before any query. parent.id and
		// parent.storagetype feed the entity-tree rule below, and isadjust is requested only for
		// the period tree, whose check reads it.
		String selectFields = "number,storagetype,issysmember,longnumber,parent.id,parent.storagetype";
		QFilter filter = new QFilter("id", "=", memberId);
		if ("bcm_periodmembertree".equals(entityid)) {
			selectFields += ",isadjust";
		}
		DynamicObject dy = QueryServiceHelper.queryOne(entityid, selectFields, filter.toArray());
		// A missing member returns an empty string, so an unknown id counts as cuttable.
		if (null != dy) {
			String longNumber = dy.getString("longnumber");
			// IFRS拓展成员不处理
			if (longNumber.contains("!IFRS!")) {
				return "";
			}
			// 调整期成员不可剪切
			if ("bcm_periodmembertree".equals(entityid) && dy.getBoolean("isadjust")) {
				return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切调整期成员。", "DimemberBaseAction_23", "fi-bcm-formplugin", new Object[] {});
			}
			// 共享成员不允许被剪切
			if (StorageTypeEnum.SHARE.index.equals(dy.getString("storagetype"))) {
				return ResManager.loadKDString("成员剪切失败，原因：共享成员不允许被剪切。", "DimemberBaseAction_9", "fi-bcm-formplugin", new Object[] {});
			}
			// 如果成员为预置成员,不可剪切成员
			long sysMember = dy.getInt("issysmember");
			String number = dy.getString("number");
			// In the account tree a system member can be cut unless its number is in
			// noCutAccountMember; in every other tree any system member is refused.
			if (sysMember == 1L) {
				if (!"bcm_accountmembertree".equals(entityid)) {
					return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切预置成员。", "DimemberBaseAction_10", "fi-bcm-formplugin", new Object[] {});
				} else if (noCutAccountMember.contains(number)) {
					return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切预置成员。", "DimemberBaseAction_10", "fi-bcm-formplugin", new Object[] {});
				}
			}
			String pType = dy.getString("parent.storagetype");
			long parentId = dy.getLong("parent.id");
			// This rule applies to an entity whose parent has storage type STORAGE, in a scheme
			// that is not the legal-org view. The cut is refused when no other member of the model
			// has the same parent. The schemeId parameter selects the scheme, and a missing scheme
			// row skips the rule.
			if ("bcm_entitymembertree".equals(entityid) && StorageTypeEnum.STORAGE.index.equals(pType)) {
				QFilter qf = new QFilter("id", "=", schemeId);
				DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", qf.toArray());
				if (scheme != null && !scheme.getBoolean("islegalorgview")) {
					QFilter qModel = new QFilter("model", "=", LongUtil.toLong(modelid));
					QFilter qMembers = new QFilter("id", "!=", LongUtil.toLong(memberId));
					QFilter qParent = new QFilter("parent", "=", parentId);
					if (!QueryServiceHelper.exists(entityid, new QFilter[] { qModel, qParent, qMembers })) {
						return ResManager.loadKDString("成员剪切失败。失败原因如下：非法定视图不允许剪切成员后产生存储类型为存储的明细成员。", "DimemberBaseAction_22",
							"fi-bcm-formplugin", new Object[] {});
					}
				}
			}
		}
		return "";
	}

	/**
	 * 检查节点是否允许粘贴
	 */
	public String checkPasteOperation(Long memberId, String[] pks) {

		// memberId is the paste target and pks holds the ids being pasted. A missing target
		// returns an empty string.
		boolean isOrg = "bcm_entitymembertree".equals(entityid);
		String selectFields = "number,storagetype,parent,issysmember,level,longnumber" + (isOrg ? ", cslscheme" : "");
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] { filter };
		DynamicObject member = QueryServiceHelper.queryOne(entityid, selectFields, filters);
		if (null == member) {
			return "";
		}
		int storagetype = member.getInt("storagetype");
		long issysmember = member.getInt("issysmember");

		String parentid = member.getString("parent");
		long level = member.getInt("level");
		String longnumber = member.getString("longnumber");
		if (longnumber.contains("!IFRS!")) {
			return "";
		}
		// Only a target whose level is not 1 goes through the structural checks; a level-1 target
		// goes straight to the share-loop check at the end.
		if (level != 1) {
			if (issysmember == 1L) {
				// A system target is refused unless its long number starts with the RPTItem
				// account branch or the ICOEntity branch of InternalCompany.
				if (!(longnumber.startsWith("Account!RPTItem") || longnumber.startsWith("InternalCompany!ICTotal!ICOEntity"))) {
					return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将任何成员粘贴到预置成员下。", "DimemberBaseAction_15",
						"fi-bcm-formplugin", new Object[] {});
				}
			}
			if (storagetype == 3) {
				return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将任何成员粘贴到共享成员下。", "DimemberBaseAction_16",
					"fi-bcm-formplugin", new Object[] {});
			}

			boolean containStorageMember = false;
			boolean containSelectedid = false;
			boolean isparentToChrild = false;
			Long orgCslSchemeId = null;
			// Pasted ids are resolved through the member cache for entityid and modelNum, so
			// modelNum must have been set by the five-argument constructor.
			Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(entityid, modelNum);
			for (int i = 0; i < pks.length; i++) {
				IDNumberTreeNode dysubTree = allNodeFromCache.get(Long.parseLong(pks[i]));
				// The consolidation scheme of the first pasted node stands for all of them in the
				// cross-view check below.
				if (isOrg && orgCslSchemeId == null) {
					orgCslSchemeId = (Long) dysubTree.getProperty("cslscheme.id");
				}
				if (pks[i].trim().equals(memberId.toString()) && !"3".equals(dysubTree.getStorageType().getOIndex())) {
					containSelectedid = true;
					if (containStorageMember) {
						break;
					}
				}
				// containStorageMember is set when a pasted share member has the target's number
				// and the target's storagetype is "2". The loop stops early once both flags are
				// set, because either one already refuses the paste.
				if ("3".equals(dysubTree.getStorageType().getOIndex())) {
					if (dysubTree.getNumber().equals(member.getString("number")) && "2".equals(member.getString("storagetype"))) {
						containStorageMember = true;
					}
					if (containSelectedid) {
						break;
					}
				}
				// Appending "!" makes the prefix match whole segments only. A target A!B!C lies
				// under a pasted A!B, but a target A!BC!D does not.
				if (pks[i].equals(parentid) || longnumber.startsWith(dysubTree.getLongNumber() + "!")) {
					isparentToChrild = true;
				}

			}
			// isparentToChrild is set when a pasted id is the target's parent or a higher ancestor, and
			// containSelectedid when the target itself is among the pasted ids and is not a share
			// member.
			if (isparentToChrild || containSelectedid) {
				return ResManager.loadKDString("不可粘贴到自身成员及其下级成员下。", "DimemberBaseAction_17", "fi-bcm-formplugin", new Object[] {});
			}

			if (containStorageMember || containSelectedid) {
				return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将包含共享成员的成员粘贴到其对应的基本成员下。", "DimemberBaseAction_18",
					"fi-bcm-formplugin", new Object[] {});
			}

			if (isOrg) {
				// 验证成员是否被设置为控股组织
				QFilter qf = new QFilter("ctrlorg", "=", LongUtil.toLong(memberId));
				DynamicObjectCollection dys = QueryServiceHelper.query(entityid, "id", new QFilter[] { qf });
				if (dys != null && !dys.isEmpty()) {
					return ResManager.loadKDString("该组织被设置为控股组织，不能再被剪切粘贴。", "DimemberBaseAction_19", "fi-bcm-formplugin", new Object[] {});
				}
				// Compares the first pasted node's scheme with the target's cslscheme.
				if (orgCslSchemeId != null && !orgCslSchemeId.equals(member.get("cslscheme"))) {
					return ResManager.loadKDString("不能跨组织视图进行粘贴。", "DimemberBaseAction_20", "fi-bcm-formplugin", new Object[] {});
				}
			}
		}
		// 粘贴的成员不可与目标成员下的共享成员相互共享或循环共享
		List<Long> list = getShareMemberId(memberId);
		// list holds the target id plus the source ids of the share members under it, and any
		// pasted id found in it refuses the paste. For example, target 100 with share child 201
		// copied from 50 gives list [100, 50]; pasting {"50","7"} leaves {50}, so the paste fails.
		Set<Long> ids = Arrays.stream(pks).map(x -> ConvertUtil.convertStrToLong(x)).collect(Collectors.toSet());
		ids.retainAll(list);
		if (!ids.isEmpty()) {
			return ResManager.loadKDString("存在相互共享或循环共享，粘贴不成功。", "DimemberBaseAction_21", "fi-bcm-formplugin", new Object[] {});
		}

		return "";
	}

	/**
	 * 查询源结构中，目标节点下的共享成员以及共享到的成员
	 * 
	 * @param nodeId
	 *            目标节点
	 * 
	 * @return 目标节点及其下共享成员对应的源成员id
	 */
	private List<Long> getShareMemberId(Long nodeId) {
		// 过滤共享成员
		QFilter filter = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
		// 父节点为目标节点
		QFilter filter1 = new QFilter("parent", "=", nodeId);
		QFilter[] filters = new QFilter[] { filter, filter1 };

		// Only share rows whose parent is nodeId are fetched. Each row is flattened into a map of
		// id, parent and copyfrom.id for the walk below.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityid, "id,parent,copyfrom.id", filters, null);

		List<Map<String, Long>> treeList = new ArrayList<>(10);
		for (DynamicObject dc : dcs) {
			Map<String, Long> map = new HashMap<>(16);
			map.put("id", dc.getLong("id"));
			map.put("parent", dc.getLong("parent"));
			map.put("copyfrom", dc.getLong("copyfrom.id"));
			treeList.add(map);
		}

		List<Long> allnodelist = new ArrayList<>(16);
		// nodeId is added first, so the result always contains the target itself.
		allnodelist.add(nodeId);
		return queryAllChildNodeList2(nodeId, treeList, allnodelist);
	}

	/**
	 * 查询源结构中，共享成员以及共享到的成员
	 * 
	 * @param nodeid
	 *            共享成员
	 * @param treeList
	 *            被复制源结构
	 * @param allnodelist
	 *            返回集合
	 * @return 共享成员以及共享到的成员
	 */
	private List<Long> queryAllChildNodeList2(Long nodeid, List<Map<String, Long>> treeList, List<Long> allnodelist) {
		// Depth-first: for each row whose parent equals nodeid, its copyfrom id is appended and
		// its own id becomes the next parent. The rows come only from the query in
		// getShareMemberId, and equals compares the boxed Long values.
		for (Map<String, Long> m : treeList) {
			if (m.get("parent").equals(nodeid)) {
				// 记录共享成员对应的源成员
				allnodelist.add(m.get("copyfrom"));
				// 递归遍历
				queryAllChildNodeList2(m.get("id"), treeList, allnodelist);
			}
		}
		return allnodelist;
	}

	/**
	 * The base rule allows every import and uses the same empty-string-means-allowed code as the
	 * other checks.
	 */
	public String checkImpOperation(String memberId) {
		return "";
	}

}
