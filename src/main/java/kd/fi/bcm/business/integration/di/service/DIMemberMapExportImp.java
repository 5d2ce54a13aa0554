/*
 * Exports the member mappings of an integration scheme to an Excel workbook with one sheet per
 * dimension mapping, and builds the same sheet list for the import side. mapSheets loads the
 * scheme's bcm_isdimmap records, optionally narrowed to given ids, and finds each record's first
 * target dimension. It also resolves the scheme's model number and wraps each record as a
 * MapSheet. The export methods hand that list to the inherited write, which builds the header and
 * the member rows linked through dimmapid.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 集成方案成员映射导出：方案下每个维度映射（bcm_isdimmap）一个页签
 */
public class DIMemberMapExportImp extends MemberMapExcelSupport implements IDIExportService {

    /**
     * Member-mapping rows belong to a dimension mapping through dimmapid, so write and read filter
     * bcm_issinglemap on this field.
     */
    @Override
    protected String keyField() {
        return "dimmapid";
    }

    /** 方案下有源维度的维度映射；ids 为空时取全部 */
    static List<MapSheet> mapSheets(long schemeId, String modelNumber, Collection<?> ids) {
        QFilter filter = new QFilter("scheme", "=", schemeId);
        // A null ids keeps the filter at the scheme alone. Otherwise each id, whether a number or
        // a string, goes through toLong before the in-filter.
        if (ids != null) {
            List<Long> longIds = new ArrayList<>();
            ids.forEach(id -> longIds.add(toLong(id)));
            filter.and(new QFilter("id", "in", longIds));
        }
        // Without a model number, it is looked up from the scheme's model_id. If the scheme is
        // missing, the value stays null for every sheet.
        if (modelNumber == null) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
            modelNumber = scheme == null ? null : MemberReader.findModelNumberById(scheme.getLong("model_id"));
        }
        List<MapSheet> maps = new ArrayList<>();
        // Sorting by number sets the order of the sheets in the workbook.
        for (DynamicObject dimMap : BusinessDataServiceHelper.load("bcm_isdimmap", "id,name,isdimmaptargentry", filter.toArray(), "number")) {
            DynamicObjectCollection targ = dimMap.getDynamicObjectCollection("isdimmaptargentry");
            String targDim = null;
            // Only the first target entry sets the sheet's target dimension: its referenced
            // dimension number is used first, then the entry's plain dimension text. With no
            // target entries, targDim stays null and findTarget returns null for every member.
            if (!targ.isEmpty()) {
                DynamicObject dim = targ.get(0).getDynamicObject("tagdimension");
                targDim = dim != null ? dim.getString("number") : targ.get(0).getString("dimension");
            }
            maps.add(new MapSheet(dimMap.getLong("id"), dimMap.getString("name"), targDim, modelNumber, schemeId));
        }
        return maps;
    }

    @Override
    public XSSFWorkbook exportTemplate(Long schemeId) {
        // The template covers all mappings of the scheme and writes header rows only.
        return write(mapSheets(schemeId, null, null), false);
    }

    @Override
    public XSSFWorkbook exportData(Long schemeId, Object[] ids) {
        // Ids selected on the list arrive as Object[] and are wrapped into a list for mapSheets.
        return write(mapSheets(schemeId, null, Arrays.asList(ids)), true);
    }

    /**
     * This overload is for callers that already know the model number, so the scheme is not loaded
     * for it.
     */
    public XSSFWorkbook exportData(Long schemeId, String modelNumber, List<Long> dimMapIds) {
        return write(mapSheets(schemeId, modelNumber, dimMapIds), true);
    }
}
