// Stand-in for the platform's ImportEntityMapping (kd.bos.form.plugin.impt): the columns of an import file, by field key.
package kd.bos.form.plugin.impt;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {

    /** field key -> column title */
    private final Map<String, String> cols = new LinkedHashMap<>();

    public ImportEntityMapping(Collection<String> fieldKeys) {
        fieldKeys.forEach(key -> cols.put(key, key));
    }

    public Map<String, String> getCols() {
        return cols;
    }
}
