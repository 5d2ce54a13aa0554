/*
 * Writes dynamic objects to Excel workbooks, stores them in the temp-file cache for an hour and
 * returns the download URL. One path writes a plain sheet headed by field names. The other builds
 * an import-template layout from entity metadata, flattens each serialized bill and lets the
 * platform ExportWriter append it. Small helpers list a model's exchange-rate accounts and turn
 * column numbers into Excel letters.
 */
package kd.fi.bcm.business.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 引出：数据写成 Excel 临时文件，返回下载地址
 */
public class ExportUtil {

	/** 临时文件保留时间（秒） */
	private static final int TIMEOUT = 3600;

	/**
	 * 表头为实体字段名，每个对象一行；引用字段写编码
	 */
	public static String export(DynamicObject[] dys, Object templateId, String routeAppId, String entityName, String fileName) {
		// The workbook and the buffer are both closed on exit, after the bytes have been saved.
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet(entityName);
			List<IDataEntityProperty> props = new ArrayList<>();
			// Columns come from the first object's type, with entry collections left out. An empty
			// array writes only an empty header row, and a file is still saved.
			if (dys.length > 0) {
				for (IDataEntityProperty prop : dys[0].getDataEntityType().getProperties()) {
					if (!(prop instanceof EntryProp)) {
						props.add(prop);
					}
				}
			}
			Row head = sheet.createRow(0);
			for (int c = 0; c < props.size(); c++) {
				head.createCell(c).setCellValue(props.get(c).getName());
			}
			for (int r = 0; r < dys.length; r++) {
				Row row = sheet.createRow(r + 1);
				for (int c = 0; c < props.size(); c++) {
					Object value = dys[r].get(props.get(c).getName());
					// Referenced base data is written as its number, null as an empty cell, and
					// anything else as its string form.
					if (props.get(c) instanceof BasedataProp && value instanceof DynamicObject) {
						value = ((DynamicObject) value).getString("number");
					}
					row.createCell(c).setCellValue(value == null ? "" : value.toString());
				}
			}
			wb.write(out);
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, out.toByteArray(), TIMEOUT);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 按引入模板实体引出，文件名为实体编码
	 */
	public static String export(DynamicObject[] dys, String routeAppId, String entityName) {
		// Passes a null template id and names the file after the entity, so bcm_x becomes
		// bcm_x.xlsx.
		return export(dys, null, routeAppId, entityName, entityName + ".xlsx");
	}

	/**
	 * 按引入模板实体 entityName 的引入格式引出（表头见 getExportWriterFormatAndWriteHeadAndClearCTAndAT，每个对象连同分录行写在数据区），
	 * 文件名为实体编码；实体没有可引出的字段时为 null
	 */
	public static String export(DynamicObject[] dys, String routeAppId, String entityName,
			java.util.function.Consumer<kd.bos.web.actions.export.ExportWriterFormat> formatCallback) throws IOException {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet(entityName);
			kd.bos.web.actions.export.ExportSheetStyle styles = new kd.bos.web.actions.export.ExportSheetStyle(wb);
			kd.bos.web.actions.export.ExportWriterFormat format = getExportWriterFormatAndWriteHeadAndClearCTAndAT(wb, sheet, styles,
					routeAppId, entityName, null, entityName, dys, formatCallback);
			if (format == null) {
				return null;
			}
			// Objects are serialized and parsed back, so each bill is a JSON map whose dates and
			// language values billFormatConfig can rewrite in place.
			com.alibaba.fastjson.JSONArray bills = com.alibaba.fastjson.JSONArray.parseArray(kd.bos.dataentity.serialization.SerializationUtils.toJsonString(dys));
			// Header rows 0 and 1 are already written, so the first bill starts at row index 4.
			// rowIndex then grows by what writeData returns, so each bill follows the previous
			// one.
			int rowIndex = 3;
			for (int i = 0; i < bills.size(); i++) {
				com.alibaba.fastjson.JSONObject bill = bills.getJSONObject(i);
				billFormatConfig(bill);
				rowIndex += kd.bos.web.actions.export.ExportWriter.writeData(wb, sheet, styles, bill, rowIndex + 1, format, false, entityName, false);
			}
			return writeFile(wb, entityName + ".xlsx");
		}
	}

	/**
	 * 引入模板格式的表头：实体的表头字段在前、分录字段(分录.字段)在后，第 1 行为字段标识、第 2 行为字段名，数据从第 5 行写起；
	 * 创建人、创建时间、修改人、修改时间不引出。下拉字段的 InputType 为 "名称 # 值" 列表。formatCallback 可再调整格式。
	 * 实体没有可引出的字段时为 null
	 */
	public static kd.bos.web.actions.export.ExportWriterFormat getExportWriterFormatAndWriteHeadAndClearCTAndAT(
			org.apache.poi.ss.usermodel.Workbook wb, Sheet sheet, kd.bos.web.actions.export.ExportSheetStyle styles, String routeAppId,
			String formId, Object templateId, String entityName, DynamicObject[] data,
			java.util.function.Consumer<kd.bos.web.actions.export.ExportWriterFormat> formatCallback) {
		kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
		kd.bos.web.actions.export.ExportWriterFormat format = new kd.bos.web.actions.export.ExportWriterFormat();
		// These audit fields and id get no column.
		java.util.List<String> skip = java.util.Arrays.asList("id", "creator", "createtime", "modifier", "modifytime");
		// One running counter serves both header and entry fields, so entry columns continue after
		// the header ones. For example, header fields number and name take columns 0 and 1, and a
		// field qty of entry entryentity takes column 2 as entryentity.qty.
		int[] col = {0};
		List<IDataEntityProperty> entries = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				entries.add(p);
			} else if (!skip.contains(p.getName()) && !(p instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
				format.properties.put(p.getName(), formatAttr(p, col[0]++, null));
			}
		}
		// Entries are handled after all header fields; each entry row's id, seq and nested
		// collections are skipped.
		for (IDataEntityProperty e : entries) {
			for (IDataEntityProperty p : ((EntryProp) e).getItemType().getProperties()) {
				if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !(p instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
					format.properties.put(e.getName() + "." + p.getName(), formatAttr(p, col[0]++, e.getName()));
				}
			}
		}
		if (format.properties.isEmpty()) {
			return null;
		}
		// The callback runs before the header rows are written, so any change it makes to Column
		// or Name appears in the sheet.
		if (formatCallback != null) {
			formatCallback.accept(format);
		}
		Row keys = sheet.createRow(0);
		Row names = sheet.createRow(1);
		for (java.util.Map.Entry<String, Object> p : format.properties.entrySet()) {
			java.util.Map<?, ?> attr = (java.util.Map<?, ?>) p.getValue();
			// Every attribute map must carry a numeric Column, because cells are placed by it and
			// not by map order.
			int c = ((Number) attr.get("Column")).intValue();
			keys.createCell(c).setCellValue(p.getKey());
			names.createCell(c).setCellValue(String.valueOf(attr.get("Name")));
			keys.getCell(c).setCellStyle(styles.getHeadStyle());
			names.getCell(c).setCellStyle(styles.getHeadStyle());
		}
		return format;
	}

	/**
	 * Builds the attribute map the header writer reads: Column, Name, Entry (entry fields only)
	 * and, for combo fields, an InputType list. For example, an item named Yes with value 1 gives
	 * "Yes # 1".
	 */
	private static java.util.Map<String, Object> formatAttr(IDataEntityProperty p, int column, String entry) {
		java.util.Map<String, Object> attr = new java.util.LinkedHashMap<>();
		attr.put("Column", column);
		attr.put("Name", p.getName());
		if (entry != null) {
			attr.put("Entry", entry);
		}
		if (p instanceof kd.bos.entity.property.ComboProp) {
			com.alibaba.fastjson.JSONArray items = new com.alibaba.fastjson.JSONArray();
			for (kd.bos.entity.ValueMapItem item : ((kd.bos.entity.property.ComboProp) p).getComboItems()) {
				items.add(item.getName() + " # " + item.getValue());
			}
			attr.put("InputType", items);
		}
		return attr;
	}

	/**
	 * 单据(json)按引出格式整理：多语言值(不含 id、number 的对象)取当前语言的文本(没有时取第一种语言)，日期写成
	 * yyyy-MM-dd HH:mm:ss；分录行(对象数组)同样整理
	 */
	public static void billFormatConfig(com.alibaba.fastjson.JSONObject bill) {
		for (java.util.Map.Entry<String, Object> e : bill.entrySet()) {
			Object value = e.getValue();
			if (value instanceof java.util.Date) {
				e.setValue(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value));
			} else if (value instanceof com.alibaba.fastjson.JSONObject) {
				com.alibaba.fastjson.JSONObject obj = (com.alibaba.fastjson.JSONObject) value;
				// Objects carrying id or number are base-data references and stay as they are.
				// Other objects are read as language maps: {zh_CN: A, en_US: B} under en_US
				// becomes B, and an empty map becomes null.
				if (!obj.containsKey("id") && !obj.containsKey("number")) {
					Object text = obj.get(kd.bos.lang.Lang.get().toString());
					// setValue leaves the key set unchanged, so it does not disturb the running
					// iteration.
					e.setValue(text != null || obj.isEmpty() ? text : obj.values().iterator().next());
				}
			} else if (value instanceof com.alibaba.fastjson.JSONArray) {
				// Entry rows are formatted recursively; items that are not objects are left as
				// they are.
				for (Object row : (com.alibaba.fastjson.JSONArray) value) {
					if (row instanceof com.alibaba.fastjson.JSONObject) {
						billFormatConfig((com.alibaba.fastjson.JSONObject) row);
					}
				}
			}
		}
	}

	/**
	 * 工作簿存为临时文件 fileName(含扩展名)，返回下载地址
	 */
	public static String writeFile(org.apache.poi.ss.usermodel.Workbook wb, String fileName) throws IOException {
		// The workbook is not closed here; the caller owns it.
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			wb.write(out);
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, out.toByteArray(), TIMEOUT);
		}
	}
	/**
	 * 体系的汇率科目（可作拓展字段的折算汇率）：编码、名称
	 */
	public static kd.bos.dataentity.entity.DynamicObjectCollection getAllRatesOfExtend(long modelId) {
		// Only members flagged isexchangerate are returned, ordered by dseq.
		return kd.bos.servicehelper.QueryServiceHelper.query("bcm_accountmembertree", "number,name", new kd.bos.orm.query.QFilter[] {
				new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("isexchangerate", "=", Boolean.TRUE) }, "dseq");
	}

	/** Excel 的列名，列号从 1 起：1 -> A，27 -> AA */
	public static String getColumnLabel(int columnNumber) {
		StringBuilder label = new StringBuilder();
		// Bijective base 26: subtract 1 before each modulo and division. So 26 is Z, and 28 goes
		// n=28 to B, then n=1 to A, giving AB. Zero or a negative number gives an empty string.
		for (int n = columnNumber; n > 0; n = (n - 1) / 26) {
			label.insert(0, (char) ('A' + (n - 1) % 26));
		}
		return label.toString();
	}
}
