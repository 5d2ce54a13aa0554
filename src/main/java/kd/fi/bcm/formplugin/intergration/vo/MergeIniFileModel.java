/*
 * Mutable container for the parsed sections of a merge INI file; the getters return the live list
 * and maps, so a parser fills them directly.
 */
package kd.fi.bcm.formplugin.intergration.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 合并 INI 文件的内容：[File] 行、[Sheet] 页签名 -> 模板名、[Nexus] 页签名 -> 单元格对应关系
 */
public class MergeIniFileModel {

    private final List<String> fileList = new ArrayList<>(16);
    /**
     * LinkedHashMap keeps entries in insertion order, so iterating the sheet and nexus maps
     * follows the order in which they were added.
     */
    private final Map<String, String> sheetMap = new LinkedHashMap<>(16);
    private final Map<String, String> nexusMap = new LinkedHashMap<>(16);

    public List<String> getFileList() {
        return fileList;
    }

    public Map<String, String> getSheetMap() {
        return sheetMap;
    }

    public Map<String, String> getNexusMap() {
        return nexusMap;
    }
}
