/*
 * Static readers shared by the import code: import type, base-data ids, storage type, nested row
 * values, boolean cells and error text.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 维度及设置批量引入的公共读取
 */
public class ImportHelper {

    private ImportHelper() {
    }

    /**
     * 引入方式，取自引入选项 importtype；未给出时为新增
     */
    public static ImportOperateType getImportType(ImportContext ctx) {
        Object code = ctx.getOption().get("importtype");
        // Matching ignores case, so "Override" gives OVERRIDE. An unknown code or a missing option
        // falls back to NEW.
        ImportOperateType type = code == null ? null : ImportOperateType.getByCode(code.toString());
        return type == null ? ImportOperateType.NEW : type;
    }

    /**
     * 基础资料字段的 id：字段值可能是引用对象，也可能是查询出的 id
     */
    public static long getBaseDataIdCompatible(DynamicObject dy, String prop) {
        Object value = dy.get(prop);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // A null or empty value gives 0. Non-numeric text that is not a Number throws
        // NumberFormatException.
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public static String getNumber(DynamicObject dy) {
        return dy.getString("number");
    }

    /**
     * 引入行的存储类型为共享
     */
    public static boolean isShareType(Map<String, Object> data) {
        Object storageType = data.get("storagetype");
        return storageType != null && isShareType(storageType.toString());
    }

    public static boolean isShareType(String storageType) {
        return StorageTypeEnum.isShare(storageType);
    }

    /**
     * 引入行的字段值，“ctrlorg.number”取字典值的下级；没有值时为空串
     */
    public static Object getImportBillProp(ImportBillData bill, String prop) {
        Object value = bill.getData();
        // Walks nested maps one dot-separated key at a time. For example, ctrlorg.number reads
        // data.ctrlorg.number. Hitting a non-map part of the way down returns an empty string.
        for (String key : prop.split("\\.")) {
            if (!(value instanceof Map)) {
                return "";
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value == null ? "" : value;
    }

    /**
     * 异常的提示：异常及其下 depth 层原因的信息，以“；”相连；withPrefix 时前加“未知异常：”
     */
    public static String buildExceptionMsg(Exception e, int depth, boolean withPrefix) {
        StringBuilder msg = new StringBuilder(withPrefix ? ImportMsgUtils.unexpectedError() : "");
        Throwable cur = e;
        // Depth 2 collects up to three messages. An exception "a" caused by "b" gives "a; b". A
        // throwable without a message contributes its simple class name.
        for (int i = 0; i <= depth && cur != null; i++) {
            String text = cur.getMessage() == null ? cur.getClass().getSimpleName() : cur.getMessage();
            if (i > 0) {
                msg.append("; ");
            }
            msg.append(text);
            // Stops when a throwable is its own cause, which prevents an endless loop.
            cur = cur.getCause() == cur ? null : cur.getCause();
        }
        return msg.toString();
    }

    public static boolean getImportBillBooleanProp(ImportBillData bill, String prop) {
        Object value = getImportBillProp(bill, prop);
        // Boolean values are returned as they are. Text is true for "true" in any case or for "1",
        // so a missing value ("") is false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString()) || "1".equals(value.toString());
    }
}
