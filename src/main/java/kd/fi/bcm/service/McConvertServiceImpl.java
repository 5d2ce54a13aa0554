/*
 * Converts one org's report data from a source currency to a target currency. It looks up the
 * rate, reads all source cells (plus EC cells when the source is the org's own currency),
 * multiplies and sums them per cell key, then clears target cells that got no value and saves the
 * rest in one command. Cell keys are the member numbers of every model dimension except Entity,
 * Currency and Metric, in dseq order; read, key and the saved CellSet all share that list and
 * order.
 */
package kd.fi.bcm.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 标准折算服务：把组织来源币种的报表数据按汇率（bcm_exchangerate）折为目标币种，目标币种原有数据先清空。
 * 组织本位币的数据也可记在 EC 成员下，来源币种为本位币时一并折算。
 */
public class McConvertServiceImpl {

	/**
	 * This is the single measure that is read and written.
	 */
	private static final String MEASURE = "FMONEY";

	/** 参数为执行上下文的 JSON；返回错误信息，成功为空串 */
	public String convert(String ctxJson) {
		JSONObject ctx = JSON.parseObject(ctxJson);
		JSONObject model = ctx.getJSONObject("model");
		JSONObject org = ctx.getJSONObject("org");
		JSONArray paths = ctx.getJSONArray("nowPaths");
		// nowPaths[0] and nowPaths[1] are [id, number] pairs for the source and the target; fewer
		// than two means there is nothing to convert.
		if (paths == null || paths.size() < 2) {
			return ResManager.loadKDString("折算路径不完整。", "McConvertServiceImpl_0", "fi-bcm-business");
		}
		long modelId = model.getLongValue("id");
		String modelNum = model.getString("number");
		long sourceId = paths.getJSONArray(0).getLongValue(0);
		String source = paths.getJSONArray(0).getString(1);
		long targetId = paths.getJSONArray(1).getLongValue(0);
		String target = paths.getJSONArray(1).getString(1);
		// The same currency converts at 1 without a rate lookup.
		BigDecimal rate = BigDecimal.ONE;
		if (sourceId != targetId) {
			DynamicObject row = QueryServiceHelper.queryOne("bcm_exchangerate", "rate", new QFilter[]{
					new QFilter("model", "=", modelId), new QFilter("year", "=", ctx.getJSONObject("fy").getLongValue("id")),
					new QFilter("period", "=", ctx.getJSONObject("period").getLongValue("id")),
					new QFilter("sourcecurrency", "=", sourceId), new QFilter("targetcurrency", "=", targetId)});
			if (row == null) {
				return String.format(ResManager.loadKDString("组织%1$s没有%2$s折%3$s的汇率。", "McConvertServiceImpl_1", "fi-bcm-business"),
						org.getString("number"), source, target);
			}
			rate = row.getBigDecimal("rate");
		}
		List<String> cellDims = new ArrayList<>();
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
				new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
			if (!"Entity".equals(dim.getString("number")) && !"Currency".equals(dim.getString("number"))
					&& !"Metric".equals(dim.getString("number"))) {
				cellDims.add(dim.getString("number"));
			}
		}
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, org.getLongValue("id"));
		// The org's own currency may also be stored under EC, so both members are read and merged.
		List<String> sources = new ArrayList<>(2);
		sources.add(source);
		if (source.equals(orgNode.getCurrency())) {
			sources.add("EC");
		}
		OlapCommand command = new OlapCommand(modelNum);
		Map<List<String>, BigDecimal> converted = new HashMap<>();
		for (Map<String, Object> row : read(command, ctx, cellDims, sources.toArray(new String[0]))) {
			Object value = row.get(MEASURE);
			if (value != null) {
				BigDecimal amount = new BigDecimal(value.toString());
				// Source and EC rows with the same key add up after conversion, and the scale is
				// at least 2: 10.5 at rate 6.4321 gives 67.53705, rounded to 67.54.
				converted.merge(key(row, cellDims), amount.multiply(rate).setScale(Math.max(amount.scale(), 2), RoundingMode.HALF_UP),
						BigDecimal::add);
			}
		}
		CellSet cells = new CellSet(cellDims.toArray(new String[0]), new String[]{MEASURE});
		for (Map<String, Object> row : read(command, ctx, cellDims, new String[]{target})) {
			// Target cells with no converted value are set to null, so old target data is cleared
			// rather than left in place.
			if (!converted.containsKey(key(row, cellDims))) {
				cells.set(key(row, cellDims).toArray(new String[0]), MEASURE, null);
			}
		}
		// Converted values are written after the clearing pass, and both passes use the same key
		// arrays.
		converted.forEach((k, v) -> cells.set(k.toArray(new String[0]), MEASURE, v));
		SaveCommandInfo save = new SaveCommandInfo();
		save.setDimensions(cellDims);
		save.setMeasures(new String[]{MEASURE});
		// Entity and Currency are fixed for the whole save because they are not part of the cell
		// keys.
		save.addFixedDimension("Entity", org.getString("number"));
		save.addFixedDimension("Currency", target);
		command.executeSave(save, cells);
		return "";
	}

	private static List<Map<String, Object>> read(OlapCommand command, JSONObject ctx, List<String> cellDims, String[] currencies) {
		SelectCommandInfo select = new SelectCommandInfo();
		select.addDims(cellDims.toArray(new String[0]));
		select.addMeasures(MEASURE);
		select.addFilter("Entity", ctx.getJSONObject("org").getString("number"));
		// The currency filter takes all the given members, so one read returns source and EC rows
		// together.
		select.addFilter("Currency", currencies);
		select.addFilter("Scenario", ctx.getJSONObject("scenario").getString("number"));
		select.addFilter("Year", ctx.getJSONObject("fy").getString("number"));
		select.addFilter("Period", ctx.getJSONObject("period").getString("number"));
		return command.executeReader(select);
	}

	private static List<String> key(Map<String, Object> row, List<String> cellDims) {
		List<String> key = new ArrayList<>(cellDims.size());
		for (String dim : cellDims) {
			// Values are taken in cellDims order, which matches the dimension order of the
			// CellSet.
			key.add((String) row.get(dim));
		}
		return key;
	}
}
