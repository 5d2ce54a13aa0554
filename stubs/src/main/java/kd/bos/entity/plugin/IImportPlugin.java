// Stand-in for the platform's IImportPlugin (kd.bos.entity.plugin): a plug-in of the import of an entity's records; per record the
// import calls beforeImportData (false skips the record) and then importData (the pks written).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger.ImportLog;

public interface IImportPlugin {

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return true;
    }

    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return new ArrayList<>();
    }
}
