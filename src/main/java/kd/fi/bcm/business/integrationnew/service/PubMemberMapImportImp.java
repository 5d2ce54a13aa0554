/*
 * Reads a public member mapping workbook through the inherited reader, using the export's sheet
 * selection so each sheet maps to the same entry.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.List;

import kd.fi.bcm.business.integration.di.service.MemberMapExcelSupport;

/**
 * 公共成员映射导入：文件格式同导出，按页签对应所选映射集分录；失败行为 ImportFailData
 */
public class PubMemberMapImportImp extends MemberMapExcelSupport {

    @Override
    protected String keyField() {
        return "pubmappingid";
    }

    public void importData(String url, List<Long> dimMappingIds, boolean deleteBeforeSave, Long modelId) {
        // A null dimMappingIds selects every entry of modelId.
        read(url, PubMemberMapExportImp.mapSheets(modelId, dimMappingIds), deleteBeforeSave);
    }
}
