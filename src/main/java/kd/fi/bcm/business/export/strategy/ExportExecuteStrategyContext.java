/*
 * Holds one export strategy and forwards export calls to it unchanged.
 */
package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

/**
 * 引出执行：交给设置的引出策略
 */
public class ExportExecuteStrategyContext {

    private IExportStrategy export;

    public ExportExecuteStrategyContext() {
    }

    public ExportExecuteStrategyContext(IExportStrategy export) {
        this.export = export;
    }

    public void setExport(IExportStrategy export) {
        this.export = export;
    }

    /**
     * A strategy must be set through the constructor or setExport before this is called, or the
     * call throws NullPointerException.
     */
    public String export(String routeAppId, Long templateId, String entityNameImp, String entityName, Map<String, Object> params) throws IOException {
        return export.export(routeAppId, templateId, entityNameImp, entityName, params);
    }
}
