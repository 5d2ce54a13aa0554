/*
 * Imports member mappings from an uploaded workbook in the export's layout, matching sheets by
 * name to the chosen dimension mappings of the scheme.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.List;

/**
 * 集成方案成员映射导入：文件格式同导出，按页签对应所选维度映射
 */
public class DIMemberMapImportImp extends MemberMapExcelSupport implements IDIImportService {

    @Override
    protected String keyField() {
        return "dimmapid";
    }

    @Override
    public void importData(String url, long schemeId, String modelNumber, List<Long> dimMappingIds, boolean deleteBeforeSave) {
        read(url, DIMemberMapExportImp.mapSheets(schemeId, modelNumber, dimMappingIds), deleteBeforeSave);
    }
}
