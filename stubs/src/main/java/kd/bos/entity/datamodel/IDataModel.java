// Stand-in for the platform's IDataModel (kd.bos.entity.datamodel): a form's data: head fields and entry rows of one data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject rowData);

    /** Adds rowData as row number row (appended when row is past the end). */
    int createNewEntryRow(String entryKey, int row, DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    int insertEntryRow(String entryKey, int row);

    int[] batchInsertEntryRow(String entryKey, int row, int count);

    int[] copyEntryRow(String entryKey, int[] rows, boolean copySubEntry);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void clearNoDataRow();

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void updateCache();

    /** The data of row pk of type with its references loaded. */
    Object loadReferenceData(DynamicObjectType type, Object pk);

    /** Rows startRowIndex (inclusive) to endRowIndex (exclusive) of an entry. */
    default DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int endRowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int end = Math.min(endRowIndex, rows.size());
        return startRowIndex >= end ? new DynamicObject[0]
                : rows.subList(startRowIndex, end).toArray(new DynamicObject[0]);
    }
}
