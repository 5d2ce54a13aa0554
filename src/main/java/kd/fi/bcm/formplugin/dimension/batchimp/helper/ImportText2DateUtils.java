/*
 * Turns a trimmed yyyy-MM-dd text into a Date, returning null for blank text and throwing a
 * business exception when the format does not match.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 引入文本中的日期（yyyy-MM-dd，与导出格式一致）
 */
public class ImportText2DateUtils {

    private static final String PATTERN = "yyyy-MM-dd";

    private ImportText2DateUtils() {
    }

    /**
     * 空文本为 null；格式不符时抛出变更记录日期格式有误
     */
    public static Date dateStr2Date(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException(ImportMsgUtils.orgChangeRecordDateInputFormatError());
        }
    }
}
