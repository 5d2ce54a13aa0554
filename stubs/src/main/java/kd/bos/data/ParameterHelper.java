// Stand-in for the platform's ParameterHelper (kd.bos.data): builds lookup settings.
package kd.bos.data;

import kd.bos.entity.param.FuzzySearch;

public class ParameterHelper {

    private ParameterHelper() {
    }

    /** Adds a searched and shown column to a lookup setting. */
    public static void addItem(FuzzySearch setting, String fieldName, String caption, int width) {
        setting.getItems().add(new Object[]{fieldName, caption, width});
    }
}
