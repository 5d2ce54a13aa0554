/*
 * Finds the columns of an adjustment entry sheet by their header sign and caches the result.
 * indexMap maps each sign to its column and is built from AdjustModelUtil's header cells.
 * colmunMap builds on it, pairing each header cell with its first dimension resolved in the model.
 * Both caches stay until clear() or setSpreadManager(..., true) drops them, so callers that change
 * headers must clear them.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 调整分录表格的列位置：第 0 行为表头，表头单元格的 userObject "sign" 为列标识
 */
public class AdjustAreaPositionManger {

	private SpreadManager spreadManager;
	private long modelId;
	/**
	 * sign -> column, built lazily; null means not yet read.
	 */
	private Map<String, Integer> indexMap;
	private Map<String, Colmun> colmunMap;

	public AdjustAreaPositionManger(long modelId) {
		this.modelId = modelId;
	}

	/** 换表格模型；refresh 为 true 时列位置按新表格重新读取 */
	public void setSpreadManager(SpreadManager spreadManager, boolean refresh) {
		this.spreadManager = spreadManager;
		if (refresh) {
			clear();
		}
	}

	public void clear() {
		indexMap = null;
		colmunMap = null;
	}

	private Sheet sheet() {
		return spreadManager.getBook().getSheet(0);
	}

	public Map<String, Integer> createOrGetIndexMap() {
		if (indexMap == null) {
			indexMap = new LinkedHashMap<>(32);
			// Without a sheet model the map stays empty, so colmunMap never reads a sheet.
			if (spreadManager != null) {
				List<Cell> headers = kd.fi.bcm.formplugin.util.AdjustModelUtil.getHeaderCells(sheet());
				for (Cell header : headers) {
					if (header != null && header.getUserObject("sign") != null) {
						indexMap.put((String) header.getUserObject("sign"), header.getCol());
					}
				}
			}
		}
		return indexMap;
	}

	public Map<String, Colmun> createOrGetColmunMap() {
		if (colmunMap == null) {
			colmunMap = new LinkedHashMap<>(32);
			for (Map.Entry<String, Integer> entry : createOrGetIndexMap().entrySet()) {
				Cell header = sheet().getCell(0, entry.getValue());
				Dimension dim = null;
				// A header without dimensions gives a Colmun with a null dimension.
				if (!header.getDimensions().isEmpty()) {
					IDimension d = header.getDimensions().get(0);
					Long dimId = MemberReader.getDimensionIdByNum(modelId, d.getNumber());
					// A dimension number unknown to the model gets id 0.
					dim = new Dimension(dimId == null ? 0L : dimId, d.getNumber(), d.getName());
				}
				colmunMap.put(entry.getKey(), new Colmun(header, dim));
			}
		}
		return colmunMap;
	}

	public Colmun getColmunBySign(String sign) {
		return createOrGetColmunMap().get(sign);
	}

	/** 列标识所在列，没有该列时为 -1 */
	public int getColIndexBySign(String sign) {
		return createOrGetIndexMap().getOrDefault(sign, -1);
	}

	/** 最后一列的列号，没有列时为 -1 */
	public int getCurrentMaxCol() {
		// Example: signs at columns 0, 1 and 4 give 4. With no sign columns the result is -1, so
		// the next column to append is 0.
		return createOrGetIndexMap().values().stream().mapToInt(Integer::intValue).max().orElse(-1);
	}
}
