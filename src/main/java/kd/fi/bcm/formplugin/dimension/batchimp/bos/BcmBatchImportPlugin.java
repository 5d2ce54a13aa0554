/*
 * Runs a batched member import: the platform hands over every row at once, and this class splits
 * them into batches and saves them itself. importData sets the process-wide dry-run flag from the
 * import option and calls beforeImport. It then repeatedly moves rows from a working copy into a
 * batch through filterFromLeftRowDatas and passes each batch to beforeSave and save. It merges the
 * per-row result maps into one result and finishes with beforeEndLogStatistic and afterImport.
 * Subclasses customise batching by overriding getMaxSaveBatchSize or filterFromLeftRowDatas.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.bos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

/**
 * 维度成员批量引入的基类：平台一次交来全部行（getBatchImportSize 足够大），由插件自行分批保存。
 * 先 beforeImport；每批由 filterFromLeftRowDatas 从剩余行中选出（默认按顺序取到 getMaxSaveBatchSize 行），
 * 逐批 beforeSave、save；全部保存后 beforeEndLogStatistic，最后 afterImport。引入选项 dryRun 为 true 时为预览引入。
 */
public abstract class BcmBatchImportPlugin extends BatchImportPlugin {

    /**
     * 引入选项：预览引入（试运行），成员不写入数据库
     */
    public static final String DRY_RUN = "dryRun";

    @Override
    public ApiResult importData(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        List<Map<String, Object>> data = new ArrayList<>(rowdatas.size());
        // ctx is inherited. When the option is absent, String.valueOf gives "null", which parses
        // as false, so the import is a real one.
        ImportContextHolder.setDryRun(Boolean.parseBoolean(String.valueOf(ctx.getOption().get(DRY_RUN))));
        beforeImport();
        try {
            // Works on a copy because batch selection removes rows from the list; the caller's
            // list is never changed.
            List<ImportBillData> leftRowdatas = new ArrayList<>(rowdatas);
            while (!leftRowdatas.isEmpty()) {
                List<ImportBillData> batch = new ArrayList<>(16);
                filterFromLeftRowDatas(leftRowdatas, batch);
                // Stops if the filter selects nothing, so an override that holds rows back cannot
                // loop forever; any rows still left are not saved.
                if (batch.isEmpty()) {
                    break;
                }
                beforeSave(batch, logger);
                ApiResult batchResult = save(batch, logger);
                // 一批的结果只在有行保存失败时标为失败，故以各行的 success 为准
                if (batchResult.getData() instanceof List) {
                    // Each element is cast to a Map, so save must return a list of maps.
                    for (Object row : (List<?>) batchResult.getData()) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) row;
                        data.add(map);
                        // Only an explicit false marks the import failed; a row map without a
                        // success key leaves it successful.
                        if (Boolean.FALSE.equals(map.get("success"))) {
                            result.setSuccess(false);
                        }
                    }
                }
            }
            // Runs only when every batch finished without throwing, whereas afterImport in the
            // finally block always runs.
            beforeEndLogStatistic(logger);
        } finally {
            afterImport();
        }
        result.setData(data);
        return result;
    }

    public void beforeImport() {
    }

    protected void afterImport() {
    }

    protected void beforeEndLogStatistic(ImportLogger logger) {
    }

    /**
     * 一批最多保存的行数（按行在文件中所占行数计）
     */
    protected int getMaxSaveBatchSize() {
        return getBatchImportSize();
    }

    /**
     * 从剩余行中按顺序取出下一批，直到凑满 getMaxSaveBatchSize 行
     */
    protected void filterFromLeftRowDatas(List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {
        // Subtracts the rows already in the batch so an override can pre-fill it. For example,
        // with a limit of 100 and bills spanning 3 file rows each, after 33 bills one row is still
        // needed, so a 34th bill is taken and the batch reaches 102 rows.
        int needRowsCount = getMaxSaveBatchSize() - countBatchRows(rowdatas);
        while (!leftRowdatas.isEmpty() && needRowsCount > 0) {
            ImportBillData bill = leftRowdatas.remove(0);
            rowdatas.add(bill);
            // Counting at least 1 keeps the loop moving even when a bill's end index is before its
            // start index.
            needRowsCount -= Math.max(1, bill.getEndIndex() - bill.getStartIndex() + 1);
        }
    }

    /**
     * 这些行在文件中所占的行数，每行至少计 1
     */
    protected int countBatchRows(List<ImportBillData> rowdatas) {
        int count = 0;
        for (ImportBillData bill : rowdatas) {
            count += Math.max(1, bill.getEndIndex() - bill.getStartIndex() + 1);
        }
        return count;
    }
}
