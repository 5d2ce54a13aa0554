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
}
