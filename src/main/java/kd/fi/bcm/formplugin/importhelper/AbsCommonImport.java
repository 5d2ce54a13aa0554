/*
 * Base import plugin: save validates each row, passes the valid ones to the subclass's saveBatch,
 * and maps the errors it returns back onto those rows. Subclasses supply the lookup of an existing
 * record and the builders for update and insert objects, while saveByImportType routes to
 * overwrite or overwrite-and-add saving. updateWithExistId must run before those save methods,
 * because they split rows by the existing record attached to each row.
 */
package kd.fi.bcm.formplugin.importhelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.impexport.BillResult;

/**
 * 通用引入插件：逐行校验，按碰撞字段找已有记录(getDbOld)，再由子类的 saveBatch 选择覆盖或新增保存。
 * saveBatch 返回 行号->错误信息，没有错误的行算成功。
 */
public abstract class AbsCommonImport extends BatchImportPlugin {

    /**
     * 引入的实体
     */
    protected String entityName;

    /**
     * 打开平台引入页面(bos_importstart)：引入实体 entity，由插件 pluginClass 处理，选项 BcmModelId 为体系
     */
    public static void invokeOperation(String entity, String pluginClass, CloseCallBack closeCallBack, long modelId,
                                       ApplicationTypeEnum app, IFormView view, String listName) {
        // Opens the platform import form as a modal window; the custom parameters tell it which
        // entity to import, which plugin class handles the rows and which model to use, and
        // closeCallBack runs when the form closes.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_importstart");
        parameter.setCustomParam("BillFormId", entity);
        parameter.setCustomParam("ServiceAppId", app.getAppnum());
        parameter.setCustomParam("ImportPlugin", pluginClass);
        parameter.setCustomParam("BcmModelId", modelId);
        parameter.setCustomParam("ListName", listName);
        parameter.setCaption(listName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * 按引入方式保存校验通过的行，返回 行号(在列表中的序号)->错误信息
     */
    public abstract Map<Object, String> saveBatch(List<ImportBillData> billDataList);

    /**
     * 校验前对整批数据的处理
     */
    public void beforeValidation(List<ImportBillData> rowdatas) {
    }

    /**
     * 单行校验，返回错误信息
     */
    protected Optional<String> validateBillData(ImportBillData bill) {
        // The default accepts every row; subclasses override it to reject a row with a message.
        return Optional.empty();
    }

    /**
     * 按碰撞字段找库中已有记录
     */
    protected abstract Optional<DynamicObject> getDbOld(ImportBillData rowData);

    /**
     * Builds new objects for rows that have no existing record; used by saveOverrideNew.
     */
    protected abstract DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList);

    /**
     * Builds objects for rows that have an existing record; used by both save paths.
     */
    protected abstract DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList);

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Runs once on the whole batch before any row is checked, so it can prepare data that
        // validation uses.
        beforeValidation(rowdatas);
        List<ImportBillData> valid = new ArrayList<>(rowdatas.size());
        List<BillResult> results = new ArrayList<>(rowdatas.size());
        for (ImportBillData row : rowdatas) {
            // A row that fails validation is logged at its source row and dropped, and it gets no
            // BillResult.
            Optional<String> msg = validateBillData(row);
            if (msg.isPresent()) {
                logger.log(row.getStartIndex(), msg.get()).fail();
            } else {
                BillResult result = new BillResult();
                // The index is the row's position in valid, the same key saveBatch must use; for
                // example, if rows 0 and 2 pass and row 1 fails, row 2 gets index 1.
                result.setIndex(valid.size());
                result.setNumber(row.getData().getString("number"));
                result.setSucess(true);
                result.setData(row.getData());
                valid.add(row);
                results.add(result);
            }
        }
        // Success is already false when any row failed validation, and errors from saveBatch can
        // only turn it false.
        boolean success = valid.size() == rowdatas.size();
        // saveBatch is not called with an empty list, so subclasses never receive zero rows here.
        if (!valid.isEmpty()) {
            Map<Object, String> errors = saveBatch(valid);
            for (Map.Entry<Object, String> error : errors.entrySet()) {
                // Keys must be Integer positions within valid; any other key type fails the cast,
                // and a number out of range throws on get.
                int index = (Integer) error.getKey();
                results.get(index).setSucess(false);
                results.get(index).setMessage(error.getValue());
                logger.log(valid.get(index).getStartIndex(), error.getValue()).fail();
                success = false;
            }
        }
        // Called only after saving, so any extra properties attached to the rows are still
        // available to saveBatch.
        RowDataExtUtil.clearAllExtProps(rowdatas);
        List<Map<String, Object>> data = new ArrayList<>(results.size());
        // The result data lists only the validated rows, in their original order.
        results.forEach(r -> data.add(r.toMap()));
        ApiResult apiResult = new ApiResult();
        apiResult.setSuccess(success);
        apiResult.setData(data);
        return apiResult;
    }

    /**
     * 给每行记下库中已有的记录(existingRecordDy)；allowNew 为 false(覆盖)时没有已有记录的行也照样保留，由 saveOverride 报错
     */
    protected void updateWithExistId(List<ImportBillData> rowdatas, boolean allowNew) {
        // Each row triggers its own getDbOld lookup; a row with no match gets nothing attached.
        for (ImportBillData row : rowdatas) {
            getDbOld(row).ifPresent(old -> RowDataExtUtil.addExistingRecord(row, old));
        }
    }

    /**
     * 按引入类型保存：覆盖走 saveOverride，新增与覆盖新增走 saveOverrideNew
     */
    protected Map<Object, String> saveByImportType(List<ImportBillData> billDataList) {
        // NEW is handled like OVERRIDENEW, so rows that already exist are updated rather than
        // rejected; any other type throws.
        switch (ImportHelper.getImportType(ctx)) {
            case OVERRIDE:
                return saveOverride(billDataList);
            case OVERRIDENEW:
            case NEW:
                return saveOverrideNew(billDataList);
            default:
                throw new KDBizException(ResManager.loadKDString("导入类型有误。", "AbsCommonImport_1", "fi-bcm-formplugin"));
        }
    }

    /**
     * 覆盖：只更新已有记录，没有已有记录的行报错
     */
    protected Map<Object, String> saveOverride(List<ImportBillData> billDataList) {
        Map<Object, String> errors = new LinkedHashMap<>(16);
        List<ImportBillData> updates = new ArrayList<>(billDataList.size());
        // Index i is the row's position in the list passed in, which matches the keys save
        // expects.
        for (int i = 0; i < billDataList.size(); i++) {
            if (RowDataExtUtil.getExistingRecord(billDataList.get(i)).isPresent()) {
                updates.add(billDataList.get(i));
            } else {
                errors.put(i, ResManager.loadKDString("覆盖引入时记录不存在。", "AbsCommonImport_0", "fi-bcm-formplugin"));
            }
        }
        // Only rows with an existing record are saved, in a single call; rows that error are left
        // out rather than stopping the batch.
        if (!updates.isEmpty()) {
            SaveServiceHelper.save(buildUpdateDynamicObject(updates));
        }
        return errors;
    }

    /**
     * 覆盖并新增：已有记录更新，其余新增
     */
    protected Map<Object, String> saveOverrideNew(List<ImportBillData> billDataList) {
        // Rows are split by whether an existing record was attached, so updateWithExistId must
        // have run first or every row is inserted.
        List<ImportBillData> updates = new ArrayList<>(billDataList.size());
        List<ImportBillData> inserts = new ArrayList<>(billDataList.size());
        for (ImportBillData row : billDataList) {
            if (RowDataExtUtil.getExistingRecord(row).isPresent()) {
                updates.add(row);
            } else {
                inserts.add(row);
            }
        }
        // Updates are saved before inserts, each group in a single call.
        if (!updates.isEmpty()) {
            SaveServiceHelper.save(buildUpdateDynamicObject(updates));
        }
        if (!inserts.isEmpty()) {
            SaveServiceHelper.save(buildInsertDynamicObject(inserts));
        }
        // Always returns an empty map, so every row passed in is reported as successful.
        return new LinkedHashMap<>(1);
    }
}
