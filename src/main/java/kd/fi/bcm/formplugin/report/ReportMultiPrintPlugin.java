/*
 * Runs the multi-report export flow in print mode. It reuses the parent export plugin but swaps in
 * a print task consumer service, and turns each finished spread into a PDF stored in the temporary
 * file cache. refreshSpread receives the serialized spread bytes, converts them and saves the
 * result under the spread name. It then hands the cache URL to the parent's three-argument
 * downloadFile, while the stream-based downloadFile is overridden with no body.
 */
package kd.fi.bcm.formplugin.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.spread.util.SpreadUtils;

public class ReportMultiPrintPlugin extends ReportMultiExportPlugin{

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Hides the two named controls after the parent has set up the new data.
		getView().setVisible(false, "pack_download","floatdisplay");
	}
	@Override
	public  NewReportMultiPrintService  getTaskComsumerService(){
		NewReportMultiPrintService service = new NewReportMultiPrintService();
		return service;
	}
	@Override
	public String getTaskClassName() {
			return "kd.fi.bcm.formplugin.report.ReportMultiExportTask";
	}
	@Override
	public String getTaskJobInfoName() {
		return ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]);
	}
	
	@Override
	public void downloadFile(ByteArrayOutputStream outputStream,FileInfo fileInfo) {
	}
	
	@Override
	public void refreshSpread(String spreadName, byte[] byteOfSpread) {
		// The spread bytes are decoded as UTF-8 text, and SpreadUtils renders that text to the
		// bytes saved under a .pdf name; for example, spread name R01 is cached as R01.pdf.
		InputStream excelSpreadToSpreadSheet = new ByteArrayInputStream(byteOfSpread);
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		String strFromIns = SpreadUtils.getStrFromInsByCode(excelSpreadToSpreadSheet, StandardCharsets.UTF_8);
		String pdfURL = "";
		ByteArrayOutputStream out = null;
		try {
			out = SpreadUtils.getByteArrayOutputStream(strFromIns);
			pdfURL = cache.saveAsUrl(spreadName + ".pdf", out.toByteArray(), 100);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (excelSpreadToSpreadSheet != null) {
					excelSpreadToSpreadSheet.close();
				}
			} catch (IOException e) {
				log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			}
		}
		downloadFile(pdfURL,"bcm_report_list","47150e89000000ac");
	}

	private static NumberFormat format = NumberFormat.getInstance();
	protected static WatchLogger logger=BcmLogFactory.getWatchLogInstance(ReportMultiPrintPlugin.class);
	static {
		format.setGroupingUsed(true);
	}

}
