/*
 * Builds a single Excel workbook for one export request: a legacy-format workbook when filetype is
 * "0", otherwise a streaming one that buffers 500 rows in memory. For each organisation or
 * template number it adds one sheet per entry from sortReportSheet. It then uploads the file and
 * records its URL under a file name made unique against earlier exports. It reads and writes
 * inherited shared state (sheetName2Name, fileUrls, fileNm2UrlMap, fileList, cache_wb), so calls
 * must not overlap on one instance.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ReportExportOneFileTaskService extends NewReportMultiExportService {

	public void doExport_Excel(ReportExportInfo pair) {
		HSSFWorkbook hSSFWorkbook = null;
		SXSSFWorkbook sXSSFWorkbook = null;
		if ("0".equals(filetype)) {
			hSSFWorkbook = new HSSFWorkbook();
		} else {
			// 超过500行未flush的数据会写入临时文件
			sXSSFWorkbook = new SXSSFWorkbook(500);
		}

		try {
			// 初始化sheet缓存
			sheetName2Name.clear();
			FileInfo fileInfo = new FileInfo(null, 0);
			fileInfo.setReportDataType(pair.getReportDataType());

			// Only sorted numbers that match a loaded template are kept, so a number with no
			// template never gets a sheet.
			List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);
			for (String numSeqItem : numSeqListSort) {
				for (DynamicObject dy : tempReportInfo.getAllTemps().values()) {
					if (dy.getString("number").equals(numSeqItem)) {
						fileInfo.getNumSeqList().add(dy.getString("number"));
						break;
					}
				}
			}
			// 按组织或模板逐个生成sheet
			for (String number : "2".equals(excelfiletype) ? tempReportInfo.getOrgIds()
					: "1".equals(excelfiletype) ? tempReportInfo.getOrgIds() : fileInfo.getNumSeqList()) {
				// Each number runs in its own trace span, and the sheet map is rebuilt for every
				// number.
				try (TraceSpan ts = Tracer.create("rpt_export", "rpt_export");) {
					ts.addTag("count", "doExport_Excel");
					TreeMap<String, DynamicObject> sheetTreeMap = sortReportSheet(pair);

					if (hSSFWorkbook != null) {
						for (Map.Entry<String, DynamicObject> entry : sheetTreeMap.entrySet()) {
							if (entry.getValue() == null) {
								// The init methods return the workbook to keep using, so the local
								// variable is reassigned each time.
								hSSFWorkbook = initHssfUnWeavingReportSheet(tempReportInfo, fileInfo, pair, null, number, hSSFWorkbook, new ArrayList<>(20), entry.getKey());
							} else {
								hSSFWorkbook = initHsffWeavingReportSheet(tempReportInfo, fileInfo, pair, null, number, hSSFWorkbook, new ArrayList<>(20), entry);
							}
						}
					} else if (sXSSFWorkbook != null) {
						for (Map.Entry<String, DynamicObject> entry : sheetTreeMap.entrySet()) {
							if (entry.getValue() == null) {
								sXSSFWorkbook = initUnWeavingReportSheet(tempReportInfo, fileInfo, pair, null, number, sXSSFWorkbook, new ArrayList<>(20), entry.getKey());
							} else {
								sXSSFWorkbook = initWeavingReportSheet(tempReportInfo, fileInfo, pair, null, number, sXSSFWorkbook, new ArrayList<>(20), entry);
							}
						}
					}
				}
			}

			// 去掉文件名中的filterdim字符
			fileInfo.setFileName(fileInfo.getFileName().replaceFirst("filterdim", ""));
			// If no sheet was produced, nothing is uploaded, but the finally block still closes
			// the workbooks.
			if (fileInfo.getSheetIndex() == 0) {
				return;
			}
			if (fileInfo.getSheetIndex() != 0) {
				String url = null;
				if (hSSFWorkbook != null) {
					url = upLoadFileTemp(fileInfo.getFileName(), hSSFWorkbook);
				}else if (sXSSFWorkbook != null) {
					url = upLoadFileTemp(fileInfo.getFileName(), sXSSFWorkbook);
				}
				fileUrls.add(url);

				// If "rpt.xlsx" is already a key, the loop tries "rpt(1).xlsx", then
				// "rpt(2).xlsx", until a free key is found.
				int index = 0;
				String key = fileInfo.getFileName() + "." + getFileSuffix();
				while (fileNm2UrlMap.containsKey(key)) {
					key = fileInfo.getFileName() + "(" + ++index + ")." + getFileSuffix();
				}
				fileNm2UrlMap.put(key, url);
			}
			if (isJQExport) {
				fileList.add(fileInfo.getFileName() + "." + getFileSuffix());
			}
		} catch (Exception e) {
			// Errors are only logged, so the caller never sees an exception from this method.
			log.error(e);
		} finally {
			if (hSSFWorkbook != null) {
				try {
					hSSFWorkbook.close();
				} catch (IOException e) {
					log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
				}
			}
			if (sXSSFWorkbook != null) {
				try {
					// The backing workbook is closed first, then dispose removes the temporary
					// files written past the 500-row window.
					sXSSFWorkbook.getXSSFWorkbook().close();
					sXSSFWorkbook.dispose();
				} catch (IOException e) {
					log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
				}
			}
			if (cache_wb != null) {
				try {
					cache_wb.close();
				} catch (IOException e) {
					log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
				} finally {
					// Clearing the field means a later call will not close the same cached
					// workbook again.
					cache_wb = null;
				}
			}
		}
	}

	/**
	 * Unwoven sheet names map to null, and woven entries are then added over them. A key present
	 * in both lists ends up woven, and the TreeMap orders sheets by key. Woven entries are skipped
	 * for the workpaper page source.
	 */
	public TreeMap<String, DynamicObject> sortReportSheet(ReportExportInfo pair) {
		TreeMap<String, DynamicObject> treeMap = new TreeMap<String, DynamicObject>();
		if(pair.getUnweavings()!=null) {
		for(String unweaving:pair.getUnweavings()) {
			treeMap.put(unweaving,null);
		}
		}
		if (ExportPageSourceEnum.WORKPAPER.getIndex() != getPageSourceEnum().getIndex()) {
		if(pair.getWeavings()!=null){
			treeMap.putAll(pair.getWeavings());
			}
		}
		return treeMap;
	}
	
	  /**
	   * Only delegates to the superclass clone, adding no copying of its own.
	   */
	  @Override
	    protected Object clone() throws CloneNotSupportedException {
	        return super.clone();
	    }
	
}
