/*
 * Checks the difference-setting form, which stores the ticked difference items of model 1 as a
 * '#'-joined string in bcm_checktmpllayout. Pressing OK stores the ticked items in display order.
 * A model with no layout row gets the default items, both in the form and in the stored string.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class CheckTmplDiffSettingPluginTest {

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    /**
     * Reads diffsetting from model 1's layout row for user 0.
     */
    private static String savedSetting() {
        return QueryServiceHelper.queryOne("bcm_checktmpllayout", "diffsetting",
                new QFilter[]{new QFilter("model", "=", 1L), new QFilter("user", "=", 0L)}).getString("diffsetting");
    }

    @Test
    void okSavesCheckedItemsInDisplayOrder() {
        Launcher l = Launcher.open("bcm_checkdiffsetting", Collections.singletonMap("KEY_MODEL_ID", 1L));
        FormView view = l.view();
        // 2.1 is unticked and 10.1 ticked before OK; 10.1 is then stored right after 1.1 and
        // before 5, so the order is not numeric.
        l.play("set:2.1=false", "set:10.1=true", "click:btnok");
        assertEquals("1.1#10.1#5#8", savedSetting());
        // The form returns its own form id as return data.
        assertEquals("bcm_checkdiffsetting", view.getReturnData());
    }

    @Test
    void modelWithoutLayoutGetsTheDefaultItems() {
        // Deleting the model's layout rows makes the form fall back to its defaults.
        DB.execute(DBRoute.of("bcm"), "delete from t_bcm_checkrptlot where fmodelid = ?", new Object[]{1L});
        Launcher l = Launcher.open("bcm_checkdiffsetting", Collections.singletonMap("KEY_MODEL_ID", 1L));
        assertEquals(Boolean.TRUE, l.view().getModel().getValue("2.1"));
        assertEquals(Boolean.FALSE, l.view().getModel().getValue("9.1"));
        // Opening the form alone stores the defaults 1.1#2.1#5#8, without pressing OK.
        assertEquals("1.1#2.1#5#8", savedSetting());
    }
}
