/*
 * Runs business rules for the single organization in an ExecuteContext. It resolves process
 * numbers to ids within the context's model, then passes model, organization, scenario, year,
 * period and those ids to BizRuleExecuteHelper.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.computing.BizRuleExecuteHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 对执行上下文中的组织执行业务规则
 */
public class BizRuleExecuteService {

	private final ExecuteContext ctx;

	public BizRuleExecuteService(ExecuteContext ctx) {
		this.ctx = ctx;
	}

	/** 执行所列过程（编码）下启用的规则；规则作用于各币种的数据，返回执行的规则数 */
	public int executeRule(List<String> processNumbers, String currencyNumber) {
		String modelNum = ctx.getModel().getNumber();
		List<Long> processIds = new ArrayList<>(processNumbers.size());
		// Numbers that resolve to null or the NotFoundTreeNode sentinel are dropped silently; for
		// ["A", "X"] with only A in the model, rules run for A's id alone.
		for (String number : processNumbers) {
			IDNumberTreeNode process = MemberReader.findProcessMemberByNum(modelNum, number);
			if (process != null && process != IDNumberTreeNode.NotFoundTreeNode) {
				processIds.add(process.getId());
			}
		}
		// With no resolvable process the helper is never called and 0 is returned.
		if (processIds.isEmpty()) {
			return 0;
		}
		return BizRuleExecuteHelper.executeBizRule(ctx.getModel().getId(), Collections.singletonList(ctx.getOrg().getId()),
				ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId(), processIds);
	}
}
