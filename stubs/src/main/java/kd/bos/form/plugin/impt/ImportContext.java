// Stand-in for the platform's ImportContext (kd.bos.form.plugin.impt): the import options chosen on the import page.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {

    private final Map<String, Object> option;
    // the import page (the platform keeps it private; plug-ins read it by reflection)
    private kd.bos.form.IFormView view;

    public ImportContext() {
        this(new HashMap<>(8));
    }

    public ImportContext(Map<String, Object> option) {
        this.option = option;
    }

    public ImportContext(Map<String, Object> option, kd.bos.form.IFormView view) {
        this.option = option;
        this.view = view;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    /** The imported entity's form id (the import page's BillFormId parameter, kept in the options). */
    public String getBillFormId() {
        Object formId = option.get("BillFormId");
        return formId == null ? null : formId.toString();
    }

    /** The app the import runs in (the import page's ServiceAppId parameter, kept in the options). */
    public String getAppId() {
        Object appId = option.get("ServiceAppId");
        return appId == null ? null : appId.toString();
    }

    /** The id of this import's log (option LogId). */
    public String getLogId() {
        Object logId = option.get("LogId");
        return logId == null ? null : logId.toString();
    }

    /** The urls of the imported files (option urls). */
    @SuppressWarnings("unchecked")
    public java.util.Collection<String> getAllUrls() {
        Object urls = option.get("urls");
        return urls instanceof java.util.Collection ? (java.util.Collection<String>) urls : new java.util.ArrayList<>(0);
    }
}
