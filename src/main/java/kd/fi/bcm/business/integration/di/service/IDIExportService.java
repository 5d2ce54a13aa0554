package kd.fi.bcm.business.integration.di.service;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 数据集成方案下数据的导出（Excel）
 */
public interface IDIExportService {

    /**
     * 导入模板：只有表头
     */
    XSSFWorkbook exportTemplate(Long schemeId);

    /**
     * 导出方案下选中的数据
     */
    XSSFWorkbook exportData(Long schemeId, Object[] ids);
}
