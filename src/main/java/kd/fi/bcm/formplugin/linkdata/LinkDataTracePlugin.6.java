package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the axes of the trace view and expands an entity/process/currency combination into its
 * next level of combinations.
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {
    /**
     * Processes hidden for entities whose merge data source is CSTE. For every other entity the
     * CSTE process itself is hidden instead.
     */
    private static final Set<String> CSTE_NO_PROCESS = Sets.newHashSet(new String[]{"EJET", "SRPT", "ADJT"});
    /**
     * Maps a process on a parent entity to the process its child entities are opened in, e.g. SADJ
     * on a parent opens as ADJ on each child.
     */
    private static final Map<String, String> TRANSFER_PROCESS_1 = MapInitHelper.ofMap("SADJ", "ADJ", "SCADJ", "CADJ", "SCCADJ", "CCADJ", "SEJE", "EJE", "SRPT", "Rpt");

    /**
     * Returns the member lists for one axis with duplicates removed.
     */
    private List<List<String>> getRowsAndCols(boolean isRow) {
        List<String> rowDims = this.getRowAdnColDims(isRow);
        List<List<String>> res = new ArrayList(10);
        Set<String> contains = new HashSet(16);
        // The selected cells supply this axis when it is the row axis and not swapped, or the
        // column axis and swapped. The other axis always holds entity/process/currency triples.
        if (isRow && !this.isOpposite() || !isRow && this.isOpposite()) {
            List<Map<String, Object>> selectDimCell = (List)this.getFormCustomParam("selectDimCell");
            nextCell:
            for (Map<String, Object> cell : selectDimCell) {
                List<String> row = new ArrayList(10);
                for (String dim : rowDims) {
                    // cells missing any of the dimensions are skipped
                    if (cell.get(dim) == null) {
                        continue nextCell;
                    }
                    row.add(cell.get(dim).toString());
                }
                // Duplicates are dropped by the list's string form, e.g. ["E1", "C1"] is keyed as
                // "[E1, C1]". The first occurrence keeps its position.
                String rowStr = row.toString();
                if (contains.add(rowStr)) {
                    res.add(row);
                }
            }
        } else {
            List<Tuple<String, String, String>> tuples = this.getOrgProcessCurrency();
            for (Tuple<String, String, String> tuple : tuples) {
                List<String> row = new ArrayList(3);
                row.add(tuple.p1);
                row.add(tuple.p2);
                row.add(tuple.p3);
                String rowStr = row.toString();
                if (contains.add(rowStr)) {
                    res.add(row);
                }
            }
        }

        return res;
    }

    private List<Tuple<String, String, String>> getOrgProcessCurrency() {
        List<Map<String, Object>> selectDimCell = (List) this.getFormCustomParam("selectDimCell");
        this.getPageAndHideDimMap();
        List<Tuple<String, String, String>> tuples = new ArrayList(10);
        // Assumes at least one selected cell. Only the first cell's keys decide between the two
        // branches.
        Set<String> rowColDims = selectDimCell.get(0).keySet();
        // Only when none of entity, process and currency sits on the rows or columns is a single
        // triple built from the page cache. Otherwise each cell gives one triple, and an absent
        // dimension is filled from the page cache.
        if (!rowColDims.contains(DimEntityNumEnum.ENTITY.getNumber()) && !rowColDims.contains(DimEntityNumEnum.PROCESS.getNumber()) && !rowColDims.contains(DimEntityNumEnum.CURRENCY.getNumber())) {
            String pageEntity = this.getPageCache().get("pageEntity");
            String pageProcess = this.getPageCache().get("pageProcess");
            String pageCurrency = this.getPageCache().get("pageCurrency");
            tuples.add(Tuple.create(pageEntity, pageProcess, pageCurrency));
            return tuples;
        } else {
            for (Map<String, Object> map : selectDimCell) {
                Object entity = map.getOrDefault(DimEntityNumEnum.ENTITY.getNumber(), this.getPageCache().get("pageEntity"));
                Object process = map.getOrDefault(DimEntityNumEnum.PROCESS.getNumber(), this.getPageCache().get("pageProcess"));
                Object currency = map.getOrDefault(DimEntityNumEnum.CURRENCY.getNumber(), this.getPageCache().get("pageCurrency"));
                tuples.add(Tuple.create(entity.toString(), process.toString(), currency.toString()));
            }

            return tuples;
        }
    }

    private Map<String, JSONObject> getPageAndHideDimMap() {
        Map<String, JSONObject> pageMemberMap = (Map)this.getFormCustomParam("pageMemberMap");
        // Hidden members are added after page members, so a dimension present in both takes the
        // hidden member.
        Map<String, JSONObject> res = new HashMap(pageMemberMap);
        res.putAll((Map)this.getFormCustomParam("hideMemberMap"));
        return res;
    }

    /**
     * Dispatch by process number. A non-leaf process opens through its dedicated handler or its
     * children, and leaf EIRpt and IRpt have their own rules. A leaf in TRANSFER_PROCESS_1 moves
     * to child entities, and any other leaf has no next level (empty list).
     */
    private List<List<DataTraceNode>> getNextLevel(DataTraceNode entityNode, String process, String currency) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
        if (!processNode.isLeaf()) {
            switch(processNode.getNumber()) {
                case "ADJT":
                case "EJET":
                    return this.openOnEJETOrADJT(entityNode, currency, processNode);
                case "Rpt":
                    return this.openOnRpt(entityNode, processNode, currency);
                case "ARPT":
                    return this.openOnARPT(entityNode, currency);
                case "DIF":
                    return this.openOnDIF(entityNode, currency);
                default:
                    return this.openByProcess(entityNode, processNode, currency);
            }
        } else if ("EIRpt".equals(processNode.getNumber())) {
            return this.openOnEIRpt(entityNode, currency, processNode);
        } else if ("IRpt".equals(processNode.getNumber())) {
            return this.openOnIRpt(entityNode, currency, processNode);
        } else {
            return TRANSFER_PROCESS_1.containsKey(processNode.getNumber()) ? this.onTransferProcess(entityNode, currency, processNode) : res;
        }
    }

    private List<List<DataTraceNode>> onTransferProcess(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        if (TRANSFER_PROCESS_1.containsKey(processNode.getNumber())) {
            for (IDNumberTreeNode entityChild : entityNode.getIDNodeChildrenList()) {
                res.add(Lists.newArrayList(new DataTraceNode[]{this.getDataTraceNode(entityChild), this.getDataTraceNode(MemberReader.findProcessMemberByNum(this.getModelNumber(), TRANSFER_PROCESS_1.get(processNode.getNumber()))), this.getDataTraceNode(currencyNode)}));
            }
        }

        return res;
    }

    /**
     * A scheme's expand path for the process takes precedence. With no focused tree node, or a
     * scheme without a path for this process, the default expansion applies.
     */
    private List<List<DataTraceNode>> getNextLevelByScheme(DataTraceNode entityNode, String process, String currency) {
        String selectedNodeId = this.getPageCache().get("treeFocusNodeId");
        if (StringUtils.isEmpty(selectedNodeId)) {
            return this.getNextLevel(entityNode, process, currency);
        } else {
            List<String> res = this.getSchemeProcessList(process, selectedNodeId);
            return res.isEmpty() ? this.getNextLevel(entityNode, process, currency) : this.transferToNodeList(entityNode, process, res, currency);
        }
    }

    private List<String> getSchemeProcessList(String process, String selectedNodeId) {
        // Cached per thread under "scheme:" plus the process only. The scheme id is not part of
        // the key, so within one thread the first lookup for a process is reused whichever node is
        // focused.
        return (List)ThreadCache.get("scheme:" + process, () -> {
            DynamicObject scheme = DataTraceSchemeUtils.querySchemeById(this.getModelId(), selectedNodeId);
            if (scheme != null) {
                DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
                // Only the first entry whose process number matches counts. Its expand path is
                // split on commas without trimming, so "Rpt,ADJ" gives ["Rpt", "ADJ"]. No entries,
                // no match or a blank path all give an empty list, which the caller takes as "use
                // the default expansion".
                return !entryentity.isEmpty() && !entryentity.stream().noneMatch((dyn) -> {
                    return process.equals(dyn.getString("process.number"));
                }) ? (List) entryentity.stream().filter((dyn) -> {
                    return process.equals(dyn.getString("process.number"));
                }).findFirst().map((dyn) -> {
                    return StringUtils.isEmpty(dyn.getString("expandpath")) ? Collections.emptyList() : Arrays.asList(dyn.getString("expandpath").split(","));
                }).orElse(Collections.emptyList()) : Collections.emptyList();
            } else {
                // A focused node whose scheme can no longer be found aborts the expansion with a
                // business error instead of falling back.
                throw new KDBizException(ResManager.loadKDString("方案已经删除，请选择新的方案重试。", "LinkDataTracePlugin_15", "fi-bcm-formplugin", new Object[0]));
            }
        });
    }

    /**
     * Builds one entity/process/currency row per scheme process, in the scheme's order, skipping
     * processes ruled out by the entity's merge data source.
     */
    private List<List<DataTraceNode>> transferToNodeList(DataTraceNode entityNode, String srcProcess, List<String> processList, String currency) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        Table<String, String, Boolean> allStructInfo = this.getAllStructInfo();
        Map<Long, String> mdsMap = this.geAllMergeDs();
        for (String process : processList) {
            String ownType = mdsMap.get(entityNode.getBaseNodeId());
            // An entity whose merge data source is CSTE never shows EJET, SRPT or ADJT, and any
            // other entity never shows the CSTE process. openByProcess applies the same rule.
            if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && CSTE_NO_PROCESS.contains(process) || !MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && "CSTE".equals(process)) {
                continue;
            }

            IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
            DataTraceNode processTraceNode = this.getDataTraceNode(processNode);
            IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
            DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
            // Expanding Rpt from EIRpt, SRPT or ERpt, or CCTotal from EIRpt, must fan out to child
            // entities even though the target process is not a leaf. These flags bypass the
            // same-entity branch below.
            boolean isFromEIRpt = (srcProcess.equals("EIRpt") || srcProcess.equals("SRPT") || srcProcess.equals("ERpt")) && "Rpt".equals(process);
            boolean isFromEIRptATTotal = srcProcess.equals("EIRpt") && "CCTotal".equals(process);
            // A non-leaf target process stays on the same entity and currency, and its own
            // children are opened on a later expansion.
            if (!processNode.isLeaf() && !isFromEIRpt && !isFromEIRptATTotal) {
                res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, processTraceNode, currencyTraceNode}));
            } else if (!entityNode.isLeaf()) {
                // Only relation processes and the two flagged cases fan out to child entities. A
                // child is skipped only when the structure table holds an explicit false for its
                // parent/child pair; a missing entry counts as merged.
                if (OrgRelaProcessMembPool.isRelaProcess(process) || isFromEIRpt || isFromEIRptATTotal) {
                    for (IDNumberTreeNode entityChild : entityNode.getIDNodeChildrenList()) {
                        Boolean isMerge = allStructInfo.get(entityChild.getParent().getNumber(), entityChild.getNumber());
                        if (!Boolean.FALSE.equals(isMerge)) {
                            res.add(Lists.newArrayList(new DataTraceNode[]{this.getDataTraceNode(entityChild), processTraceNode, currencyTraceNode}));
                        }
                    }
                } else if ("EIRpt".equals(processNode.getNumber())) {
                    // EIRpt is shown in the entity's own currency, not the requested one. The same
                    // holds for EIRpt and ERAdj on a leaf entity below.
                    res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, processTraceNode, this.getDataTraceNode(MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency()))}));
                } else {
                    res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, processTraceNode, currencyTraceNode}));
                }
            } else if (!"EIRpt".equals(processNode.getNumber()) && !"ERAdj".equals(processNode.getNumber())) {
                res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, processTraceNode, currencyTraceNode}));
            } else {
                res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, processTraceNode, this.getDataTraceNode(MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency()))}));
            }
        }

        return res;
    }

    /**
     * Returns a single entity/EIRpt/currency triple. Guava's Lists.asList gives a fixed-size view,
     * so the inner list cannot be added to.
     */
    private List<List<IDNumberTreeNode>> openOnRptDS(IDNumberTreeNode entityNode, String currency) {
        List<List<IDNumberTreeNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        res.add(Lists.asList(entityNode, MemberReader.findProcessMemberByNum(modelNum, "EIRpt"), new IDNumberTreeNode[]{currencyNode}));
        return res;
    }

    /**
     * Opens each child of the process. A leaf relation process on an entity with children fans out
     * to those children, skipping pairs marked false in the structure table. Everything else stays
     * on the same entity with the requested currency.
     */
    private List<List<DataTraceNode>> openByProcess(DataTraceNode entityNode, IDNumberTreeNode processNode, String currency) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        Table<String, String, Boolean> allStructInfo = this.getAllStructInfo();
        Map<Long, String> mdsMap = this.geAllMergeDs();
        for (IDNumberTreeNode child : processNode.getChildren()) {
            String ownType = mdsMap.get(entityNode.getBaseNodeId());
            if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && CSTE_NO_PROCESS.contains(child.getNumber()) || !MergeDataSourceEnum.CSTE.getIndex().equals(ownType) && "CSTE".equals(child.getNumber())) {
                continue;
            }

            List<IDNumberTreeNode> children = entityNode.getIDNodeChildrenList();
            // With no child entities, a relation process falls through to a same-entity row.
            if (child.isLeaf() && OrgRelaProcessMembPool.isRelaProcess(child.getNumber()) && !children.isEmpty()) {
                for (IDNumberTreeNode entityChild : children) {
                    Boolean isMerge = allStructInfo.get(entityChild.getParent().getNumber(), entityChild.getNumber());
                    if (!Boolean.FALSE.equals(isMerge)) {
                        res.add(Lists.newArrayList(new DataTraceNode[]{this.getDataTraceNode(entityChild), this.getDataTraceNode(child), currencyTraceNode}));
                    }
                }
                continue;
            }

            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(child), currencyTraceNode}));
        }

        return res;
    }

    private List<List<DataTraceNode>> openOnRpt(DataTraceNode entityNode, IDNumberTreeNode processNode, String currency) {
        List<List<DataTraceNode>> list = this.openByProcess(entityNode, processNode, currency);
        // Higher dSeq of the process (index 1) comes first. List.sort is stable, so equal values
        // keep the order openByProcess produced.
        list.sort((o1, o2) -> {
            return this.getIDNumberTreeNode(o2.get(1)).getdSeq() - this.getIDNumberTreeNode(o1.get(1)).getdSeq();
        });
        return list;
    }

    /**
     * ARPT opens to Rpt and ADJ on the same entity and currency.
     */
    private List<List<DataTraceNode>> openOnARPT(DataTraceNode entityNode, String currency) {
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        List<List<DataTraceNode>> res = new ArrayList(10);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "Rpt")), currencyTraceNode}));
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJ")), currencyTraceNode}));
        return res;
    }

    /**
     * DIF opens to ERAdj, ADJT and EJET on the same entity and currency.
     */
    private List<List<DataTraceNode>> openOnDIF(DataTraceNode entityNode, String currency) {
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        List<List<DataTraceNode>> res = new ArrayList(10);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ERAdj")), currencyTraceNode}));
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJT")), currencyTraceNode}));
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EJET")), currencyTraceNode}));
        return res;
    }

    /**
     * Each child process found in TRANSFER_PROCESS_1 adds one row per child entity with the mapped
     * process, e.g. a child SEJE gives EJE on every child entity. A final row keeps the entity
     * itself.
     */
    private List<List<DataTraceNode>> openOnEJETOrADJT(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        for (IDNumberTreeNode child : processNode.getChildren()) {
            if (TRANSFER_PROCESS_1.containsKey(child.getNumber())) {
                for (IDNumberTreeNode entityChild : entityNode.getIDNodeChildrenList()) {
                    res.add(Lists.newArrayList(new DataTraceNode[]{this.getDataTraceNode(entityChild), this.getDataTraceNode(MemberReader.findProcessMemberByNum(this.getModelNumber(), TRANSFER_PROCESS_1.get(child.getNumber()))), currencyTraceNode}));
                }
            }
        }

        // Any process other than ADJT, which from getNextLevel means EJET, ends with DEJE.
        String newProcess = "ADJT".equals(processNode.getNumber()) ? "DADJ" : "DEJE";
        res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, newProcess)), currencyTraceNode}));
        return res;
    }

    /**
     * An entity whose merge data source is CSTE opens only to CSTE. Any other opens to SRPT, ADJT
     * and EJET, all in the requested currency.
     */
    private List<List<DataTraceNode>> openOnEIRpt(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        Map<Long, String> mdsMap = this.geAllMergeDs();
        String ownType = mdsMap.get(entityNode.getBaseNodeId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType)) {
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "CSTE")), currencyTraceNode}));
        } else {
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "SRPT")), currencyTraceNode}));
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ADJT")), currencyTraceNode}));
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EJET")), currencyTraceNode}));
        }

        return res;
    }

    /**
     * Rows here use the entity's own currency. When the requested currency differs, IRpt opens to
     * ERAdj and EIRpt. When it matches, a non-leaf entity expands as EIRpt and a leaf entity has
     * no next level.
     */
    private List<List<DataTraceNode>> openOnIRpt(DataTraceNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<DataTraceNode>> res = new ArrayList(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency());
        DataTraceNode currencyTraceNode = this.getDataTraceNode(currencyNode);
        if (!entityNode.getCurrency().equals(currency)) {
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "ERAdj")), currencyTraceNode}));
            res.add(Lists.newArrayList(new DataTraceNode[]{entityNode, this.getDataTraceNode(MemberReader.findProcessMemberByNum(modelNum, "EIRpt")), currencyTraceNode}));
        } else if (!entityNode.isLeaf()) {
            return this.openOnEIRpt(entityNode, currency, processNode);
        }

        return res;
    }

    /**
     * Collects, per dimension number, the member numbers found in the column and row headers into
     * listMap. Null head objects are skipped, and a member with no number adds an empty string.
     */
    private void addRowAndColFilter(Sheet sheet, Map<String, Set<String>> listMap) {
        List<HeadObject> headObjects = new ArrayList(sheet.getColHeader().getObjects());
        headObjects.addAll(sheet.getRowHeader().getObjects());
        headObjects.forEach((headObject) -> {
            if (null != headObject) {
                headObject.getAllMemberMap().forEach((key, val) -> {
                    listMap.putIfAbsent(key, new HashSet(10));
                    String number = val.getOrDefault("number", "").toString();
                    // Process members are stored after switchProcess, so the filter holds the
                    // switched numbers.
                    if (key.equals(SysDimensionEnum.Process.getNumber())) {
                        number = this.switchProcess(number);
                    }

                    listMap.get(key).add(number);
                    // Entities with a non-empty parent also add a parent-qualified key, e.g.
                    // parent P1 and number E1 add "P1_E1" besides "E1".
                    if (key.equals(DimEntityNumEnum.ENTITY.getNumber()) && !Objects.isNull(val.get("parentNum")) && StringUtils.isNotEmpty(val.get("parentNum").toString())) {
                        listMap.get(key).add(val.get("parentNum").toString() + "_" + val.get("number").toString());
                    }

                });
            }
        });
    }
}
