// Stand-in for the platform's BatchImportPlugin (kd.bos.form.plugin.impt): an import plug-in; importData runs beforeSave then save on one batch of rows.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {

    protected RequestContext rc;
    protected ImportContext ctx;

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.rc = rc;
        this.ctx = ctx;
        return this;
    }

    /**
     * 引入一批数据：先 beforeSave，再 save
     */
    public ApiResult importData(List<ImportBillData> rowdatas, ImportLogger logger) {
        beforeSave(rowdatas, logger);
        return save(rowdatas, logger);
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    /**
     * 平台默认不保存任何数据，由插件覆盖
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        return result;
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    public String getDefaultImportType() {
        return "new";
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected boolean isForceBatch() {
        return false;
    }
}
