/*
 * Builds one organization's consolidated figures in the OLAP cube. It splits the node's children
 * into same-currency and foreign-currency lists, reads their source data per measure, and sums
 * values per dimension key. For each measure, existing merge cells of the organization that get no
 * new sum are set to null. All measures collect into one CellSet, which is written in a single
 * save with Entity and Process fixed. read is the shared step that queries and accumulates.
 */
package kd.fi.bcm.business.allinone.service.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;

/**
 * 按表合并汇总：组织直接下级的报表数据（过程 IRpt）在模板成员范围内按其余维度汇总，
 * 写为该组织的合并数据（过程 EIRpt）；范围内原有的合并数据先清空。
 * 度量维（Metric）的成员即立方体的度量，范围中没有时为 FMONEY。
 */
public class ReportMergeExecuteService {

	private static final String SOURCE_PROCESS = "IRpt";
	private static final String MERGE_PROCESS = "EIRpt";
	private static final String MEASURE = "FMONEY";
	private static final String METRIC = "Metric";

	private final OrgNode node;

	public ReportMergeExecuteService(OrgNode node) {
		this.node = node;
	}

	public void executeService(ExecuteContext ctx) {
		List<String> children = new ArrayList<>();
		List<String> foreignChildren = new ArrayList<>();
		String currency = node.getMember().getCurrency();
		// A child whose isparticipmerge property is missing counts as participating, since only
		// Boolean.FALSE excludes it. When the parent currency is null or empty, every included
		// child is treated as same-currency. Example: parent CNY with children A (CNY) and B (USD)
		// puts A in children and B in foreignChildren.
		for (OrgNode child : node.getChildren()) {
			// 不参与合并的下级只在要求包含时汇总；币种与上级不同的下级只取其折算为上级币种的数据，汇入上级的本位币（EC）
			if (ctx.isContainNotMergeMember() || !Boolean.FALSE.equals(child.getMember().getProperty("isparticipmerge"))) {
				(currency != null && !currency.isEmpty() && !currency.equals(child.getMember().getCurrency()) ? foreignChildren : children)
						.add(child.getNumber());
			}
		}
		// Cell dimensions are every model dimension except Entity, Process and Metric, in dseq
		// order. This list fixes the order of every sum key and of the save, so reads and writes
		// line up.
		List<String> cellDims = new ArrayList<>();
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
				new QFilter[]{new QFilter("model", "=", ctx.getModel().getId())}, "dseq")) {
			String number = dim.getString("number");
			if (!"Entity".equals(number) && !"Process".equals(number) && !METRIC.equals(number)) {
				cellDims.add(number);
			}
		}
		// A template scope with Metric {"A", "B"} gives two measures; no scope, or no Metric
		// entry, leaves FMONEY alone.
		String[] measures = ctx.getTmpscope() != null && ctx.getTmpscope().get(METRIC) != null
				? ctx.getTmpscope().get(METRIC).toArray(new String[0]) : new String[]{MEASURE};
		OlapCommand command = new OlapCommand(ctx.getModel().getNumber());
		CellSet cells = new CellSet(cellDims.toArray(new String[0]), measures);
		for (String measure : measures) {
			// sums is rebuilt for each measure, and both child reads merge into it, so a key
			// reached from both lists is added together.
			Map<List<String>, Object> sums = new HashMap<>();
			if (!children.isEmpty()) {
				read(command, ctx, cellDims, children.toArray(new String[0]), SOURCE_PROCESS, measure, null, sums);
			}
			if (!foreignChildren.isEmpty()) {
				// Foreign children are filtered on the parent's currency, and read rewrites their
				// Currency member to EC, so they land in the parent's EC cells.
				read(command, ctx, cellDims, foreignChildren.toArray(new String[0]), SOURCE_PROCESS, measure, currency, sums);
			}
			Map<List<String>, Object> old = new HashMap<>();
			// Reads this organization's current merge cells only to find keys that no longer have
			// a sum.
			read(command, ctx, cellDims, new String[]{node.getNumber()}, MERGE_PROCESS, measure, null, old);
			for (List<String> key : old.keySet()) {
				if (!sums.containsKey(key)) {
					cells.set(key.toArray(new String[0]), measure, null);
				}
			}
			// New sums are written after the nulls, so after the save the scope holds exactly the
			// fresh totals.
			sums.forEach((key, value) -> cells.set(key.toArray(new String[0]), measure, value));
		}
		SaveCommandInfo save = new SaveCommandInfo();
		save.setDimensions(cellDims);
		save.setMeasures(measures);
		save.addFixedDimension("Entity", node.getNumber());
		save.addFixedDimension("Process", MERGE_PROCESS);
		command.executeSave(save, cells);
	}

	/**
	 * Runs one select and merges each row's measure value into result. The key lists the row's
	 * member for each cell dimension, in cellDims order.
	 */
	private static void read(OlapCommand command, ExecuteContext ctx, List<String> cellDims, String[] orgs, String process,
			String measure, String currency, Map<List<String>, Object> result) {
		SelectCommandInfo select = new SelectCommandInfo();
		select.addDims(cellDims.toArray(new String[0]));
		select.addMeasures(measure);
		select.addFilter("Entity", orgs);
		select.addFilter("Process", process);
		select.addFilter("Scenario", ctx.getScenario().getNumber());
		select.addFilter("Year", ctx.getFy().getNumber());
		select.addFilter("Period", ctx.getPeriod().getNumber());
		// The template scope narrows every dimension it names except Metric, whose members were
		// already turned into measures.
		if (ctx.getTmpscope() != null) {
			for (Map.Entry<String, Set<String>> scope : ctx.getTmpscope().entrySet()) {
				if (!METRIC.equals(scope.getKey())) {
					select.addFilter(scope.getKey(), scope.getValue().toArray(new String[0]));
				}
			}
		}
		if (currency != null) {
			select.addFilter("Currency", currency);
		}
		for (Map<String, Object> row : command.executeReader(select)) {
			List<String> key = new ArrayList<>(cellDims.size());
			for (String dim : cellDims) {
				// With a currency filter, the key's Currency member becomes "EC": under a CNY
				// parent, a foreign child's row (Account A1, Currency CNY, 100) is keyed with EC
				// in place of CNY.
				key.add(currency != null && "Currency".equals(dim) ? "EC" : (String) row.get(dim));
			}
			// Null measure values are skipped. Two BigDecimal values for one key are added, so 100
			// then 50 gives 150; any other pair keeps the later value.
			if (row.get(measure) != null) {
				result.merge(key, row.get(measure), (a, b) -> a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).add((BigDecimal) b) : b);
			}
		}
	}
}
