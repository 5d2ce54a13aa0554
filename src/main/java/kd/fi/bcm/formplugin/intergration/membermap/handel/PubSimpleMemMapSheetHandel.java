/*
 * Lays out and validates the spreadsheet for a simple public member mapping, with one target
 * member and one source member per row. buildSheet queues every layout call on a batching
 * SpreadEasyInvoker and sends them together at the end. The layout is a two-row header with target
 * code and name columns followed by source code and name columns; the header is frozen, styled and
 * locked, and the whole sheet is formatted as text. checkBeforeSave then walks the data rows below
 * that header. It requires the code columns recorded in the inherited column-index maps to be
 * filled and rejects any row whose combined values repeat an earlier row.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.intergration.scheme.PubMemberMappingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 简单级成员映射 电子表格构造逻辑
 */
public class PubSimpleMemMapSheetHandel extends PubAbstractMemMapSheetHandel {

	public PubSimpleMemMapSheetHandel(PubMemberMappingPlugin plugin) {
		super(plugin);
	}
	@Override
	protected void buildSheet() {

		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
		// Batch mode collects the calls below so they reach the client together when startToInvoke
		// runs; until that final call nothing is applied.
		invoker.setBatch(true);

		int col = 0;
		//在0行设置目标系统表头,并跨指定列
		invoker.setSpan(0, col, 1, vo.getTargetPro().size() * 2);
		invoker.updataValue(0, col,ResManager.loadKDString("\u76ee\u6807\u7cfb\u7edf","GroupMemMapSheetHandel_3", "fi-bcm-formplugin"));
		//目标成员编码、名称
		MemAndComVO.Node targetDim = vo.getTargetPro().get(0);

		invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s\u6210\u5458\u7f16\u7801","DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin"), targetDim.getName()));
		// The entitysign user object on the code header cell ties that column to the entity built
		// from the node by the inherited helper.
		this.getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(targetDim));
		invoker.setColumnsWidth(col, 150);
		col++;
		invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s\u6210\u5458\u540d\u79f0","DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin"), targetDim.getName()));
		invoker.setColumnsWidth(col, 200);
		// After the two target columns col is 2, so the source block occupies columns 2 and 3.
		col++;
		//源系统首列
		cacheFirstSrcCol(col);
		//在0行设置源系统表头,并跨指定列
		invoker.setSpan(0, col, 1, vo.getSourcePro().size() * 2);
		invoker.updataValue(0, col,ResManager.loadKDString("\u6e90\u7cfb\u7edf","GroupMemMapSheetHandel_4", "fi-bcm-formplugin"));

		MemAndComVO.Node node = vo.getSourcePro().get(0);
		invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s\u6210\u5458\u7f16\u7801","DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin"), node.getName()));
		this.getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));
		invoker.setColumnsWidth(col, 150);
		col++;
		invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s\u6210\u5458\u540d\u79f0","DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin"), node.getName()));
		invoker.setColumnsWidth(col, 200);
		col++;

		//冻结表头
		invoker.setFrozenSheet(2, 0, 0, 0, "#A2CD5A", 0);
		//首两行设置表头样式
		invoker.setStyle(0, 0, 2, col, getStyleMap(true));
		//首两行加锁
		invoker.lockCell(0, 0, 2, col);
		//设置文本单元格格式
		Map<String, Object> styleMap = new HashMap<>();
		// The "@" format marks cells as text, so member codes keep their exact form, for example
		// 001 stays 001 instead of becoming a number.
		styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
		invoker.setStyle(0, 0, maxrow, col, styleMap);

		invoker.startToInvoke();
	}

	@Override
	protected void checkBeforeSave() {

		Set<String> rowMember = new HashSet<>(16);

		StringBuilder sb = new StringBuilder();
		// Data starts at row 2 because rows 0 and 1 hold the headers.
		for (int row = 2; row < this.getSheet().getMaxRowCount(); row++) {
			if (isAllNone(row)) {
				//跳过所有为空的行
				continue;
			}
			// The builder is reused for each row and cleared here, so one row's key never carries
			// values from the previous row.
			sb.setLength(0);
			for (Integer col : targetSignColIndex.values()) {
				Cell cell = this.getSheet().getCell(row, col);

				if (cellIsNull(cell)) {
					// Messages report row + 1 so the zero-based index matches the row number users
					// see; index 2 is reported as 3.
					throw new KDBizException(String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u7b2c%s\u884c\u76ee\u6807\u6210\u5458\u3002","DiSimpleMemMapSheetHandel_4", "fi-bcm-formplugin"), row + 1));
				}
				sb.append((Object) cell.getValue());
			}
			for (Integer col : srcSignColIndex.values()) {
				Cell cell = this.getSheet().getCell(row, col);

				if (cellIsNull(cell)) {
					throw new KDBizException(String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u7b2c%s\u884c\u9996\u4e2a\u6e90\u6210\u5458\u3002", "DiSimpleMemMapSheetHandel_2","fi-bcm-formplugin"), row + 1));
				}
				sb.append((Object) cell.getValue());
			}

			// The row key is all target code values followed by all source code values, so two
			// rows mapping target T01 to source S01 both give T01S01 and the second one fails the
			// save.
			String temp = sb.toString();
			if (rowMember.contains(temp)) {

				throw new KDBizException(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u6210\u5458\u8bbe\u7f6e\u91cd\u590d\u3002","DiSimpleMemMapSheetHandel_8", "fi-bcm-formplugin"), row + 1));
			}

			rowMember.add(temp);
		}

	}

	@Override
	public String getSelectFiled() {
		// Field list used when querying stored mapping rows: member codes and names on both sides
		// plus the sequence column.
		return "srcmembname, srcmembnumber, targmembname, targmembnumber, dseq";
	}

}
