/*
 * Exports the check reports passed under exportDyns, which must be a DynamicObject array, using
 * the plain sheet layout and the caller's fileName.
 */
package kd.fi.bcm.business.export.strategy;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.export.ExportUtil;

/**
 * 勾稽检查报告引出：参数 exportDyns(要引出的报告)、fileName(文件名)
 */
public class ChkCheckReportExportStrategy implements IExportStrategy {

    @Override
    public String export(String routeAppId, Long templateId, String entityNameImp, String entityName, Map<String, Object> params) {
        DynamicObject[] reports = (DynamicObject[]) params.get("exportDyns");
        return ExportUtil.export(reports, templateId, routeAppId, entityName, (String) params.get("fileName"));
    }
}
