/*
 * Records one failed import row as its mapping, row number and reason. The two string forms differ
 * only in how they show the mapping, and each ends in a newline so that several failures can be
 * joined into one message.
 */
package kd.fi.bcm.business.integration.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成员映射导入时失败的一行：所在映射（Excel 页签）、行号与原因
 */
public class ImportFailData {

    private final String mappingSet;

    private final int rowIndex;

    private final String message;

    public ImportFailData(String mappingSet, int rowIndex, String message) {
        this.mappingSet = mappingSet;
        this.rowIndex = rowIndex;
        this.message = message;
    }

    /** 带映射名称的失败信息，公共成员映射导入提示页用 */
    public String toMappingSetString() {
        // The mapping name is wrapped in quotation marks after a "mapping" label. rowIndex is
        // printed exactly as it was passed in.
        return String.format(ResManager.loadKDString("映射“%1$s”第%2$s行：%3$s\n", "ImportFailData_0", "fi-bcm-business"), mappingSet, rowIndex, message);
    }

    @Override
    public String toString() {
        // The mapping text is placed straight before the row number, with no label.
        return String.format(ResManager.loadKDString("%1$s第%2$s行：%3$s\n", "ImportFailData_1", "fi-bcm-business"), mappingSet, rowIndex, message);
    }
}
