// Stand-in for the platform's GridConfigDAO (kd.bos.userconfig): the grid layouts users saved (hidden columns...); the stand-in keeps none.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.GridConfigurationRow;

public class GridConfigDAO {

    /** The current user's saved layout of the grid gridKey on form formId: no saved layout in the stand-in. */
    public List<GridConfigurationRow> getGridConfig(String formId, String gridKey) {
        return new ArrayList<>();
    }
}
