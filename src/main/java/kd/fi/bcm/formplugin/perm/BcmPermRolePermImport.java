/*
 * Import plugin for role permission assignment records. Before validation, rows are matched to
 * existing records. Validation requires a number, an existing general role and a role function
 * permission of the consolidation app, each found by number. Saving runs by import type, and
 * insert and update build records the same way: each row's record is reused or created, then its
 * number, role id and function permission id are set.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * 角色权限分配记录引入插件：编码为碰撞字段，通用角色、角色功能权限按编码找；只引入合并报表应用的角色功能权限(与引出一致)
 */
public class BcmPermRolePermImport extends AbsCommonImport {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        // Set after super.setContext, so this is the entity that later lookups and saves read.
        this.entityName = "bcm_perm_roleperm";
        return this;
    }

    @Override
    public Map<Object, String> saveBatch(List<ImportBillData> billDataList) {
        return saveByImportType(billDataList);
    }

    @Override
    public void beforeValidation(List<ImportBillData> rowdatas) {
        // The flag is true for every import type except OVERRIDE.
        updateWithExistId(rowdatas, ImportHelper.getImportType(ctx) != ImportOperateType.OVERRIDE);
    }

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        JSONObject data = bill.getData();
        // Checks run in order and stop at the first failure, so a row without a number reports
        // only that error.
        if (StringUtils.isEmpty(data.getString("number"))) {
            return Optional.of(ResManager.loadKDString("编码不能为空。", "BcmPermRolePermImport_0", FI_BCM_FORMPLUGIN));
        }
        if (findId("bcm_perm_role", data, "role", null) == 0L) {
            return Optional.of(ResManager.loadKDString("通用角色不存在。", "BcmPermRolePermImport_1", FI_BCM_FORMPLUGIN));
        }
        // Role function permissions are searched only in the consolidation app, so a number that
        // exists only in another app counts as missing.
        if (findId("perm_roleperm", data, "roleperm", new QFilter("bizapp.number", "=", ApplicationTypeEnum.CM.getAppnum())) == 0L) {
            return Optional.of(ResManager.loadKDString("角色功能权限不存在。", "BcmPermRolePermImport_2", FI_BCM_FORMPLUGIN));
        }
        return Optional.empty();
    }

    /**
     * 引用字段(编码)对应记录的 id，找不到为 0
     */
    private static long findId(String entity, JSONObject data, String field, QFilter more) {
        // A reference is expected as a nested object carrying number; a missing object or a blank
        // number counts as not found.
        JSONObject ref = data.getJSONObject(field);
        if (ref == null || StringUtils.isEmpty(ref.getString("number"))) {
            return 0L;
        }
        QFilter filter = new QFilter("number", "=", ref.getString("number"));
        if (more != null) {
            // Extra conditions are ANDed with the number match.
            filter.and(more);
        }
        DynamicObject dy = QueryServiceHelper.queryOne(entity, "id", filter.toArray());
        return dy == null ? 0L : dy.getLong("id");
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        // The existing record is matched by number alone and then loaded in full by its id.
        DynamicObject dyn = QueryServiceHelper.queryOne(this.entityName, "id",
                new QFilter("number", "=", rowData.getData().getString("number")).toArray());
        if (dyn != null) {
            return Optional.of(BusinessDataServiceHelper.loadSingle(dyn.getLong("id"), this.entityName));
        }
        return Optional.empty();
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        // Insert and update share buildDyn; whether a record is reused depends only on
        // existingRecordDy in the row data.
        return buildDyn(billDataList);
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        return buildDyn(billDataList);
    }

    private DynamicObject[] buildDyn(List<ImportBillData> billDataList) {
        List<DynamicObject> records = new ArrayList<>(billDataList.size());
        for (ImportBillData bill : billDataList) {
            JSONObject data = bill.getData();
            // A record already attached to the row under existingRecordDy is updated in place;
            // otherwise a new empty record of this entity is created.
            DynamicObject dyn = data.get("existingRecordDy") != null ? (DynamicObject) data.get("existingRecordDy")
                    : BusinessDataServiceHelper.newDynamicObject(this.entityName);
            dyn.set("number", data.getString("number"));
            // Ids are looked up again for each row, two queries per record, with the same filters
            // that validation uses.
            dyn.set("role", findId("bcm_perm_role", data, "role", null));
            dyn.set("roleperm", findId("perm_roleperm", data, "roleperm", new QFilter("bizapp.number", "=", ApplicationTypeEnum.CM.getAppnum())));
            records.add(dyn);
        }
        return records.toArray(new DynamicObject[0]);
    }
}
