/*
 * Runs the parent batch export, then turns each Excel temp file it produced into workbook JSON
 * saved as a new temp-file URL. It records one file name per URL and replaces fileUrls with the
 * JSON URLs.
 */
package kd.fi.bcm.formplugin.report;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.grapecity.documents.excel.OpenFileFormat;
import com.grapecity.documents.excel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

/**
 * 批量打印：与批量导出相同地生成各文件，只是页签取表格当前值；每个文件转为表格 JSON 交给打印页面，
 * 由页面的 refreshSpread 转为 PDF 下载（返回表格 JSON 的地址，fileList 为对应的文件名）
 */
public class NewReportMultiPrintService extends NewReportMultiExportService {

    @Override
    public List<String> doExport_Excels() {
        List<String> spreadUrls = new ArrayList<>(16);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String url : super.doExport_Excels()) {
            String fileName = url;
            // The URL is looked up in reverse in the name-to-URL map, and the last matching entry
            // wins. For example 'Report.xlsx' gives 'Report'. With no match, the URL itself
            // becomes the name. A matching name must contain a dot, because lastIndexOf returns -1
            // otherwise and substring throws.
            for (Map.Entry<String, String> file : getFileNm2UrlMap().entrySet()) {
                if (url.equals(file.getValue())) {
                    fileName = file.getKey().substring(0, file.getKey().lastIndexOf('.'));
                }
            }
            Workbook workbook = new Workbook();
            // The try-with-resources block closes the cache stream. An IOException is rethrown
            // unchecked, which ends the whole batch.
            try (InputStream in = tempFileCache.getInputStream(url)) {
                workbook.open(in, OpenFileFormat.Xlsx);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            spreadUrls.add(tempFileCache.saveAsUrl(fileName + ".json", workbook.toJson().getBytes(StandardCharsets.UTF_8), 5000));
            fileList.add(fileName);
        }
        // From here on, fileUrls holds JSON URLs instead of Excel URLs. fileList has had one name
        // appended per URL, in the same order.
        fileUrls = spreadUrls;
        return spreadUrls;
    }
}
