package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.form.plugin.impt.ImportContext;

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
        ImportOperateType type = code == null ? null : ImportOperateType.getByCode(code.toString());
        return type == null ? ImportOperateType.NEW : type;
    }
}
