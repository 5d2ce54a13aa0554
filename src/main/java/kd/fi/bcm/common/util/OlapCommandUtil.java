package kd.fi.bcm.common.util;

import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/** Helpers around the OLAP commands of a model's cube. */
public final class OlapCommandUtil {

    private OlapCommandUtil() {
    }

    /**
     * Whether the model's cube has the measure: the measures every cube is created with (money, source, lock)
     * or one that already holds data.
     */
    public static boolean checkMeasure(String modelNum, String measure) {
        if (measure == null) {
            return false;
        }
        // Fields listed in FacTabFieldDefEnum match case-insensitively without calling the OLAP
        // service.
        for (FacTabFieldDefEnum field : FacTabFieldDefEnum.values()) {
            if (field.getField().equalsIgnoreCase(measure)) {
                return true;
            }
        }
        return OlapServiceHelper.checkMeasure(modelNum, measure);
    }

    /** Marks every cell the save writes with its source (FSOURCE = the source type) when the cube has that measure. */
    public static void addSourceMeasure(String modelNum, SaveCommandInfo info, OlapSourceEnum source) {
        String measure = FacTabFieldDefEnum.FIELD_SOURCE.getField();
        // A null source skips the measure entirely, and the cube is only checked when a source is
        // given.
        if (source != null && checkMeasure(modelNum, measure)) {
            info.addFixedMeasure(measure, source.getType());
        }
    }
}
