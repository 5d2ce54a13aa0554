/*
 * Each value, formula or column write changes the sheet model and then sends the matching change
 * to the client spread control through SpreadClientInvoker. The styling calls (lock, F7 style,
 * format, alignment, visibility) go only to the client. Column positions come from the shared
 * AdjustAreaPositionManger, and addColumn clears it after changing a header so the next lookup
 * rereads the sheet. maxRow keeps a count captured at construction or set by callers, and
 * getMaxRow never returns less than the sheet's current count.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 调整分录表格的读写：改表格模型，并把同样的改动发给前端表格控件
 */
public class AdjustSheetHandler {

	private final SpreadManager spreadManager;
	private final IClientViewProxy clientViewProxy;
	private final String spreadKey;
	private final AdjustAreaPositionManger positionManger;
	private final kd.fi.bcm.business.adjust.model.AdjustModel adjustModel;
	/** 表格的行数（含表头行） */
	private int maxRow;

	public AdjustSheetHandler(SpreadManager spreadManager, IClientViewProxy clientViewProxy, String spreadKey,
			AdjustAreaPositionManger positionManger, kd.fi.bcm.business.adjust.model.AdjustModel adjustModel) {
		this.adjustModel = adjustModel;
		this.spreadManager = spreadManager;
		this.clientViewProxy = clientViewProxy;
		this.spreadKey = spreadKey;
		this.positionManger = positionManger;
		// Starting row count, header row included.
		this.maxRow = getSheet().getMaxRowCount();
	}

	public SpreadManager getSpreadManager() {
		return spreadManager;
	}

	public Sheet getSheet() {
		return spreadManager.getBook().getSheet(0);
	}

	/** 表格所属的分录 */
	public kd.fi.bcm.business.adjust.model.AdjustModel getAdjustModel() {
		return adjustModel;
	}

	public AdjustAreaPositionManger getPositionManger() {
		return positionManger;
	}

	public IClientViewProxy getClientViewProxy() {
		return clientViewProxy;
	}

	public String getSpreadKey() {
		return spreadKey;
	}

	public int getMaxRow() {
		// Example: a stored 5 while the sheet now has 8 rows gives 8.
		return Math.max(maxRow, getSheet().getMaxRowCount());
	}

	public void setMaxRow(int maxRow) {
		this.maxRow = maxRow;
	}

	public int getCurrentMaxCol() {
		return positionManger.getCurrentMaxCol();
	}

	/** 在 col 处加一列表头（col 及其后的列右移）；dim 不为空时为维度列 */
	public void addColumn(int col, String sign, String name, boolean lock, IDimension dim) {
		Sheet sheet = getSheet();
		// A column inside the existing range is inserted, shifting later columns right in model
		// and client; a column past the last one is just written.
		if (col <= positionManger.getCurrentMaxCol()) {
			sheet.insertColumn(col);
			SpreadClientInvoker.invokeInsertCol(clientViewProxy, spreadKey,
					Collections.singletonList(AdjustModelUtil.packedUpdateCellMap(0, col, null)));
		}
		// Header goes in row 0; sign identifies the column and locked is kept on the header cell.
		Cell header = sheet.getCell(0, col, true);
		header.setValue(name);
		header.setUserObject("sign", sign);
		header.setUserObject("locked", lock);
		if (dim != null) {
			header.addDimension(dim);
		}
		// Cleared so column lookups see the new header and any shifted positions.
		positionManger.clear();
		// Writes the name again through setCellValue so the client header shows it.
		setCellValue(0, col, name);
	}

	/** 在最后一列之后加一列 */
	public void addColumnAutoCalColNum(String sign, String name, boolean lock, IDimension dim) {
		// One past the last sign column; with no columns yet this is column 0.
		addColumn(positionManger.getCurrentMaxCol() + 1, sign, name, lock, dim);
	}

	/** 在借方列 start 前加折算前借方、折算前贷方两列 */
	public void addBeforeCvtMoneyColumn(int start, IDimension dim) {
		addColumn(start, "cvtbeforedebit", kd.bos.dataentity.resource.ResManager.loadKDString("折算前借方", "AdjustSheetHandler_0", "fi-bcm-formplugin"), false, dim);
		// The second insert goes at start + 1: with debit at 5, the two new columns take 5 and 6
		// and debit moves to 7.
		addColumn(start + 1, "cvtbeforecredit", kd.bos.dataentity.resource.ResManager.loadKDString("折算前贷方", "AdjustSheetHandler_1", "fi-bcm-formplugin"), false, dim);
		// Both new columns get a thousands-separated, two-decimal format.
		setColumnFormat(start, 2, "#,##0.00");
	}

	/** 行、列为数值（也可为客户端参数中的数值） */
	public void setCellValue(Object rowValue, Object colValue, Object value) {
		// Row and column go through toString and parseInt, so 3 and "3" both work; any other text
		// throws NumberFormatException.
		int row = Integer.parseInt(rowValue.toString());
		int col = Integer.parseInt(colValue.toString());
		getSheet().getCell(row, col, true).setValue(value);
		SpreadClientInvoker.invokeUpdataValueMethod(clientViewProxy, spreadKey,
				Collections.singletonList(AdjustModelUtil.packedUpdateCellMap(row, col, value)));
	}

	/** onlyShow 为 true 时只改前端显示（如无权限时遮盖金额），表格模型的值不变 */
	public void setCellValue(Integer row, Integer col, Object value, boolean onlyShow) {
		if (onlyShow) {
			// Only the client is told, so a later read from the model still sees the real value.
			SpreadClientInvoker.invokeUpdataValueMethod(clientViewProxy, spreadKey,
					Collections.singletonList(AdjustModelUtil.packedUpdateCellMap(row, col, value)));
		} else {
			setCellValue((Object) row, (Object) col, value);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getCellValue(int row, int col, Class<T> type) {
		Cell cell = getSheet().getCell(row, col);
		Object value = cell == null ? null : cell.getValue();
		// A missing cell or null value gives null; a value already of the type is returned as is.
		if (value == null || type.isInstance(value)) {
			return (T) value;
		}
		if (type == BigDecimal.class) {
			// Thousands separators are dropped: "1,234.50" becomes 1234.50, and a blank text gives
			// null.
			String text = value.toString().replace(",", "").trim();
			return text.isEmpty() ? null : (T) new BigDecimal(text);
		}
		if (type == String.class) {
			return (T) value.toString();
		}
		// Any other target type that the value doesn't already match throws.
		throw new ClassCastException(value.getClass().getName() + " -> " + type.getName());
	}

	public void setFormula(int row, int col, String formula) {
		getSheet().getCell(row, col, true).setFormula(formula);
		Map<String, Object> param = AdjustModelUtil.packedUpdateCellMap(row, col, null);
		// A null formula is sent to the client as an empty string.
		param.put("f", formula == null ? "" : formula);
		SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadKey, Collections.singletonList(param));
	}

	/** 锁定（或解锁）从 (row, col) 起 rowCount 行 colCount 列 */
	public void setCellLock(int row, int rowCount, int col, int colCount) {
		// The parameter order differs: this method takes row, rowCount, col, colCount, while range
		// takes row, col, rowCount, colCount.
		List<Map<String, Object>> cells = range(row, col, rowCount, colCount);
		SpreadClientInvoker.invokeLockCellMethod(clientViewProxy, spreadKey, cells);
	}

	/** 从 (row, col) 起 rowCount 行 colCount 列设为选择成员的单元格 */
	public void setCellF7Style(int row, int col, int rowCount, int colCount, int lock, int hidden) {
		Map<String, Object> param = new HashMap<>(8);
		param.put("r", row);
		param.put("c", col);
		param.put("rc", rowCount);
		param.put("cc", colCount);
		param.put("lock", lock);
		param.put("hidden", hidden);
		// lock and hidden are passed to the client as given.
		SpreadClientInvoker.invokeSetF7TypeCellMethod(clientViewProxy, spreadKey, Collections.singletonList(param));
	}

	public void setRangeFormat(int row, int col, int rowCount, int colCount, String format) {
		Map<String, Object> param = new HashMap<>(8);
		param.put("r", row);
		param.put("c", col);
		param.put("rc", rowCount);
		param.put("cc", colCount);
		param.put("fm", format);
		SpreadClientInvoker.invokeSetCellStyleMethod(clientViewProxy, spreadKey, Collections.singletonList(param));
	}

	/** 从 col 起 colCount 列（表头以下所有行）的数字格式 */
	public void setColumnFormat(int col, int colCount, String format) {
		// Rows start below the header: with getMaxRow 10 this covers rows 1 to 9, and still one
		// row when the sheet has only the header.
		setRangeFormat(1, col, Math.max(getMaxRow() - 1, 1), colCount, format);
	}

	/** 对齐：0 左、1 中、2 右 */
	public void setAlign(int row, int rowCount, int col, int colCount, int align) {
		Map<String, Object> param = new HashMap<>(8);
		param.put("r", row);
		param.put("c", col);
		param.put("rc", rowCount);
		param.put("cc", colCount);
		param.put("hAlign", align);
		SpreadClientInvoker.invokeSetCellStyleMethod(clientViewProxy, spreadKey, Collections.singletonList(param));
	}

	public void setColumnVisible(int[] cols, boolean visible) {
		// One entry per column, all sent in one client call.
		List<Map<String, Object>> params = new ArrayList<>(cols.length);
		for (int col : cols) {
			Map<String, Object> param = new HashMap<>(4);
			param.put("c", col);
			param.put("visible", visible);
			params.add(param);
		}
		SpreadClientInvoker.invokeSetColumnsVisibleMethod(clientViewProxy, spreadKey, params);
	}

	private List<Map<String, Object>> range(int row, int col, int rowCount, int colCount) {
		// Example: 2 rows by 3 columns from (1, 4) gives six maps, (1,4) to (2,6); a zero or
		// negative count gives an empty list.
		List<Map<String, Object>> cells = new ArrayList<>(Math.max(rowCount * colCount, 0));
		for (int r = row; r < row + rowCount; r++) {
			for (int c = col; c < col + colCount; c++) {
				Map<String, Object> cell = new HashMap<>(4);
				cell.put("r", r);
				cell.put("c", c);
				cells.add(cell);
			}
		}
		return cells;
	}
}
