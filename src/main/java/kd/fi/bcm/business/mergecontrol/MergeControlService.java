/*
 * Runs the smart-merge control actions for organisations in one model, scenario, year and period:
 * checks, calculation, currency conversion, merging, flow-stage changes, archiving, check status,
 * versioning and reminders. It also builds the rows of the merge control tree. Per-org state lives
 * in one bcm_mcstatus row per org and period. loadOrNew loads that row or creates it in memory,
 * and each action sets a field and saves the row on its own. Merges go through
 * MergeControlHelper.execMerge, after which markCalculated clears the org's calculation flag. Most
 * multi-org actions skip an org that breaks a rule and collect messages in the returned ResultBox.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.computing.BizRuleExecuteHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * 智能合并控制：组织流程的提交/审批/退回与计算，状态保存在 bcm_mcstatus。
 */
public class MergeControlService {

    private static final String STATUS_ENTITY = "bcm_mcstatus";

    /**
     * The class has no mutable fields, so all callers of getInstance share this one object.
     */
    private static final MergeControlService INSTANCE = new MergeControlService();

    public static MergeControlService getInstance() {
        return INSTANCE;
    }

    /**
     * 流程状态的名称：0 待提交、1 已提交、2 已审批；isDc 为 false 时为折算币流程（名称后注明币种 data.currency）
     */
    public String getFlowName(kd.fi.bcm.common.cache.IDNumberTreeNode org, String status, java.util.Map<String, Object> data, boolean isDc) {
        String name;
        if ("1".equals(status)) {
            name = kd.bos.dataentity.resource.ResManager.loadKDString("已提交", "MergeControlService_10", "fi-bcm-business");
        } else if ("2".equals(status)) {
            name = kd.bos.dataentity.resource.ResManager.loadKDString("已审批", "MergeControlService_11", "fi-bcm-business");
        } else {
            // Any other status, including null, is shown as pending.
            name = kd.bos.dataentity.resource.ResManager.loadKDString("待提交", "MergeControlService_12", "fi-bcm-business");
        }
        Object currency = data == null ? null : data.get("currency");
        // The currency is appended only for the non-default flow and only when data holds it. For
        // example, status 1 with currency USD and isDc false gives the submitted label followed by
        // (USD).
        return isDc || currency == null ? name : name + "(" + currency + ")";
    }

    public MergeCondition defaultMergeCondition() {
        // Only includeSon is set on top of the bean defaults, so executeCslInOne first merges
        // every merge node under the org.
        MergeCondition condition = new MergeCondition();
        condition.setIncludeSon(true);
        return condition;
    }

    public MergeCondition getDefaultCalculateCondition() {
        // Only forceCalculate is set on top of the bean defaults.
        MergeCondition condition = new MergeCondition();
        condition.setForceCalculate(true);
        return condition;
    }

    /** 计算前检查：已归档或默认币流程已提交的组织不能计算 */
    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum opItem) {
        ResultBox box = ResultBox.of();
        for (SimpleItem org : fixedItem.getOrgList()) {
            // Archive is tested first, so an archived org gets only the archive message, even if
            // its flow is also submitted.
            McStatus status = McStatus.getMcStatus(fixedItem.getModelId(), org.getId(), fixedItem.getScenarioId(),
                    fixedItem.getFyId(), fixedItem.getPeriodId());
            if (status.getArchive().isArchive()) {
                box.add(String.format(ResManager.loadKDString("组织%1$s已归档，不能%2$s。", "MergeControlService_0",
                        "fi-bcm-business"), org.getNumber(), opItem.getName()));
            } else if (status.getFlow().isSubmit()) {
                box.add(String.format(ResManager.loadKDString("组织%1$s的流程已提交，不能%2$s。", "MergeControlService_1",
                        "fi-bcm-business"), org.getNumber(), opItem.getName()));
            }
        }
        return box;
    }

    /** 同步计算：按体系各过程下启用的业务规则计算组织当期数据（同规则计算），计算完成后清除组织的待计算标记 */
    public ResultBox syncExecuteCalculate(FixedItem fixedItem, MergeCondition condition) {
        // If any org fails the pre-check, the messages are returned and nothing is calculated.
        ResultBox box = checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
        if (box.isSuccess()) {
            List<Long> processIds = new ArrayList<>();
            // Every process member of the model is passed, so rules under any process may run.
            QueryServiceHelper.query("bcm_processmembertree", "id", new QFilter[]{new QFilter("model", "=", fixedItem.getModelId())})
                    .forEach(process -> processIds.add(process.getLong("id")));
            List<Long> orgIds = new ArrayList<>();
            fixedItem.getOrgList().forEach(org -> orgIds.add(org.getId()));
            // One call covers all selected orgs. The flags are cleared only after it returns, so
            // an exception leaves them set.
            BizRuleExecuteHelper.executeBizRule(fixedItem.getModelId(), orgIds, fixedItem.getScenarioId(), fixedItem.getFyId(),
                    fixedItem.getPeriodId(), processIds);
            for (SimpleItem org : fixedItem.getOrgList()) {
                // Each org's row is loaded or created and then saved separately.
                DynamicObject row = loadOrNew(fixedItem, org.getId());
                row.set("calculateneeded", false);
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
        return box;
    }

    /** 同步折算：组织的报表数据经 mc 折算服务按汇率折为上级组织的币种；上级无币种或与上级同币种的组织不折算 */
    public ResultBox syncExecuteConvert(FixedItem fixedItem) {
        ResultBox box = checkCalculate(fixedItem, OpItemEnum.EXEC_CONVERT);
        // A failed pre-check stops the run before any conversion.
        if (box.isNotSuccess()) {
            return box;
        }
        for (SimpleItem org : fixedItem.getOrgList()) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(fixedItem.getModelNum(), org.getId());
            IDNumberTreeNode parent = node.getParent();
            // Conversion runs only when the org has a parent whose currency is non-empty and
            // differs from the org's own. Root orgs and same-currency orgs are skipped without a
            // message.
            if (parent != null && StringUtils.isNotEmpty(parent.getCurrency()) && !parent.getCurrency().equals(node.getCurrency())) {
                // The source and target currency members are looked up by number and passed as the
                // two path pairs, source first and then target.
                IDNumberTreeNode source = MemberReader.findCurrencyMemberByNum(fixedItem.getModelNum(), node.getCurrency());
                IDNumberTreeNode target = MemberReader.findCurrencyMemberByNum(fixedItem.getModelNum(), parent.getCurrency());
                // The context carries the model, org, year, period and scenario, and its string
                // form is the payload sent to the conversion service.
                ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(fixedItem.getModelId(), fixedItem.getModelNum()), org,
                        SimpleItem.newOne(fixedItem.getFyId(), fixedItem.getFyNum()), SimpleItem.newOne(fixedItem.getPeriodId(),
                        fixedItem.getPeriodNum()), SimpleItem.newOne(fixedItem.getScenarioId(), fixedItem.getScenarioNum()), false);
                ctx.setNowPaths(Arrays.asList(Pair.onePair(source.getId(), source.getNumber()),
                        Pair.onePair(target.getId(), target.getNumber())));
                String error = MsServiceHelper.invokeMcConvertService(ctx.toString());
                // A non-empty return is taken as error text and collected, and the loop goes on to
                // the next org.
                if (StringUtils.isNotEmpty(error)) {
                    box.add(error);
                }
            }
        }
        return box;
    }

    /** 按编码对一个组织同步计算（数据集成导入后执行方案的运算） */
    public ResultBox executeCalculate(String modelNum, String orgNum, String sceneNum, String yearNum, String periodNum) {
        // Each number is resolved to an id through the member cache before the one-org item is
        // built.
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNum),
                SimpleItem.newOne(MemberReader.findScenaMemberByNum(modelNum, sceneNum).getId(), sceneNum),
                SimpleItem.newOne(MemberReader.findFyMemberByNum(modelNum, yearNum).getId(), yearNum),
                SimpleItem.newOne(MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId(), periodNum),
                SimpleItem.newOne(MemberReader.findEntityMemberByNum(modelNum, orgNum).getId(), orgNum));
        // The run goes through syncExecuteCalculate, so the same archive and submit checks apply.
        return syncExecuteCalculate(fixedItem, getDefaultCalculateCondition());
    }

    /**
     * 流程阶段操作。condition：stageoptype（StageOpTypeEnum 编码），isEc（EC 默认币流程 / PC 上级币流程），
     * includeson（"1" 含下级组织）。已归档的组织不能操作。
     */
    public ResultBox stageOp(FixedItem fixedItem, Map<String, Object> condition) {
        ResultBox box = ResultBox.of();
        // An unrecognised or missing code returns a single message and changes nothing.
        StageOpTypeEnum op = StageOpTypeEnum.getEnumByCode((String) condition.get("stageoptype"));
        if (op == null) {
            return box.add(ResManager.loadKDString("未知的流程操作。", "MergeControlService_2", "fi-bcm-business"));
        }
        // Only the value PC selects the parent-currency flow field. Any other value, or none,
        // selects the default flow field.
        String field = "PC".equals(condition.get("isEc")) ? "pcflowstatus" : "flowstatus";
        // Back resets the field to 0, the pending status. Other operations store the enum's own
        // code.
        String value = op == StageOpTypeEnum.BACK ? "0" : op.getCode();
        // The LinkedHashSet keeps selection order and drops an org that is both selected and a
        // descendant of another selected org.
        Set<Long> orgIds = new LinkedHashSet<>();
        for (SimpleItem org : fixedItem.getOrgList()) {
            orgIds.add(org.getId());
            if ("1".equals(condition.get("includeson"))) {
                addChildren(MemberReader.findEntityMemberById(fixedItem.getModelNum(), org.getId()), orgIds);
            }
        }
        for (Long orgId : orgIds) {
            DynamicObject row = loadOrNew(fixedItem, orgId);
            // Archived orgs are reported and skipped. The others are saved one by one, so an
            // exception partway through leaves the earlier saves in place.
            if (row.getBoolean("archive")) {
                box.add(String.format(ResManager.loadKDString("组织%s已归档，不能操作流程。", "MergeControlService_3",
                        "fi-bcm-business"), MemberReader.findEntityMemberById(fixedItem.getModelNum(), orgId).getNumber()));
                continue;
            }
            row.set(field, value);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return box;
    }

    /**
     * Adds every descendant of node depth-first, each parent before its own children. The node
     * itself is not added, and a null or unknown node adds nothing.
     */
    private static void addChildren(IDNumberTreeNode node, Set<Long> ids) {
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        for (IDNumberTreeNode child : node.getChildren()) {
            ids.add(child.getId());
            addChildren(child, ids);
        }
    }

    /**
     * Returns the stored status row for the org and period, or an unsaved new row with both flows
     * at 0, which callers must save. When several rows match, the first one loaded is used.
     */
    private static DynamicObject loadOrNew(FixedItem fixedItem, Long orgId) {
        QFilter filter = new QFilter("model", "=", fixedItem.getModelId()).and("scenario", "=", fixedItem.getScenarioId())
                .and("year", "=", fixedItem.getFyId()).and("period", "=", fixedItem.getPeriodId()).and("entity", "=", orgId);
        // Only these properties are loaded. A field a caller reads on an existing row has to be
        // listed here.
        DynamicObject[] rows = BusinessDataServiceHelper.load(STATUS_ENTITY,
                "model,scenario,year,period,entity,currency,flowstatus,pcflowstatus,archive,calculateneeded,chkstatus,checkstatus,versioned",
                new QFilter[]{filter});
        if (rows.length > 0) {
            return rows[0];
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(STATUS_ENTITY);
        // The new row's references are set by id to the same model, scenario, year, period and
        // entity that the filter searched for.
        row.set("model_id", fixedItem.getModelId());
        row.set("scenario_id", fixedItem.getScenarioId());
        row.set("year_id", fixedItem.getFyId());
        row.set("period_id", fixedItem.getPeriodId());
        row.set("entity_id", orgId);
        row.set("flowstatus", "0");
        row.set("pcflowstatus", "0");
        return row;
    }

    /** 归档：组织流程须已提交，已归档的跳过 */
    public ResultBox archive(FixedItem fixedItem) {
        ResultBox box = ResultBox.of();
        for (SimpleItem org : fixedItem.getOrgList()) {
            DynamicObject row = loadOrNew(fixedItem, org.getId());
            // Already-archived orgs are skipped without a message. Only the default flow is
            // tested, so pcflowstatus does not block archiving.
            if (row.getBoolean("archive")) {
                continue;
            }
            if ("0".equals(row.getString("flowstatus"))) {
                box.add(String.format(ResManager.loadKDString("组织%s的流程未提交，不能归档。", "MergeControlService_4",
                        "fi-bcm-business"), org.getNumber()));
                continue;
            }
            row.set("archive", true);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return box;
    }

    /** 取消归档：未归档的组织给出提示 */
    public ResultBox cancelArchive(FixedItem fixedItem) {
        ResultBox box = ResultBox.of();
        for (SimpleItem org : fixedItem.getOrgList()) {
            DynamicObject row = loadOrNew(fixedItem, org.getId());
            if (!row.getBoolean("archive")) {
                box.add(String.format(ResManager.loadKDString("组织%s未归档，不能取消归档。", "MergeControlService_5",
                        "fi-bcm-business"), org.getNumber()));
                continue;
            }
            row.set("archive", false);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return box;
    }

    /** 组织所属合并方案的名称，没有方案时为 null */
    public String getSchemeNameById(long orgId) {
        DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.name",
                new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? null : org.getString("cslscheme.name");
    }

    /** 组织所属合并方案的 id；组织为 0（根成员）或没有方案时取体系第一个启用的非汇率方案 */
    public String getSchemeById(Long modelId, long orgId) {
        // Org id 0 skips the lookup. An org whose scheme is 0 falls through to the same fallback.
        if (orgId != 0L) {
            DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
                    new QFilter[]{new QFilter("id", "=", orgId)});
            if (org != null && org.getLong("cslscheme") != 0L) {
                return String.valueOf(org.getLong("cslscheme"));
            }
        }
        // Takes the first id from the non-rate schemes the current user may use, and the set's
        // iteration order decides which one that is. An empty set gives an empty string, not null.
        java.util.Set<Long> schemes = kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper
                .getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(modelId), false);
        return schemes.isEmpty() ? "" : String.valueOf(schemes.iterator().next());
    }

    /** 合并前检查：组织须为合并节点（非明细），未归档、默认币流程未提交，且没有执行中的合并 */
    public ResultBox checkMerge(FixedItem fixedItem, OpItemEnum opItem) {
        ResultBox box = ResultBox.of();
        // The node check, the calculate check and the processing check all run, so one call
        // reports every reason for every org.
        for (SimpleItem org : fixedItem.getOrgList()) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(fixedItem.getModelNum(), org.getId());
            if (node == IDNumberTreeNode.NotFoundTreeNode || node.isLeaf()) {
                box.add(String.format(ResManager.loadKDString("组织%1$s不是合并节点，不能%2$s。", "MergeControlService_6",
                        "fi-bcm-business"), org.getNumber(), opItem.getName()));
            }
        }
        // Messages from the sub-checks are copied into this box by their text.
        checkCalculate(fixedItem, opItem).getMessageList().forEach(m -> box.add(m.getMessage()));
        checkOnProcessing(fixedItem).getMessageList().forEach(m -> box.add(m.getMessage()));
        return box;
    }

    /** 组织已有执行中的合并时不能再合并 */
    public ResultBox checkOnProcessing(FixedItem fixedItem) {
        ResultBox box = ResultBox.of();
        for (SimpleItem org : fixedItem.getOrgList()) {
            // A progress row in processing status for the same org and period counts as a merge in
            // progress. execMerge writes such a row before it starts and rewrites the status when
            // it ends.
            QFilter filter = new QFilter("issueid", "=", fixedItem.getModelId()).and("scenarioid", "=", fixedItem.getScenarioId())
                    .and("yearid", "=", fixedItem.getFyId()).and("periodid", "=", fixedItem.getPeriodId())
                    .and("orgid", "=", org.getId()).and("fstatus", "=", kd.fi.bcm.common.enums.ProgressStatusEnum.PROCESSING.getCode());
            if (kd.bos.servicehelper.QueryServiceHelper.exists(kd.fi.bcm.business.allinone.service.MergeProgressHelper.ENTITY,
                    new QFilter[]{filter})) {
                box.add(String.format(ResManager.loadKDString("组织%s正在合并中，请稍后再试。", "MergeControlService_7",
                        "fi-bcm-business"), org.getNumber()));
            }
        }
        return box;
    }

    /**
     * 智能合并：含下级时先由深到浅合并组织下的各合并节点，再合并组织本身；返回组织本身的合并进度记录 id，
     * 组织不能合并时为 null
     */
    public Long executeCslInOne(FixedItem fixedItem, MergeCondition condition) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(fixedItem.getModelNum(), fixedItem.getOrg().getId());
        // An unknown org skips the subordinate pass. execMerge then returns its not-a-merge-node
        // message, and this method returns null.
        if (condition.isIncludeSon() && org != IDNumberTreeNode.NotFoundTreeNode) {
            java.util.List<IDNumberTreeNode> subNodes = new java.util.ArrayList<>();
            // collectMergeNodes adds each node after its own subtree, so deeper nodes merge first.
            // For example, with A > B > C and C having leaf children, the order is C, then B, and
            // then A below.
            collectMergeNodes(org, subNodes);
            for (IDNumberTreeNode sub : subNodes) {
                FixedItem subItem = copyWithOrg(fixedItem, sub);
                ResultBox subBox = MergeControlHelper.execMerge(subItem, condition);
                // a merge that throws still gives a successful box; its progress record holds the failure
                if (!subBox.isSuccess() || kd.fi.bcm.common.enums.ProgressStatusEnum.FAIL.getCode().equals(kd.fi.bcm.business.allinone.service.MergeProgressHelper
                        .getMergeProgress((Long) subBox.getData()).getString("fstatus"))) {
                    // The first failing sub-merge stops the run. Merges already done stay saved,
                    // and the later ones never start.
                    return null;
                }
                // Each sub-node's calculation flag is cleared right after its own merge, so the
                // flags of earlier nodes are already cleared if a later one stops the run.
                markCalculated(subItem);
            }
        }
        // For the org itself only the box is checked. The caller gets the progress id and reads
        // the final status from the progress row.
        ResultBox box = MergeControlHelper.execMerge(fixedItem, condition);
        if (!box.isSuccess()) {
            return null;
        }
        markCalculated(fixedItem);
        return (Long) box.getData();
    }

    /** 全部合并：组织及其下全部合并节点 */
    public Long execAllMerge(FixedItem fixedItem) {
        return executeCslInOne(fixedItem, defaultMergeCondition());
    }

    /** 合并汇总：逐个合并所选组织（不含下级合并节点），返回未能合并的组织编码 -> 原因 */
    public Map<String, String> execMergeSum(FixedItem fixedItem, MergeCondition condition) {
        Map<String, String> errors = new java.util.LinkedHashMap<>();
        // Each selected org is merged alone, with a fresh default condition.
        MergeCondition single = new MergeCondition();
        for (SimpleItem org : fixedItem.getOrgList()) {
            FixedItem item = copyWithOrg(fixedItem, MemberReader.findEntityMemberById(fixedItem.getModelNum(), org.getId()));
            ResultBox box = MergeControlHelper.execMerge(item, single);
            // Success here only means that a progress row was written. A merge that failed inside
            // is recorded only in its progress row.
            if (box.isSuccess()) {
                markCalculated(item);
            } else {
                errors.put(org.getNumber(), box.getMessageText());
            }
        }
        return errors;
    }

    /** 贡献数据：组织下级的报表数据按合并规则汇入组织，随合并执行 */
    public void execContribution(FixedItem fixedItem) {
        // Leaves and unknown orgs are skipped without a message, and the results of execMerge are
        // not returned, so the outcome is visible only in the progress rows.
        MergeCondition condition = new MergeCondition();
        for (SimpleItem org : fixedItem.getOrgList()) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(fixedItem.getModelNum(), org.getId());
            if (node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf()) {
                MergeControlHelper.execMerge(copyWithOrg(fixedItem, node), condition);
            }
        }
    }

    /**
     * Collects the non-leaf descendants in post-order, so each node comes after all the merge
     * nodes beneath it. Leaves and their subtrees are not visited, and the start node is not
     * added.
     */
    private static void collectMergeNodes(IDNumberTreeNode node, java.util.List<IDNumberTreeNode> result) {
        for (IDNumberTreeNode child : node.getChildren()) {
            if (!child.isLeaf()) {
                collectMergeNodes(child, result);
                result.add(child);
            }
        }
    }

    /**
     * Builds a one-org item with the same model, scenario, year and period, so that execMerge and
     * loadOrNew see just that org.
     */
    private static FixedItem copyWithOrg(FixedItem fixedItem, IDNumberTreeNode org) {
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(fixedItem.getModelId(), fixedItem.getModelNum()),
                SimpleItem.newOne(fixedItem.getScenarioId(), fixedItem.getScenarioNum()),
                SimpleItem.newOne(fixedItem.getFyId(), fixedItem.getFyNum()),
                SimpleItem.newOne(fixedItem.getPeriodId(), fixedItem.getPeriodNum()),
                SimpleItem.newOne(org.getId(), org.getNumber()));
        return item;
    }

    /**
     * Sets calculateneeded to false in the org's status row, creating the row if none exists.
     */
    private static void markCalculated(FixedItem fixedItem) {
        DynamicObject row = loadOrNew(fixedItem, fixedItem.getOrg().getId());
        row.set("calculateneeded", false);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** 合并控制树形分录的字段 */
    private static final java.util.List<String> TREE_PROPERTIES = java.util.Arrays.asList("id", "pid", "memberid", "number", "name",
            "level", "isleaf", "currency", "isversioned", "flowstatus", "pcflowstatus", "archive", "calstatus", "mergestatus",
            "mergedatasource", "chkstatus", "checkstatus");

    /** 树形分录的字段；版本化情景才有是否版本化列，监控卡片不显示合并数据源 */
    public java.util.List<String> getProperties(Long modelId, Long sceneId, Long yearId, Long periodId, boolean fromCardMonitor) {
        // Works on a copy, so the removals below never change TREE_PROPERTIES.
        java.util.List<String> properties = new java.util.ArrayList<>(TREE_PROPERTIES);
        IDNumberTreeNode scene = MemberReader.findScenaMemberById(modelId, sceneId);
        // The isversioned column stays when the scenario member itself is marked versioned or when
        // a scheme quotes the scenario.
        if (!Boolean.TRUE.equals(scene.getProperty("isversioned")) && !MergeControlHelper.isQuoteScene(modelId, sceneId)) {
            properties.remove("isversioned");
        }
        if (fromCardMonitor) {
            properties.remove("mergedatasource");
        }
        return properties;
    }

    /**
     * 合并控制树的行（按树的顺序）：isRoot 时为组织本身及其直接下级，否则为组织的直接下级；表格方式（show_table）
     * 为组织及其全部下级。不参与合并的组织不列出。每行带组织在该期间的合并状态。
     */
    public kd.bos.dataentity.entity.DynamicObjectCollection queryMergeControlEntity(FixedItem fixedItem, Long entityId,
            kd.bos.entity.EntryType entryType, String pageItem, boolean isRoot, String process, boolean fromCardMonitor) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
        IDNumberTreeNode org = MemberReader.findEntityMemberById(fixedItem.getModelNum(), entityId);
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            return rows;
        }
        java.util.List<IDNumberTreeNode> nodes = new java.util.ArrayList<>();
        // show_table lists the org and every descendant, each parent before its children.
        // Otherwise only one level is shown, plus the org itself when isRoot is set.
        if ("show_table".equals(pageItem)) {
            nodes.add(org);
            collectAll(org, nodes);
        } else {
            if (isRoot) {
                nodes.add(org);
            }
            nodes.addAll(org.getChildren());
        }
        // Only nodes whose isparticipmerge is exactly FALSE are dropped. Their descendants in
        // table mode stay unless they are marked FALSE themselves.
        nodes.removeIf(n -> Boolean.FALSE.equals(n.getProperty("isparticipmerge")));
        java.util.List<Long> ids = new java.util.ArrayList<>();
        nodes.forEach(n -> ids.add(n.getId()));
        // Status rows are indexed by org id. An org without a row gets the pending defaults below.
        Map<Long, DynamicObject> status = new java.util.HashMap<>(16);
        for (DynamicObject row : loadStatus(fixedItem, ids)) {
            status.put(row.getLong("entity_id"), row);
        }
        Map<Long, String> mergeStatus = new java.util.HashMap<>(16);
        // When no org is left, this step is skipped, so no query runs with an empty in-list.
        if (!ids.isEmpty()) {
            // Progress rows are sorted by id, so for an org merged several times the row with the
            // highest id is put last and gives its merge status.
            for (DynamicObject p : kd.bos.servicehelper.QueryServiceHelper.query(kd.fi.bcm.business.allinone.service.MergeProgressHelper.ENTITY,
                    "orgid,fstatus", new QFilter[]{new QFilter("issueid", "=", fixedItem.getModelId())
                            .and("scenarioid", "=", fixedItem.getScenarioId()).and("yearid", "=", fixedItem.getFyId())
                            .and("periodid", "=", fixedItem.getPeriodId()).and("orgid", "in", ids)}, "id")) {
                mergeStatus.put(p.getLong("orgid"), p.getString("fstatus"));
            }
        }
        // Settings are loaded for the whole period, but only ids present in the tree are looked
        // up.
        Map<Long, String> mergeDs = MergeControlHelper.geAllMergeDs(fixedItem.getModelId(), fixedItem.getScenarioId(),
                fixedItem.getFyId(), fixedItem.getPeriodId());
        for (IDNumberTreeNode node : nodes) {
            DynamicObject row = new DynamicObject(entryType);
            row.set("id", node.getId());
            // A pid of 0 marks a node with no parent.
            row.set("pid", node.getParent() == null ? 0L : node.getParent().getId());
            row.set("memberid", node.getId());
            row.set("number", node.getNumber());
            row.set("name", node.getName());
            row.set("level", node.getLevel());
            row.set("isleaf", node.isLeaf());
            // The currency is shown as its member number, or as empty when the currency id is not
            // found.
            IDNumberTreeNode currency = MemberReader.findCurrencyMemberById(fixedItem.getModelNum(), node.getProperty("currency.id"));
            row.set("currency", currency == IDNumberTreeNode.NotFoundTreeNode ? "" : currency.getNumber());
            // isVersionedOrg runs one or two queries for every row.
            row.set("isversioned", MergeControlHelper.isVersionedOrg(fixedItem.getModelId(), fixedItem.getScenarioId(),
                    fixedItem.getFyId(), fixedItem.getPeriodId(), node.getId()));
            DynamicObject st = status.get(node.getId());
            row.set("flowstatus", st == null ? "0" : st.getString("flowstatus"));
            row.set("pcflowstatus", st == null ? "0" : st.getString("pcflowstatus"));
            row.set("archive", st != null && st.getBoolean("archive"));
            // calstatus is 1 while the org still needs calculation, and 0 otherwise.
            row.set("calstatus", st != null && st.getBoolean("calculateneeded") ? "1" : "0");
            row.set("chkstatus", st == null || st.getString("chkstatus") == null ? "0" : st.getString("chkstatus"));
            row.set("checkstatus", st != null && st.getBoolean("checkstatus"));
            // The value is 0 when the org has no progress row for this period.
            row.set("mergestatus", mergeStatus.getOrDefault(node.getId(), "0"));
            String ds = mergeDs.get(node.getId());
            row.set("mergedatasource", ds == null ? "" : ds);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Walks the tree in pre-order: each child is added before its own descendants, at every level
     * and including leaves.
     */
    private static void collectAll(IDNumberTreeNode node, java.util.List<IDNumberTreeNode> result) {
        for (IDNumberTreeNode child : node.getChildren()) {
            result.add(child);
            collectAll(child, result);
        }
    }

    private static kd.bos.dataentity.entity.DynamicObjectCollection loadStatus(FixedItem fixedItem, java.util.Collection<Long> orgIds) {
        // An empty id list returns an empty collection without querying.
        if (orgIds.isEmpty()) {
            return new kd.bos.dataentity.entity.DynamicObjectCollection();
        }
        return kd.bos.servicehelper.QueryServiceHelper.query(STATUS_ENTITY,
                "entity_id,flowstatus,pcflowstatus,archive,calculateneeded,chkstatus,checkstatus",
                new QFilter[]{new QFilter("model", "=", fixedItem.getModelId()).and("scenario", "=", fixedItem.getScenarioId())
                        .and("year", "=", fixedItem.getFyId()).and("period", "=", fixedItem.getPeriodId())
                        .and("entity", "in", orgIds)});
    }

    /** 所选组织（containsChild 时含全部下级）及下级组织 id */
    private static Set<Long> withChildren(FixedItem fixedItem, boolean containsChild) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (SimpleItem org : fixedItem.getOrgList()) {
            orgIds.add(org.getId());
            if (containsChild) {
                addChildren(MemberReader.findEntityMemberById(fixedItem.getModelNum(), org.getId()), orgIds);
            }
        }
        return orgIds;
    }

    /**
     * 勾稽检查：组织在该期间各报表记录的勾稽结果汇总为组织的勾稽状态（有不通过为 2，全部通过为 1，无结果为 0）。
     * trigger：执行来源，"0" 为手工
     */
    public void batchCheckUpChk(FixedItem fixedItem, boolean containsChild, String trigger) {
        for (Long orgId : withChildren(fixedItem, containsChild)) {
            // The status starts at 0 and becomes 1 when any report passes. The first report with 2
            // ends the scan. For example, results 1, 2, 1 give 2, and results 1, null give 1.
            String chk = "0";
            for (DynamicObject report : kd.bos.servicehelper.QueryServiceHelper.query("bcm_reportentity", "checkresult",
                    new QFilter[]{new QFilter("model", "=", fixedItem.getModelId()).and("scene", "=", fixedItem.getScenarioId())
                            .and("fyear", "=", fixedItem.getFyId()).and("period", "=", fixedItem.getPeriodId())
                            .and("entity", "=", orgId)})) {
                String result = report.getString("checkresult");
                if ("2".equals(result)) {
                    chk = "2";
                    break;
                }
                if ("1".equals(result)) {
                    chk = "1";
                }
            }
            // The status row is written even for an org with no reports, which sets its chkstatus
            // to 0.
            DynamicObject row = loadOrNew(fixedItem, orgId);
            row.set("chkstatus", chk);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** 完成检查/取消检查：流程已提交或已审批的组织跳过 */
    public ResultBox updateCheckStatus(FixedItem fixedItem, boolean isComplete, Boolean includeChildren) {
        ResultBox box = ResultBox.of();
        for (Long orgId : withChildren(fixedItem, Boolean.TRUE.equals(includeChildren))) {
            DynamicObject row = loadOrNew(fixedItem, orgId);
            // Only the default flow is tested. Any value other than 0 skips the org with a
            // message.
            if (!"0".equals(row.getString("flowstatus"))) {
                box.add(String.format(ResManager.loadKDString("组织%s的流程已提交或已审批，已跳过。", "MergeControlService_8",
                        "fi-bcm-business"), MemberReader.findEntityMemberById(fixedItem.getModelNum(), orgId).getNumber()));
                continue;
            }
            row.set("checkstatus", isComplete);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return box;
    }

    /** 版本化：组织在该期间改为读写本情景的数据；includeson 为 "1" 时含全部下级；已版本化的给出提示 */
    public ResultBox versioned(FixedItem fixedItem, Map<String, Object> condition) {
        return setVersioned(fixedItem, condition, true);
    }

    /** 取消版本化：组织在该期间回到引用情景的数据；未版本化的给出提示 */
    public ResultBox cancelVersioned(FixedItem fixedItem, Map<String, Object> condition) {
        return setVersioned(fixedItem, condition, false);
    }

    private ResultBox setVersioned(FixedItem fixedItem, Map<String, Object> condition, boolean versioned) {
        ResultBox box = ResultBox.of();
        // The value is turned into a string first, so both the string "1" and the integer 1
        // include the children.
        for (Long orgId : withChildren(fixedItem, "1".equals(String.valueOf(condition.get("includeson"))))) {
            DynamicObject row = loadOrNew(fixedItem, orgId);
            String number = MemberReader.findEntityMemberById(fixedItem.getModelNum(), orgId).getNumber();
            // Archive is tested first. An org already in the requested state gets a message and is
            // not saved.
            if (row.getBoolean("archive")) {
                box.add(String.format(ResManager.loadKDString("组织%s已归档，不能操作。", "MergeControlService_9",
                        "fi-bcm-business"), number));
            } else if (row.getBoolean("versioned") == versioned) {
                box.add(String.format(versioned ? ResManager.loadKDString("组织%s已版本化。", "MergeControlService_10", "fi-bcm-business")
                        : ResManager.loadKDString("组织%s未版本化。", "MergeControlService_11", "fi-bcm-business"), number));
            } else {
                row.set("versioned", versioned);
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
        return box;
    }

    /** 该期间组织未编制完成（未编制、编制中、已退回）报表的编制人 */
    private static java.util.List<Long> unfinishedReporters(FixedItem fixedItem, Set<Long> orgIds) {
        // Collects the distinct non-zero creators of the orgs' reports in status A, B or E, in
        // query order.
        Set<Long> users = new LinkedHashSet<>();
        // An empty org set returns an empty list without querying.
        if (!orgIds.isEmpty()) {
            for (DynamicObject report : kd.bos.servicehelper.QueryServiceHelper.query("bcm_reportentity", "creator",
                    new QFilter[]{new QFilter("model", "=", fixedItem.getModelId()).and("scene", "=", fixedItem.getScenarioId())
                            .and("fyear", "=", fixedItem.getFyId()).and("period", "=", fixedItem.getPeriodId())
                            .and("entity", "in", orgIds).and("reportstatus", "in", new String[]{"A", "B", "E"})})) {
                if (report.getLong("creator") != 0L) {
                    users.add(report.getLong("creator"));
                }
            }
        }
        return new java.util.ArrayList<>(users);
    }

    /** 合并催报：通知组织直接下级中未编制完成报表的编制人 */
    public void mergeReminder(FixedItem fixedItem, DynamicObject org) {
        Set<Long> children = new LinkedHashSet<>();
        // Only direct children are searched. When none of them has unfinished reports, the
        // recipient list passed is empty.
        MemberReader.findEntityMemberById(fixedItem.getModelNum(), org.getLong("id")).getChildren().forEach(c -> children.add(c.getId()));
        kd.fi.bcm.business.util.MessageServiceUtil.sendMessageByNotice(ResManager.loadKDString("合并催报", "MergeControlService_12", "fi-bcm-business"),
                String.format(ResManager.loadKDString("%1$s %2$s %3$s 即将合并，请尽快完成下级组织的报表编制。", "MergeControlService_13",
                        "fi-bcm-business"), org.getString("name"), fixedItem.getFyNum(), fixedItem.getPeriodNum()),
                unfinishedReporters(fixedItem, children));
    }

    /**
     * 任务催报：通知组织未编制完成报表的编制人。该期间没有进行中的任务、或没有要催的报表时返回原因，成功为 null
     */
    public String taskReminder(FixedItem fixedItem, DynamicObject org) {
        DynamicObject task = null;
        // The first in-progress task of the model whose filter member equals the period id is
        // used, and any later match is ignored.
        for (DynamicObject record : kd.bos.servicehelper.QueryServiceHelper.query("bcm_taskrecord", "name,filtermem.member",
                new QFilter[]{new QFilter("model", "=", fixedItem.getModelId()).and("status", "=", "1")})) {
            if (record.getLong("filtermem.member") == fixedItem.getPeriodId()) {
                task = record;
                break;
            }
        }
        if (task == null) {
            return ResManager.loadKDString("当前期间没有进行中的任务。", "MergeControlService_14", "fi-bcm-business");
        }
        // Only the org itself is searched, not its subordinates as in mergeReminder.
        java.util.List<Long> users = unfinishedReporters(fixedItem, java.util.Collections.singleton(org.getLong("id")));
        if (users.isEmpty()) {
            return String.format(ResManager.loadKDString("组织%s没有未编制完成的报表，无需催报。", "MergeControlService_15",
                    "fi-bcm-business"), org.getString("number"));
        }
        kd.fi.bcm.business.util.MessageServiceUtil.sendMessageByNotice(ResManager.loadKDString("任务催报", "MergeControlService_16", "fi-bcm-business"),
                String.format(ResManager.loadKDString("任务“%1$s”：请尽快完成%2$s %3$s %4$s的报表编制。", "MergeControlService_17",
                        "fi-bcm-business"), task.getString("name"), org.getString("name"), fixedItem.getFyNum(), fixedItem.getPeriodNum()),
                users);
        // A null return means the notice was sent.
        return null;
    }
}
