package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.linkdata.VisibleScopeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.tree.datatrace.DataTraceSchemeTreeBuilder;
import kd.fi.bcm.formplugin.tree.datatrace.DataTraceSchemeTreeNode;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.lang.StringUtils;

/**
 * Form plugin for data tracing. The left tree lists the model's trace schemes. The sheet puts the
 * entity, process and currency triple on one axis and the other dimensions on the other;
 * isOpposite() decides which axis holds the triple.
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {
    /**
     * 特有维度：单位、流程、币别
     */
    private static final Set<String> SPECIAL_DIM = new HashSet<>(
            Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(), DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.CURRENCY.getNumber()));
    /**
     * 流程转换的map
     */
    private static final Map<String, String> TRANSFER_PROCESS_1 = MapInitHelper.ofMap("SADJ","ADJ","SCADJ","CADJ","SCCADJ","CCADJ",
        "SEJE","EJE","SRPT","Rpt");

    /**
     * 左侧方案树初始化
     */
    private void initLeftTree() {
        QFilter modelQf = new QFilter("model", "=", getModelId());
        DynamicObjectCollection doc;

        // Model admins get every scheme of the model with no creator, scope or permission filter.
        if (MemberPermHelper.isModelAdmin(getModelId())) {
            doc = QueryServiceHelper.query("bcm_datatracescheme",
                    "id,number,name,isdefault,creator,createtime", new QFilter[]{modelQf}, "seqnum");
        } else {
            QFilter scopeQf = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
            scopeQf.or("visiblescope", "=", VisibleScopeEnum.EVERY_ONE.getScopeType());
            // 当前用户既不是创建者、也不是管理员、也没有查看权限，则不显示。
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_datatracescheme",String.valueOf(getModelId()),String.valueOf(getUserId()));
            // permissionMap.get returns a live view of the Guava multimap, so addAll also stores
            // the class "3" ids under key "2". A missing key gives an empty list, not null.
            List<Long> hasPermIds = permissionMap.get("2");
            hasPermIds.addAll(permissionMap.get("3"));
            scopeQf.or("id", "in", hasPermIds);

            QFilter preSchemeQf = new QFilter("number", "=", "preScheme");

            doc = QueryServiceHelper.query("bcm_datatracescheme",
                    "id,number,name,isdefault,creator,createtime",
                    new QFilter[]{modelQf, scopeQf.or(preSchemeQf)},
                    "seqnum");
        }

        AbstractTreeNode root = DataTraceSchemeTreeBuilder.buildSchemeTree(doc);
        TreeView tree = getControl("schemetree");
        // Clear the old nodes first so that a reload does not append to the previous tree.
        tree.deleteAllNodes();
        buildLeftTree(root);
    }

    /**
     * 构建左侧树菜单节点
     */
    private void buildLeftTree(AbstractTreeNode root) {
        // 左侧树控件
        TreeView tree = getControl("schemetree");
        // A root with no children list leaves the tree empty and focuses no node.
        if (root != null && root.getChildren() != null) {
            TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(root);
            TreeNode nodeRoot = treeModel.buildEntryTree(tree);

            // Expand every node so the whole scheme list shows at once.
            nodeRoot.iterate(0, v -> v.setIsOpened(true));
            cacheNodeSeqAndSetIcon(nodeRoot, root);
            // 优先从树缓存获取默认节点的ID
            String focusNodeId = getPageCache().get("treeFocusNodeId");

            // 缓存不存在或缓存节点在树中不存在时重置
            if (StringUtils.isEmpty(focusNodeId) || nodeRoot.getTreeNode(focusNodeId, 999) == null) {
                // Used when the cached id is missing or no longer in the tree, for example after
                // the scheme was deleted. The preset scheme is the fallback, and the loop keeps
                // going. The first non-preset default scheme wins and stops the loop. If neither
                // is found, the stale or empty id stays as it was.
                for (Object c : root.getChildren()) {
                    DataTraceSchemeTreeNode child = (DataTraceSchemeTreeNode) c;
                    // 预置方案作为候选焦点节点
                    if ("preScheme".equals(child.getNumber())) {
                        focusNodeId = child.getId();
                        continue;
                    }
                    // 有默认节点设置为默认节点
                    if (child.isDefault() && !"preScheme".equals(child.getNumber())) {
                        focusNodeId = child.getId();
                        break;
                    }
                }

                // Cache the choice so the next rebuild keeps the same focus.
                getPageCache().put("treeFocusNodeId", focusNodeId);
            }

            TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);
            tree.focusNode(node);
        }
    }

    /**
     * 缓存节点顺序并设置默认图标
     */
    private void cacheNodeSeqAndSetIcon(TreeNode treeNode, AbstractTreeNode bcmTreeNode) {
        // The children list is taken to be non-null here; buildLeftTree checks for null before
        // calling.
        if (!bcmTreeNode.getChildren().isEmpty()) {
            LinkedList<String> nodeSeqList = new LinkedList<>();
            boolean hasDefault = false;

            for (int i = 0; i < bcmTreeNode.getChildren().size(); i++) {
                DataTraceSchemeTreeNode childNode = (DataTraceSchemeTreeNode) bcmTreeNode.getChildren().get(i);
                // The order follows the query's seqnum order. It is serialized to
                // "schemeSortCache" below.
                nodeSeqList.add(childNode.getId());

                if (childNode.isDefault() && !"preScheme".equals(childNode.getNumber())) {
                    TreeNode defaultNode = treeNode.getTreeNode(childNode.getId());
                    defaultNode.setIcon("kdfont kdfont-shoucangxuanzhong");
                    hasDefault = true;
                } else {
                    TreeNode node = treeNode.getTreeNode(childNode.getId());
                    node.setIcon("kdfont kdfont-shoucang");
                }
            }

            // 没有默认方案时，第一项显示默认图标
            if (!hasDefault && !treeNode.getChildren().isEmpty()) {
                // Only the icon changes here. The focus is chosen separately in buildLeftTree.
                treeNode.getChildren().get(0).setIcon("kdfont kdfont-shoucangxuanzhong");
            }

            getView().getPageCache().put("schemeSortCache", ObjectSerialUtil.toByteSerialized(nodeSeqList));
        }
    }

    /**
     * 初始化数据查询对象，设置过滤
     */
    private SelectCommandInfo getInitSelectCommandInfo(Sheet sheet, List<String> rowDims, List<String> colDims, List<List<String>> rows, List<List<String>> cols) {
        // Row dimensions come first, then column dimensions. getExistDataMap reads the result keys
        // by position in this same order.
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[]{ FacTabFieldDefEnum.FIELD_MONEY.getField() });
        // 加入页面过滤
        addPageFilter(queryInfo);
        // One member set per dimension, merged across rows and columns so each dimension gets a
        // single filter.
        Map<String, Set<String>> listMap = new HashMap<>(16);
        getFilterList(rowDims, rows, listMap);
        getFilterList(colDims, cols, listMap);
        listMap.forEach((key, val) -> queryInfo.addFilter(key, val.toArray(new String[0])));
        return queryInfo;
    }

    /**
     * 获取过滤列表
     */
    private void getFilterList(List<String> dims, List<List<String>> data, Map<String, Set<String>> listMap) {
        // 如果有单位维度，获取对应的下级
        if (dims.contains(DimEntityNumEnum.ENTITY.getNumber())) {
            // Each entry is read as entity, process, currency at indexes 0 to 2, the order
            // getRowAdnColDims uses for that axis.
            for (List<String> list : data) {
                String entity = list.get(0);
                String process = list.get(1);
                String currency = list.get(2);
                listMap.putIfAbsent(DimEntityNumEnum.ENTITY.getNumber(), new HashSet<>(10));
                listMap.putIfAbsent(DimEntityNumEnum.PROCESS.getNumber(), new HashSet<>(10));
                listMap.putIfAbsent(DimEntityNumEnum.CURRENCY.getNumber(), new HashSet<>(10));
                Set<String> entitySet = listMap.get(DimEntityNumEnum.ENTITY.getNumber());
                IDNumberTreeNode par = MemberReader.findEntityMemberByNum(getModelNumber(), entity);
                // When the row's entity number equals the org passed in as "orgId", that node is
                // used instead of the node found by number. Other entities keep the lookup by
                // number.
                Long orgId = (Long) getView().getFormShowParameter().getCustomParam("orgId");
                if (orgId != null && entity.equals(MemberReader.findEntityMemberById(getModelId(), orgId).getNumber())) {
                    par = MemberReader.findEntityMemberById(getModelId(), orgId);
                }
                entitySet.add(par.getNumber());
                // The parent_son number is added too, because data for related processes is keyed
                // by it (see checkExistEntityData).
                entitySet.add(par.getParent_SonNumber());
                Set<String> processSet = listMap.get(DimEntityNumEnum.PROCESS.getNumber());
                processSet.add(switchProcess(process));
                Set<String> currencySet = listMap.get(DimEntityNumEnum.CURRENCY.getNumber());
                currencySet.add(currency);

                // Also query the entities, processes and currencies one trace level below, so
                // their data is on hand for the expand check.
                List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(getDataTraceNode(par), process, currency);

                for (List<DataTraceNode> treeNodes : nextLevel) {
                    DataTraceNode entityNode = treeNodes.get(0);
                    DataTraceNode processNode = treeNodes.get(1);
                    DataTraceNode currencyNode = treeNodes.get(2);
                    entitySet.add(entityNode.getNumber());
                    entitySet.add(entityNode.getParentSonNum());
                    processSet.add(switchProcess(processNode.getNumber()));
                    currencySet.add(currencyNode.getNumber());
                }
            }
        } else {
            // Other dimensions: the member plus its direct children that are not SKIP. Only one
            // level down is added.
            for (List<String> da : data) {
                for (int i = 0; i < dims.size(); i++) {
                    String rowDim = dims.get(i);
                    String number = da.get(i);
                    listMap.putIfAbsent(rowDim, new HashSet<>(16));
                    listMap.get(rowDim).add(number);
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), rowDim, number);
                    if (!node.isLeaf()) {
                        node.getChildren().forEach(child -> {
                            if (!AggOprtEnum.SKIP.name.equals(child.getAggOprt())) {
                                listMap.get(rowDim).add(child.getNumber());
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
     * 构建行列表头
     */
    private void buildRowAndColHeader(List<String> rowDims, List<String> colDims, List<List<String>> rows, List<List<String>> cols,
                                      List<Map<String, Object>> rowColValues) {
        Sheet sheet = getEffectiveSheet();
        String modelNum = MemberReader.findModelNumberById(getModelId());
        // Column headers fill the top colDims.size() rows and row headers fill the left
        // rowDims.size() columns. Example: 2 row dims and 3 col dims means the first row header is
        // at row 3 and the first column header is at column 2.
        int colStartIndex = rowDims.size();
        Header colHeader = sheet.getColHeader();
        colHeader.setDimNums(colDims);
        int rowStartIndex = colDims.size();
        Header rowHeader = sheet.getRowHeader();
        rowHeader.setDimNums(rowDims);
        boolean opposite = isOpposite();
        boolean isfilter = (boolean) getModel().getValue("iscontainson");
        getPageCache().put("iscontainson", String.valueOf(isfilter));
        Map<String, Object> result = new HashMap<>(16);
        // With "iscontainson" checked there is no OLAP query and result stays empty. Entity cells
        // are then marked by isUnfold alone.
        if (!isfilter) {
            SelectCommandInfo queryInfo = getInitSelectCommandInfo(sheet, rowDims, colDims, rows , cols);
            result = OlapServiceHelper.queryData(queryInfo, modelNum);
        }

        List<HeadObject> entityHeadObject = new ArrayList<>(10);
        Long orgId = (Long) getView().getFormShowParameter().getCustomParam("orgId");
        for (List<String> row : rows) {
            HeadObject headObject = rowHeader.get(rowStartIndex, true);
            for (int i = 0; i < row.size(); i++) {
                Cell cell = sheet.getCell(rowStartIndex, i);
                String dim = rowDims.get(i);
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, row.get(i));
                String value = node.getNumber() + "|" + node.getName();
                // 非特有维度的非叶子成员标记为可展开
                if (!SPECIAL_DIM.contains(dim) && !node.isLeaf()) {
                    value = "+  " + value;
                } else if (dim.equals(DimEntityNumEnum.PROCESS.getNumber()) || dim.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
                    value = "    " + value;
                }

                if (dim.equals(SysDimensionEnum.Entity.getNumber()) && orgId != null) {
                    IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(getModelId(), orgId);
                    if (treeNode.getNumber().equals(node.getNumber())) {
                        node = treeNode;
                    }
                }
                Map<String, Object> userObjects = MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap());
                userObjects.forEach(cell::setUserObject);
                // 给表头添加数据
                userObjects.put("msv", value);
                headObject.addMember(node.getDimNumber(), userObjects);
                cell.setValue(value);
                // 给前台更新的数据
                rowColValues.add(packedUpdateCellMap(rowStartIndex, i, value));

                // 处理单位维度
                if (i == 0 && opposite) {
                    // The entity is dimension 0 of its axis, so exactly one head object is
                    // collected per row or column. The final loop relies on this index order.
                    entityHeadObject.add(headObject);
                }
            }
            rowStartIndex++;
        }
        for (List<String> col : cols) {
            HeadObject headObject = colHeader.get(colStartIndex, true);
            for (int i = 0; i < col.size(); i++) {
                Cell cell = sheet.getCell(i, colStartIndex);
                String dim = colDims.get(i);
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, col.get(i));
                String value = node.getNumber() + "|" + node.getName();

                // 非特有维度的非叶子成员标记为可展开
                if (!SPECIAL_DIM.contains(dim) && !node.isLeaf()) {
                    value = "+  " + value;
                } else if (dim.equals(DimEntityNumEnum.PROCESS.getNumber()) || dim.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
                    value = "    " + value;
                }
                if (dim.equals(SysDimensionEnum.Entity.getNumber()) && orgId != null) {
                    IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(getModelId(), orgId);
                    if (treeNode.getNumber().equals(node.getNumber())) {
                        node = treeNode;
                    }
                }
                Map<String, Object> userObjects = MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap());
                userObjects.forEach(cell::setUserObject);
                // 给表头添加数据
                userObjects.put("msv", value);
                headObject.addMember(node.getDimNumber(), userObjects);
                cell.setValue(value);
                // 给前台更新的数据
                rowColValues.add(packedUpdateCellMap(i, colStartIndex, value));

                // 处理单位维度
                if (i == 0 && !opposite) {
                    entityHeadObject.add(headObject);
                }
            }
            colStartIndex++;
        }

        List<List<String>> list = opposite ? rows : cols;
        List<String> dims = opposite ? rowDims : colDims;


        // i walks the entity axis in the same order as entityHeadObject. The entity cell is its
        // first cell: column 0 when the triple is on rows, row 0 when it is on columns.
        for (int i = 0; i < list.size(); i++) {
            List<String> dim = list.get(i);
            // 这边的顺序是entity、process、currency
            String entity = dim.get(0);
            String process = dim.get(1);
            String currency = dim.get(2);
            boolean canUnfold = isUnfold(entity, process, currency);
            int row = opposite ? colDims.size() : 0;
            int col = opposite ? 0 : rowDims.size();
            Cell cell;
            if (opposite) {
                cell = sheet.getCell(row + i, col);
            } else {
                cell = sheet.getCell(row, col + i);
            }

            String newValue = cell.getValue() == null ? "" : cell.getValue().toString();
            IDNumberTreeNode par = MemberReader.findEntityMemberByNum(getModelNumber(), entity);
            if (orgId != null && entity.equals(MemberReader.findEntityMemberById(getModelId(), orgId).getNumber())) {
                par = MemberReader.findEntityMemberById(getModelId(), orgId);
            }
            // 含子时不校验数据，否则需下级存在数据，且可展开时才标记为可展开
            if (isfilter || checkExistEntityData(result, par, process, currency, opposite)) {
                if (canUnfold) {
                    newValue = "+  " + cell.getValue();
                } else {
                    newValue = "    " + newValue;
                }
            } else {
                newValue = "    " + newValue;
            }
            HeadObject tempHeader = entityHeadObject.get(i);
            tempHeader.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber()).put("msv",newValue);

            cell.setValue(newValue);
            rowColValues.add(packedUpdateCellMap(row, col, newValue));
        }
    }

    /**
     * 是否存在下级关联实体数据
     */
    private boolean checkExistEntityData(Map<String, Object> result, IDNumberTreeNode entity, String process, String currency, boolean isRow) {
        List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(getDataTraceNode(entity), process, currency);
        if (nextLevel.isEmpty()) {
            return false;
        }

        boolean exist = false;
        // 收集所有行或者列的key
        Set<String> rowKeys = getAllRowKey(result, isRow);

        for (List<DataTraceNode> idNumberTreeNodes : nextLevel) {
            DataTraceNode entityNode = idNumberTreeNodes.get(0);
            DataTraceNode processNode = idNumberTreeNodes.get(1);
            DataTraceNode currencyNode = idNumberTreeNodes.get(2);
            StringJoiner joiner = new StringJoiner("|");
            // Related processes store data under the entity's parent_son number, not its own
            // number.
            if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                joiner.add(entityNode.getParentSonNum());
            } else {
                joiner.add(entityNode.getNumber());
            }
            joiner.add(switchProcess(processNode.getNumber()));
            joiner.add(currencyNode.getNumber());
            if (rowKeys.contains(joiner.toString())) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    /**
     * 获取行或者列对应的key集合
     */
    private Set<String> getAllRowKey(Map<String, Object> result, boolean isRow) {
        // The set is cached per thread under a fixed key. Within one cache scope the first call's
        // result and isRow are reused, and later arguments are ignored.
        return (Set<String>) ThreadCache.get("getAllRowKey", () -> {
            Set<String> set = new HashSet<>(16);
            for (String key : result.keySet()) {
                String[] splits = key.split("\\|");
                // Example: for key "E1|EIRpt|CNY|A100", rows take indexes 0 to 2, giving
                // "E1|EIRpt|CNY". Columns take the last three parts. Keys with only three parts
                // are skipped.
                int[] indexArr = isRow ? new int[] { 0, 1, 2 } : new int[] { splits.length - 3, splits.length - 2, splits.length - 1 };
                // 除单位、流程、币别外还有其他维度取值时才收集
                if (splits.length > 3) {
                    StringJoiner joiner = new StringJoiner("|");
                    for (int index : indexArr) {
                        joiner.add(splits[index]);
                    }
                    set.add(joiner.toString());
                }
            }
            return set;
        });
    }

    /**
     * 获取当前查询出来的维度的所有值
     */
    private Map<String, Set<String>> getExistDataMap(List<String> rowDims, List<String> colDims, Map<String, Object> result) {
        // Cached per thread under a fixed key, like getAllRowKey, so the first call's arguments
        // decide the map.
        return (Map<String, Set<String>>) ThreadCache.get("getExistDataMap", () -> {
            Map<String, Set<String>> existDataMap = new HashMap<>(16);
            List<String> rowColDimNumberList = new ArrayList<>(rowDims);
            rowColDimNumberList.addAll(colDims);
            result.forEach((k, v) -> {
                String[] splits = k.split("\\|");
                for(int i = 0;i < rowColDimNumberList.size();i++) {
                    String dimNum = rowColDimNumberList.get(i);
                    Set<String> members = existDataMap.computeIfAbsent(dimNum, e -> new HashSet<>(10));
                    members.add(splits[i]);
                    // 单位补充父子编码中的子编码，IRpt、RAdj补充对应的流程
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNum) && splits[i].contains("_")) {
                        // For "P_C", the part after the first "_" ("C") is also recorded.
                        members.add(splits[i].split("_")[1]);
                    } else if (SysDimensionEnum.Process.getNumber().equals(dimNum)) {
                        if ("IRpt".equals(splits[i])) {
                            members.add("EIRpt");
                        } else if ("RAdj".equals(splits[i])) {
                            members.add("ERAdj");
                        }
                    }
                }
            });
            // 无数据时各维度给空集合
            if (existDataMap.isEmpty()) {
                for (String dim : rowColDimNumberList) {
                    existDataMap.put(dim, new HashSet<>(2));
                }
            }
            return existDataMap;
        });
    }

    /**
     * 判断是否可以展开
     */
    private boolean isUnfold(String entity, String process, String currency) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNum, entity);
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
        // 叶子流程一般不可展开，EIRpt在合并实体且币别一致时按合并数据来源判断
        if (processNode.isLeaf()
                && (!processNode.getNumber().equals("IRpt") && !TRANSFER_PROCESS_1.containsKey(processNode.getNumber()) || entityNode.isLeaf())
                && (!processNode.getNumber().equals("IRpt") || entityNode.getCurrency().equals(currency))) {
            // EIRpt on a non-leaf entity whose currency matches can be expanded unless the merge
            // data source for the page's scenario, year and period is CSTE.
            if (processNode.getNumber().equals("EIRpt") && !entityNode.isLeaf() && entityNode.getCurrency().equals(currency)) {
                return MergeDataSourceEnum.CSTE != MergeControlHelper.getMergeSource(getModelId(),
                        getPageDimId(SysDimensionEnum.Scenario.getNumber()), getPageDimId(SysDimensionEnum.Year.getNumber()),
                        getPageDimId(SysDimensionEnum.Period.getNumber()), entityNode.getId());
            }
            // Any other leaf process cannot be expanded.
            return false;
        }

        // Reached when the process is not a leaf. Also reached when IRpt or a key of
        // TRANSFER_PROCESS_1 meets a non-leaf entity, as long as IRpt's currency differs from the
        // entity's currency.
        return true;
    }

    /**
     * 获取行和列对应的维度配置
     */
    private List<String> getRowAdnColDims(boolean isRow) {
        List<String> dims = new ArrayList<>(10);
        // 这边相互取反，如果是行需要采用列的配置，如果是列需要采用行的配置
        if (isRow && !isOpposite() || !isRow && isOpposite()) {
            String modelNum = MemberReader.findModelNumberById(getModelId());
            Collection<String> allDims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values();
            // 排除页面维度和隐藏维度
            Map<String, JSONObject> pageAndHideDimMap = getPageAndHideDimMap();
            for (String dim : allDims) {
                if (!dim.equals(DimEntityNumEnum.PROCESS.getNumber()) && !dim.equals(DimEntityNumEnum.CURRENCY.getNumber())
                        && !dim.equals(DimEntityNumEnum.ENTITY.getNumber()) && !pageAndHideDimMap.containsKey(dim)) {
                    dims.add(dim);
                }
            }
        } else {
            // The fixed order entity, process, currency is what getFilterList and
            // buildRowAndColHeader read by index.
            dims.addAll(Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(), DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.CURRENCY.getNumber()));
        }
        return dims;
    }

}
