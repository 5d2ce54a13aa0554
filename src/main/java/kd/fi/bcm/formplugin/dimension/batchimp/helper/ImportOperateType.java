/*
 * Enumerates the three import modes and maps the importtype option text to them.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

/**
 * 引入方式(引入选项 importtype)：新增、覆盖、覆盖并新增
 */
public enum ImportOperateType {
    NEW("new"),
    OVERRIDE("override"),
    OVERRIDENEW("overridenew");

    private final String code;

    ImportOperateType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ImportOperateType getByCode(String code) {
        for (ImportOperateType type : values()) {
            // Case-insensitive; a null or unmatched code makes the method return null.
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
