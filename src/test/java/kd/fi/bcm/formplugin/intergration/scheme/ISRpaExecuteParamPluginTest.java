/*
 * Runs robot (RPA) export schemes end to end and inspects the zip that the download produces.
 * runAndUnzip opens the parameters page, sets year and period and confirms. It then takes the last
 * download URL shown and reads every zip entry into a map keyed by entry name, in zip order. Each
 * test picks one file by name and checks its cells or text. freshData resets the database before
 * each test.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

/**
 * 机器人（RPA）方案导出：方案 P1XRPA 经集成方案 P1XJQ 导出 C01 的 P1X01（报表数据 IRpt#AuditTrail），打成 zip 下载；
 * 文件类型 4 的方案 P1XRPACSV 导出 CSV。
 */
class ISRpaExecuteParamPluginTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    /** zip 中文件名的编码：xls 打包时为 UTF-8，按集成方案打包（CSV）时为 GBK */
    private static Map<String, byte[]> runAndUnzip(long rpaScheme, java.nio.charset.Charset names) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("rpaScheme", rpaScheme);
        params.put("actionType", "man");
        // the report list opens the robot parameters page; both open behind the licence check
        Launcher launcher = Launcher.openBehindCheck("bcm_report_list", "bcm_isrpaexecuteparam", params);
        launcher.set("year", 3002L).set("period", 4011L).click("btnok");
        // Keeps only the last download line and cuts it from the first "http", dropping the line's
        // prefix; the result is null when no download was shown.
        String url = launcher.shown().stream().filter(s -> s.contains("client: download ")).map(s -> s.substring(s.indexOf("http")))
                .reduce((a, b) -> b).orElse(null);
        assertNotNull(url, String.join("\n", launcher.shown()));
        assertTrue(url.endsWith(".zip"), url);
        Map<String, byte[]> files = new LinkedHashMap<>();
        // The URL is used as a key into the temp file cache, so the zip bytes are read from that
        // cache.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             ZipInputStream zip = new ZipInputStream(in, names)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Copies only the current entry: read reports the end of each entry, after which
                // getNextEntry moves on.
                for (int n; (n = zip.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                files.put(e.getName(), out.toByteArray());
            }
        }
        return files;
    }

    @Test
    void robotExportZipsTheMappedOrgReport() throws Exception {
        Map<String, byte[]> files = runAndUnzip(910021L, StandardCharsets.UTF_8);
        byte[] xls = files.get("2025年_1月_C01.xls");
        assertNotNull(xls, files.keySet().toString());
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
            // POI rows and cells are zero-based, so these are the second and third rows of column
            // B, compared within 0.001.
            assertEquals(1000.0, book.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue(), 0.001);
            assertEquals(250.5, book.getSheetAt(0).getRow(2).getCell(1).getNumericCellValue(), 0.001);
        }
    }

    @Test
    void csvSchemeWritesCommaSeparatedRows() throws Exception {
        // Entry names are decoded as GBK here, while the CSV body below is decoded as UTF-8.
        Map<String, byte[]> files = runAndUnzip(910024L, java.nio.charset.Charset.forName("GBK"));
        byte[] csv = files.get("2025年_1月_C01.csv");
        assertNotNull(csv, files.keySet().toString());
        String text = new String(csv, StandardCharsets.UTF_8);
        // Lines end with CRLF and the first line is the header, so the first data row follows
        // right after it.
        assertTrue(text.startsWith("项目,金额\r\n库存现金,1000"), text);
        assertTrue(text.contains("应收账款,250.5"), text);
    }
    @Test
    void iniSchemeWritesTheSheetAndCellMapping() throws Exception {
        // P1XRPAINI also writes the INI file of the org: its file line (company code + report type code), the sheet ZC
        // mapped to P1X01 and the JQ cell of each mapped Excel cell
        Map<String, byte[]> files = runAndUnzip(910027L, java.nio.charset.Charset.forName("GBK"));
        byte[] ini = files.get("2025年_1月_C01.ini");
        assertNotNull(ini, files.keySet().toString());
        // Unlike the CSV body, the INI body is decoded as GBK.
        String text = new String(ini, java.nio.charset.Charset.forName("GBK"));
        assertTrue(text.contains("JQ00101=演示子公司&D:\\RPA\\2025年_1月_C01.xls"), text);
        assertTrue(text.contains("ZC=导出测试表"), text);
        assertTrue(text.contains("ZC={5}{3}={2}{B};{6}{3}={3}{B};"), text);
    }
}
