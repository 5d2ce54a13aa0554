/*
 * Defines imports of scheme data from an uploaded Excel file: an implementation overrides the
 * importData variant it supports, and callers then read the failures and the success count.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.List;

/**
 * 数据集成方案下数据的导入（上传的 Excel），导入后给出失败信息与成功行数
 */
public interface IDIImportService {

    /**
     * 按导入方式（ImportStartTypeEnum 的 type）导入方案的数据
     */
    default void importData(String url, long schemeId, String importType) {
        // Any variant not overridden fails at once, naming the implementing class.
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": importData(url, schemeId, importType)");
    }

    /**
     * 导入方案下所选维度映射的成员映射；deleteBeforeSave 时先删除原有映射
     */
    default void importData(String url, long schemeId, String modelNumber, List<Long> dimMappingIds, boolean deleteBeforeSave) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ": importData(url, schemeId, modelNumber, dimMappingIds, deleteBeforeSave)");
    }

    /** 每行失败一条信息 */
    List<Object> getErrorMsgs();

    Integer getSuccessCount();
}
