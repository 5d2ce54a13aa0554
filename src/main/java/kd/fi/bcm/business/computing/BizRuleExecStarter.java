/*
 * The three public entry points share one path. exec reads the entity, scenario, year, period and
 * optional process pairs from the parameter, resolves the model id from its number, and passes a
 * single-entity list to BizRuleExecuteHelper.executeBizRule. The count that call returns is passed
 * back to the caller.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * 报表打开、保存时触发业务规则：按参数的组织、情景、财年、期间执行体系中启用的规则（BizRuleExecuteHelper），
 * 参数带过程时只执行该过程的规则，否则执行各规则所属过程的规则。规则表不按模板与时点登记，故模板与应用不再细分。
 */
public class BizRuleExecStarter {

    private BizRuleExecStarter() {
    }

    /** 保存报表后执行；返回执行的规则数 */
    public static int execBizRuleWhenSave(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
        // The result is the count from executeBizRule, one for each executed rule on the entity.
        return exec(param);
    }

    /** 打开报表时执行；返回执行的规则数 */
    public static int execBizRuleWhenOpen(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
        return exec(param);
    }

    /** 拓展数据同步多维后执行；返回执行的规则数 */
    public static int execBizRuleWhenExtData2Olap(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
        return exec(param);
    }

    private static int exec(BizRuleExecParam param) {
        Pair<Long, String> entity = param.getCommonParam(DimTypesEnum.ENTITY.getNumber());
        Pair<Long, String> scenario = param.getCommonParam(DimTypesEnum.SCENARIO.getNumber());
        Pair<Long, String> year = param.getCommonParam(DimTypesEnum.YEAR.getNumber());
        Pair<Long, String> period = param.getCommonParam(DimTypesEnum.PERIOD.getNumber());
        // If any of the four required pairs is missing or has no id, nothing runs and 0 is
        // returned.
        if (java.util.stream.Stream.of(entity, scenario, year, period).anyMatch(p -> p == null || p.p1 == null)) {
            return 0;
        }
        long modelId = MemberReader.findModelIdByNum(param.getModelNum());
        Pair<Long, String> process = param.getCommonParam(DimTypesEnum.PROCESS.getNumber());
        List<Long> processIds = new ArrayList<>();
        // When a process id is given, only that process's rules are considered.
        if (process != null && process.p1 != null) {
            processIds.add(process.p1);
        } else {
            // Otherwise the processes of every rule in the model are collected, including disabled
            // rules. Duplicates only repeat values in the in filter, and executeBizRule still
            // filters by enable.
            for (DynamicObject rule : QueryServiceHelper.query("bcm_bizrule", "process", new QFilter[]{new QFilter("model", "=", modelId)})) {
                processIds.add(rule.getLong("process"));
            }
        }
        // Only the ids (p1) are passed on, and the entity becomes a one-element list.
        return BizRuleExecuteHelper.executeBizRule(modelId, Collections.singletonList(entity.p1), scenario.p1, year.p1, period.p1, processIds);
    }
}
