/*
 * Contract for one kind of export: write the data for a template and return its download URL.
 */
package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

/**
 * 一种引出：按引入模板(templateId、模板实体 entityNameImp)把数据写成文件，返回下载地址
 */
public interface IExportStrategy {

    String export(String routeAppId, Long templateId, String entityNameImp, String entityName, Map<String, Object> params) throws IOException;
}
