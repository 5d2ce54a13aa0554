// Stand-in for the platform's GridConfigurationRow (kd.bos.entity.operate): one column of a saved grid layout.
package kd.bos.entity.operate;

public class GridConfigurationRow {
    private String fieldKey;
    private boolean hide;

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }
}
