/*
 * Opens the pivot view page with no parameters and checks that the model from the user's selection
 * reaches modelId as the long value 1.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class PivotViewShowPluginTest {

    @Test
    void modelOfUserSelectionIsPassedOnAsLong() {
        Launcher l = Launcher.open("bcm_pivotviewshow", null);
        assertEquals(1L, l.view().getFormShowParameter().<Object>getCustomParam("modelId"));
    }
}
