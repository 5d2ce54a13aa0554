/*
 * Compresses text to GZIP as UTF-8 and decompresses GZIP bytes, wrapping any IO error in
 * UncheckedIOException. uncompress returns raw bytes, so callers decode the text themselves.
 */
package kd.fi.bcm.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;

/**
 * 表格 JSON 的 GZIP 解压
 */
public class GZIPUtils {

    private GZIPUtils() {
    }

    /** 文本按 UTF-8 压缩 */
    public static byte[] compress(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed before toByteArray is called, so the GZIP trailer is already in
        // out.
        try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(out)) {
            gzip.write(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static byte[] uncompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream; a read of zero bytes writes nothing and the loop
            // continues.
            while ((n = gzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
