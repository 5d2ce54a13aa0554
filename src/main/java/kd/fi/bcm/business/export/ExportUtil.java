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
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet(entityName);
			List<IDataEntityProperty> props = new ArrayList<>();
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
		return export(dys, null, routeAppId, entityName, entityName + ".xlsx");
	}

	/**
	 * 工作簿存为临时文件 fileName(含扩展名)，返回下载地址
	 */
	public static String writeFile(org.apache.poi.ss.usermodel.Workbook wb, String fileName) {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			wb.write(out);
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, out.toByteArray(), TIMEOUT);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
