/*
 * Builds data for report list pages: trees of catalog and template nodes for the platform TreeNode
 * control, row queries that feed those trees, a QFilter built from a JSON condition array, and the
 * show parameters of the modal flow-step selection form. getTreeList turns query rows into flat
 * maps whose "parentid" is "0" for top-level rows. getTree groups those maps by parent id and
 * builds nodes recursively, starting from the first row under "0". The two getTemplateTree
 * overloads recurse over catalogs and attach template leaves under each catalog.
 */
package kd.fi.bcm.formplugin.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.formplugin.report.context.ReportListContext;

/**
 * report list 页面数据加载通用工具类
 *
 */
public class ReportListUtil {
	/**
	 * 流程定制化表单
	 */
	public final static String ITEM_STAGEOP = "stageop";
	
	/**
	 * 获取类别树
	 * @param rootNodeList
	 * @param showType 节点显示方式
	 * @param isAllOpen
	 * @return
	 */
	public static TreeNode getTree(List<Map<String, String>> rootNodeList, String showType, boolean isAllOpen) {
		// Empty input yields a blank node rather than null.
		if (rootNodeList.isEmpty()) return new TreeNode();
		// Grouping by parent id lets createNode find a node's children with one lookup; within
		// each group, rows keep their input order.
		Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
		List<Map<String, String>> list;
		for (Map<String, String> node : rootNodeList) {
			String parentId = node.get("parentid");
			list = nodeMap.get(parentId);
			if (list == null) {
				list = new ArrayList<>();
				nodeMap.put(parentId, list);
			}
			list.add(node);
		}
		// root node's parent id is zero
		Map<String, String> rootNode = null;
		// Only the first row whose parent id is "0" is used as the root; nodes are built only from
		// it and its descendants.
		if (nodeMap.get("0") != null)
			rootNode = nodeMap.get("0").get(0);
		if (rootNode == null)
			return new TreeNode();
		TreeNode node = createNode(rootNode, null, nodeMap, showType, isAllOpen);
		return node;
	}

	/**
	 * Builds one node, links it to parentNode when one is given, and then recurses depth-first
	 * into the rows grouped under this node's id.
	 */
	private static TreeNode createNode(Map<String, String> map, TreeNode parentNode,
			Map<String, List<Map<String, String>>> nodeMap, String showType, boolean isOpen) {
		String id = map.get("id");
		String name = map.get("name");
		String currencyName = map.get("currencyName");
		String number = map.get("number");
		String parentId = map.get("parentid");

		String formatName = formatDisplayName(showType, name, number, currencyName);

		TreeNode curNode = new TreeNode();
		curNode.setId(id);
		curNode.setData(map.get("number"));
		curNode.setText(formatName);
		List<Map<String, String>> list = nodeMap.get(id);
		// Every node in the tree gets the same opened state.
		curNode.setIsOpened(isOpen);
		if (parentNode != null) {
			curNode.setParentid(parentId);
			parentNode.addChild(curNode);
		}
		if (list != null) {
			for (Map<String, String> dnm : list) {
				createNode(dnm, curNode, nodeMap, showType, isOpen);
			}
			// Once its children are built, a node with children gets its direct child count
			// appended; for example, "Assets" with three child rows becomes "Assets(3)". Leaf
			// nodes keep their plain text.
			curNode.setText(curNode.getText() + "(" + curNode.getChildren().size() + ")");
		}
		return curNode;
	}
	
	/**
	 * 单元格数据显示名称格式化
	 * @param showType
	 * @param name
	 * @param number
	 * @param currencyName
	 * @return
	 */
	private static String formatDisplayName(String showType, String name, String number, String currencyName) {
		String formatName = name;
		// A null or empty showType falls back to "2". Under "2", name "Cash" with currency "CNY"
		// gives "Cash CNY". Under "4", a row without a currency gives just the name, with no
		// number. Any other value keeps the plain name.
		showType = StringUtils.isEmpty(showType) ? "2" : showType;
		// 名称 币种
		switch (showType) {
			case "2":
				formatName = StringUtils.isNotEmpty(currencyName) ? name + " " + currencyName : name;
				break;
			case "3":
				// 编码 名称
				formatName = number + " " + name;
				break;
			case "4":
				// 编码 名称 币种
				formatName = StringUtils.isNotEmpty(currencyName) ? number + " " + name + " " + currencyName :name;
				break;
			default:
				break;
		}
		return formatName;
	}
	/**
	 * 构造树数据
	 * @param colls
	 * @return
	 */
	public static List<Map<String, String>> getTreeList(DynamicObjectCollection colls) {
		List<Map<String, String>> list = new ArrayList<>();
		if (colls.size() == 0) {
			return list;
		}

		for (int i = 0; i < colls.size(); i++) {
			DynamicObject row = (DynamicObject) colls.get(i);
			Map<String, String> map = new HashMap<>();
			map.put("id", row.getString("id"));
			map.put("name", row.getString("name"));
			map.put("number", row.getString("number"));
			// 非必输项
			map.put("currencyName", row.getString("currency.name"));
			// The parent column may come back as a referenced object or as a raw id. A null parent
			// is stored as "0", which getTree treats as the top level.
			Object obj = row.get("parent");
			if (obj == null) {
				map.put("parentid", "0");
			} else if (obj instanceof DynamicObject) {
				map.put("parentid", row.getString("parent.id"));
			} else {
				map.put("parentid", row.getString("parent"));
			}
			map.put("isleaf", row.getString("isleaf"));
			map.put("orgcode", row.getString("orgcode"));
			list.add(map);
		}

		return list;
	}

	public static DynamicObjectCollection getCollection(String entityName, QFilter[] filters, String orderBys) {

		return QueryServiceHelper.query(ReportListUtil.class.getName(), entityName,
				"id,name,number,parent,isleaf", filters, orderBys);
	}

	public static DynamicObjectCollection getOrgCollectionForShare(String entityName, String otherSelectFields,
			QFilter[] filters, String orderBys) {
		String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";
		if (StringUtils.isNotEmpty(otherSelectFields)) {
			// Extra fields are appended as a comma-separated suffix to the fixed field list.
			selectFields = selectFields + "," + otherSelectFields;
		}
		return QueryServiceHelper.query(ReportListUtil.class.getName(), entityName, selectFields,
				filters, orderBys);

	}
	
	/**
	 * For every catalog row whose parentid equals rootid, builds a catalog node under root and
	 * recurses with that catalog's id as the new rootid. Template rows whose templatecatalog
	 * matches a catalog id become that catalog's template nodes.
	 */
	public static TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList,
			DynamicObjectCollection templateColls,
			List<TreeNode> templateNodeList,
			String rootid,
			TreeNode root) {
		

		// On recursive calls, the template nodes collected for this catalog become its first
		// children, before any subcatalogs are appended.
		if(templateNodeList.size() != 0) {
			root.setChildren(templateNodeList);
		}
		
		// An empty catalog list returns a fresh blank node, not root.
		if(templatecatalogList.size() == 0) {
			return new TreeNode();
		}
		
		Iterator<Map<String, String>> iter = templatecatalogList.iterator();
		String fieldId = "";
		String fieldName = "";
		String parentid = "";
		while (iter.hasNext()) {
			Map<String, String> map = iter.next();
			fieldId = map.get("id");
			fieldName = map.get("name");
			parentid = map.get("parentid");
			if(parentid.equals(rootid)) {
				
				if(templateColls != null && templateColls.size() > 0) {
					// A new list is made for each matching catalog, so no two catalogs share
					// template nodes. When templateColls is null or empty, the list passed in is
					// reused as it is.
					templateNodeList = new ArrayList<>();
					Iterator<DynamicObject> templateIter = templateColls.iterator();
					while(templateIter.hasNext()) {
						DynamicObject templateObject = templateIter.next();
						
						if(templateObject.get("templatecatalog").toString().equals(fieldId)) {
							TreeNode templateNode = new TreeNode();						
							templateNode.setParentid(fieldId);
							templateNode.setId(templateObject.get("id").toString());
							// The version label appears only when the template type has a
							// versionnumber property; the value is printed with one decimal, so 2
							// becomes "V2.0".
							String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber")==null ?
									"":String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
							
							templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString() + "   " +  versionnumber);
							templateNode.setData(null);
							templateNodeList.add(templateNode);							
						}
					}
				}
				
				TreeNode entry = new TreeNode();
				entry.setParentid(parentid);
				entry.setId(fieldId);
				entry.setText(fieldName);
				entry.setData(map.get("number"));
				entry = getTemplateTree(templatecatalogList,templateColls, templateNodeList, fieldId, entry);
				List<TreeNode> children = root.getChildren();
				if (children == null) {
					children = new ArrayList<TreeNode>();
					root.setChildren(children);
				}
				// A catalog is added only when its children list was set, which happens when it
				// received template nodes or when at least one subcatalog matched it.
				if(entry.getChildren() != null) {
					children.add(entry);
				}
				entry.setIsOpened(true);				
			}							
		
		}
		return root;
	}
	
	/**
	 * Performs the same traversal over catalog query rows, reading id, name, parent and number
	 * from each row. Here template nodes carry only the template name, and every matching catalog
	 * is added whether or not it has children.
	 */
	public static TreeNode getTemplateTree(DynamicObjectCollection templatecatalogColls,
			DynamicObjectCollection templateColls,
			List<TreeNode> templateNodeList,
			String rootid,
			TreeNode root) {
		

		if(templateNodeList.size() != 0) {
			root.setChildren(templateNodeList);
		}
		
		if(templatecatalogColls.size() == 0) {
			return new TreeNode();
		}
		
		Iterator<DynamicObject> templatecatalogIter = templatecatalogColls.iterator();
		while (templatecatalogIter.hasNext()) {
			DynamicObject templatecatalog = templatecatalogIter.next();
			
			String fieldId = templatecatalog.getString("id");
			String fieldName = (String)templatecatalog.get("name");
			String parentid = templatecatalog.getString("parent");
			if(parentid.equals(rootid)) {
				
				if(templateColls != null && templateColls.size() > 0) {
					templateNodeList = new ArrayList<>();
					Iterator<DynamicObject> templateIter = templateColls.iterator();
					while(templateIter.hasNext()) {
						DynamicObject templateObject = templateIter.next();
						
						if(templateObject.get("templatecatalog").toString().equals(fieldId)) {
							TreeNode templateNode = new TreeNode();
							
							templateNode.setParentid(fieldId);
							templateNode.setId(templateObject.get("id").toString());
							templateNode.setText(templateObject.get("name").toString());
							
							templateNodeList.add(templateNode);							
						}
					}
				}
				
				TreeNode entry = new TreeNode();
				entry.setParentid(parentid);
				entry.setId(fieldId);
				entry.setText(fieldName);
				entry.setData(templatecatalog.getString("number"));
				entry = getTemplateTree(templatecatalogColls,templateColls, templateNodeList, fieldId, entry);
				List<TreeNode> children = root.getChildren();
				if (children == null) {
					children = new ArrayList<TreeNode>();
					root.setChildren(children);
				}
				children.add(entry);
				entry.setIsOpened(true);				
			}							
		
		}
		return root;
	}
	
	@SDKMark
	public static QFilter fromJsonArrayToQFilter(JSONArray jsonArray) {
		// A null array and an empty array both give null.
		QFilter filter = null;
		if (jsonArray == null) {
			return null;
		}
		for (Object o : jsonArray) {
			if (filter == null) {
				// Each element must be a JSONObject with "property", "cp" and "value" keys; each
				// later element is combined with the first filter through and.
				filter = new QFilter(((JSONObject) o).getString("property"), ((JSONObject) o).getString("cp"),
						((JSONObject) o).get("value"));
			} else {
				filter.and(new QFilter(((JSONObject) o).getString("property"), ((JSONObject) o).getString("cp"),
						((JSONObject) o).get("value")));
			}
		}
		return filter;
	}
	
	/**
	 *  选择流程定制化
	 * @param context
	 * @param opEnum
	 * @param isForce
	 * @return
	 */
	public static FormShowParameter getSelectStepFormParam(ReportListContext context, StageOpTypeEnum opEnum, boolean isForce) {
		Long modelId = context.modelId;
		Long sceneId = context.scenceId;
		Long yearId = context.yearId;
		Long periodId = context.periodId;
		boolean isShowStage = false;
		// The stage section is shown only when all four ids are set and the data lock plan lookup
		// returns a positive first value and a non-empty list.
		if (modelId != null && sceneId != null && yearId != null && periodId != null) {
			Pair<Long, List<Tuple<Long, String, String>>> dataLockPlanInfo = StageServiceHelper.getDataLockPlanInfo(modelId, sceneId, yearId, periodId);
			if (dataLockPlanInfo.p1 > 0 && !dataLockPlanInfo.p2.isEmpty()) {
				isShowStage = true;
			}
		}
		FormShowParameter param = new FormShowParameter();
        param.setCaption(opEnum.getText());
        param.setFormId("bcm_selectflowstep");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // 准备参数
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("sceneId", sceneId);
        param.setCustomParam("yearId", yearId);
        param.setCustomParam("periodId", periodId);
        param.setCustomParam("isShowStage", isShowStage);
        param.setCustomParam("stageaction", opEnum.getCode());
        StyleCss css = new StyleCss();
        css.setWidth("520");
        // The height grows by 200 when the stage section is shown: 655 versus 455 for approval and
        // 595 versus 395 otherwise. The width stays 520.
        if (opEnum == StageOpTypeEnum.APPR) {
        	css.setHeight(isShowStage ? "655" : "455");
        } else {
        	css.setHeight(isShowStage ? "595" : "395");
        }
        // forcecommit is set only when forcing; otherwise the parameter is absent rather than
        // false.
        if(isForce){
        	param.setCustomParam("forcecommit", true);
        }

        param.getOpenStyle().setInlineStyleCss(css);
        return param;
	}
	
}
