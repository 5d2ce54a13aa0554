/*
 * Builds the sheet list for exporting public member mappings, one sheet per entry of a mapping set
 * in bcm_bdmapping, and hands it to the inherited workbook writer. Entries are chosen either by
 * model or by explicit entry id, and the import class reuses the same selection so exported and
 * imported files line up sheet for sheet.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.MemberMapExcelSupport;

/**
 * 公共成员映射导出：体系映射集（bcm_bdmapping）的每个分录（维度映射）一个页签
 */
public class PubMemberMapExportImp extends MemberMapExcelSupport {

    /**
     * Key field given to the shared Excel support; the import class returns the same value so both
     * directions match rows on it.
     */
    @Override
    protected String keyField() {
        return "pubmappingid";
    }

    /** 映射集分录：按体系或按分录 id 取 */
    static List<MapSheet> mapSheets(Long modelId, Collection<?> entryIds) {
        QFilter filter;
        // A non-null entryIds wins even when empty, and modelId is then ignored; each id is parsed
        // from its string form, so Long, Integer or numeric String values all work.
        if (entryIds != null) {
            List<Long> ids = new ArrayList<>();
            entryIds.forEach(id -> ids.add(Long.valueOf(String.valueOf(id))));
            filter = new QFilter("entryentity.id", "in", ids);
        } else {
            filter = new QFilter("model", "=", modelId);
        }
        List<MapSheet> maps = new ArrayList<>();
        for (DynamicObject entry : QueryServiceHelper.query("bcm_bdmapping",
                "model.number modelnumber,entryentity.id entryid,entryentity.cusname cusname,entryentity.dimension.number dimnumber",
                filter.toArray(), "entryentity.seq")) {
            // Rows with entry id 0 carry no mapping entry and get no sheet.
            if (entry.getLong("entryid") == 0L) {
                continue;
            }
            String name = entry.getString("cusname");
            // The sheet name falls back to the dimension number when the custom name is null or
            // empty.
            maps.add(new MapSheet(entry.getLong("entryid"), name == null || name.isEmpty() ? entry.getString("dimnumber") : name,
                    entry.getString("dimnumber"), entry.getString("modelnumber"), 0L));
        }
        return maps;
    }

    public XSSFWorkbook exportTemplate(Long modelId) {
        return write(mapSheets(modelId, null), false);
    }

    public XSSFWorkbook exportData(List<Long> dimMapIds) {
        return write(mapSheets(null, dimMapIds), true);
    }
}
