/*
 * Converts SpreadJS-format sheet JSON into PDF or XLSX bytes through a GrapeCity Documents for
 * Excel workbook, and reads a whole stream as text. getWorkbook loads the JSON,
 * getByteArrayOutputStream saves a workbook in a chosen format, and the JSON-only overload chains
 * the two to produce PDF.
 */
package kd.fi.bcm.spread.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

/**
 * 前端表格 JSON（SpreadJS 格式）与 Excel、PDF 文件的转换
 */
public class SpreadUtils {

    private SpreadUtils() {
    }

    /** 由表格 JSON 建工作簿 */
    public static Workbook getWorkbook(String json) {
        Workbook workbook = new Workbook();
        workbook.fromJson(json);
        return workbook;
    }

    /** 工作簿存为指定格式 */
    public static ByteArrayOutputStream getByteArrayOutputStream(Workbook workbook, SaveFileFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole file is written into memory; the returned stream is left open, which a
        // ByteArrayOutputStream does not need closed.
        workbook.save(out, format);
        return out;
    }

    /** 表格 JSON 转为 PDF */
    public static ByteArrayOutputStream getByteArrayOutputStream(String json) {
        return getByteArrayOutputStream(getWorkbook(json), SaveFileFormat.Pdf);
    }

    /** 流中的表格 JSON 转为 Excel 文件内容 */
    public static byte[] fromJson(InputStream json) {
        Workbook workbook = new Workbook();
        // The JSON is read straight from the stream, and the stream is not closed here, so the
        // caller still owns it.
        workbook.fromJson(json);
        return getByteArrayOutputStream(workbook, SaveFileFormat.Xlsx).toByteArray();
    }

    /** 按字符集读出流中的全部文本 */
    public static String getStrFromInsByCode(InputStream in, Charset charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            // Reads until -1 and leaves the stream open. All bytes are collected before decoding,
            // so a multibyte character split across two reads still decodes intact.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(out.toByteArray(), charset);
    }
}
