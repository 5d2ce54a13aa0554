/*
 * Lets a user pick Process dimension members for a data trace expand path from a tree and returns
 * the chosen member numbers to the calling form. On new data the tree is built from a query of
 * Process members, every node is opened, and only the members allowed for the incoming
 * expandProcess member stay enabled; then the members named in the incoming expandPath are checked
 * and listed. Each check or uncheck rebuilds the selected list and unchecks members that conflict
 * with the clicked one: its ancestors, its descendants and a fixed set chosen by its number. The
 * page cache entry checkedNumber is rewritten by the check, remove and remove-all handlers, and
 * the OK button returns it.
 */
package kd.fi.bcm.formplugin.linkdata;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;
import kd.fi.bcm.formplugin.tree.dimension.AbstractDimensionTreeNode;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * Form plugin for the member picker; treeNodeClick is also registered as the tree's check
 * listener, so it runs on each check and uncheck.
 */
public class DataTraceExpandPathPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener {

    //成员树
    private static final String MEMBER_TREE = "treeviewap";

    /**
     * Key of the selected-items list, whose items carry a member id as value and "number name" as
     * text.
     */
    private static final String F7_SELECTED = "f7selectedlistap";

    //确定
    private static final String BTN_OK = "btnok";

    /**
     * Page cache key holding the comma-joined numbers of the checked members, for example
     * "Rpt,ADJ", or an empty string when nothing is checked.
     */
    private static final String CACHE_CHECKED_NUMBER = "checkedNumber";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
        TreeView treeView = this.getView().getControl(MEMBER_TREE);
        // Checking or unchecking a node goes through the same handler as a click, so the exclusion
        // rules apply to both.
        treeView.addTreeNodeCheckListener(this::treeNodeClick);
        F7SelectedList f7SelectedList = this.getView().getControl(F7_SELECTED);
        f7SelectedList.addF7SelectedListRemoveListener(f7SelectedListRemoveEvent -> {
            // The param is the removed item's value, which is the member id set when the item was
            // added.
            Object param = f7SelectedListRemoveEvent.getParam();
            if (param != null) {
                treeView.uncheckNode(param.toString());
                // Read after the uncheck, so the removed member is no longer among these ids.
                List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
                if (checkedNodeIds.isEmpty()) {
                    this.getPageCache().put(CACHE_CHECKED_NUMBER, "");
                } else {
                    // Checked ids are matched against all Process members of the model; ids not
                    // found add no number, so the cache keeps only known members.
                    Collection<IDNumberTreeNode> allProcess = MemberReader.getAllNodeByDimNum("Process", MemberReader.findModelNumberById(getModelId()));
                    Map<String, IDNumberTreeNode> bpId2NodeMap = allProcess.stream().collect(Collectors.toMap(p -> String.valueOf(p.getId()), p -> p));
                    StringJoiner sj = new StringJoiner(",");
                    checkedNodeIds.forEach(n -> {
                        IDNumberTreeNode node = bpId2NodeMap.get(n);
                        if (node != null) {
                            sj.add(node.getNumber());
                        }
                    });
                    this.getView().getPageCache().put(CACHE_CHECKED_NUMBER, sj.toString());
                }
            }
        });
        f7SelectedList.addF7SelectedListRemoveAllListener(f7SelectedListRemoveEvent -> {
            // Every Process member id of the model is unchecked, not just the checked ones, so no
            // per-node state needs to be read first.
            List<String> nodeIds = MemberReader.getAllNodeByDimNum("Process", MemberReader.findModelNumberById(getModelId()))
                    .stream().map(p -> String.valueOf(p.getId())).collect(Collectors.toList());
            treeView.uncheckNodes(nodeIds);
            this.getPageCache().put(CACHE_CHECKED_NUMBER, "");
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built before the incoming selection is applied, so the ids checked in the
        // next step refer to nodes already on the view.
        buildLeftTree();
        initCheckedNodeAndF7SelectedList();
    }

    /**
     * 初始化选中节点和已选列表
     */
    private void initCheckedNodeAndF7SelectedList() {
        if (this.getView().getFormShowParameter().getCustomParam("expandPath") != null) {
            // expandPath is a comma-separated list of member numbers; numbers with no matching
            // non-shared member are skipped, so "Rpt,XYZ" checks and lists only Rpt when XYZ is
            // unknown.
            String expandPath = this.getView().getFormShowParameter().getCustomParam("expandPath").toString();
            TreeView treeView = this.getView().getControl(MEMBER_TREE);
            F7SelectedList f7SelectedList = this.getView().getControl(F7_SELECTED);
            // Shared members are filtered out so the number key points to the base member;
            // Collectors.toMap throws IllegalStateException if two remaining members had the same
            // number.
            Map<String, IDNumberTreeNode> bpNumber2NodeMap = MemberReader.getAllNodeByDimNum("Process", MemberReader.findModelNumberById(getModelId()))
                    .stream().filter(p -> !p.isShare()).collect(Collectors.toMap(IDNumberTreeNode::getNumber, p -> p));
            List<TreeNode> checkedNodeList = new ArrayList<>(10);
            List<ValueTextItem> listValue = new ArrayList<>(10);
            StringJoiner sj = new StringJoiner(",");
            Arrays.stream(expandPath.split(",")).forEach(p -> {
                IDNumberTreeNode node = bpNumber2NodeMap.get(p);
                if (node != null) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setId(String.valueOf(node.getId()));
                    checkedNodeList.add(treeNode);
                    ValueTextItem valueText = new ValueTextItem(String.valueOf(node.getId()), node.getNumber() + " " + node.getName());
                    listValue.add(valueText);
                    sj.add(node.getNumber());
                }
            });
            // These initial checks bypass the exclusion rules that treeNodeClick applies, so the
            // incoming list is shown exactly as given.
            treeView.checkNodes(checkedNodeList);
            f7SelectedList.addItems(listValue);
            this.getView().getPageCache().put(CACHE_CHECKED_NUMBER, sj.toString());
        }
    }

    /**
     * 加载左侧树形列表
     */
    private void buildLeftTree() {
        AbstractDimensionTreeNode root = initMemberTree();
        // With no children under the Process root nothing is bound to the tree view.
        if (root.getChildren() == null) {
            return;
        }
        TreeView tree = this.getView().getControl(MEMBER_TREE);
        TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<>(root);
        // buildEntryTree turns the dimension node model into the view's TreeNode structure, which
        // is then adjusted node by node below.
        TreeNode nodeRoot = treeModel.buildEntryTree(tree);
        String expandProcess = "";
        if (this.getView().getFormShowParameter().getCustomParam("expandProcess") != null) {
            expandProcess = this.getView().getFormShowParameter().getCustomParam("expandProcess").toString();
        }
        // With no expandProcess parameter the number is "", which falls to the default empty set,
        // so every node ends up disabled.
        Set<String> checkableIdSet = getCheckableIdSetByNumber(expandProcess);
        // Each node reached is opened and expanded; those whose id is outside the checkable set
        // are disabled, so only the allowed members can be checked.
        nodeRoot.iterate(999, v -> {
            v.setIsOpened(true);
            v.setExpend(true);
            if (!checkableIdSet.contains(v.getId())) {
                v.setDisabled(true);
            }
        });
    }

    /**
     * 初始化成员树
     */
    private AbstractDimensionTreeNode initMemberTree() {
        // The filters are ANDed: members of this model whose longnumber starts with
        // Process!CCTotal or Process!CT, or whose number is DIF, ordered by dseq so siblings keep
        // that order in the tree.
        DynamicObjectCollection process = QueryServiceHelper.query("bcm_processmembertree", "id,number,name,storagetype,parent",
                new QFilter[]{new QFilter("model", "=", Long.valueOf(getModelId())),
                        new QFilter("longnumber", "like", "Process!CCTotal%").or(new QFilter("longnumber", "like", "Process!CT%"))
                                .or(new QFilter("number", "=", "DIF"))},
                "dseq");
        // The root is the Process dimension member itself; it is not in the query result, and its
        // id is the parent id of the top-level rows.
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(getModelId()), "Process");
        AbstractDimensionTreeNode root = new AbstractDimensionTreeNode(String.valueOf(processNode.getId()), processNode.getName());
        root.SetIsOpened(true);
        HashMap<Long, List<AbstractDimensionTreeNode>> map = new HashMap<>(16);
        for (DynamicObject dyn : process) {
            AbstractDimensionTreeNode child = new AbstractDimensionTreeNode(dyn.getString("id"),
                    dyn.getString("number") + " " + dyn.getString("name"), dyn.getString("number"), dyn.getString("storagetype"));
            // Rows are grouped by parent id so each level can be looked up by its parent's id
            // while the tree is linked.
            map.computeIfAbsent(dyn.getLong("parent"), p -> Lists.newArrayList()).add(child);
        }
        // Linking starts from the rows whose parent is the root id; rows whose parent is not
        // reached from there are never attached.
        this.createTreeNode(root, map, map.get(LongUtil.toLong(root.getId())));
        return root;
    }

    /**
     * 创建树
     *
     * @param root       根节点
     * @param map        父子关系
     * @param childNodes 子节点
     */
    private void createTreeNode(AbstractDimensionTreeNode root, HashMap<Long, List<AbstractDimensionTreeNode>> map,
                                List<AbstractDimensionTreeNode> childNodes) {
        // Depth-first: each child is attached and linked to its parent, then its own children are
        // looked up by its id and attached before the next sibling.
        for (AbstractDimensionTreeNode childNode : childNodes) {
            root.addChild(childNode);
            childNode.setParent(root);
            List<AbstractDimensionTreeNode> grandchildNodes = map.get(LongUtil.toLong(childNode.getId()));
            if (CollectionUtils.isNotEmpty(grandchildNodes)) {
                createTreeNode(childNode, map, grandchildNodes);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        TreeView treeView = this.getView().getControl(MEMBER_TREE);
        F7SelectedList f7SelectedList = this.getView().getControl(F7_SELECTED);
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        // The tree state already reflects the event, so a node id missing from the checked ids
        // means the event was an uncheck.
        boolean isCancel = !checkedNodeIds.contains(nodeId.toString());
        Collection<IDNumberTreeNode> allProcess = MemberReader.getAllNodeByDimNum("Process", MemberReader.findModelNumberById(getModelId()));
        // Ids map to all members including shared ones, while numbers map only to non-shared
        // members, which are the ones the special exclusion rules refer to.
        Map<String, IDNumberTreeNode> bpId2NodeMap = allProcess.stream().collect(Collectors.toMap(p -> String.valueOf(p.getId()), p -> p));
        Map<String, IDNumberTreeNode> bpNumber2NodeMap = allProcess.stream().filter(p -> !p.isShare()).collect(Collectors.toMap(IDNumberTreeNode::getNumber, p -> p));
        Set<String> exclusions = new HashSet<>();
        IDNumberTreeNode selectNode = bpId2NodeMap.get(nodeId.toString());
        // The clicked node itself is not added, only its descendants and ancestors, so a checked
        // node never conflicts with itself.
        this.collectParentAndChildExclusions(selectNode, exclusions);
        this.collectSpecialExclusions(selectNode, exclusions, bpNumber2NodeMap);
        List<ValueTextItem> listValue = new ArrayList<>();
        StringJoiner sj = new StringJoiner(",");
        List<String> uncheckedNodeIds = new ArrayList<>(10);
        // Every currently checked id is either kept for the list and cache or unchecked; for
        // example checking ADJ while SADJ and CADJ are checked unchecks SADJ by the special rule
        // and keeps CADJ unless it is an ancestor or descendant of ADJ.
        checkedNodeIds.forEach(n -> {
            IDNumberTreeNode node = bpId2NodeMap.get(n);
            if (node != null && !exclusions.contains(n)) {
                ValueTextItem valueText = new ValueTextItem(n, node.getNumber() + " " + node.getName());
                listValue.add(valueText);
                sj.add(node.getNumber());
            } else {
                uncheckedNodeIds.add(n);
            }
        });
        treeView.uncheckNodes(uncheckedNodeIds);
        // After the conflicting nodes are unchecked, the clicked node is checked again explicitly
        // when the event was a check.
        if (!isCancel) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(nodeId.toString());
            treeView.checkNode(treeNode);
        }
        // The list is cleared and given the full current selection each time, rebuilt from the checked ids.
        f7SelectedList.removeAllItems();
        f7SelectedList.addItems(listValue);
        this.getView().getPageCache().put(CACHE_CHECKED_NUMBER, sj.toString());
    }

    private void collectParentAndChildExclusions(IDNumberTreeNode selectNode, Set<String> exclusions) {
        // getAllChildren is used for the whole subtree below the clicked member, so checking a
        // member unchecks everything under it.
        exclusions.addAll(selectNode.getAllChildren().stream().map(n -> String.valueOf(n.getId())).collect(Collectors.toList()));
        this.addAllParentNode(selectNode, exclusions);
    }

    private void collectSpecialExclusions(IDNumberTreeNode selectNode, Set<String> exclusions, Map<String, IDNumberTreeNode> bpNumber2Node) {
        String number = selectNode.getNumber();
        // Old-model mode, as reported by judgeOldModelByEJE, widens some rules with EICA, EOE,
        // EIT, ECF and EOther.
        boolean isOldModel = DataTraceSchemeUtils.judgeOldModelByEJE(getModelId());
        // Rules are mostly paired: SRPT excludes Rpt and Rpt excludes SRPT, ADJ excludes SADJ and
        // SADJ excludes ADJ, so whichever of the pair is checked last wins; numbers with no case
        // add nothing.
        switch (number) {
            case "SRPT":
                addId2Exclusions(exclusions, bpNumber2Node, "Rpt", "ERAdj", "EIRpt", "CCTotal");
                break;
            case "Rpt":
                addId2Exclusions(exclusions, bpNumber2Node, "SRPT", "ERAdj", "EIRpt");
                break;
            case "SADJ":
                addId2Exclusions(exclusions, bpNumber2Node, "ADJ", "CCTotal");
                break;
            case "ADJT":
                addId2Exclusions(exclusions, bpNumber2Node, "ADJ", "CADJ", "CCADJ", "CCTotal");
                break;
            case "ADJ":
                addId2Exclusions(exclusions, bpNumber2Node, "SADJ", "ADJT");
                break;
            case "SCADJ":
                addId2Exclusions(exclusions, bpNumber2Node, "CADJ", "CCTotal");
                break;
            case "CADJ":
                addId2Exclusions(exclusions, bpNumber2Node, "SCADJ", "ADJT");
                break;
            case "SCCADJ":
                addId2Exclusions(exclusions, bpNumber2Node, "ADJT", "CCADJ", "CCTotal");
                break;
            case "CCADJ":
                addId2Exclusions(exclusions, bpNumber2Node, "SCCADJ", "ADJT");
                break;
            case "SEJE":
                addId2Exclusions(exclusions, bpNumber2Node, "EJE", "CCTotal");
                if (isOldModel) {
                    addId2Exclusions(exclusions, bpNumber2Node, "EICA", "EOE", "EIT",
                            "ECF", "EOther");
                }
                break;
            case "SEIC":
                addId2Exclusions(exclusions, bpNumber2Node, "EICA");
                break;
            case "SEOE":
                addId2Exclusions(exclusions, bpNumber2Node, "EOE");
                break;
            case "SEIT":
                addId2Exclusions(exclusions, bpNumber2Node, "EIT");
                break;
            case "SECF":
                addId2Exclusions(exclusions, bpNumber2Node, "ECF");
                break;
            case "SEOther":
                addId2Exclusions(exclusions, bpNumber2Node, "EOther");
                break;
            case "EJET":
                addId2Exclusions(exclusions, bpNumber2Node, "EJE", "CCTotal");
                if (isOldModel) {
                    addId2Exclusions(exclusions, bpNumber2Node, "EICA", "EOE", "EIT",
                            "ECF", "EOther");
                }
                break;
            case "EJE":
                addId2Exclusions(exclusions, bpNumber2Node, "SEJE", "EJET");
                break;
            case "EICA":
                addId2Exclusions(exclusions, bpNumber2Node, "EJET", "SEJE", "SEIC");
                break;
            case "EOE":
                addId2Exclusions(exclusions, bpNumber2Node, "EJET", "SEJE", "SEOE");
                break;
            case "EIT":
                addId2Exclusions(exclusions, bpNumber2Node, "EJET", "SEJE", "SEIT");
                break;
            case "ECF":
                addId2Exclusions(exclusions, bpNumber2Node, "EJET", "SEJE", "SECF");
                break;
            case "EOther":
                addId2Exclusions(exclusions, bpNumber2Node, "EJET", "SEJE", "SEOther");
                break;
            case "ERAdj":
                addId2Exclusions(exclusions, bpNumber2Node, "DIF", "SRPT", "Rpt");
                break;
            case "EIRpt":
                addId2Exclusions(exclusions, bpNumber2Node, "DIF", "SRPT", "Rpt");
                break;
            case "DIF":
                addId2Exclusions(exclusions, bpNumber2Node, "ERAdj", "EIRpt");
                break;
            case "CCTotal":
                addId2Exclusions(exclusions, bpNumber2Node, "SRPT", "ADJT", "EJET",
                        "SADJ", "SCADJ", "SCCADJ", "SEJE");
                break;
            default:
                break;
        }
    }

    private void addId2Exclusions(Set<String> exclusions, Map<String, IDNumberTreeNode> bpNumber2Node, String ...bpNumbers) {
        for (String bpNumber : bpNumbers) {
            // Numbers with no non-shared member in this model are skipped, so a rule naming an
            // absent member has no effect.
            if (bpNumber2Node.get(bpNumber) != null) {
                exclusions.add(String.valueOf(bpNumber2Node.get(bpNumber).getId()));
            }
        }
    }

    /**
     * 递归添加所有父节点
     */
    private void addAllParentNode(IDNumberTreeNode selectNode, Set<String> exclusions) {
        // Walks up one parent per call until the root, whose parent is null, adding every
        // ancestor's id.
        if (selectNode.getParent() != null) {
            exclusions.add(String.valueOf(selectNode.getParent().getId()));
            this.addAllParentNode(selectNode.getParent(), exclusions);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // The cached comma-joined numbers are sent back as they stand, reflecting the last
            // check, remove or remove-all handler that wrote them.
            this.getView().returnDataToParent(this.getView().getPageCache().get(CACHE_CHECKED_NUMBER));
            this.getView().close();
        }
    }

    /**
     * Maps the expandProcess member number to the member numbers that stay enabled in the tree;
     * unknown numbers give an empty set, which disables every node.
     */
    private Set<String> getCheckableNumberSetByNumber(String number) {
        boolean isOldModel = DataTraceSchemeUtils.judgeOldModelByEJE(getModelId());
        switch (number) {
            case "SRPT":
                return Sets.newHashSet("Rpt");
            case "EJE":
                if (isOldModel) {
                    return Sets.newHashSet("EICA", "EOE", "EIT", "ECF", "EOther");
                }
                return Sets.newHashSet("Rpt");
            case "SADJ":
                return Sets.newHashSet("ADJ");
            case "ADJT":
                return Sets.newHashSet("SADJ", "ADJ", "SCADJ", "CADJ", "SCCADJ",
                        "CADJ", "CCADJ", "DADJ");
            case "SCADJ":
                return Sets.newHashSet("CADJ");
            case "SCCADJ":
                return Sets.newHashSet("CCADJ");
            case "EJET":
                // EJET in old-model mode enables thirteen members, the split ones included;
                // otherwise only SEJE, EJE and DEJE.
                return isOldModel ? Sets.newHashSet("SEJE", "SEIC", "SEOE", "SEIT",
                        "SECF", "SEOther", "EJE", "EICA", "EOE",
                        "EIT", "ECF", "EOther", "DEJE")
                        : Sets.newHashSet("SEJE", "EJE", "DEJE");
            case "SEJE":
                return isOldModel ? Sets.newHashSet("SEIC", "SEOE", "SEIT", "SECF",
                        "SEOther", "EJE", "EICA", "EOE", "EIT",
                        "ECF", "EOther")
                        : Sets.newHashSet("EJE");
            // 非旧模型时以下成员沿用 DIF 的可选范围
            case "SEIC":
                // Only in old-model mode does each split member map to its single counterpart, for
                // example SEIC to EICA; otherwise each case drops through the following if-checks,
                // all false, into the DIF case and returns its set.
                if (isOldModel) {
                    return Sets.newHashSet("EICA");
                }
            case "SEOE":
                if (isOldModel) {
                    return Sets.newHashSet("EOE");
                }
            case "SEIT":
                if (isOldModel) {
                    return Sets.newHashSet("EIT");
                }
            case "SECF":
                if (isOldModel) {
                    return Sets.newHashSet("ECF");
                }
            case "SEOther":
                if (isOldModel) {
                    return Sets.newHashSet("EOther");
                }
            case "DIF":
                HashSet<String> bpSet = Sets.newHashSet("ERAdj", "ADJT", "SADJ",
                        "ADJ", "SCADJ", "CADJ",
                        "SCCADJ", "CCADJ", "DADJ", "EJET", "SEJE", "EJE", "DEJE");
                // Old-model mode adds the split members; EJE is already in the set, and the
                // HashSet keeps one copy.
                if (isOldModel) {
                    bpSet.addAll(Sets.newHashSet("SEIC", "SEOE", "SEIT", "SECF",
                            "SEOther", "EJE", "EICA", "EOE", "EIT",
                            "ECF", "EOther"));
                }
                return bpSet;
            case "CT":
                return Sets.newHashSet("CSTE", "SRPT", "ADJT", "EJET");
            case "CCTotal":
                return Sets.newHashSet("CCADJ", "CC", "EJE", "PRPT", "CADJ",
                        "ARPT", "ADJ", "Rpt", "IRpt", "RAdj");
            case "CC":
                return Sets.newHashSet("EJE", "PRPT", "CADJ", "ARPT",
                        "ADJ", "Rpt", "IRpt", "RAdj");
            case "PRPT":
                return Sets.newHashSet("CADJ", "ARPT", "ADJ", "Rpt",
                        "IRpt", "RAdj");
            case "ARPT":
                return Sets.newHashSet("ADJ", "Rpt", "IRpt", "RAdj");
            case "Rpt":
                return Sets.newHashSet("IRpt", "RAdj");
            case "IRpt":
                return Sets.newHashSet("ERpt", "EIRpt", "ERAdj");
            case "ERpt":
                return Sets.newHashSet("EIRpt", "ERAdj", "DIF", "SRPT", "Rpt");
            case "EIRpt":
                return Sets.newHashSet("SRPT", "Rpt", "ADJT", "SADJ", "ADJ",
                        "SCADJ", "CADJ", "SCCADJ", "CCADJ", "DADJ",
                        "EJET", "SEJE", "EJE", "DEJE", "CCTotal");
            default:
                return Sets.newHashSet();
        }
    }

    private Set<String> getCheckableIdSetByNumber(String number) {
        Set<String> checkableNumbers = this.getCheckableNumberSetByNumber(number);
        if (checkableNumbers.isEmpty()) {
            return checkableNumbers;
        }
        // Shared members are left out so each number resolves to the id of its base member, the
        // same id the tree nodes carry.
        Map<String, Long> number2IdMap = MemberReader.getAllNodeByDimNum("Process", MemberReader.findModelNumberById(getModelId()))
                .stream().filter(p -> !p.isShare()).collect(Collectors.toMap(IDNumberTreeNode::getNumber, IDNumberTreeNode::getId));
        Set<String> set = new HashSet<>(checkableNumbers.size());
        // Ids are turned into strings because tree node ids are strings and are compared with
        // contains in buildLeftTree.
        checkableNumbers.forEach(p -> set.add(String.valueOf(number2IdMap.get(p))));
        return set;
    }

}
