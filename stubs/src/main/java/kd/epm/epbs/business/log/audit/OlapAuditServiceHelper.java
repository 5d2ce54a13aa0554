// Stand-in for the sibling base library's OlapAuditServiceHelper (kd.epm.epbs.business.log.audit): opens the OLAP operation
// log page of a model (form bcm_olap_log_msg) for a cell's members, as a modal child form.
package kd.epm.epbs.business.log.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OlapAuditServiceHelper {

    private OlapAuditServiceHelper() {
    }

    /** Options of the log page: the fields it hides. */
    public static class LogPageParam {
        private List<String> visibleFalse = new ArrayList<>();

        public List<String> getVisibleFalse() {
            return visibleFalse;
        }

        public void setVisibleFalse(List<String> visibleFalse) {
            this.visibleFalse = visibleFalse;
        }
    }

    /** Opens the log page of the model with the members (dimension number -> member number) preset. */
    public static void openOpLogPage(IFormView view, long modelId, Map<String, String> dimNumber2MembNumber, LogPageParam param) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_olap_log_msg");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("dimNumber2MembNumber", dimNumber2MembNumber == null ? new HashMap<>(0) : new HashMap<>(dimNumber2MembNumber));
        showParameter.setCustomParam("visibleFalse", param == null ? new ArrayList<>(0) : new ArrayList<>(param.getVisibleFalse()));
        view.showForm(showParameter);
    }
}
