/*
 * Runs stored rules against the OLAP cube. Matching rules are loaded once, the model's non-account
 * dimensions and the scenario, year and period numbers are resolved, and then each entity and rule
 * pair reads the source-account cells and saves them under the target account. Each rule runs once
 * for each entity found, and each run counts toward the returned total.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 业务规则执行（bcm_bizrule）：规则把来源科目(sourceaccounts，逗号分隔)的合计写入目标科目(targetaccount)，作用于规则所属过程
 */
public class BizRuleExecuteHelper {

    private static final String MEASURE = "FMONEY";

    private BizRuleExecuteHelper() {
    }

    /**
     * 按组织执行所选过程下启用的规则；返回执行的规则数
     */
    public static int executeBizRule(long modelId, List<Long> entityIds, long scenarioId, long yearId, long periodId, List<Long> processIds) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // All three filters must match: the model, enabled rules only, and a process in the given
        // list.
        QFilter[] ruleFilter = {new QFilter("model", "=", modelId), new QFilter("enable", "=", Boolean.TRUE),
                new QFilter("process", "in", processIds)};
        DynamicObjectCollection rules = QueryServiceHelper.query("bcm_bizrule",
                "id,number,process.number,targetaccount,sourceaccounts", ruleFilter, "number");
        if (rules.isEmpty()) {
            return 0;
        }
        List<String> cellDims = new ArrayList<>();
        // Dimensions follow dseq order. Account is left out because it is filtered on read and
        // fixed on save.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            if (!"Account".equals(dim.getString("number"))) {
                cellDims.add(dim.getString("number"));
            }
        }
        String scenarioNum = MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber();
        String yearNum = MemberReader.findFyMemberById(modelNum, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
        OlapCommand command = new OlapCommand(modelNum);
        int executed = 0;
        for (Long entityId : entityIds) {
            IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, entityId);
            // An entity id that is not found is skipped and adds nothing to the count.
            if (entity == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            for (DynamicObject rule : rules) {
                SelectCommandInfo select = new SelectCommandInfo();
                select.addDims(cellDims.toArray(new String[0]));
                select.addMeasures(MEASURE);
                select.addFilter("Entity", entity.getNumber());
                select.addFilter("Scenario", scenarioNum);
                select.addFilter("Year", yearNum);
                select.addFilter("Period", periodNum);
                // Each rule reads from its own process, whatever the caller's process was.
                select.addFilter("Process", rule.getString("process.number"));
                // Source accounts are split on commas with spaces trimmed, so "1001, 1002" filters
                // on 1001 and 1002.
                select.addFilter("Account", Arrays.stream(rule.getString("sourceaccounts").split(",")).map(String::trim).toArray(String[]::new));
                // A new CellSet per rule keeps one rule's values out of another rule's save.
                CellSet cells = new CellSet(cellDims.toArray(new String[0]), new String[]{MEASURE});
                for (Map<String, Object> row : command.executeReader(select)) {
                    String[] members = new String[cellDims.size()];
                    for (int i = 0; i < members.length; i++) {
                        // Account is not among the selected dimensions, so each row is keyed only
                        // by the other dimension members.
                        members[i] = (String) row.get(cellDims.get(i));
                    }
                    cells.set(members, MEASURE, row.get(MEASURE));
                }
                SaveCommandInfo save = new SaveCommandInfo();
                save.setDimensions(cellDims);
                save.setMeasures(new String[]{MEASURE});
                // Every saved cell gets the rule's target account as its Account member.
                save.addFixedDimension("Account", rule.getString("targetaccount"));
                command.executeSave(save, cells);
                // Example: 2 found entities and 3 rules give 6.
                executed++;
            }
        }
        return executed;
    }
}
