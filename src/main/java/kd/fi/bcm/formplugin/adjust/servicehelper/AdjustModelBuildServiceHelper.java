/*
 * Builds the entry model and the entry spreadsheet. buildAdjustModel loads a bcm_rptadjust head.
 * getColumnNameMap fixes the column order: sequence, group number, the dimensions from
 * getSpreadDims, then DATA_COLS. buildAdjustSpreadHead writes that order into row 0.
 * buildManualSpreadModel clears the sheet, rebuilds the head, writes one row per saved
 * bcm_rptadjustdata record in showseq order and stores the row count on the handler. The head and
 * the data rows agree only through this shared column order.
 */
package kd.fi.bcm.formplugin.adjust.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.model.AdjustSheetHandler;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 建分录模型与分录表格：表头第 0 行为列（序号、分组号、表格维度与币种、金额、说明及系统列），其下每行一条分录数据
 */
public class AdjustModelBuildServiceHelper {

	/** 分录数据的列（维度列之后），列标识 -> 列名 */
	private static final String[][] DATA_COLS = {
			{"cvtbeforedebit", "折算前借方"}, {"cvtbeforecredit", "折算前贷方"}, {"debit", "借方"}, {"credit", "贷方"},
			{"rate", "汇率"}, {"summoney", "金额"}, {"description", "说明"}, {"entryrowtype", "分录行类型"},
			{"entrysource", "分录来源"}, {"linksource", "关联主附联动"}, {"ischanged", "是否手工修改"}, {"calculatecontent", "备注"}};

	private AdjustModelBuildServiceHelper() {
	}

	/** 按分录 id 读分录模型：分录头、公共维度与表格维度；分录不存在时为空模型 */
	public static AdjustModel buildAdjustModel(Long adjustId) {
		AdjustModel am = new AdjustModel();
		// A null or 0 id skips the load. A missing record also returns the new empty model, so
		// callers never receive null.
		DynamicObject head = adjustId == null || adjustId == 0L ? null : BusinessDataServiceHelper.loadSingle(adjustId, "bcm_rptadjust");
		if (head == null) {
			return am;
		}
		am.loadDynaObj2Model(head);
		AdjustModelUtil.fillBack2AdjustModel(null, am);
		return am;
	}

	/** 清空表格 */
	public static void clearSpreadManger(SpreadManager spreadManager) {
		// Only sheet 0 of the book is cleared.
		spreadManager.getBook().getSheet(0).clear();
	}

	/** 列标识 -> 列名：序号、分组号、表格维度、数据列 */
	public static Map<String, String> getColumnNameMap(AdjustSheetHandler handler) {
		// LinkedHashMap keeps insertion order, and that order becomes the column index in
		// buildAdjustSpreadHead. A key that repeats keeps its first position but takes the later
		// name.
		Map<String, String> names = new LinkedHashMap<>(32);
		names.put("dseq", ResManager.loadKDString("序号", "AdjustModelBuildServiceHelper_0", "fi-bcm-formplugin"));
		names.put("groupnum", ResManager.loadKDString("分组号", "AdjustModelBuildServiceHelper_1", "fi-bcm-formplugin"));
		for (Dimension dim : getSpreadDims(handler.getAdjustModel())) {
			names.put(dim.getNumber(), dim.getName());
		}
		for (String[] col : DATA_COLS) {
			// Each data column uses the resource key "AdjustModelBuildServiceHelper_" plus its
			// column key, for example "AdjustModelBuildServiceHelper_debit". The Chinese name from
			// DATA_COLS is the default text.
			names.put(col[0], ResManager.loadKDString(col[1], "AdjustModelBuildServiceHelper_" + col[0], "fi-bcm-formplugin"));
		}
		return names;
	}

	/** 表格维度（分录模型的表格维度，加上币种），按体系维度顺序 */
	private static List<Dimension> getSpreadDims(AdjustModel am) {
		List<String> numbers = new ArrayList<>();
		for (BaseEntry entry : am.getSpreadDimensionEntries()) {
			numbers.add(entry.getDimension().getNumber());
		}
		// When the model lists no spread dimensions, every scheme dimension is used except the
		// four header dimensions.
		if (numbers.isEmpty()) {
			for (Dimension dim : new SchemeContext(am.getModelId()).getFieldMap().values()) {
				numbers.add(dim.getNumber());
			}
			// 情景、财年、期间、过程为分录头上的公共维度
			numbers.removeAll(java.util.Arrays.asList("Scenario", "Year", "Period", "Process"));
		}
		// Currency is added so that every entry sheet has a currency column; the
		// entity-to-currency fill relies on it.
		if (!numbers.contains("Currency")) {
			numbers.add("Currency");
		}
		List<Dimension> dims = new ArrayList<>();
		// The result follows the order of getDimensions(), not the order of numbers. A number with
		// no matching scheme dimension is dropped.
		for (Dimension dim : new SchemeContext(am.getModelId()).getDimensions()) {
			if (numbers.contains(dim.getNumber())) {
				dims.add(dim);
			}
		}
		return dims;
	}

	/** 建表头：第 0 行各列的列标识、列名，维度列带维度 */
	public static void buildAdjustSpreadHead(AdjustSheetHandler handler) {
		Sheet sheet = handler.getSheet();
		Map<String, Dimension> dims = new HashMap<>(16);
		getSpreadDims(handler.getAdjustModel()).forEach(d -> dims.put(d.getNumber(), d));
		int col = 0;
		for (Map.Entry<String, String> entry : getColumnNameMap(handler).entrySet()) {
			// The column index is the entry's position in the name map. Dimension columns also get
			// a spread Dimension carrying the member entity number, which data loading later uses
			// to look up members.
			Cell header = sheet.getCell(0, col, true);
			header.setValue(entry.getValue());
			header.setUserObject("sign", entry.getKey());
			Dimension dim = dims.get(entry.getKey());
			if (dim != null) {
				header.addDimension(new kd.fi.bcm.spread.model.Dimension(dim.getName(), dim.getNumber(), dim.getMemberEntityNumber()));
			}
			col++;
		}
		handler.getPositionManger().clear();
	}

	/**
	 * 建手工分录的表格：表头，及分录已保存的数据行（按显示顺序）
	 */
	public static void buildManualSpreadModel(AdjustSheetHandler handler, boolean isLinkPage) {
		clearSpreadManger(handler.getSpreadManager());
		buildAdjustSpreadHead(handler);
		AdjustModel am = handler.getAdjustModel();
		// A new entry, with id 0, gets only the head row.
		if (am.getId() == 0L) {
			return;
		}
		Sheet sheet = handler.getSheet();
		Map<String, Integer> indexMap = AdjustModelUtil.createOrGetIndexMap(sheet);
		Map<String, String> dimFields = new HashMap<>(16);
		// This inverts the scheme field map into dimension number -> data field, so a column keyed
		// by dimension number can find its field on the data record.
		new SchemeContext(am.getModelId()).getFieldMap().forEach((field, dim) -> dimFields.put(dim.getNumber(), field));
		String modelNumber = MemberReader.findModelNumberById(am.getModelId());
		// Row 0 is the head, so data starts at row 1.
		int row = 1;
		for (DynamicObject data : BusinessDataServiceHelper.load("bcm_rptadjustdata", "*",
				new QFilter[] {new QFilter("adjust", "=", am.getId())}, "showseq")) {
			for (Map.Entry<String, Integer> col : indexMap.entrySet()) {
				Cell cell = sheet.getCell(row, col.getValue(), true);
				Cell header = sheet.getCell(0, col.getValue());
				if (!header.getDimensions().isEmpty()) {
					String field = dimFields.get(col.getKey());
					// A reference field gives a DynamicObject whose id is used. A column with no
					// matching field, or a member that cannot be found, leaves the cell empty.
					long memberId = field == null ? 0L : LongUtil.toLong(refId(data.get(field)));
					IDNumberTreeNode node = memberId == 0L ? IDNumberTreeNode.NotFoundTreeNode
							: MemberReader.findMemberById(modelNumber, header.getDimensions().get(0).getMemberModel(), memberId);
					if (node != IDNumberTreeNode.NotFoundTreeNode) {
						cell.setUserObject("membid", node.getId());
						cell.setUserObject("membnumber", node.getNumber());
						cell.setValue(node.getNumber() + " " + node.getName());
					}
				} else if ("dseq".equals(col.getKey())) {
					// The sequence shows the sheet row, so the first data row shows 1 whatever its
					// stored showseq.
					cell.setValue(row);
				} else if (data.getDataEntityType().getProperties().containsKey(col.getKey())) {
					// Any other column is copied only when the data record has a property with the
					// same key.
					cell.setValue(data.get(col.getKey()));
				}
			}
			Integer groupCol = indexMap.get("groupnum");
			if (groupCol != null) {
				Map<String, Object> info = new HashMap<>(4);
				info.put("id", data.getLong("id"));
				// The record id is kept on the group-number cell under adjustDataInfo, linking the
				// sheet row to its saved record.
				sheet.getCell(row, groupCol, true).setUserObject("adjustDataInfo", info);
			}
			row++;
		}
		// maxRow ends one past the last data row. Three records fill rows 1 to 3 and give 4.
		handler.setMaxRow(row);
	}

	private static Object refId(Object value) {
		return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
	}
}
