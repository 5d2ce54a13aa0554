/*
 * Holds everything one dimension-member import needs: the model, the dimension, the member entity
 * name, the import type, the application id and the map of new member numbers. It also holds a
 * synchronized copy of the rows waiting to be imported. ImportContextHolder publishes one instance
 * per import, and handlers and helpers read it from there. The numbers map is kept by reference,
 * so changes made through getNewMembNums are visible to every holder of the context.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 一次维度成员批量引入的上下文：体系、维度、成员实体、引入方式、应用，以及本次待引入的行
 */
public class DimensionImportContext {

    private final DynamicObject importModel;
    private final DynamicObject importDimension;
    private final String entityName;
    private final ImportOperateType importType;
    private final String appId;
    private final boolean modelManager;
    /**
     * 本次新增的成员编码
     */
    private final Map<String, String> newMembNums;
    private final List<ImportBillData> waitingImportData;

    public DimensionImportContext(DynamicObject importModel, DynamicObject importDimension, String entityName, ImportOperateType importType,
                                  String appId, boolean modelManager, Map<String, String> newMembNums, Collection<ImportBillData> waitingImportData) {
        this.importModel = importModel;
        this.importDimension = importDimension;
        this.entityName = entityName;
        this.importType = importType;
        this.appId = appId;
        this.modelManager = modelManager;
        this.newMembNums = newMembNums;
        // A null collection gives an empty list. The synchronized wrapper makes single calls
        // thread-safe, but streaming or iterating it needs a lock on the list itself.
        this.waitingImportData = Collections.synchronizedList(waitingImportData == null ? new ArrayList<>(16) : new ArrayList<>(waitingImportData));
    }

    public DynamicObject getImportModel() {
        return importModel;
    }

    public DynamicObject getImportDimension() {
        return importDimension;
    }

    public String getEntityName() {
        return entityName;
    }

    public ImportOperateType getImportType() {
        return importType;
    }

    /**
     * 合并报表应用（组织要校验组织视图）
     */
    public boolean isCM() {
        // Compares the constant to appId, so a null application id simply gives false.
        return ApplicationTypeEnum.CM.appnum.equals(appId);
    }

    public Map<String, String> getNewMembNums() {
        return newMembNums;
    }

    public List<ImportBillData> getWaitingImportData() {
        return waitingImportData;
    }
}
