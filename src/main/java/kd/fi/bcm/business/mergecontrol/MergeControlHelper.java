/*
 * Provides the static helpers behind smart merge. execMerge writes a progress row, sums the
 * source-process data of a merge node's direct children through one OLAP read, and saves the sums
 * under the node in the merge process. The other methods read the merge structure, versioning
 * state, merge data sources, non-participating organisations and elimination process chains from
 * the cached member trees and model tables. The progress row is saved once before merging so that
 * it has an id, and again afterwards with its final status. Nothing is cached here, so every call
 * queries again.
 */
package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 智能合并
 */
public class MergeControlHelper {

    /** 合并的来源过程与结果过程 */
    private static final String SOURCE_PROCESS = "IRpt";
    /**
     * Reads in mergeChildren filter on SOURCE_PROCESS, and saves fix the Process dimension to this
     * value.
     */
    private static final String MERGE_PROCESS = "EIRpt";
    /**
     * This is the only measure read and written. Each value is handled as a BigDecimal when it is
     * summed.
     */
    private static final String MEASURE = "FMONEY";

    /**
     * The constructor is private because the class is used only through its static methods.
     */
    private MergeControlHelper() {
    }

    /**
     * 合并一个合并节点：其直接下级组织的报表数据(过程 IRpt)按其余维度汇总（币种与之不同的下级取其折算数据），写为该组织的合并报表数据(过程 EIRpt)。
     * 执行情况记在进度记录中，成功时结果数据为进度记录id；组织不是合并节点时返回消息。
     */
    public static ResultBox execMerge(FixedItem fixedItem, MergeCondition condition) {
        ResultBox box = ResultBox.of();
        IDNumberTreeNode org = MemberReader.findEntityMemberById(fixedItem.getModelNum(), fixedItem.getOrg().getId());
        // An unknown node and a leaf both return a box that holds only a message. No progress row
        // is written in that case, so the box carries no progress id.
        if (org == IDNumberTreeNode.NotFoundTreeNode || org.isLeaf()) {
            return box.add(String.format(ResManager.loadKDString("组织%s不是合并节点，不能合并。", "MergeControlHelper_0", "fi-bcm-business"),
                    fixedItem.getOrg().getNumber()));
        }
        // The row gets the model, scenario, year, period and org ids and a processing status. It
        // is saved before merging so that checkOnProcessing can see the merge in progress and so
        // that an id exists for the abort check.
        DynamicObject progress = BusinessDataServiceHelper.newDynamicObject(MergeProgressHelper.ENTITY);
        progress.set("issueid", fixedItem.getModelId());
        progress.set("scenarioid", fixedItem.getScenarioId());
        progress.set("yearid", fixedItem.getFyId());
        progress.set("periodid", fixedItem.getPeriodId());
        progress.set("orgid", org.getId());
        progress.set("fstatus", ProgressStatusEnum.PROCESSING.getCode());
        progress.set("tasktype", MergeTaskTypeEnum.OneKeyMerge.getCode());
        progress.set("begintime", TimeServiceHelper.now());
        progress.set("creator", RequestContext.get().getCurrUserId());
        List<IDNumberTreeNode> children = org.getChildren();
        // Children are split into leaves and non-leaves. For example, three leaf units and one
        // sub-group give leafcount 3 and subcount 1.
        progress.set("leafcount", (int) children.stream().filter(IDNumberTreeNode::isLeaf).count());
        progress.set("subcount", (int) children.stream().filter(c -> !c.isLeaf()).count());
        // the progress page shows the organisations taking part under orgleafcount / orgsubcount
        progress.set("orgleafcount", progress.getInt("leafcount"));
        progress.set("orgsubcount", progress.getInt("subcount"));
        SaveServiceHelper.save(new DynamicObject[]{progress});
        long progressId = progress.getLong("id");
        // Only a RuntimeException is caught. Its message goes into failedlog, and the row is still
        // saved below with an end time.
        try {
            mergeChildren(fixedItem, org, children);
            // Once mergeChildren returns, the finished counts equal the totals, because all
            // children are handled in one read and one save.
            progress.set("leaffinished", progress.getInt("leafcount"));
            progress.set("subfinished", progress.getInt("subcount"));
            // If the run was flagged as aborted under this progress id, the status is termination
            // rather than success, even though the sums have already been saved.
            progress.set("fstatus", AbortThreadHelper.isAbort(progressId) ? ProgressStatusEnum.TERMINATION.getCode()
                    : ProgressStatusEnum.SUCCESS.getCode());
        } catch (RuntimeException e) {
            progress.set("fstatus", ProgressStatusEnum.FAIL.getCode());
            progress.set("failedlog", e.getMessage());
        }
        progress.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{progress});
        // The data is the progress id whatever the final status, so a caller must load the
        // progress row to tell success from failure.
        box.setData(progressId);
        return box;
    }

    /**
     * Reads every cell of the children under the source process for the item's scenario, year and
     * period. Rows that share all remaining dimension members are added together, and the sums are
     * saved under the parent in the merge process. Entity and Process are left out of the cell key
     * so that rows from different children land on the same key.
     */
    private static void mergeChildren(FixedItem fixedItem, IDNumberTreeNode org, List<IDNumberTreeNode> children) {
        List<String> cellDims = new ArrayList<>();
        // Dimensions come back in the model's dseq order, and that order fixes each member's
        // position in the key array.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", fixedItem.getModelId())}, "dseq")) {
            String number = dim.getString("number");
            if (!"Entity".equals(number) && !"Process".equals(number)) {
                cellDims.add(number);
            }
        }
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(cellDims.toArray(new String[0]));
        select.addDims("Entity");
        select.addMeasures(MEASURE);
        // The Entity filter lists only direct children. Deeper organisations therefore reach the
        // parent only through a child's own data.
        select.addFilter("Entity", children.stream().map(IDNumberTreeNode::getNumber).toArray(String[]::new));
        select.addFilter("Process", SOURCE_PROCESS);
        select.addFilter("Scenario", fixedItem.getScenarioNum());
        select.addFilter("Year", fixedItem.getFyNum());
        select.addFilter("Period", fixedItem.getPeriodNum());
        OlapCommand command = new OlapCommand(fixedItem.getModelNum());
        CellSet cells = new CellSet(cellDims.toArray(new String[0]), new String[]{MEASURE});
        // 币种与上级不同的下级组织只取其折算为上级币种的数据（记在上级币种成员下），汇入上级的本位币
        String currency = org.getCurrency();
        // A child counts as foreign only when the parent has a currency and the child's currency
        // differs from it. With an empty parent currency, no row is skipped or remapped.
        Set<String> foreignChildren = children.stream().filter(c -> StringUtils.isNotEmpty(currency) && !currency.equals(c.getCurrency()))
                .map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
        int currencyIndex = cellDims.indexOf("Currency");
        for (Map<String, Object> row : command.executeReader(select)) {
            String[] members = new String[cellDims.size()];
            for (int i = 0; i < members.length; i++) {
                members[i] = (String) row.get(cellDims.get(i));
            }
            // For a foreign child, only rows whose Currency member equals the parent's currency
            // are kept, and their Currency is rewritten to EC so they add into the parent's
            // own-currency cells. For example, with the parent in CNY and the child in USD, a row
            // under CNY is kept as EC, while rows under USD or EC are skipped.
            if (foreignChildren.contains(row.get("Entity"))) {
                if (!currency.equals(members[currencyIndex])) {
                    continue;
                }
                members[currencyIndex] = "EC";
            }
            // The first row for a key stores its value as it is, and later rows add to it. For
            // example, children A with 100 and B with 50 on the same key give 150.
            BigDecimal sum = (BigDecimal) cells.get(members, MEASURE);
            cells.set(members, MEASURE, sum == null ? row.get(MEASURE) : sum.add((BigDecimal) row.get(MEASURE)));
        }
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(cellDims);
        save.setMeasures(new String[]{MEASURE});
        // On save, every cell is keyed by the members of cellDims plus the parent's number and the
        // merge process.
        save.addFixedDimension("Entity", org.getNumber());
        save.addFixedDimension("Process", MERGE_PROCESS);
        command.executeSave(save, cells);
    }

    /**
     * 组织架构的合并关系：上级编码、组织编码 -> 是否参与合并（组织成员的 isparticipmerge，未设为参与）
     */
    public static Table<String, String, Boolean> getAllStructInfoForTable(long modelId, Long scenarioId, Long yearId, Long periodId) {
        // The table is keyed by parent number, then child number. A node with no parent gets no
        // entry.
        Table<String, String, Boolean> table = HashBasedTable.create();
        for (IDNumberTreeNode node : MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId).values()) {
            if (node.getParent() != null) {
                // Only an explicit FALSE marks non-participation. A null or any other value counts
                // as participating.
                table.put(node.getParent().getNumber(), node.getNumber(), !Boolean.FALSE.equals(node.getProperty("isparticipmerge")));
            }
        }
        return table;
    }

    /** 情景被合并方案引用为版本化情景 */
    public static boolean isQuoteScene(long modelId, long scenarioId) {
        // True when any consolidation scheme of the model quotes this scenario.
        return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_cslscheme", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId).and("scenequote", "=", scenarioId)});
    }

    /** 组织在版本化情景下已版本化：组织所属合并方案引用了该情景，或组织在该期间已执行版本化（bcm_mcstatus） */
    public static boolean isVersionedOrg(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree",
                "cslscheme.scenequote", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", orgId)});
        // An org counts as versioned in either of two ways: its scheme quotes this scenario, or a
        // status row for this exact model, scenario, year, period and org has versioned set.
        // Because && binds tighter than ||, the null check guards only the first test.
        return org != null && org.getLong("cslscheme.scenequote") == scenarioId
                || QueryServiceHelper.exists("bcm_mcstatus", new QFilter[]{new QFilter("model", "=", modelId)
                        .and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                        .and("entity", "=", orgId).and("versioned", "=", true)});
    }

    /** 引用锁定：情景是版本化情景，而组织在其下尚未版本化 */
    public static boolean isQuoteLocked(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        // A scenario that no scheme quotes is never locked, whatever the status rows say.
        return isQuoteScene(modelId, scenarioId) && !isVersionedOrg(modelId, scenarioId, yearId, periodId, orgId);
    }

    /** 版本化情景下已版本化的组织编码（同 isVersionedOrg） */
    public static java.util.Set<String> getAllVersionedOrgs(long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Both sources go into one set, so an org found by both is listed once.
        java.util.Set<String> orgs = new java.util.HashSet<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[]{
                new QFilter("model", "=", modelId).and("cslscheme.scenequote", "=", scenarioId)})) {
            orgs.add(org.getString("number"));
        }
        for (DynamicObject status : QueryServiceHelper.query("bcm_mcstatus", "entity.number", new QFilter[]{
                new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                        .and("period", "=", periodId).and("versioned", "=", true)})) {
            orgs.add(status.getString("entity.number"));
        }
        return orgs;
    }

    /**
     * 合并数据源：组织在情景/年/期间的合并设置（bcm_mergesetentity.mergedatasource）；复制的组织取其来源组织的设置，
     * 没有设置时为个别报表。
     */
    public static kd.fi.bcm.common.enums.MergeDataSourceEnum getMergeSource(long modelId, long scenarioId, long yearId,
            long periodId, Long orgId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        // A copied org reads its source org's setting. An unknown node, or a copyfrom of null or
        // 0, falls back to the org itself.
        Long copyFrom = org == IDNumberTreeNode.NotFoundTreeNode ? null : org.getCopyfromId();
        long baseId = copyFrom != null && copyFrom != 0L ? copyFrom : orgId;
        DynamicObject set = QueryServiceHelper.queryOne("bcm_mergesetentity", "mergedatasource", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("org", "=", baseId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)});
        return kd.fi.bcm.common.enums.MergeDataSourceEnum.getEnumByIndex(set == null ? null : set.getString("mergedatasource"));
    }

    /** 情景/年/期间下各组织（id）设置的合并数据源。 */
    public static Map<Long, String> geAllMergeDs(long modelId, long scenarioId, long yearId, long periodId) {
        Map<Long, String> result = new java.util.HashMap<>(16);
        for (DynamicObject set : QueryServiceHelper.query("bcm_mergesetentity", "org,mergedatasource", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)})) {
            // When an org has several rows, the one that comes later in query order overwrites the
            // earlier value.
            result.put(set.getLong("org"), set.getString("mergedatasource"));
        }
        return result;
    }

    /** 组织（长编码）下不参与合并的组织（组织成员的 isparticipmerge 为否）及其全部下级的 id。 */
    public static java.util.Set<Long> getNoMergeOrgIdWithChildrenByNumber(long modelId, long scenarioId, long yearId, long periodId,
            String longNumber) {
        java.util.Set<Long> ids = new java.util.HashSet<>(16);
        IDNumberTreeNode root = MemberReader.findMemberByLongNumber(MemberReader.findModelNumberById(modelId), "Entity", longNumber);
        // An unknown long number gives an empty set.
        if (root == IDNumberTreeNode.NotFoundTreeNode) {
            return ids;
        }
        // The walk covers every descendant of the root, but the root itself is never tested.
        for (IDNumberTreeNode node : root.getAllChildren()) {
            // ids.add returns false for a node already collected under a non-participating
            // ancestor, which skips re-adding its subtree. A non-participating node met for the
            // first time adds its whole subtree.
            if (Boolean.FALSE.equals(node.getProperty("isparticipmerge")) && ids.add(node.getId())) {
                node.getAllChildren().forEach(child -> ids.add(child.getId()));
            }
        }
        return ids;
    }

    /** 单位抵销的过程，按合并顺序：合并调整、抵销分录（含其下级过程）、抵销调整、合并后调整 */
    private static final String[] UNIT_ELIM_PROCESSES = {"CCADJ", "EJE", "ADJ", "CADJ"};

    /**
     * 体系中单位抵销的过程链：每条为一个预置过程及其下级过程的编码（按顺序），体系中没有的过程不列
     */
    public static List<List<String>> getUnitElimProcesses(long modelId) {
        // The result holds one chain per preset process found in the model, in the order of
        // UNIT_ELIM_PROCESSES.
        List<List<String>> chains = new ArrayList<>(UNIT_ELIM_PROCESSES.length);
        for (String process : UNIT_ELIM_PROCESSES) {
            List<String> chain = new ArrayList<>(4);
            // Matches the process itself, or any member whose long number holds it between '!'
            // separators. Sorting by level and then dseq places the preset process ahead of its
            // subordinates.
            QueryServiceHelper.query("bcm_processmembertree", "number", new QFilter("model", "=", modelId)
                    .and(new QFilter("number", "=", process).or("longnumber", "like", "%!" + process + "!%")).toArray(), "level,dseq")
                    .forEach(row -> chain.add(row.getString("number")));
            // A process absent from the model yields an empty chain, which is dropped.
            if (!chain.isEmpty()) {
                chains.add(chain);
            }
        }
        return chains;
    }
}
