// Stand-in for the sibling base library's ModelSyncHelper (kd.epm.epbs.business.bd.model): keeps the library's copy of the
// application's models (table t_epbs_model: id, number, name, enable) in step with bcm_model.
package kd.epm.epbs.business.bd.model;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ModelSyncHelper {

    private static final DBRoute ROUTE = DBRoute.of("bcm");

    private ModelSyncHelper() {
    }

    /** Copies the models' number, name and enable flag from bcm_model. */
    public static void updateEpbsModel(List<Long> modelIds) {
        for (Long id : modelIds) {
            DB.update(ROUTE, "merge into t_epbs_model (fid, fnumber, fname, fenable) key (fid) "
                    + "select fid, fnumber, fname, fenable from t_bcm_model where fid = ?", new Object[]{id});
        }
    }

    /** Removes the models from the library's copy. */
    public static void deleteEpbsModel(List<Long> modelIds) {
        for (Long id : modelIds) {
            DB.update(ROUTE, "delete from t_epbs_model where fid = ?", new Object[]{id});
        }
    }

    /** Saves one model's copy after it is edited (every report type is kept alike). */
    public static void saveEpbsModel(long modelId, String reportType) {
        updateEpbsModel(java.util.Collections.singletonList(modelId));
    }
}
