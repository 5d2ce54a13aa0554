package kd.fi.bcm.business.mergecontrol;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 智能合并控制：组织流程的提交/审批/退回与计算，状态保存在 bcm_mcstatus。
 */
public class MergeControlService {

    private static final String STATUS_ENTITY = "bcm_mcstatus";

    private static final MergeControlService INSTANCE = new MergeControlService();

    public static MergeControlService getInstance() {
        return INSTANCE;
    }

    public MergeCondition defaultMergeCondition() {
        MergeCondition condition = new MergeCondition();
        condition.setIncludeSon(true);
        return condition;
    }

    public MergeCondition getDefaultCalculateCondition() {
        MergeCondition condition = new MergeCondition();
        condition.setForceCalculate(true);
        return condition;
    }

    /** 计算前检查：已归档或默认币流程已提交的组织不能计算 */
    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum opItem) {
        ResultBox box = ResultBox.of();
        for (SimpleItem org : fixedItem.getOrgList()) {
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

    /** 同步计算：计算完成后清除组织的待计算标记 */
    public ResultBox syncExecuteCalculate(FixedItem fixedItem, MergeCondition condition) {
        ResultBox box = checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
        if (box.isSuccess()) {
            for (SimpleItem org : fixedItem.getOrgList()) {
                DynamicObject row = loadOrNew(fixedItem, org.getId());
                row.set("calculateneeded", false);
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
        return box;
    }

    /**
     * 流程阶段操作。condition：stageoptype（StageOpTypeEnum 编码），isEc（EC 默认币流程 / PC 上级币流程），
     * includeson（"1" 含下级组织）。已归档的组织不能操作。
     */
    public ResultBox stageOp(FixedItem fixedItem, Map<String, Object> condition) {
        ResultBox box = ResultBox.of();
        StageOpTypeEnum op = StageOpTypeEnum.getEnumByCode((String) condition.get("stageoptype"));
        if (op == null) {
            return box.add(ResManager.loadKDString("未知的流程操作。", "MergeControlService_2", "fi-bcm-business"));
        }
        String field = "PC".equals(condition.get("isEc")) ? "pcflowstatus" : "flowstatus";
        String value = op == StageOpTypeEnum.BACK ? "0" : op.getCode();
        Set<Long> orgIds = new LinkedHashSet<>();
        for (SimpleItem org : fixedItem.getOrgList()) {
            orgIds.add(org.getId());
            if ("1".equals(condition.get("includeson"))) {
                addChildren(MemberReader.findEntityMemberById(fixedItem.getModelNum(), org.getId()), orgIds);
            }
        }
        for (Long orgId : orgIds) {
            DynamicObject row = loadOrNew(fixedItem, orgId);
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

    private static void addChildren(IDNumberTreeNode node, Set<Long> ids) {
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        for (IDNumberTreeNode child : node.getChildren()) {
            ids.add(child.getId());
            addChildren(child, ids);
        }
    }

    private static DynamicObject loadOrNew(FixedItem fixedItem, Long orgId) {
        QFilter filter = new QFilter("model", "=", fixedItem.getModelId()).and("scenario", "=", fixedItem.getScenarioId())
                .and("year", "=", fixedItem.getFyId()).and("period", "=", fixedItem.getPeriodId()).and("entity", "=", orgId);
        DynamicObject[] rows = BusinessDataServiceHelper.load(STATUS_ENTITY,
                "model,scenario,year,period,entity,currency,flowstatus,pcflowstatus,archive,calculateneeded",
                new QFilter[]{filter});
        if (rows.length > 0) {
            return rows[0];
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(STATUS_ENTITY);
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
}
