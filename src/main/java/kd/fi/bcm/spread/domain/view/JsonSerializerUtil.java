/*
 * Converts a SpreadManager to and from its stored string through ObjectSerialUtil. Also unpacks
 * table JSON that arrives Base64-encoded and gzip-compressed.
 */
package kd.fi.bcm.spread.domain.view;

import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 表格模型与其保存串（模板 rptdata、页面缓存中的表格）互转
 */
public class JsonSerializerUtil {

    private JsonSerializerUtil() {
    }

    public static String toJson(SpreadManager sm) {
        return ObjectSerialUtil.toByteSerialized(sm);
    }

    /**
     * 前端表格 json 的解压：前端压缩时为 base64 的 gzip 串，未压缩（以 { 开头）的原样返回
     */
    public static String uncompress(String data) {
        // A null, or a string that starts with { after trimming, is returned untouched and
        // untrimmed. Otherwise the trimmed text is Base64-decoded, gunzipped and read as UTF-8.
        // Bad Base64 raises IllegalArgumentException, and gzip read errors surface as
        // UncheckedIOException.
        if (data == null || data.trim().startsWith("{")) {
            return data;
        }
        try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(data.trim())))) {
            return new String(org.apache.commons.io.IOUtils.toByteArray(in), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** toJson 的逆过程；空串得 null */
    public static SpreadManager toSpreadManager(String data) {
        return ObjectSerialUtil.deSerializedBytes(data);
    }
}
