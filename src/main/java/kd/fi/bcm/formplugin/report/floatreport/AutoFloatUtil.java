/*
 * Helpers for auto floating: clearing a template's cached alternate float data, reading a report's
 * float record, and rewriting the sequence-number lines of float areas. The three sequence methods
 * share forEachSeqCell, which visits each sequence cell of every float base point on the first
 * sheet and passes the cell's 0-based position within the float range. They differ only in what
 * they write.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 自动浮动
 */
public class AutoFloatUtil {

	/** 模板备选浮动缓存键前缀：bcm_alternatefloat_体系id_模板id */
	public static final String ALTERNATE_FLOAT_CACHE = "bcm_alternatefloat_";

	/**
	 * 清除这些模板的备选浮动缓存
	 */
	public static void clearTemplateAlternateFloatCache(long modelId, Object[] templateIds) {
		for (Object id : templateIds) {
			// Removes every cache key that starts with the prefix, the model id and the template
			// id, so all entries for that template go at once.
			GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(ALTERNATE_FLOAT_CACHE + modelId + "_" + id);
		}
	}
	/**
	 * 报表用于浮动的记录（报表行的 fields 字段），报表不存在时为 null
	 */
	public static kd.bos.dataentity.entity.DynamicObject getAlternateFloatRecord(
			kd.fi.bcm.business.template.model.TemplateModel template, long reportId, String fields) {
		// Queries bcm_reportentity by id with the given field list; at most one row is expected.
		return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_reportentity", fields,
				new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", reportId)});
	}

	/** 清掉序号维度线上原有的序号（浮动前） */
	public static void clearOldSeqInfo(kd.fi.bcm.spread.domain.view.SpreadManager sm) {
		// Writing null empties each sequence cell.
		forEachSeqCell(sm, (cell, index) -> cell.setValue(null));
	}

	/** 序号维度线按浮动行（列）顺序重新编号 1、2、3…… */
	public static void reGenerateSeqCol(kd.fi.bcm.spread.domain.view.SpreadManager sm) {
		forEachSeqCell(sm, (cell, index) -> cell.setValue(index + 1));
	}

	/** 同 reGenerateSeqCol(sm)，编好的序号发给前端表格 */
	public static void reGenerateSeqCol(kd.fi.bcm.spread.domain.view.SpreadManager sm, kd.fi.bcm.formplugin.spread.SpreadEasyInvoker invoker) {
		forEachSeqCell(sm, (cell, index) -> {
			cell.setValue(index + 1);
			invoker.updataValue(cell.getRow(), cell.getCol(), index + 1);
		});
		// The updates are sent once, after every cell is queued, rather than cell by cell.
		invoker.startToInvoke();
	}

	private static void forEachSeqCell(kd.fi.bcm.spread.domain.view.SpreadManager sm,
			java.util.function.BiConsumer<kd.fi.bcm.spread.domain.Cell, Integer> action) {
		// Only the first sheet of the book is visited.
		kd.fi.bcm.spread.domain.view.Sheet sheet = sm.getBook().getSheet(0);
		for (kd.fi.bcm.spread.domain.view.builder.PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
			for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo bp : ps.getBasePoints()) {
				kd.fi.bcm.common.util.RangeModel range = new kd.fi.bcm.common.util.RangeModel(bp.getDynaRange());
				boolean col = bp.isDirectHoriz();
				int first = col ? range.getX_start() : range.getY_start();
				int last = col ? range.getX_end() : range.getY_end();
				// start is the beginning of the range on the other axis, and each line's offset is
				// counted from it.
				int start = col ? range.getY_start() : range.getX_start();
				for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
					// Only sequence lines with a non-negative offset have a position; all other
					// lines are skipped.
					if (!line.isSeq() || line.getOffset() < 0) {
						continue;
					}
					for (int l = first; l <= last; l++) {
						kd.fi.bcm.spread.domain.Cell cell = col ? sheet.getCell(start + line.getOffset(), l, true)
								: sheet.getCell(l, start + line.getOffset(), true);
						// Example: rows float over 5..7, the range starts at column 2 and the
						// sequence line's offset is 0, so cells (5,2), (6,2) and (7,2) get indexes
						// 0, 1 and 2, which reGenerateSeqCol numbers 1, 2 and 3.
						action.accept(cell, l - first);
					}
				}
			}
		}
	}
}
