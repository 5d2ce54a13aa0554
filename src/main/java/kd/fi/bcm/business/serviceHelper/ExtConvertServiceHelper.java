/*
 * Translation helpers for extension data models and intercompany working-paper detail.
 * convertExtModels only counts the enabled, convertible extension models of the context's model
 * and returns that count in a ResultBox. convertIntrMergeData looks up one exchange rate, replaces
 * the target-currency detail rows with rate-multiplied copies of the source-currency rows, and
 * saves them. clearExtGroupCache drops cached group entries by key prefix, and the methods share
 * no state.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 拓展维数据模型的折算
 */
public class ExtConvertServiceHelper {

	private ExtConvertServiceHelper() {
	}

	/**
	 * 折算体系下启用且需折算（isconvert）的拓展模型的数据，结果数据为参与折算的模型数。
	 * 拓展模型的数据不存于体系立方体中，这里只确定参与折算的模型。
	 */
	public static ResultBox convertExtModels(ExecuteContext ctx, boolean single) {
		ResultBox box = ResultBox.of();
		// All three filters must match; the query selects only id, and just the row count is used.
		int count = QueryServiceHelper.query("bcm_extendsmodel", "id", new QFilter[]{
				new QFilter("model", "=", ctx.getModel().getId()), new QFilter("enable", "=", Boolean.TRUE),
				new QFilter("isconvert", "=", Boolean.TRUE)}).size();
		box.setData(count);
		return box;
	}
	/**
	 * 内部交易底稿明细数据折算：按汇率表 bcm_exchangerate（体系、财年、期间下源币到目标币）把源币的明细数据换成目标币，
	 * 数值列乘汇率；目标币原有的明细先删去。没有汇率时抛出异常
	 */
	public static void convertIntrMergeData(kd.fi.bcm.common.Pair<Long, String> source, kd.fi.bcm.common.Pair<Long, String> target,
			kd.fi.bcm.business.innertrade.model.IntrMergeParam param) {
		// The rate is looked up by the model, year and period ids (p1) together with the source
		// and target currency numbers (p2).
		QFilter rateFilter = new QFilter("model", "=", param.getModel().p1).and("year", "=", param.getYear().p1).and("period", "=", param.getPeriod().p1)
				.and("sourcecurrency.number", "=", source.p2).and("targetcurrency.number", "=", target.p2);
		kd.bos.dataentity.entity.DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchangerate", "rate", new QFilter[]{rateFilter});
		// This check runs before the delete below, so a missing rate leaves the existing target
		// rows untouched.
		if (rate == null || rate.getBigDecimal("rate") == null) {
			throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
					"没有%1$s到%2$s的汇率。", "ExtConvertServiceHelper_0", "fi-bcm-business"), source.p2, target.p2));
		}
		java.math.BigDecimal rateValue = rate.getBigDecimal("rate");
		kd.fi.bcm.business.innertrade.model.IntrMergeParam sourceParam = new kd.fi.bcm.business.innertrade.model.IntrMergeParam(param.getModel(),
				param.getTemplateId(), param.getEntity(), param.getScenario(), param.getYear(), param.getPeriod(), source);
		kd.fi.bcm.business.innertrade.model.IntrMergeParam targetParam = new kd.fi.bcm.business.innertrade.model.IntrMergeParam(param.getModel(),
				param.getTemplateId(), param.getEntity(), param.getScenario(), param.getYear(), param.getPeriod(), target);
		// Old target rows go first so that repeated conversion of the same scope does not pile up
		// duplicates; the filter is built from the same parameters with the currency set to
		// target.
		kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_intrextdata", new QFilter[]{
				kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper.getDataFilter(targetParam)});
		// Every property except id is copied, so the new objects get fresh ids on save instead of
		// overwriting the source rows.
		kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection props = kd.bos.entity.EntityMetadataCache.getDataEntityType("bcm_intrextdata").getProperties();
		java.util.List<String> columns = new java.util.ArrayList<>(16);
		props.forEach(prop -> {
			if (!"id".equals(prop.getName())) {
				columns.add(prop.getName());
			}
		});
		java.util.List<kd.bos.dataentity.entity.DynamicObject> converted = new java.util.ArrayList<>(16);
		for (kd.bos.dataentity.entity.DynamicObject row : QueryServiceHelper.query("bcm_intrextdata", String.join(",", columns), new QFilter[]{
				kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper.getDataFilter(sourceParam)})) {
			kd.bos.dataentity.entity.DynamicObject copy = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_intrextdata");
			for (String column : columns) {
				Object value = row.get(column);
				// Only BigDecimal values are scaled; other values, such as references and text,
				// are copied as they are. Example: 100 at rate 6.5 becomes 650.0.
				copy.set(column, value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).multiply(rateValue) : value);
			}
			// The currency column is then overwritten with the target currency number, replacing
			// the copied source value.
			copy.set("currency", target.p2);
			converted.add(copy);
		}
		// With no source rows nothing is saved, though the target rows have already been deleted.
		if (!converted.isEmpty()) {
			kd.bos.servicehelper.operation.SaveServiceHelper.save(converted.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
		}
	}

	/**
	 * 业务分组的成员有变动：清除该分组的拓展折算缓存
	 */
	public static void clearExtGroupCache(Long modelId, long groupId) {
		// Example: model 5 and group 7 invalidate every common-cache key beginning with
		// "ExtGroup_5_7".
		kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("ExtGroup_" + modelId + "_" + groupId);
	}
}
